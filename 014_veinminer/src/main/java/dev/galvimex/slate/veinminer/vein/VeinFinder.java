package dev.galvimex.slate.veinminer.vein;

import dev.galvimex.slate.veinminer.VeinShape;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.IdentityHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a starting block into the set of blocks one swing would break.
 *
 * <p>Everything is computed up front and returned as a list of packed positions.</p>
 */
public final class VeinFinder {

	/** Why a scan came back empty. */
	public enum Reason {
		OK,
		/** Air, or a fluid - there is nothing to break. */
		NO_BLOCK,
		/** Unbreakable, or a game master block. */
		UNBREAKABLE,
		/** Not allowed by the rules. */
		DENIED,
		/** Has a block entity and the rules do not allow that. */
		BLOCK_ENTITY,
		/** The held tool cannot take a drop from it. Only checked when a harvest test is given. */
		NEEDS_TOOL,
		/** The shape is disabled by the rules. */
		SHAPE_OFF
	}

	/** What the scan is rooted on, captured up front as plain data. */
	public record Context(Direction face, Direction facing, boolean lookingUp, int feetY, boolean diagonals) {
	}

	/** Whether the player can harvest this block. */
	@FunctionalInterface
	public interface Harvest {

		boolean test(BlockState state, BlockPos pos);
	}

	/** The result of one scan. Owned by the caller and reset between uses. */
	public static final class Result {
		/** Ordered; {@code get(0)} is the block that was walked from. */
		public final LongArrayList positions = new LongArrayList();
		/** True when the scan stopped at the limit. */
		public boolean truncated;
		/** Why, when {@link #isEmpty()}: empty is a real answer, not an error. */
		public Reason reason = Reason.OK;

		public void clear() {
			positions.clear();
			truncated = false;
			reason = Reason.OK;
		}

		public int size() {
			return positions.size();
		}

		public boolean isEmpty() {
			return positions.isEmpty();
		}

		public long get(int i) {
			return positions.getLong(i);
		}
	}

	/** The 26 cells around a block, never including the block itself. */
	private static final int[][] NEIGHBOURS = neighbours();

	private static int[][] neighbours() {
		int[][] out = new int[26][];
		int i = 0;
		// The six faces first, so a walk that only wants face adjacency can take a prefix.
		for (Direction dir : Direction.values()) {
			out[i++] = new int[] {dir.getStepX(), dir.getStepY(), dir.getStepZ()};
		}
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				for (int z = -1; z <= 1; z++) {
					int manhattan = Math.abs(x) + Math.abs(y) + Math.abs(z);
					// Manhattan 2 and 3 are the 12 edge and 8 corner neighbours; with the 6 faces
					// this fills all 26 slots, and the centre (0) is never added.
					if (manhattan >= 2) {
						out[i++] = new int[] {x, y, z};
					}
				}
			}
		}
		return out;
	}

	// entry

	/**
	 * Scan from {@code start} and fill {@code out}.
	 *
	 * <p>When the origin passes {@link #check} it is the first entry; otherwise the
	 * result is empty and {@link Result#reason} says why.</p>
	 */
	public static Result find(BlockGetter level, BlockPos start, BlockState startState, VeinShape shape,
							  Context ctx, VeinRules rules, @Nullable Harvest canHarvest,
							  int limit, Result out) {
		out.clear();

		if (!rules.shapeEnabled(shape)) {
			out.reason = Reason.SHAPE_OFF;
			return out;
		}
		Reason startReason = check(level, start, startState, rules, canHarvest);
		if (startReason != Reason.OK) {
			out.reason = startReason;
			return out;
		}

		// A limit of 0 or below is treated as 1, so the origin is always included when it passes.
		int max = Math.max(1, limit);
		out.positions.add(start.asLong());
		// A limit of 1 holds only the origin, which is reported as truncated even if no more
		// blocks qualified.
		if (max <= 1) {
			out.truncated = true;
			return out;
		}

		switch (shape) {
			case SHAPELESS -> shapeless(level, start, startState, ctx, rules, canHarvest, max, out);
			case TUNNEL_1X2, TUNNEL_3X3, SQUARE_3X3 -> tunnel(level, start, shape, ctx, rules, canHarvest, max, out);
			case STAIRCASE -> staircase(level, start, ctx, rules, canHarvest, max, out);
			case COLUMN -> column(level, start, ctx, rules, canHarvest, max, out);
			default -> {
			}
		}
		return out;
	}

	/**
	 * Whether {@code state} may be vein-mined: not air or fluid, breakable, allowed
	 * by the rules, and harvestable when a harvest test is given.
	 */
	public static Reason check(BlockGetter level, BlockPos pos, BlockState state,
							   VeinRules rules, @Nullable Harvest canHarvest) {
		if (state.isAir() || state.getBlock() instanceof LiquidBlock) {
			return Reason.NO_BLOCK;
		}
		// Game master blocks count as unbreakable alongside negative hardness.
		if (state.getBlock() instanceof GameMasterBlock || state.getDestroySpeed(level, pos) < 0f) {
			return Reason.UNBREAKABLE;
		}
		if (!rules.allowBlockEntities && state.hasBlockEntity()) {
			return Reason.BLOCK_ENTITY;
		}
		if (!rules.blockAllowed(state)) {
			return Reason.DENIED;
		}
		if (canHarvest != null && !canHarvest.test(state, pos)) {
			return Reason.NEEDS_TOOL;
		}
		return Reason.OK;
	}

	// shapeless: flood fill over 6 or 26 neighbours

	private static void shapeless(BlockGetter level, BlockPos start, BlockState startState,
								  Context ctx, VeinRules rules, @Nullable Harvest canHarvest,
								  int max, Result out) {
		// Diagonals are honoured only when the rules allow them, whatever the context asks for.
		boolean diagonal = ctx.diagonals() && rules.allowDiagonals;
		int reach = diagonal ? 26 : 6;

		// Cache handed to sameGroup, scoped to this scan.
		IdentityHashMap<Block, Object[]> keys = new IdentityHashMap<>();
		LongOpenHashSet seen = new LongOpenHashSet();
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

		seen.add(start.asLong());
		queue.enqueue(start.asLong());

		while (!queue.isEmpty()) {
			long from = queue.dequeueLong();
			int fx = BlockPos.getX(from);
			int fy = BlockPos.getY(from);
			int fz = BlockPos.getZ(from);

			for (int i = 0; i < reach; i++) {
				at.set(fx + NEIGHBOURS[i][0], fy + NEIGHBOURS[i][1], fz + NEIGHBOURS[i][2]);
				long key = at.asLong();
				// Cells are marked seen before being checked, so a rejected cell is not probed
				// again from another neighbour.
				if (!seen.add(key)) {
					continue; // each cell is probed only once
				}
				BlockState state = level.getBlockState(at);
				if (state.isAir()
						|| !rules.sameGroup(startState, state, keys)
						|| check(level, at, state, rules, canHarvest) != Reason.OK) {
					continue;
				}
				// The limit is checked only after a cell qualifies, so truncated means a further
				// qualifying block existed.
				if (out.positions.size() >= max) {
					out.truncated = true;
					return;
				}
				out.positions.add(key);
				queue.enqueue(key);
			}
		}
	}

	// 1x2 and 3x3 tunnel

	private static void tunnel(BlockGetter level, BlockPos start, VeinShape shape,
							   Context ctx, VeinRules rules, @Nullable Harvest canHarvest,
							   int max, Result out) {
		Direction into = ctx.face().getOpposite();
		// On a floor or ceiling the section spans two horizontal axes, and the
		// player's facing is used as the section's "up".
		boolean flat = ctx.face().getAxis() == Direction.Axis.Y;
		// Example: hitting the north face gives into = south and sideways = west; on a floor the
		// player's facing gives both.
		Direction sideways = flat ? ctx.facing().getClockWise() : into.getClockWise();
		Direction upward = flat ? ctx.facing() : Direction.UP;

		int[][] section;
		if (shape == VeinShape.TUNNEL_1X2) {
			// Second block: above when the hit block is at or below foot level, else below.
			int second = flat ? 1
					: start.getY() <= ctx.feetY() ? 1 : -1;
			section = new int[][] {{0, 0}, {0, second}};
		} else {
			section = new int[][] {
					{0, 0}, {0, 1}, {0, -1}, {-1, 0}, {1, 0},
					{-1, 1}, {1, 1}, {-1, -1}, {1, -1}
			};
		}

		// A 3x3 square is a single section; tunnels extend up to the limit.
		int depth = shape == VeinShape.SQUARE_3X3 ? 1 : max;
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

		for (int k = 0; k < depth; k++) {
			// The first section always counts as found, so a tunnel whose origin ring is empty
			// still tries the next section.
			boolean any = k == 0;
			for (int[] offset : section) {
				at.set(start.getX() + into.getStepX() * k + sideways.getStepX() * offset[0] + upward.getStepX() * offset[1],
						start.getY() + into.getStepY() * k + sideways.getStepY() * offset[0] + upward.getStepY() * offset[1],
						start.getZ() + into.getStepZ() * k + sideways.getStepZ() * offset[0] + upward.getStepZ() * offset[1]);

				if (k == 0 && offset[0] == 0 && offset[1] == 0) {
					continue; // the origin is already in the result
				}
				if (!patternBlock(level, at, rules, canHarvest)) {
					continue;
				}
				any = true;
				if (out.positions.size() >= max) {
					out.truncated = true;
					return;
				}
				out.positions.add(at.asLong());
			}
			// A section with nothing in it ends the tunnel.
			if (!any) {
				return;
			}
		}
	}

	// staircase: a run of 1x3 steps

	private static void staircase(BlockGetter level, BlockPos start, Context ctx, VeinRules rules,
								  @Nullable Harvest canHarvest, int max, Result out) {
		Direction forward = ctx.facing();
		// Each step is one block forward and one block vertically, so the run is a 45-degree line.
		int dy = ctx.lookingUp() ? 1 : -1;
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

		// Each step moves one forward and one up or down, clearing three blocks.
		for (int k = 0; k < max; k++) {
			boolean any = k == 0;
			for (int h = 0; h < 3; h++) {
				if (k == 0 && h == 0) {
					continue;
				}
				at.set(start.getX() + forward.getStepX() * k,
						start.getY() + dy * k + dy * h,
						start.getZ() + forward.getStepZ() * k);
				if (!patternBlock(level, at, rules, canHarvest)) {
					continue;
				}
				any = true;
				if (out.positions.size() >= max) {
					out.truncated = true;
					return;
				}
				out.positions.add(at.asLong());
			}
			if (!any) {
				return; // the stairs stop when the blocks do
			}
		}
	}

	// column: straight up or down from the origin

	private static void column(BlockGetter level, BlockPos start, Context ctx, VeinRules rules,
							   @Nullable Harvest canHarvest, int max, Result out) {
		// Hitting the underside goes up, hitting the top goes down; against a wall the look pitch decides.
		boolean up = ctx.face() == Direction.DOWN
				|| (ctx.face() != Direction.UP && ctx.lookingUp());
		int dy = up ? 1 : -1;
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

		// k starts at 1 because the origin is already entry 0.
		for (int k = 1; k < max + 1; k++) {
			at.set(start.getX(), start.getY() + dy * k, start.getZ());
			if (!patternBlock(level, at, rules, canHarvest)) {
				// The column stops at the first block that does not qualify.
				return;
			}
			if (out.positions.size() >= max) {
				out.truncated = true;
				return;
			}
			out.positions.add(at.asLong());
		}
	}

	/**
	 * A block a shape proposes: it must pass {@link #check} and have a positive
	 * destroy speed, so instantly broken blocks are skipped.
	 */
	private static boolean patternBlock(BlockGetter level, BlockPos pos, VeinRules rules, @Nullable Harvest canHarvest) {
		BlockState state = level.getBlockState(pos);
		if (check(level, pos, state, rules, canHarvest) != Reason.OK) {
			return false;
		}
		// A destroy speed of exactly zero passes check but is rejected here, so instant-break
		// blocks are never proposed by a shape.
		return state.getDestroySpeed(level, pos) > 0f;
	}

	private VeinFinder() {
	}
}
