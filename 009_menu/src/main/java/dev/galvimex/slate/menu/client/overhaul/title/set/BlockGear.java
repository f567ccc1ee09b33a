package dev.galvimex.slate.menu.client.overhaul.title.set;

import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.node.BlocksNode;

import net.minecraft.class_2680;

/**
 * A wooden gear built from three block layers around a vertical axle.
 * <ul>
 *   <li>middle (y1): the structure — hub, spokes, rim and teeth</li>
 *   <li>top (y2) and bottom (y0): mirrored slabs, trapdoors or buttons</li>
 * </ul>
 *
 * <p>The shape is rasterized once at creation, straight onto a {@link BlocksNode}.
 */
public final class BlockGear {
	/** Layer height: three block layers, y0 bottom to y2 top. */
	public static final int LAYERS = 3;

	/**
	 * Unused by the shown code.
	 */
	private static final int CORE = 1;

	/** Footprint widths of the two gear sizes. */
	private static final int LARGE = 21;
	private static final int SMALL = 13;

	/** Tooth reach used to size the level scale. */
	private static final float LARGE_REACH = 0.9375f;
	private static final float SMALL_REACH = 0.5625f;

	/** What can sit in a tooth column. */
	private static final int NONE = -1, ROOT = 0, TIP = 1;

	private BlockGear() {}

	/** Level scale for a gear of the given size. */
	public static float scale(boolean large) {
		return large ? 2f * LARGE_REACH / LARGE : 2f * SMALL_REACH / SMALL;
	}

	/** A gear as a {@link BlocksNode}, centred on its axle. */
	public static BlocksNode build(StageLevel level, boolean large, boolean sceneLight) {
		int n = large ? LARGE : SMALL;
		// Centre index; footprints are odd (21, 13), so the axle falls on a whole cell.
		int c = n / 2;
		BlocksNode gear = new BlocksNode(level, n, LAYERS, n);
		for (int x = 0; x < n; x++) {
			for (int z = 0; z < n; z++) {
				if (large) large(gear, x, z, x - c, z - c);
				else small(gear, x, z, x - c, z - c);
			}
		}
		gear.done().softLit(sceneLight);
		// Center the mesh on the axle.
		gear.meshOffset(-n / 2f, -1.5f, -n / 2f);
		return gear;
	}

	// ---- structure ------------------------------------------------------------

	private static void large(BlocksNode gear, int x, int z, int dx, int dz) {
		int r2 = dx * dx + dz * dz;
		int ax = Math.abs(dx), az = Math.abs(dz);
		// Squared-radius bands: hub up to 5, spokes below 40, rim up to 73, teeth beyond; the
		// order of the tests matters.
		if (r2 <= 5) {                              // the hub
			hub(gear, x, z, dx, dz, r2);
		} else if (r2 < 40) {                       // the spokes
			spoke(gear, x, z, dx, dz);
		} else if (r2 <= 73) {                      // the rim
			// r2 of 49 or 50 marks the inner rim ring at radius 7, where spokes end.
			rim(gear, x, z, dx, dz, r2 == 49 || r2 == 50, false);
		} else {                                    // the teeth
			tooth(gear, x, z, dx, dz, largeTooth(ax, az));
		}
	}

	private static void small(BlocksNode gear, int x, int z, int dx, int dz) {
		int r2 = dx * dx + dz * dz;
		int ax = Math.abs(dx), az = Math.abs(dz);
		if (r2 <= 2) {                              // the hub
			hub(gear, x, z, dx, dz, r2);
		} else if (r2 <= 20) {                      // the rim
			// r2 9 marks rim cells at radius 3; r2 up to 8 are sunk and get trapdoor plates.
			rim(gear, x, z, dx, dz, r2 == 9, r2 <= 8);
		} else {
			tooth(gear, x, z, dx, dz, smallTooth(ax, az));
		}
	}

	/** Tooth part at a cell of the large gear: ROOT, TIP or NONE. */
	private static int largeTooth(int ax, int az) {
		int far = Math.max(ax, az), near = Math.min(ax, az);
		// Three tooth families: on the axes, at offset 4 from an axis and near the diagonal; cells
		// matching none of them are left empty.
		if (near == 0) return far == 9 ? ROOT : far == 10 ? TIP : NONE;
		if (near == 4) return far == 8 ? ROOT : far == 9 ? TIP : NONE;
		if (far == 7) return near == 6 ? ROOT : near == 7 ? TIP : NONE;
		return NONE;
	}

	/** Tooth part at a cell of the small gear: ROOT, TIP or NONE. */
	private static int smallTooth(int ax, int az) {
		int far = Math.max(ax, az), near = Math.min(ax, az);
		if (near == 0) return far == 5 ? ROOT : far == 6 ? TIP : NONE;
		if (far == 4) return near == 3 ? ROOT : near == 4 ? TIP : NONE;
		return NONE;
	}

	// ---- parts ----------------------------------------------------------------

	private static void hub(BlocksNode gear, int x, int z, int dx, int dz, int r2) {
		if (r2 == 0) {
			// The axle runs through all three layers.
			for (int y = 0; y < LAYERS; y++) {
				gear.put(x, y, z, Pick.of("stripped_dark_oak_log[axis=y]"));
			}
			return;
		}
		// Hub cells: mixed dark oak planks and stripped wood.
		gear.put(x, 1, z, mix(dx, dz,
				"dark_oak_planks", "dark_oak_planks", "stripped_dark_oak_wood"));
		if (r2 == 1) {
			plates(gear, x, z, "dark_oak_trapdoor");
		} else if (r2 == 2) {
			pegs(gear, x, z, "spruce_button");
		} else {                                    // the outer hub cells
			slabs(gear, x, z, "dark_oak_slab");
		}
	}

	private static void spoke(BlocksNode gear, int x, int z, int dx, int dz) {
		int ax = Math.abs(dx), az = Math.abs(dz);
		// Only cells on the axes, on the diagonals or fence joints are filled; other spoke-band
		// cells stay empty.
		if (dx == 0 || dz == 0) {
			// Axis spokes: stripped spruce logs along the spoke.
			gear.put(x, 1, z, Pick.of("stripped_spruce_log[axis=" + (dz == 0 ? "x" : "z") + "]"));
		} else if (ax == az) {
			// Diagonal spokes.
			gear.put(x, 1, z, Pick.of("dark_oak_planks"));
		} else if (ax + az == 7 && Math.min(ax, az) == 3) {
			// Fence cells with rails joining the neighbouring spoke cells.
			String towardsHubX = dx > 0 ? "west" : "east", awayX = dx > 0 ? "east" : "west";
			String towardsHubZ = dz > 0 ? "north" : "south", awayZ = dz > 0 ? "south" : "north";
			String rails = ax > az
					? towardsHubX + "=true," + awayZ + "=true"
					: towardsHubZ + "=true," + awayX + "=true";
			gear.put(x, 1, z, Pick.of("dark_oak_fence[" + rails + "]"));
		}
	}

	private static void rim(BlocksNode gear, int x, int z, int dx, int dz,
			boolean spokeEnd, boolean sunk) {
		// The spruce band, mixed with stripped spruce and a few dark oak cells.
		gear.put(x, 1, z, mix(dx, dz,
				"spruce_planks", "spruce_planks", "spruce_planks",
				"stripped_spruce_wood", "stripped_spruce_wood", "dark_oak_planks"));
		if (spokeEnd && (dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz))) {
			// Where the rim meets a spoke: a button boss.
			pegs(gear, x, z, "dark_oak_button");
		} else if (sunk || (sector(dx, dz) & 1) != 0) {
			// Trapdoor plates on sunk cells and odd sectors.
			plates(gear, x, z, "spruce_trapdoor");
		} else {
			// Slabs elsewhere, some of them dark oak.
			slabs(gear, x, z, pick(dx, dz, 4) == 0 ? "dark_oak_slab" : "spruce_slab");
		}
	}

	private static void tooth(BlocksNode gear, int x, int z, int dx, int dz, int part) {
		if (part == NONE) return;
		// Teeth: stripped spruce wood near the diagonals, logs along the tooth's axis elsewhere.
		boolean diagonal = Math.abs(Math.abs(dx) - Math.abs(dz)) <= 1;
		String wood = diagonal ? "stripped_spruce_wood"
				: "stripped_spruce_log[axis=" + (Math.abs(dx) > Math.abs(dz) ? "x" : "z") + "]";
		gear.put(x, 1, z, Pick.of(wood));
		if (part == ROOT) {
			// Slab-stamped tooth roots break up the flat tip line.
			slabs(gear, x, z, "spruce_slab");
		}
	}

	// ---- layer treatments -------------------------------------------------------

	/** Slabs: a bottom slab above the middle layer, a top slab below it. */
	private static void slabs(BlocksNode gear, int x, int z, String slab) {
		gear.put(x, 2, z, Pick.of(slab + "[type=bottom]"));
		gear.put(x, 0, z, Pick.of(slab + "[type=top]"));
	}

	/** Closed trapdoor plates, one above and one mirrored below. */
	private static void plates(BlocksNode gear, int x, int z, String trapdoor) {
		gear.put(x, 2, z, Pick.of(trapdoor + "[half=bottom,open=false]"));
		gear.put(x, 0, z, Pick.of(trapdoor + "[half=top,open=false]"));
	}

	/** A floor button and its ceiling twin, both facing north. */
	private static void pegs(BlocksNode g, int x, int z, String button) {
		g.put(x, 2, z, Pick.of(button + "[face=floor,facing=north]"));
		g.put(x, 0, z, Pick.of(button + "[face=ceiling,facing=north]"));
	}

	// ---- helpers ----------------------------------------------------------------

	/** Which of 16 sectors around the axle the cell lies in. */
	private static int sector(int dx, int dz) {
		// The +1 turns atan2's negative range positive, so sector 0 is centred on +x and the
		// result runs 0..15.
		double turn = Math.atan2(dz, dx) / (Math.PI * 2) + 1;
		return (int) Math.floor(turn * 16 + 0.5) % 16;
	}

	private static class_2680 mix(int dx, int dz, String... blocks) {
		return Pick.of(blocks[pick(dx, dz, blocks.length)]);
	}

	/** Stable hash of a cell, reduced to 0..n-1: a texture that never changes between renders. */
	private static int pick(int dx, int dz, int n) {
		// Only the cell offset feeds the hash, so a gear looks the same every time it is built;
		// floorMod keeps the result non-negative even when h is negative.
		int h = dx * 0x165667B1 + dz * 0x27D4EB2F;
		h = (h ^ (h >>> 13)) * 0x4BF19F61;
		h ^= (h >>> 16);
		return Math.floorMod(h, n);
	}
}
