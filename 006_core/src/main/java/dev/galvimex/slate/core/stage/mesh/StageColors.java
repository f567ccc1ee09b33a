package dev.galvimex.slate.core.stage.mesh;

import dev.galvimex.slate.core.stage.StageTrouble;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1163;
import net.minecraft.class_1920;
import net.minecraft.class_1926;
import net.minecraft.class_1933;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2541;
import net.minecraft.class_2680;
import net.minecraft.class_324;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3620;
import net.minecraft.class_6539;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Block colours through the game's own colouring, falling back to the scene's own tints for blocks whose colouring
 * fails.
 */
final class StageColors extends class_324 {

	private static final Set<class_2248> BROKEN = ConcurrentHashMap.newKeySet();
	private static volatile boolean tintsBroken;
	/**
	 * Used as the water colour once there is no working biome colour.
	 */
	private static final int WATER = -12618012;
	private final class_324 game;

	StageColors(class_324 game) {
		this.game = game;
	}

	/**
	 * Whether the game's colouring of the block has failed.
	 */
	static boolean broken(class_2248 block) {
		return BROKEN.contains(block);
	}

	@Override
	public int method_1697(class_2680 state, @Nullable class_1920 level, @Nullable class_2338 pos, int tintIndex) {
		var block = state.method_26204();
		// A block whose colouring has failed once skips the game's colouring from then on and uses
		// the fallback.
		if (!BROKEN.contains(block)) {
			try {
				return game.method_1697(state, level, pos, tintIndex);
			} catch (RuntimeException e) {
				BROKEN.add(block);
				StageTrouble.once("the colour of " + class_7923.field_41175.method_10221(block),
					"coloured with the scene's own tints", e);
			}
		}
		return fallback(state, level, pos);
	}

	/**
	 * The scene's own tints: fixed colours for a few blocks, and the biome colours of water, leaves and grass, or the
	 * game's default colours without a level or once the biome colours have failed.
	 */
	static int fallback(class_2680 state, @Nullable class_1920 level, @Nullable class_2338 pos) {
		var b = state.method_26204();
		if (b == class_2246.field_10539) return class_1926.method_8343();
		if (b == class_2246.field_9988) return class_1926.method_8342();
		// One fixed colour with a position and level, and another without them.
		if (b == class_2246.field_10588) return level != null && pos != null ? 2129968 : 7455580;
		class_3620 map = b.method_26403();
		final class_6539 tint;
		final int plain;
		// Water-logged blocks, the blocks named here and blocks of that map colour all take the
		// water tint.
		if (!state.method_26227().method_15767(class_3486.field_15517) && b != class_2246.field_27097 && map != class_3620.field_16019) {
			// The tag, leaves and that block class all take the leaf tint.
			if (state.method_26164(class_3481.field_15503) || b instanceof class_2397 || b instanceof class_2541) {
				tint = class_1163.field_5664;
				plain = class_1926.method_8341();
			} else if (map == class_3620.field_15999 || map == class_3620.field_16004) {
				tint = class_1163.field_5665;
				plain = class_1933.method_49724();
			} else {
				// Any other block is left untinted: -1 is opaque white.
				return -1;
			}
		} else {
			tint = class_1163.field_5666;
			plain = WATER;
		}
		if (level != null && pos != null && !tintsBroken) {
			try {
				return level.method_23752(pos, tint);
			} catch (RuntimeException e) {
				// A single failure turns biome colours off for every block from then on, and only
				// the default colours are used.
				tintsBroken = true;
				StageTrouble.once("the biome colours", "the game's default colours of grass, leaves and water", e);
			}
		}
		return plain;
	}

}
