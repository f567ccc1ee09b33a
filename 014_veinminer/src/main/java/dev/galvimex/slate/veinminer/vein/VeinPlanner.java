package dev.galvimex.slate.veinminer.vein;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The assembly of a scan: the limit, harvest test and context {@link VeinFinder}
 * needs, each decided once at the origin break rather than per block.
 */
public final class VeinPlanner {

	/** Creative breaks everything and pays nothing, so none of these apply in it. */
	public static boolean free(Player player) {
		return player.getAbilities().instabuild;
	}

	/**
	 * How many blocks this swing may break, including the origin: {@code maxBlocks},
	 * lowered to spare the held tool when {@code stopBeforeToolBreaks} is on, and
	 * cut to 1 when the player is {@link #hungry}.
	 */
	public static int limit(Player player, VeinRules rules) {
		int limit = rules.maxBlocks;
		// In Creative the configured maxBlocks is returned without tool or hunger caps.
		if (free(player)) {
			return limit;
		}

		if (rules.stopBeforeToolBreaks) {
			ItemStack tool = player.getMainHandItem();
			if (tool.isDamageableItem()) {
				int left = tool.getMaxDamage() - tool.getDamageValue();
				// Leave the tool one point of durability, but always allow the origin.
				limit = Math.min(limit, Math.max(1, left - 1));
			}
		}

		if (hungry(player, rules)) {
			// Out of food: only the origin block.
			limit = 1;
		}
		return limit;
	}

	/**
	 * True when vein-mining costs exhaustion, the player is not in Creative, and the
	 * food level is {@code <= 0}.
	 */
	public static boolean hungry(Player player, VeinRules rules) {
		return !free(player)
				&& rules.exhaustionPerBlock > 0f
				&& player.getFoodData().getFoodLevel() <= 0;
	}

	/**
	 * True when the held tool would run out before a full vein of {@code maxBlocks}.
	 * Always false while {@code stopBeforeToolBreaks} is off.
	 */
	public static boolean toolWorn(Player player, VeinRules rules) {
		if (free(player) || !rules.stopBeforeToolBreaks) {
			return false;
		}
		ItemStack tool = player.getMainHandItem();
		return tool.isDamageableItem()
				&& tool.getMaxDamage() - tool.getDamageValue() - 1 < rules.maxBlocks;
	}

	/** Replaceable harvest test; defaults to the vanilla correct-tool check. */
	private static volatile HarvestCheck harvestCheck = (player, state, level, pos) -> player.hasCorrectToolForDrops(state);

	public static void setHarvestCheck(HarvestCheck check) {
		harvestCheck = check;
	}

	/**
	 * The harvest test for this player, or {@code null} when the rules do not require
	 * the right tool or the player is in Creative.
	 */
	@Nullable
	public static VeinFinder.Harvest harvest(Player player, VeinRules rules) {
		if (!rules.requireHarvestTool || free(player)) {
			return null;
		}
		// Read once, so a replacement made mid-scan does not mix two checks in one vein.
		HarvestCheck check = harvestCheck;
		Level level = player.level();
		return (state, pos) -> check.harvests(player, state, level, pos);
	}

	/**
	 * Builds the {@link VeinFinder.Context}: the broken face, the player's horizontal
	 * facing, whether they look up, their foot height, and the diagonal flag (tree
	 * diagonals only count when {@code originState} is a log).
	 */
	public static VeinFinder.Context context(Player player, Direction face, @Nullable Direction facing,
											 @Nullable Boolean lookingUp, boolean diagonals, boolean treeDiagonals,
											 BlockState originState) {
		// Fall back to the player's own facing and pitch when none were given.
		Direction dir = facing != null && facing.getAxis().isHorizontal() ? facing : player.getDirection();
		boolean up = lookingUp != null ? lookingUp : lookingUp(player);
		// Tree diagonals count only for a log origin; Java binds && before ||, so plain diagonals
		// apply to any block.
		return new VeinFinder.Context(face, dir, up, Mth.floor(player.getY()), diagonals || treeDiagonals && VeinRules.isLog(originState));
	}

	/** True when the player is pitched upward. */
	public static boolean lookingUp(Player player) {
		// A negative pitch means looking up; looking level counts as down.
		return player.getXRot() < 0f;
	}

	private VeinPlanner() {
	}

	/** Decides whether a player can harvest a block. */
	@FunctionalInterface
	public interface HarvestCheck {
		boolean harvests(Player player, BlockState state, Level level, BlockPos pos);
	}
}
