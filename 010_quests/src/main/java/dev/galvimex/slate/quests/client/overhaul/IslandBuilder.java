/*
 * Builds a floating island for one quest chapter in two phases that share one Layout. plan seats
 * each graph node on a cell grid and centres the grid on the quests. It draws dependency routes
 * and grows a signed distance field into a land mask with ponds, terrace levels and column
 * thickness. raise reads those per-cell arrays through Work to write columns into a BlocksNode,
 * then runs one themed decorator that marks USED cells and gathers up to five Lamps. raise needs
 * plan's dist and inland arrays and sets them to null when done, so raising the same Layout again
 * needs a fresh plan.
 */
package dev.galvimex.slate.quests.client.overhaul;

import dev.galvimex.slate.core.stage.node.BlocksNode;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.GraphModel;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;

import org.jetbrains.annotations.Nullable;

import static dev.galvimex.slate.quests.client.overhaul.IslandTheme.with;

/**
 * Raises the island in two steps. {@code plan} works out the layout: it seats
 * every quest on a grid, shapes the landmass as a distance field (negative
 * inside), picks terrace levels and marks ponds. {@code raise} paints that
 * plan in the theme's blocks.
 */
final class IslandBuilder {

	/** Grid cells per book unit, so a quest can sit between blocks. */
	static final int UNIT = 2;
	/**
	 * BASE sets ABOVE. set and get add ABOVE to a level to find the node row, so level 0 lands on
	 * row 11, and column stops digging below level -ABOVE.
	 */
	static final int BASE = 12;
	/** Row of the land node where level 0 sits. */
	static final int ABOVE = BASE - 1;

	/**
	 * Padding in cells around the quest box: MARGIN on the low-x, high-x and high-z sides, and the
	 * larger MARGIN_FAR on the low-z side, where lobes seeds extra land four to six cells past the
	 * nearest site.
	 */
	private static final int MARGIN = 8;
	private static final int MARGIN_FAR = 14;
	/**
	 * Distance threshold shared by the land test (shape plus noise below LAND plus the theme's
	 * spread) and by gateway seeds, which are set to -LAND.
	 */
	private static final float LAND = 2.7f;

	/**
	 * Per-cell bit flags packed into Layout.flags. FLAT is the pad around a site, SPOT the site
	 * cell and ROUTE a dependency-line cell. FOOT marks the two cells beside a gateway, POND water
	 * or a hollow, NO_TALL where tall decorations are barred, and USED where a decorator has
	 * already placed something.
	 */
	private static final int FLAT = 1;
	private static final int SPOT = 2;
	private static final int ROUTE = 4;
	private static final int FOOT = 8;
	private static final int POND = 16;
	private static final int NO_TALL = 32;
	private static final int USED = 64;

	/**
	 * One graph node placed on the grid. x and z change twice: seat may nudge them, then plan
	 * shifts them by ox and oz. room ends as the distance to the nearest other site, capped at its
	 * start value of 9.
	 */
	static final class Site {
		final String key;
		final int index;
		int x, z;
		final float size;
		final boolean gate;
		float room = 9f;

		Site(String key, int index, int x, int z, float size, boolean gate) {
			this.key = key;
			this.index = index;
			this.x = x;
			this.z = z;
			this.size = size;
			this.gate = gate;
		}
	}

	/**
	 * A dependency line from site index from to site index to. Its cells exclude both end cells
	 * and any SPOT or FOOT cell on the way. Packing keeps x and z exact only while each fits in a
	 * signed 16-bit value.
	 */
	static final class Route {
		final int from, to;

		/** Packed {@code x << 16 | (z & 0xffff)} cells between the two sites. */
		final int[] cells;

		Route(int from, int to, int[] cells) {
			this.from = from;
			this.to = to;
			this.cells = cells;
		}
	}

	/**
	 * A light point in centred cell coordinates with an RGB colour and a reach. Work.lamp keeps at
	 * most five of them.
	 */
	record Lamp(float x, float y, float z, float r, float g, float b, float reach) {}

	/**
	 * Plan output. Cell coordinates are centred on the quests. Every array is row-major with w
	 * columns and d rows, starting at (minX, minZ), and is read through at().
	 */
	static final class Layout {
		/**
		 * Value from signature(chapter), stored so the plan can be matched against its chapter.
		 */
		long signature;
		/**
		 * Salt for every hash and noise call, derived only from the chapter id, so the same
		 * chapter always gives the same terrain.
		 */
		int seed;
		int minX, minZ, w, d;
		/**
		 * Grid shift that plan subtracts from every site so the quest box centres near (0, 0).
		 */
		int ox, oz;
		final List<Site> sites = new ArrayList<>();
		final Map<String, Site> byKey = new HashMap<>();
		/**
		 * Keyed by routeKey(from.index, to.index), so a route is found only in the direction it
		 * was drawn.
		 */
		final Map<Long, Route> routes = new HashMap<>();

		/**
		 * Box around the sites after centring, widened by one cell in x for gateways.
		 */
		int questMinX, questMaxX, questMinZ, questMaxZ;
		int landMinX, landMaxX, landMinZ, landMaxZ;
		/**
		 * Number of land cells, ponds included. The decorators scale their item counts from it.
		 */
		int landCells;

		final List<Lamp> lamps = new ArrayList<>();

		/**
		 * dist is the distance field for sites and routes only. inland is each land cell's
		 * distance to the nearest non-land cell. level is the terrace height, flags holds bits
		 * from above, and thick is the column depth. routeGround holds the surface block that
		 * column leaves unset on route cells.
		 */
		float[] dist, inland;
		boolean[] land;
		byte[] level, flags;
		int[] thick;
		BlockState[] routeGround;

		/**
		 * No bounds check, so callers test inside() first. Example: minX -14, minZ -22, w 29;
		 * at(0, -21) = 1*29 + 14 = 43.
		 */
		int at(int x, int z) {
			return (z - minZ) * w + (x - minX);
		}

		boolean inside(int x, int z) {
			return x >= minX && z >= minZ && x < minX + w && z < minZ + d;
		}

		/**
		 * from fills the high 32 bits and to the low 32, so (a, b) and (b, a) are different keys.
		 */
		static long routeKey(int from, int to) {
			return (long) from << 32 | (to & 0xffffffffL);
		}

		@Nullable Route route(int from, int to) {
			return routes.get(routeKey(from, to));
		}

		/** A tree's position in cells, matching the plan's offset. */
		float cellX(float treeX) {
			// Applies the same scale and shift plan gave each site before seating. Example: treeX
			// 3.5 with ox 2 gives 3.5*2 - 2 = 5.
			return treeX * UNIT - ox;
		}

		float cellZ(float treeY) {
			return treeY * UNIT - oz;
		}

		/** Half the land's diagonal. */
		float radius() {
			// Uses inclusive cell counts. Example: land x -5..6 and z -3..4 gives 12 by 8 cells,
			// sqrt(144 + 64) ≈ 14.42, and a radius of about 7.21.
			return 0.5f * Mth.sqrt(
					(landMaxX - landMinX + 1f) * (landMaxX - landMinX + 1f)
							+ (landMaxZ - landMinZ + 1f) * (landMaxZ - landMinZ + 1f));
		}
	}

	/**
	 * Callback that line() invokes for each cell it passes.
	 */
	@FunctionalInterface
	private interface Cell {
		void at(int x, int z);
	}

	/**
	 * Folds in every chapter field that plan or raise reads: id, backdrop, accent, and each
	 * quest's id, position, size, gateway and line-hiding bits and deps. Chapters equal in all of
	 * these give the same value. floatToIntBits keeps 0.0 and -0.0 apart.
	 */
	static long signature(Chapter chapter) {
		long h = 1125899906842597L;
		h = 31 * h + chapter.id.hashCode();
		h = 31 * h + chapter.backdrop.hashCode();
		h = 31 * h + chapter.accent.hashCode();
		for (Quest q : chapter.quests) {
			h = 31 * h + q.id.hashCode();
			h = 31 * h + Float.floatToIntBits(q.x);
			h = 31 * h + Float.floatToIntBits(q.y);
			h = 31 * h + Float.floatToIntBits(q.size);
			h = 31 * h + (q.isGateway() ? 1 : 0) + (q.hideLines ? 2 : 0) + (q.hideOutLines ? 4 : 0);
			h = 31 * h + q.deps.hashCode();
		}
		return h;
	}

	/**
	 * Order matters. Sites are seated and centred before the grid is sized. dist and shape are
	 * seeded, then chamfered into fields. Land is thresholded before enclosed water is filled.
	 * inland is computed before the pond and terrace passes that test it.
	 */
	static Layout plan(Chapter chapter, GraphModel graph, IslandTheme theme) {
		Layout l = new Layout();
		l.signature = signature(chapter);
		l.seed = chapter.id.hashCode() * 31 + 7;

		// Each site is seated only against the sites already placed, so the order of graph.all
		// decides which quest gets nudged off a crowded cell.
		for (NodeView n : graph.all) {
			Site s = new Site(n.key, n.index, Math.round(n.x * UNIT), Math.round(n.y * UNIT), n.size, n.gateway());
			seat(l.sites, s);
			l.sites.add(s);
			l.byKey.put(s.key, s);
		}

		// first makes the first site set all four bounds. A gateway reaches one cell either side
		// in x because its FOOT cells sit there.
		int minX = 0, maxX = 0, minZ = 0, maxZ = 0;
		boolean first = true;
		for (Site s : l.sites) {
			int reach = s.gate ? 1 : 0;
			if (first || s.x - reach < minX) minX = s.x - reach;
			if (first || s.x + reach > maxX) maxX = s.x + reach;
			if (first || s.z < minZ) minZ = s.z;
			if (first || s.z > maxZ) maxZ = s.z;
			first = false;
		}
		// floorDiv rounds down for negative sums. Example: x -5..2 gives floorDiv(-3, 2) = -2, so
		// the span becomes -3..4.
		l.ox = Math.floorDiv(minX + maxX, 2);
		l.oz = Math.floorDiv(minZ + maxZ, 2);
		for (Site s : l.sites) {
			s.x -= l.ox;
			s.z -= l.oz;
		}
		l.questMinX = minX - l.ox;
		l.questMaxX = maxX - l.ox;
		l.questMinZ = minZ - l.oz;
		l.questMaxZ = maxZ - l.oz;

		// Example: quests spanning x -6..6 give w = 13 + 16 = 29 and minX = -14. The margins keep
		// every later offset around a site or route inside the grid.
		l.minX = l.questMinX - MARGIN;
		l.minZ = l.questMinZ - MARGIN_FAR;
		l.w = (l.questMaxX - l.questMinX + 1) + MARGIN * 2;
		l.d = (l.questMaxZ - l.questMinZ + 1) + MARGIN + MARGIN_FAR;

		int cells = l.w * l.d;
		l.dist = new float[cells];
		l.inland = new float[cells];
		l.land = new boolean[cells];
		l.level = new byte[cells];
		l.flags = new byte[cells];
		l.thick = new int[cells];
		l.routeGround = new BlockState[cells];
		// 1e6 stands for far from every seed until chamfer fills real distances.
		Arrays.fill(l.dist, 1e6f);

		// With no sites every bound is 0, so (0, 0) is inside. This single seed still grows a
		// small island.
		if (l.sites.isEmpty()) l.dist[l.at(0, 0)] = -1.5f;

		// Checks all pairs, O(n²). Each pair lowers room on both sites.
		for (int i = 0; i < l.sites.size(); i++) {
			Site a = l.sites.get(i);
			for (int j = i + 1; j < l.sites.size(); j++) {
				Site b = l.sites.get(j);
				float far = Mth.sqrt((a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z));
				if (far < a.room) a.room = far;
				if (far < b.room) b.room = far;
			}
		}

		for (Site s : l.sites) {
			l.flags[l.at(s.x, s.z)] |= SPOT;
			// A more negative seed grows wider land after chamfer. A plain site of size 1 gets
			// -(1.6 + 0.75) = -2.35. Size is capped at 2.2, so any larger site gets -3.25, and a
			// gateway gets -2.7.
			l.dist[l.at(s.x, s.z)] = -(s.gate ? LAND
					: 1.6f + 0.75f * Math.min(2.2f, s.size));
			if (s.gate) {
				l.flags[l.at(s.x - 1, s.z)] |= FOOT;
				l.flags[l.at(s.x + 1, s.z)] |= FOOT;
			}
			// FLAT covers three rows. A plain site gets 3 columns and a gateway 5, to cover its
			// feet and one more cell each side.
			int reach = s.gate ? 2 : 1;
			for (int dz = -1; dz <= 1; dz++)
				for (int dx = -reach; dx <= reach; dx++)
					l.flags[l.at(s.x + dx, s.z + dz)] |= FLAT;
		}

		for (NodeView n : graph.all) {
			// A route is skipped when the target quest hides its lines, when the dependency is not
			// in this graph or is the quest itself, or when the dependency's own quest hides
			// outgoing lines. A null book entry skips only that last check.
			if (n.quest.hideLines) continue;
			Site to = l.byKey.get(n.key);
			for (String dep : n.entry.deps()) {
				Site from = l.byKey.get(dep);
				if (from == null || to == null || from == to) continue;
				BookIndex.Entry before = QuestsState.entry(dep);
				if (before != null && before.quest().hideOutLines) continue;

				List<Integer> path = new ArrayList<>();
				line(from.x, from.z, to.x, to.z, (x, z) -> {
					int i = l.at(x, z);
					// Site and gateway-foot cells stay out of the route, so they keep their plinth
					// and stronger seed.
					if ((l.flags[i] & (FOOT | SPOT)) != 0) return;
					path.add(x << 16 | (z & 0xffff));
					l.flags[i] |= ROUTE;
					// Capping at -0.7 makes the path count as inside land, and chamfer then widens
					// it into a ribbon.
					l.dist[i] = Math.min(l.dist[i], -0.7f);
				});
				int[] out = new int[path.size()];
				for (int i = 0; i < out.length; i++) out[i] = path.get(i);
				// A repeated dependency between the same pair overwrites the earlier route under
				// the same key.
				l.routes.put(Layout.routeKey(from.index, to.index), new Route(from.index, to.index, out));
			}
		}

		// shape shapes only the outline. It also gets the tie lines and lobes, while dist keeps
		// only site and route seeds for the clearance tests later on.
		float[] shape = l.dist.clone();
		tie(l, shape);
		lobes(l, shape);
		// After chamfer each cell holds roughly the lowest seed plus its distance to that seed.
		chamfer(l.dist, l.w, l.d);
		chamfer(shape, l.w, l.d);

		// Themes with no relief get 55% of the edge noise, so their coastline is smoother.
		float rough = theme.relief <= 0 ? 0.55f : 1f;
		for (int z = 0; z < l.d; z++)
			for (int x = 0; x < l.w; x++) {
				int i = z * l.w + x;
				// Border cells are never land, which gives outside() open water to flood from on
				// all four edges.
				if (x == 0 || z == 0 || x == l.w - 1 || z == l.d - 1) continue;
				// noise gives [-1, 1) and hash [0, 1), so n lies within ±1.8 times rough.
				float n = (1.5f * noise((x + l.minX) / 6.5f, (z + l.minZ) / 6.5f, l.seed)
						+ 0.6f * (hash(x + l.minX, z + l.minZ, l.seed + 7) - 0.5f)) * rough;
				// Example: shape 3.0 with n = -0.5 and spread 0 gives 2.5, which is below 2.7, so
				// the cell is land.
				l.land[i] = shape[i] + n < LAND + theme.spread;
			}

		// Any water cell that the border flood cannot reach is enclosed by land. It becomes land
		// flagged as POND.
		boolean[] outside = outside(l);
		for (int i = 0; i < cells; i++)
			if (!l.land[i] && !outside[i]) {
				l.land[i] = true;
				l.flags[i] |= POND;
			}

		// Land starts far and water at 0, so after chamfer a shore cell reads 1 (√2 on a diagonal)
		// and values grow inland.
		for (int i = 0; i < cells; i++) l.inland[i] = l.land[i] ? 1e6f : 0f;
		chamfer(l.inland, l.w, l.d);

		l.landMinX = Integer.MAX_VALUE;
		l.landMinZ = Integer.MAX_VALUE;
		l.landMaxX = Integer.MIN_VALUE;
		l.landMaxZ = Integer.MIN_VALUE;
		for (int z = 0; z < l.d; z++)
			for (int x = 0; x < l.w; x++) {
				int i = z * l.w + x;
				if (!l.land[i]) continue;
				l.landCells++;
				l.landMinX = Math.min(l.landMinX, x + l.minX);
				l.landMaxX = Math.max(l.landMaxX, x + l.minX);
				l.landMinZ = Math.min(l.landMinZ, z + l.minZ);
				l.landMaxZ = Math.max(l.landMaxZ, z + l.minZ);
			}
		// With no land at all, the fallback box of -1..1 keeps radius() at about 2.12 instead of
		// working on overflowing bounds.
		if (l.landCells == 0) {
			l.landMinX = l.landMinZ = -1;
			l.landMaxX = l.landMaxZ = 1;
		}

		// NO_TALL covers 5 columns around each site, from one row before it to seven rows after it
		// along z.
		for (Site s : l.sites)
			for (int dz = -1; dz <= 7; dz++)
				for (int dx = -2; dx <= 2; dx++)
					if (l.inside(s.x + dx, s.z + dz)) l.flags[l.at(s.x + dx, s.z + dz)] |= NO_TALL;
		// Around each route cell, NO_TALL covers 3 columns and that row plus the next three along
		// z.
		for (Route r : l.routes.values())
			for (int c : r.cells) {
				// x comes back through the arithmetic shift and z through the short cast, so
				// negative coordinates survive packing.
				int x = c >> 16, z = (short) (c & 0xffff);
				for (int dz = 0; dz <= 3; dz++)
					for (int dx = -1; dx <= 1; dx++)
						if (l.inside(x + dx, z + dz)) l.flags[l.at(x + dx, z + dz)] |= NO_TALL;
			}

		for (int z = 0; z < l.d; z++)
			for (int x = 0; x < l.w; x++) {
				int i = z * l.w + x;
				if (!l.land[i]) continue;
				// Inner ponds need relief, at least two cells of land to the shore, the theme's
				// pondClear distance from sites and routes, and noise below theme.ponds.
				if (theme.relief > 0 && l.inland[i] >= 2 && l.dist[i] >= theme.pondClear
						&& noise((x + l.minX) / 5f, (z + l.minZ) / 5f, l.seed + 3) < theme.ponds)
					l.flags[i] |= POND;
				// Cells close to a site or route lose POND, including enclosed-water cells, which
				// stay land and become dry ground.
				if (l.dist[i] < 1.4f) l.flags[i] &= ~POND;
			}
		// Uses a separate array so that clearing one pond cell cannot change a neighbour's test in
		// the same pass. The skipped border is never land.
		boolean[] alone = new boolean[cells];
		for (int z = 1; z < l.d - 1; z++)
			for (int x = 1; x < l.w - 1; x++) {
				int i = z * l.w + x;
				alone[i] = (l.flags[i] & POND) != 0
						&& ((l.flags[i - 1] | l.flags[i + 1] | l.flags[i - l.w] | l.flags[i + l.w]) & POND) == 0;
			}
		// A single-cell pond with no POND among its four neighbours is removed.
		for (int i = 0; i < cells; i++) if (alone[i]) l.flags[i] &= ~POND;

		for (int z = 0; z < l.d; z++)
			for (int x = 0; x < l.w; x++) {
				int i = z * l.w + x;
				if (!l.land[i]) continue;
				int wx = x + l.minX, wz = z + l.minZ;
				// Same noise field (scale 5, seed + 3) as the pond test, so ponds take the field's
				// lows and terraces its highs.
				float hill = noise(wx / 5f, wz / 5f, l.seed + 3);
				int level = 0;
				if (l.dist[i] >= 2.1f && theme.relief > 0 && (l.flags[i] & POND) == 0) {
					// Higher relief lowers the thresholds. At relief 1, level 1 needs hill above
					// 0.3 and level 2 hill above 0.62; at relief 2 they are 0.15 and 0.31. Pond
					// cells, cells near sites and flat themes stay at 0.
					if (hill > 0.3f / theme.relief && l.inland[i] >= 1.5f) level = 1;
					if (hill > 0.62f / theme.relief && l.inland[i] >= 2.5f && l.dist[i] >= 3.2f
							&& (l.flags[i] & NO_TALL) == 0) level = 2;
				}
				l.level[i] = (byte) level;

				// Depth grows with distance from shore plus jitter. Example: inland 3 and hash
				// 0.25 give 0.6 + 2.5 + 0.4 = 3.5, which rounds to 4. About 10% of cells at least
				// two cells inland add a 2 to 4 spike.
				float t = 0.6f + (l.inland[i] - 1f) * 1.25f + hash(wx, wz, l.seed + 11) * 1.6f;
				if (l.inland[i] >= 2 && hash(wx, wz, l.seed + 12) < 0.1f)
					t += 2f + 2f * hash(wx, wz, l.seed + 13);
				// Clamped to 1..9 before the level is added, so a terrace column reaches just as
				// deep below level 0.
				l.thick[i] = Mth.clamp(Math.round(t), 1, 9) + level;
			}
		return l;
	}

	/**
	 * Keeps the cell if it is free. Otherwise it scans square rings of radius 1 to 12 and takes
	 * the free ring cell nearest the wanted spot. The small dx + 2dz term breaks ties: on ring 1,
	 * (0, -1) scores 0.98 and beats (-1, 0) at 0.99. If no ring has room, the site stays where it
	 * is.
	 */
	private static void seat(List<Site> placed, Site s) {
		if (free(placed, s, s.x, s.z)) return;
		for (int r = 1; r <= 12; r++) {
			int bestX = 0, bestZ = 0;
			float best = Float.MAX_VALUE;
			for (int dz = -r; dz <= r; dz++)
				for (int dx = -r; dx <= r; dx++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					if (!free(placed, s, s.x + dx, s.z + dz)) continue;
					float far = dx * dx + dz * dz + 0.01f * (dx + 2 * dz);
					if (far < best) {
						best = far;
						bestX = dx;
						bestZ = dz;
					}
				}
			if (best < Float.MAX_VALUE) {
				s.x += bestX;
				s.z += bestZ;
				return;
			}
		}
	}

	/**
	 * Sites clash when z differs by less than 2 and x by less than 2 plus one per gateway. Plain
	 * sites at (0, 0) and (2, 0) fit, but a gateway beside a plain site needs a gap of 3 in x.
	 */
	private static boolean free(List<Site> placed, Site s, int x, int z) {
		for (Site o : placed) {
			int reach = 2 + (s.gate ? 1 : 0) + (o.gate ? 1 : 0);
			if (Math.abs(o.z - z) < 2 && Math.abs(o.x - x) < reach) return false;
		}
		return true;
	}

	/**
	 * Walks a four-connected path, one unit step in x or z at a time, reporting cells strictly
	 * between the ends. The cross-multiplied test takes whichever axis reaches its next half-step
	 * first, with ties going to x. Longs keep the products from overflowing. Example: (0,0) to
	 * (2,1) visits (1,0) then (1,1) and stops at (2,1). Equal ends visit nothing.
	 */
	private static void line(int x0, int z0, int x1, int z1, Cell cell) {
		int dx = Math.abs(x1 - x0), dz = Math.abs(z1 - z0);
		int sx = Integer.signum(x1 - x0), sz = Integer.signum(z1 - z0);
		int x = x0, z = z0, ix = 0, iz = 0;
		while (ix < dx || iz < dz) {
			if (iz >= dz || (ix < dx && (long) (1 + 2 * ix) * dz <= (long) (1 + 2 * iz) * dx)) {
				x += sx;
				ix++;
			} else {
				z += sz;
				iz++;
			}
			if (x == x1 && z == z1) break;
			cell.at(x, z);
		}
	}

	/**
	 * Adds 1 to 6 bumps, about one per 8 cells of quest width, spread evenly across it with up to
	 * ±1.5 cells of jitter. Each bump lands 4 to 6 cells toward -z from the nearest site within 5
	 * columns, or from questMinZ if none is in range, and changes shape only. Example: span 24
	 * gives 3 bumps.
	 */
	private static void lobes(Layout l, float[] shape) {
		int span = l.questMaxX - l.questMinX;
		int n = Mth.clamp(Math.round(span / 8f), 1, 6);
		for (int k = 0; k < n; k++) {
			float fx = l.questMinX + (k + 0.5f) * (span + 1) / n + (hash(k, 3, l.seed + 17) - 0.5f) * 3f;
			int far = Integer.MAX_VALUE;
			for (Site s : l.sites) if (Math.abs(s.x - fx) <= 5) far = Math.min(far, s.z);
			if (far == Integer.MAX_VALUE) far = l.questMinZ;
			int x = Math.round(fx);
			int z = far - 4 - Math.round(hash(k, 5, l.seed + 18) * 2f);
			if (l.inside(x, z)) {
				int i = l.at(x, z);
				shape[i] = Math.min(shape[i], -(1.2f + 1.3f * hash(k, 7, l.seed + 19)));
			}
		}
	}

	/**
	 * Prim's minimum spanning tree over squared site distances, starting at site 0. Each newly
	 * joined site gets a line to its nearest tree member, so every site ends up joined into one
	 * landmass. Line cells drop to 0.3; with threshold 2.7 that widens to land about 2.4 cells
	 * either side before noise. Fewer than two sites need no ties.
	 */
	private static void tie(Layout l, float[] shape) {
		int n = l.sites.size();
		if (n < 2) return;
		boolean[] in = new boolean[n];
		float[] best = new float[n];
		int[] link = new int[n];
		Arrays.fill(best, Float.MAX_VALUE);
		best[0] = 0;
		for (int round = 0; round < n; round++) {
			int next = -1;
			for (int i = 0; i < n; i++)
				if (!in[i] && (next < 0 || best[i] < best[next])) next = i;
			in[next] = true;
			Site a = l.sites.get(next);
			if (round > 0) {
				Site b = l.sites.get(link[next]);
				line(a.x, a.z, b.x, b.z, (x, z) -> {
					int i = l.at(x, z);
					shape[i] = Math.min(shape[i], 0.3f);
				});
			}
			for (int i = 0; i < n; i++) {
				if (in[i]) continue;
				Site b = l.sites.get(i);
				float far = (a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z);
				if (far < best[i]) {
					best[i] = far;
					link[i] = next;
				}
			}
		}
	}

	/**
	 * Two-pass chamfer transform. The forward pass takes the left and three upper neighbours and
	 * the backward pass the right and three lower ones, at cost 1 straight and √2 diagonal.
	 * Example: a seed of -2 at (0,0) gives (3,0) a value of 1 and (2,2) about 0.83. Seeds only
	 * lower their neighbours.
	 */
	private static void chamfer(float[] d, int w, int h) {
		float side = 1f, across = 1.4142135f;
		for (int z = 0; z < h; z++)
			for (int x = 0; x < w; x++) {
				int i = z * w + x;
				float v = d[i];
				if (x > 0) v = Math.min(v, d[i - 1] + side);
				if (z > 0) {
					v = Math.min(v, d[i - w] + side);
					if (x > 0) v = Math.min(v, d[i - w - 1] + across);
					if (x < w - 1) v = Math.min(v, d[i - w + 1] + across);
				}
				d[i] = v;
			}
		for (int z = h - 1; z >= 0; z--)
			for (int x = w - 1; x >= 0; x--) {
				int i = z * w + x;
				float v = d[i];
				if (x < w - 1) v = Math.min(v, d[i + 1] + side);
				if (z < h - 1) {
					v = Math.min(v, d[i + w] + side);
					if (x < w - 1) v = Math.min(v, d[i + w + 1] + across);
					if (x > 0) v = Math.min(v, d[i + w - 1] + across);
				}
				d[i] = v;
			}
	}

	/**
	 * Iterative flood fill, so a large grid cannot overflow the call stack. A cell is marked when
	 * pushed, so it is pushed at most once and w*d slots are enough. Corners are queued only once
	 * because the second loop skips the first and last rows.
	 */
	private static boolean[] outside(Layout l) {
		boolean[] out = new boolean[l.w * l.d];
		int[] stack = new int[l.w * l.d];
		int top = 0;
		for (int x = 0; x < l.w; x++) {
			stack[top++] = x;
			stack[top++] = (l.d - 1) * l.w + x;
		}
		for (int z = 1; z < l.d - 1; z++) {
			stack[top++] = z * l.w;
			stack[top++] = z * l.w + l.w - 1;
		}
		for (int k = 0; k < top; k++) out[stack[k]] = true;
		while (top > 0) {
			int i = stack[--top];
			int x = i % l.w, z = i / l.w;
			if (x > 0) top = spread(l, out, stack, top, i - 1);
			if (x < l.w - 1) top = spread(l, out, stack, top, i + 1);
			if (z > 0) top = spread(l, out, stack, top, i - l.w);
			if (z < l.d - 1) top = spread(l, out, stack, top, i + l.w);
		}
		return out;
	}

	/**
	 * Pushes i and returns the new stack top only if i is water not yet reached. Land stops the
	 * fill.
	 */
	private static int spread(Layout l, boolean[] out, int[] stack, int top, int i) {
		if (!out[i] && !l.land[i]) {
			out[i] = true;
			stack[top] = i;
			return top + 1;
		}
		return top;
	}

	/**
	 * Integer mix that depends only on its inputs and wraps on overflow. The low 24 bits divided
	 * by 2^24 give [0, 1), never 1, so (int)(h * length) is always a valid index.
	 */
	static float hash(int x, int z, int salt) {
		int h = x * 374761393 + z * 668265263 + salt * -1640531535;
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= h >>> 16;
		return (h & 0xffffff) / (float) 0x1000000;
	}

	/**
	 * Value noise: bilinear blend of lattice hashes with smoothstep weights, rescaled from [0, 1)
	 * to [-1, 1).
	 */
	static float noise(float x, float z, int salt) {
		int x0 = Mth.floor(x), z0 = Mth.floor(z);
		float tx = smooth(x - x0), tz = smooth(z - z0);
		float a = Mth.lerp(tx, hash(x0, z0, salt), hash(x0 + 1, z0, salt));
		float b = Mth.lerp(tx, hash(x0, z0 + 1, salt), hash(x0 + 1, z0 + 1, salt));
		return Mth.lerp(tz, a, b) * 2f - 1f;
	}

	/**
	 * Smoothstep 3t² - 2t³. For example 0.5 maps to 0.5 and 0.25 to 0.15625.
	 */
	private static float smooth(float t) {
		return t * t * (3f - 2f * t);
	}

	/**
	 * Shared context for raise. Coordinates are centred cells, and level arguments count blocks
	 * above level 0.
	 */
	private static final class Work {
		final Layout l;
		final IslandTheme t;
		final BlocksNode land;

		Work(Layout l, IslandTheme t, BlocksNode land) {
			this.l = l;
			this.t = t;
			this.land = land;
		}

		boolean inside(int x, int z) {
			return l.inside(x, z);
		}

		boolean land(int x, int z) {
			return l.inside(x, z) && l.land[l.at(x, z)];
		}

		int flags(int x, int z) {
			return l.inside(x, z) ? l.flags[l.at(x, z)] : 0;
		}

		boolean is(int x, int z, int flag) {
			return (flags(x, z) & flag) != 0;
		}

		/**
		 * Unlike land and flags, level, dist and inland index without a bounds check. The
		 * decorators call them only after open, land, small or tall has confirmed the cell.
		 */
		int level(int x, int z) {
			return l.level[l.at(x, z)];
		}

		float dist(int x, int z) {
			return l.dist[l.at(x, z)];
		}

		float inland(int x, int z) {
			return l.inland[l.at(x, z)];
		}

		float h(int x, int z, int salt) {
			return hash(x, z, l.seed + salt);
		}

		/**
		 * Example: with minX -14 and minZ -22, cell (0, 0) at level 2 is node (14, 13, 22).
		 */
		void set(int x, int level, int z, BlockState state) {
			land.put(x - l.minX, ABOVE + level, z - l.minZ, state);
		}

		/**
		 * Rows or cells outside the node read as air.
		 */
		BlockState get(int x, int level, int z) {
			int y = ABOVE + level;
			return land.inside(x - l.minX, y, z - l.minZ)
					? land.at(x - l.minX, y, z - l.minZ) : Blocks.AIR.defaultBlockState();
		}

		boolean open(int x, int z) {
			// NO_TALL is not in the mask, so small items may still go near sites.
			return land(x, z) && (flags(x, z) & (FLAT | SPOT | ROUTE | FOOT | POND | USED)) == 0;
		}

		boolean small(int x, int z) {
			// dist ≥ 0 keeps small items off the seeded cores of sites and routes.
			return open(x, z) && dist(x, z) >= 0;
		}

		/**
		 * clear sets how far from sites and routes a tall feature must stand, and inland ≥ 2 keeps
		 * it off the shore.
		 */
		boolean tall(int x, int z, float clear) {
			return open(x, z) && !is(x, z, NO_TALL) && dist(x, z) >= clear && inland(x, z) >= 2;
		}

		/**
		 * Marks a square of (2 * reach + 1)² cells, for example 7 by 7 for reach 3, so later
		 * placements keep their distance.
		 */
		void use(int x, int z, int reach) {
			for (int dz = -reach; dz <= reach; dz++)
				for (int dx = -reach; dx <= reach; dx++)
					if (inside(x + dx, z + dz)) l.flags[l.at(x + dx, z + dz)] |= USED;
		}

		/**
		 * Gives a fixed permutation of every cell index, ordered by a per-cell hash. The same
		 * layout and salt give the same order. Integers are boxed for the comparator, and the sort
		 * for objects is stable, so tied hashes keep index order.
		 */
		int[] shuffled(int salt) {
			Integer[] order = new Integer[l.w * l.d];
			for (int i = 0; i < order.length; i++) order[i] = i;
			int w = l.w, minX = l.minX, minZ = l.minZ, seed = l.seed + salt;
			Arrays.sort(order, (a, b) -> Float.compare(
					hash(a % w + minX, a / w + minZ, seed),
					hash(b % w + minX, b / w + minZ, seed)));
			int[] out = new int[order.length];
			for (int i = 0; i < out.length; i++) out[i] = order[i];
			return out;
		}

		void lamp(float x, float y, float z, float r, float g, float b, float reach) {
			// Once five lamps are held, further calls add nothing.
			if (l.lamps.size() < 5) l.lamps.add(new Lamp(x, y, z, r, g, b, reach));
		}
	}

	/**
	 * Every land column is built first, because the decorators read the surface blocks it places,
	 * such as grass, farmland or nylium. MEADOW chooses fields when its top is farmland, plain
	 * meadow when the ground was not chosen, and court otherwise. GRID adds nothing beyond the
	 * columns. Families without their own case get stars.
	 */
	static void raise(Layout l, IslandTheme theme, BlocksNode land) {
		Work w = new Work(l, theme, land);
		l.lamps.clear();
		for (int z = l.minZ; z < l.minZ + l.d; z++) for (int x = l.minX; x < l.minX + l.w; x++) {
			if (w.land(x, z)) column(w, x, z);
		}
		switch (theme.family) {
			case MEADOW -> {
				if (theme.top.is(Blocks.FARMLAND)) field(w);
				else if (!theme.chosenGround) meadow(w);
				else court(w);
			}
			case COURT -> court(w);
			case CAVE -> cave(w);
			case NETHER -> nether(w);
			case END -> end(w);
			case OCEAN -> ocean(w);
			case PARCHMENT -> study(w);
			case WORKSHOP -> workshop(w);
			case GRID -> {}
			default -> stars(w);
		}
		// The decorators are the last readers of these two arrays.
		l.dist = null;
		l.inland = null;
	}

	private static void column(Work w, int x, int z) {
		Layout l = w.l;
		IslandTheme t = w.t;
		int i = l.at(x, z);
		int flags = l.flags[i];
		int level = l.level[i];
		boolean pond = (flags & POND) != 0;

		BlockState surface = surface(w, x, z);
		// Site and gateway-foot cells get the theme's plinth in place of the normal surface.
		if ((flags & (SPOT | FOOT)) != 0) surface = t.plinth;

		int from = level;
		// Without fluid a pond drops one row into a dry hollow. With fluid, water fills level 0,
		// deep ocean cells also fill level -1, and the bed goes just below the water.
		if (pond) {
			if (t.fluid == null) {
				from = -1;
			} else {
				boolean deep = t.family == IslandTheme.Family.OCEAN && l.inland[i] >= 3 && w.h(x, z, 21) < 0.5f;
				w.set(x, 0, z, t.fluid);
				if (deep) w.set(x, -1, z, t.fluid);
				from = deep ? -2 : -1;
				surface = t.bed;
			}
		}

		// Subtracting level - from keeps the bottom where it would be. Example: thick 5 at level 0
		// gives foot -5, and a deep pond with from -2 gets 3 rows, also reaching -5. A pond keeps
		// at least two rows.
		int thick = Math.max(pond ? 2 : 1, l.thick[i] - (level - from));
		// Two or three soil rows lie under the surface, chosen by the cell's hash.
		int soil = 2 + (w.h(x, z, 22) < 0.4f ? 1 : 0);

		for (int k = 0; k < thick; k++) {
			int y = from - k;
			// Stops at node row 0, so nothing is written below the node.
			if (y < -ABOVE) break;
			BlockState state;
			if (k == 0) state = surface;
			else if (k <= soil) state = t.under;
			else if (k >= thick - 1 - (w.h(x, z, 23) < 0.35f ? 1 : 0) && thick >= 5) state = t.tip;
			else state = rock(w, x, y, z);

			// A route cell's top row is left unset and its block is kept in routeGround, with
			// farmland swapped for the under block. Route cells in ponds are built as normal.
			if (k == 0 && (flags & ROUTE) != 0 && !pond) {
				l.routeGround[i] = surface.is(Blocks.FARMLAND) ? t.under : surface;
			} else {
				w.set(x, y, z, state);
			}
		}

		// foot is the first empty row below the column. An under-hanging extra goes there only if
		// it is still within the node.
		int foot = from - thick;
		if (foot < -ABOVE) return;
		if (t.family == IslandTheme.Family.CAVE && w.h(x, z, 24) < 0.22f) {
			w.set(x, foot, z, with(with(Blocks.POINTED_DRIPSTONE.defaultBlockState(),
					BlockStateProperties.VERTICAL_DIRECTION, Direction.DOWN),
					BlockStateProperties.DRIPSTONE_THICKNESS, DripstoneThickness.TIP));
		} else if (t.family == IslandTheme.Family.MEADOW && !t.chosenGround && thick <= 3
				&& w.h(x, z, 24) < 0.3f) {
			w.set(x, foot, z, Blocks.HANGING_ROOTS.defaultBlockState());
		} else if (t.family == IslandTheme.Family.NETHER && thick >= 4 && w.h(x, z, 24) < 0.07f) {
			w.set(x, foot, z, Blocks.GLOWSTONE.defaultBlockState());
		}
	}

	private static BlockState surface(Work w, int x, int z) {
		IslandTheme t = w.t;
		// The patch noise is read once and shared by the family cases and the generic patch step
		// below.
		float patch = noise(x / 3.3f, z / 3.3f, w.l.seed + 31);
		switch (t.family) {
			case CAVE -> {
				// A theme with chosenGround breaks out to the generic patch step.
				if (t.chosenGround) break;
				if (w.h(x, z, 36) < 0.035f) {
					// Coal is listed twice, so it is twice as likely as iron or copper among the
					// roughly 3.5% of cells that get ore.
					Block[] found = { Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.COAL_ORE };
					return found[(int) (w.h(x, z, 37) * found.length) % found.length].defaultBlockState();
				}
			}
			case NETHER -> {
				if (t.chosenGround) break;
				// Nylium kind is picked once per 8 by 8 block (x >> 3), so warped appears in
				// clusters, not single cells.
				if (patch > 0.36f) return w.h(x >> 3, z >> 3, 33) < 0.25f
						? Blocks.WARPED_NYLIUM.defaultBlockState()
						: Blocks.CRIMSON_NYLIUM.defaultBlockState();
				if (patch < -0.55f) return Blocks.SOUL_SOIL.defaultBlockState();
				return t.top;
			}
			case PARCHMENT -> {
				if (t.chosenGround) break;
				return Math.floorMod(x, 5) == 0 || Math.floorMod(z, 5) == 0
						? Blocks.WHITE_TERRACOTTA.defaultBlockState() : t.top;
			}
			case WORKSHOP -> {
				if (t.chosenGround) break;
				if (w.inland(x, z) < 1.6f) return w.h(x, z, 32) < 0.25f
						? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
						: Blocks.STONE_BRICKS.defaultBlockState();
				return Math.floorMod(x, 4) == 0
						? with(Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), BlockStateProperties.AXIS, Direction.Axis.Z)
						: t.top;
			}
			case GRID -> {
				return Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0
						? Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState() : t.top;
			}
		}
		// Patches appear where the noise is strong either way and a 70% hash passes. The patch
		// kind is picked per 4 by 4 block, so each patch stays one material.
		if (t.patches.length > 0 && Math.abs(patch) > 0.42f && w.h(x, z, 34) < 0.7f) {
			return t.patches[Math.min(t.patches.length - 1, (int) (w.h(x >> 2, z >> 2, 35) * t.patches.length))];
		}
		return t.top;
	}

	private static BlockState rock(Work w, int x, int y, int z) {
		IslandTheme t = w.t;
		if (t.ores.length == 0) return t.deep;
		// Mixing y into both hash inputs changes ore choice with depth, not only by column.
		float ore = hash(x * 7 + y * 131, z * 3 - y * 17, w.l.seed + 41);
		// About 20% of rock becomes ore. Dividing by 0.2 spreads those hash values evenly over the
		// ore list.
		if (ore < 0.2f) return t.ores[(int) (ore / 0.2f * t.ores.length) % t.ores.length];
		return t.deep;
	}

	private static BlockState b(Block block) {
		return block.defaultBlockState();
	}

	private static BlockState leaves(Block block) {
		// Sets PERSISTENT on leaves.
		return with(block.defaultBlockState(), BlockStateProperties.PERSISTENT, true);
	}

	/**
	 * Trunk rows run from 1 to height above the ground. Crown layers sit at dy + 1 for dy from
	 * height - 2 to height + 1. The lower two layers have radius 2, with the trunk cell skipped
	 * and about 55% of corners trimmed; the top two have radius 1 with no corners. Example: height
	 * 4 gives trunk rows 1-4 and leaves on rows 3-6. Blocks that are not air are never replaced.
	 */
	private static void tree(Work w, int x, int z, Block log, Block leaf, int height) {
		int ground = w.level(x, z);
		for (int i = 1; i <= height; i++) w.set(x, ground + i, z, b(log));
		BlockState crown = leaves(leaf);
		for (int dy = height - 2; dy <= height + 1; dy++) {
			int reach = dy >= height ? 1 : 2;
			for (int dx = -reach; dx <= reach; dx++)
				for (int dz = -reach; dz <= reach; dz++) {
					if (dx == 0 && dz == 0 && dy < height) continue;
					boolean corner = Math.abs(dx) == reach && Math.abs(dz) == reach;
					if (corner && reach == 1 || corner && w.h(x + dx * 3 + dy, z + dz * 5 - dy, 51) < 0.55f)
						continue;
					if (!w.get(x + dx, ground + dy + 1, z + dz).isAir()) continue;
					w.set(x + dx, ground + dy + 1, z + dz, crown);
				}
		}
		w.use(x, z, 3);
	}

	private static void meadow(Work w) {
		Block[] flowers = { Blocks.POPPY, Blocks.DANDELION, Blocks.AZURE_BLUET, Blocks.OXEYE_DAISY,
				Blocks.CORNFLOWER, Blocks.ALLIUM };
		// Counts grow with land size. Example: 550 land cells give 5 trees and 3 boulders.
		int trees = Mth.clamp(w.l.landCells / 110, 1, 7);
		int boulders = Mth.clamp(w.l.landCells / 160, 1, 5);
		for (int i : w.shuffled(61)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			// Trees take the first qualifying cells in the shuffled order and grow only at level 0
			// or 1. Boulders go elsewhere, one per cell at most.
			if (trees > 0 && w.tall(x, z, 3.6f) && w.level(x, z) <= 1) {
				boolean birch = w.h(x, z, 62) < 0.3f;
				tree(w, x, z, birch ? Blocks.BIRCH_LOG : Blocks.OAK_LOG,
						birch ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES,
						4 + (w.h(x, z, 63) < 0.5f ? 1 : 0));
				trees--;
			} else if (boulders > 0 && w.open(x, z) && w.dist(x, z) >= 1.8f
					&& w.inland(x, z) >= 1.5f && w.h(x, z, 64) < 0.5f) {
				int g = w.level(x, z);
				w.set(x, g + 1, z, w.h(x, z, 65) < 0.5f
						? b(Blocks.MOSSY_COBBLESTONE) : b(Blocks.COBBLESTONE));
				// The side stone replaces the neighbour's surface at ground level, so it reads as
				// a half-buried second block.
				if (w.open(x + 1, z) && w.level(x + 1, z) == g) w.set(x + 1, g, z, b(Blocks.MOSSY_COBBLESTONE));
				w.use(x, z, 1);
				boulders--;
			}
		}
		for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
			for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
				if (!w.land(x, z)) continue;
				if (w.is(x, z, POND)) {
					// Water sits at level 0, so a lily pad at level 1 floats on it. Dry hollows
					// get nothing.
					if (w.t.fluid != null && w.h(x, z, 66) < 0.2f) w.set(x, 1, z, b(Blocks.LILY_PAD));
					continue;
				}
				// Only grass surfaces get plants, about 22% short grass, 4% fern and 8% flowers.
				if (!w.small(x, z) || !w.get(x, w.level(x, z), z).is(Blocks.GRASS_BLOCK)) continue;
				float r = w.h(x, z, 67);
				int on = w.level(x, z) + 1;
				if (r < 0.22f) w.set(x, on, z, b(Blocks.SHORT_GRASS));
				else if (r < 0.26f) w.set(x, on, z, b(Blocks.FERN));
				else if (r < 0.34f) w.set(x, on, z, b(flowers[(int) (w.h(x, z, 68) * flowers.length) % flowers.length]));
			}
	}

	private static void field(Work w) {
		int bales = Mth.clamp(w.l.landCells / 140, 1, 4);
		int watchers = 1;
		for (int i : w.shuffled(71)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			// Only one three-block post of fence, hay and carved pumpkin is placed, on the first
			// tall-enough cell.
			if (watchers > 0 && w.tall(x, z, 2.8f)) {
				int g = w.level(x, z);
				w.set(x, g + 1, z, b(Blocks.OAK_FENCE));
				w.set(x, g + 2, z, b(Blocks.HAY_BLOCK));
				w.set(x, g + 3, z, b(Blocks.CARVED_PUMPKIN));
				w.use(x, z, 1);
				watchers--;
			} else if (bales > 0 && w.open(x, z) && w.dist(x, z) >= 1.8f && w.h(x, z, 72) < 0.4f) {
				int g = w.level(x, z);
				w.set(x, g + 1, z, b(Blocks.HAY_BLOCK));
				// A bale gets a second hay block only off NO_TALL cells. Otherwise it may get a
				// composter beside it.
				if (!w.is(x, z, NO_TALL) && w.h(x, z, 73) < 0.5f) w.set(x, g + 2, z, b(Blocks.HAY_BLOCK));
				else if (w.open(x + 1, z)) w.set(x + 1, w.level(x + 1, z) + 1, z, b(Blocks.COMPOSTER));
				w.use(x, z, 1);
				bales--;
			}
		}

		// Wheat appears twice, so it takes two of five picks. The crop kind is chosen per 4 by 4
		// block at full growth, and about 72% of small farmland cells are planted.
		BlockState[] crops = {
				with(b(Blocks.WHEAT), BlockStateProperties.AGE_7, 7),
				with(b(Blocks.WHEAT), BlockStateProperties.AGE_7, 7),
				with(b(Blocks.CARROTS), BlockStateProperties.AGE_7, 7),
				with(b(Blocks.POTATOES), BlockStateProperties.AGE_7, 7),
				with(b(Blocks.BEETROOTS), BlockStateProperties.AGE_3, 3)
		};
		for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
			for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
				if (!w.small(x, z) || !w.get(x, w.level(x, z), z).is(Blocks.FARMLAND)) continue;
				if (w.h(x, z, 74) < 0.72f)
					w.set(x, w.level(x, z) + 1, z,
							crops[(int) (w.h(x >> 2, z >> 2, 75) * crops.length) % crops.length]);
			}
	}

	private static void court(Work w) {
		int posts = Mth.clamp(w.l.landCells / 150, 1, 5);
		int stubs = Mth.clamp(w.l.landCells / 120, 1, 6);
		// Stubs are placed only when the top block is not in the dirt tag.
		boolean stone = !w.t.top.is(BlockTags.DIRT);
		for (int i : w.shuffled(81)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			if (posts > 0 && w.tall(x, z, 2.4f)) {
				int g = w.level(x, z);
				w.set(x, g + 1, z, w.t.post);
				w.set(x, g + 2, z, w.t.post);
				w.set(x, g + 3, z, b(Blocks.LANTERN));
				w.lamp(x, g + 2.6f, z, 1.0f, 0.72f, 0.4f, 6f);
				w.use(x, z, 2);
				posts--;
			} else if (stubs > 0 && stone && w.open(x, z) && w.dist(x, z) >= 1.8f
					&& w.inland(x, z) >= 1.5f && w.h(x, z, 82) < 0.4f) {
				int g = w.level(x, z);
				BlockState piece = w.t.patches.length > 0
						? w.t.patches[(int) (w.h(x, z, 83) * w.t.patches.length) % w.t.patches.length] : w.t.top;
				w.set(x, g + 1, z, piece);
				if (w.open(x + 1, z) && w.level(x + 1, z) == g && w.h(x, z, 84) < 0.6f)
					w.set(x + 1, g + 1, z, w.t.top);
				w.use(x, z, 1);
				stubs--;
			}
		}
		for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
			for (int x = w.l.minX; x < w.l.minX + w.l.w; x++)
				if (w.open(x, z) && !(w.h(x, z, 85) > 0.025f)
						&& w.get(x, w.level(x, z) + 1, z).isAir())
					w.set(x, w.level(x, z) + 1, z, b(Blocks.MOSS_CARPET));
	}

	private static void cave(Work w) {
		// Geode count is 1 + landCells / 260 with no upper clamp.
		int geodes = 1 + w.l.landCells / 260;
		int torches = Mth.clamp(w.l.landCells / 110, 1, 6);
		for (int i : w.shuffled(91)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			if (geodes > 0 && w.open(x, z) && w.dist(x, z) >= 2.3f && w.inland(x, z) >= 2) {
				int g = w.level(x, z);
				w.set(x, g, z, b(Blocks.BUDDING_AMETHYST));
				w.set(x, g + 1, z, b(Blocks.AMETHYST_CLUSTER));
				// Each of five neighbours at the same level gets amethyst (60%) or calcite, with a
				// bud on top when its hash is below 0.45.
				for (int[] o : new int[][]{ { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 }, { 1, 1 } }) {
					int ax = x + o[0], az = z + o[1];
					if (!w.open(ax, az) || w.level(ax, az) != g) continue;
					float r = w.h(ax, az, 92);
					w.set(ax, g, az, r < 0.6f ? b(Blocks.AMETHYST_BLOCK) : b(Blocks.CALCITE));
					if (r < 0.45f) w.set(ax, g + 1, az,
							r < 0.2f ? b(Blocks.LARGE_AMETHYST_BUD) : b(Blocks.MEDIUM_AMETHYST_BUD));
				}
				w.lamp(x, g + 1.2f, z, 0.62f, 0.36f, 0.95f, 5f);
				w.use(x, z, 2);
				geodes--;
			} else if (torches > 0 && w.open(x, z) && w.dist(x, z) >= 1.6f && w.h(x, z, 93) < 0.35f) {
				int g = w.level(x, z);
				w.set(x, g + 1, z, b(Blocks.TORCH));
				w.lamp(x, g + 1.4f, z, 1.0f, 0.66f, 0.3f, 5.5f);
				w.use(x, z, 1);
				torches--;
			}
		}

		BlockState stalagmite = with(b(Blocks.POINTED_DRIPSTONE),
				BlockStateProperties.DRIPSTONE_THICKNESS, DripstoneThickness.TIP);
		BlockState lichen = with(b(Blocks.GLOW_LICHEN),
				MultifaceBlock.getFaceProperty(Direction.DOWN), true);
		for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
			for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
				if (!w.small(x, z)) continue;
				float r = w.h(x, z, 94);
				int on = w.level(x, z) + 1;
				// Small cells get a stalagmite (3.5%), a brown mushroom (2.5%) or downward-facing
				// glow lichen (4%).
				if (r < 0.035f) w.set(x, on, z, stalagmite);
				else if (r < 0.06f) w.set(x, on, z, b(Blocks.BROWN_MUSHROOM));
				else if (r < 0.1f) w.set(x, on, z, lichen);
			}
	}

	private static void nether(Work w) {
		int fungi = Mth.clamp(w.l.landCells / 120, 1, 6);
		int pillars = Mth.clamp(w.l.landCells / 170, 1, 4);
		for (int i : w.shuffled(101)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			if (fungi > 0 && w.tall(x, z, 3.4f)) {
				int g = w.level(x, z);
				// A fungus matches the nylium it stands on, so cells from warped patches grow
				// warped stems and caps.
				boolean warped = w.get(x, g, z).is(Blocks.WARPED_NYLIUM);
				int h = 3 + (w.h(x, z, 102) < 0.5f ? 1 : 0);
				for (int k = 1; k <= h; k++) w.set(x, g + k, z,
						b(warped ? Blocks.WARPED_STEM : Blocks.CRIMSON_STEM));
				BlockState cap = b(warped ? Blocks.WARPED_WART_BLOCK : Blocks.NETHER_WART_BLOCK);
				// The 3 by 3 cap covers the row above the stem. Half the cells around the stem
				// also get a block in the stem's top row, either shroomlight (35%) or more cap.
				for (int dx = -1; dx <= 1; dx++)
					for (int dz = -1; dz <= 1; dz++) {
						w.set(x + dx, g + h + 1, z + dz, cap);
						if ((dx != 0 || dz != 0) && w.h(x + dx, z + dz, 103) < 0.5f)
							w.set(x + dx, g + h, z + dz, w.h(x + dx, z + dz, 104) < 0.35f
									? b(Blocks.SHROOMLIGHT) : cap);
					}
				w.lamp(x, g + h, z + 1, 1f, 0.6f, 0.26f, 6f);
				w.use(x, z, 3);
				fungi--;
			} else if (pillars > 0 && w.tall(x, z, 2.4f) && w.h(x, z, 105) < 0.4f) {
				int g = w.level(x, z);
				// h * 2.5 truncates to 0..2, so pillars are 2 to 4 blocks tall.
				int h = 2 + (int) (w.h(x, z, 106) * 2.5f);
				for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(Blocks.BASALT));
				if (w.open(x + 1, z) && w.level(x + 1, z) == g) w.set(x + 1, g + 1, z, b(Blocks.BASALT));
				w.use(x, z, 1);
				pillars--;
			}
		}
		for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
			for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
				if (!w.small(x, z)) continue;
				int g = w.level(x, z);
				BlockState ground = w.get(x, g, z);
				float r = w.h(x, z, 107);
				// Ground plants depend on the surface block. Fire goes only on netherrack and soul
				// fire only on soul soil, each at least some distance from sites and routes.
				if (ground.is(Blocks.CRIMSON_NYLIUM)) {
					if (r < 0.2f) w.set(x, g + 1, z, b(Blocks.CRIMSON_ROOTS));
					else if (r < 0.27f) w.set(x, g + 1, z, b(Blocks.CRIMSON_FUNGUS));
				} else if (ground.is(Blocks.WARPED_NYLIUM)) {
					if (r < 0.18f) w.set(x, g + 1, z, b(Blocks.WARPED_ROOTS));
					else if (r < 0.3f) w.set(x, g + 1, z, b(Blocks.NETHER_SPROUTS));
					else if (r < 0.36f) w.set(x, g + 1, z, b(Blocks.WARPED_FUNGUS));
				} else if (ground.is(Blocks.SOUL_SOIL)) {
					if (r < 0.07f && w.dist(x, z) >= 1.6f) w.set(x, g + 1, z, b(Blocks.SOUL_FIRE));
				} else if (ground.is(Blocks.NETHERRACK) && r < 0.02f && w.dist(x, z) >= 1.8f) {
					w.set(x, g + 1, z, b(Blocks.FIRE));
				}
			}
		// Any lamp slots left after the fungi are filled over the pond cells.
		lights(w, 108, 1f, 0.42f, 0.12f, 6.5f);
	}

	/**
	 * Walks cells in shuffled order and lights pond cells not yet USED until five lamps are held.
	 * use(x, z, 4) clears a 9 by 9 square, so the lamps spread out.
	 */
	private static void lights(Work w, int salt, float r, float g, float b, float reach) {
		for (int i : w.shuffled(salt)) {
			if (w.l.lamps.size() >= 5) return;
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			if (!w.land(x, z) || !w.is(x, z, POND) || w.is(x, z, USED)) continue;
			w.lamp(x, 0.8f, z, r, g, b, reach);
			w.use(x, z, 4);
		}
	}

	private static void end(Work w) {
		// Pillar count is 1 + landCells / 150 with no upper clamp. Chorus count is 2 to 12.
		int pillars = 1 + w.l.landCells / 150;
		int chorus = Mth.clamp(w.l.landCells / 60, 2, 12);
		BlockState stem = with(with(b(Blocks.CHORUS_PLANT), BlockStateProperties.UP, true),
				BlockStateProperties.DOWN, true);
		for (int i : w.shuffled(111)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			if (pillars > 0 && w.tall(x, z, 3f)) {
				int g = w.level(x, z);
				// Pillars are 3 to 5 obsidian tall, and about half end in crying obsidian. An end
				// rod tops each one.
				int h = 3 + (int) (w.h(x, z, 112) * 3f);
				for (int k = 1; k <= h; k++) w.set(x, g + k, z,
						b(k == h && w.h(x, z, 113) < 0.5f ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN));
				w.set(x, g + h + 1, z, b(Blocks.END_ROD));
				w.lamp(x, g + h + 1.5f, z, 0.9f, 0.82f, 1f, 7f);
				w.use(x, z, 2);
				pillars--;
			} else if (chorus > 0 && w.open(x, z) && w.dist(x, z) >= 2f && w.h(x, z, 114) < 0.5f) {
				int g = w.level(x, z);
				// Chorus on a NO_TALL cell is one stem block tall, otherwise 2 to 4. About 25% of
				// flowers get age 5.
				int h = w.is(x, z, NO_TALL) ? 1 : 2 + (int) (w.h(x, z, 115) * 2.5f);
				for (int k = 1; k <= h; k++) w.set(x, g + k, z, stem);
				w.set(x, g + h + 1, z, with(b(Blocks.CHORUS_FLOWER), BlockStateProperties.AGE_5,
						w.h(x, z, 116) < 0.25f ? 5 : 0));
				w.use(x, z, 1);
				chorus--;
			}
		}
	}

	private static void ocean(Work w) {
		Block[] corals = {                Blocks.TUBE_CORAL, Blocks.BRAIN_CORAL, Blocks.BUBBLE_CORAL, Blocks.FIRE_CORAL, Blocks.HORN_CORAL
		};
		Block[] coralBlocks = {                Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK, Blocks.FIRE_CORAL_BLOCK, Blocks.HORN_CORAL_BLOCK
		};
		int ruins = Mth.clamp(w.l.landCells / 170, 1, 4);
		int lanterns = Mth.clamp(w.l.landCells / 110, 1, 5);
		for (int i : w.shuffled(121)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			if (ruins > 0 && w.tall(x, z, 2.6f)) {
				int g = w.level(x, z);
				int h = 2 + (w.h(x, z, 122) < 0.5f ? 1 : 0);
				for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(Blocks.PRISMARINE_BRICKS));
				w.set(x, g + h + 1, z, b(Blocks.SEA_LANTERN));
				w.lamp(x, g + h + 1.5f, z, 0.6f, 0.95f, 1f, 6.5f);
				w.use(x, z, 2);
				ruins--;
			} else if (lanterns > 0 && w.open(x, z) && w.dist(x, z) >= 1.6f && w.h(x, z, 123) < 0.3f) {
				// A small lantern replaces the surface block, not the air above it.
				w.set(x, w.level(x, z), z, b(Blocks.SEA_LANTERN));
				w.use(x, z, 2);
				lanterns--;
			}
		}
		for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
			for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
				if (!w.land(x, z)) continue;
				float r = w.h(x, z, 124);
				if (w.is(x, z, POND)) {
					// A pond counts as deep when level -1 holds water, which column leaves for
					// deep ocean ponds. Half of those get kelp filling both water rows.
					boolean deep = w.get(x, -1, z).is(Blocks.WATER);
					if (deep) {
						if (r < 0.5f) {
							w.set(x, -1, z, b(Blocks.KELP_PLANT));
							w.set(x, 0, z, b(Blocks.KELP));
						}
					} else if (r < 0.3f) {
						w.set(x, 0, z, b(Blocks.SEAGRASS));
					} else if (r < 0.42f) {
						w.set(x, 0, z, b(corals[(int) (w.h(x, z, 125) * corals.length) % corals.length]));
					} else if (r < 0.5f) {
						w.set(x, 0, z, with(with(b(Blocks.SEA_PICKLE),
								BlockStateProperties.PICKLES, 1 + (int) (w.h(x, z, 126) * 3.99f)),
								BlockStateProperties.WATERLOGGED, true));
					}
					continue;
				}
				if (!w.open(x, z)) continue;
				// Shore means a POND cell among the four neighbours. Coral blocks and sugar cane
				// appear only on shore cells, and dead bushes anywhere on sand.
				boolean shore = w.is(x + 1, z, POND) || w.is(x - 1, z, POND) || w.is(x, z + 1, POND) || w.is(x, z - 1, POND);
				int g = w.level(x, z);
				if (shore && r < 0.16f) {
					w.set(x, g, z, b(coralBlocks[(int) (w.h(x, z, 127) * coralBlocks.length) % coralBlocks.length]));
				} else if (shore && r < 0.3f && w.get(x, g, z).is(Blocks.SAND)) {
					int h = w.is(x, z, NO_TALL) ? 1 : 2 + (w.h(x, z, 128) < 0.4f ? 1 : 0);
					for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(Blocks.SUGAR_CANE));
				} else if (r < 0.02f && w.get(x, g, z).is(Blocks.SAND)) {
					w.set(x, g + 1, z, b(Blocks.DEAD_BUSH));
				}
			}
	}

	private static void study(Work w) {
		// Items are tried in one shuffled pass: a rug first, then a lectern, then a shelf, each
		// only while its count lasts.
		int shelves = Mth.clamp(w.l.landCells / 55, 2, 14);
		int lecterns = Mth.clamp(w.l.landCells / 200, 1, 3);
		int rugs = Mth.clamp(w.l.landCells / 130, 1, 5);
		Block[] candles = {                Blocks.CANDLE, Blocks.WHITE_CANDLE, Blocks.RED_CANDLE, Blocks.YELLOW_CANDLE
		};
		Block[] wool = { Blocks.RED_CARPET, Blocks.BROWN_CARPET, Blocks.PURPLE_CARPET };
		for (int i : w.shuffled(131)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			// Every item needs an open cell at least 1.7 from sites and routes.
			if (!w.open(x, z) || w.dist(x, z) < 1.7f) continue;
			int g = w.level(x, z);
			// A rug needs the five other cells of its 3 by 2 footprint open. use on its middle
			// cell marks 5 by 5 around it.
			if (rugs > 0 && w.h(x, z, 141) < 0.25f && w.open(x + 1, z) && w.open(x, z + 1)
					&& w.open(x + 1, z + 1) && w.open(x + 2, z) && w.open(x + 2, z + 1)) {
				BlockState rug = b(wool[(int) (w.h(x, z, 142) * wool.length) % wool.length]);
				for (int dx = 0; dx <= 2; dx++)
					for (int dz = 0; dz <= 1; dz++) w.set(x + dx, g + 1, z + dz, rug);
				w.use(x + 1, z, 2);
				rugs--;
			} else if (lecterns > 0 && w.h(x, z, 132) < 0.3f) {
				w.set(x, g + 1, z, with(b(Blocks.LECTERN),
						BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
				w.use(x, z, 2);
				lecterns--;
			} else if (shelves > 0) {
				// Shelves are one block tall near sites or on NO_TALL cells, otherwise 1 to 3. The
				// top block is chiseled about 30% of the time.
				int h = w.is(x, z, NO_TALL) || w.dist(x, z) < 2.6f ? 1 : 1 + (int) (w.h(x, z, 133) * 2.99f);
				for (int k = 1; k <= h; k++)
					w.set(x, g + k, z, b(k == h && w.h(x, z, 134) < 0.3f ? Blocks.CHISELED_BOOKSHELF : Blocks.BOOKSHELF));
				// Half of all shelves get one to three lit candles on top and a lamp.
				if (w.h(x, z, 135) < 0.5f) {
					w.set(x, g + h + 1, z, with(with(b(candles[(int) (w.h(x, z, 136) * candles.length) % candles.length]),
							BlockStateProperties.CANDLES, 1 + (int) (w.h(x, z, 137) * 2.99f)),
							BlockStateProperties.LIT, true));
					w.lamp(x, g + h + 1.4f, z, 1f, 0.74f, 0.4f, 4.5f);
				}
				w.use(x, z, 1);
				shelves--;
			}
		}
		for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
			for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
				// About 3.5% of small cells get one to four lit candles on the ground.
				if (!w.small(x, z) || w.h(x, z, 138) > 0.035f) continue;
				w.set(x, w.level(x, z) + 1, z,
						with(with(b(candles[(int) (w.h(x, z, 139) * candles.length) % candles.length]),
								BlockStateProperties.CANDLES, 1 + (int) (w.h(x, z, 140) * 3.99f)),
								BlockStateProperties.LIT, true));
			}
	}

	private static void workshop(Work w) {
		BlockState[] benches = {                b(Blocks.CRAFTING_TABLE), b(Blocks.SMITHING_TABLE), b(Blocks.FLETCHING_TABLE), b(Blocks.CARTOGRAPHY_TABLE), b(Blocks.STONECUTTER), b(Blocks.ANVIL),                with(b(Blocks.GRINDSTONE), BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR), b(Blocks.BARREL), b(Blocks.LOOM), b(Blocks.CAULDRON),                with(with(b(Blocks.FURNACE), BlockStateProperties.LIT, true), BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),                with(with(b(Blocks.BLAST_FURNACE), BlockStateProperties.LIT, true), BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), b(Blocks.COMPOSTER), b(Blocks.HAY_BLOCK)
		};
		int lanterns = Mth.clamp(w.l.landCells / 100, 1, 6);
		// Lanterns take tall-enough cells first, and benches go on other open cells, 3 to 24 of
		// them.
		int work = Mth.clamp(w.l.landCells / 30, 3, 24);
		for (int i : w.shuffled(141)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			if (lanterns > 0 && w.tall(x, z, 2.2f)) {
				int g = w.level(x, z);
				w.set(x, g + 1, z, b(Blocks.SPRUCE_FENCE));
				w.set(x, g + 2, z, b(Blocks.SPRUCE_FENCE));
				w.set(x, g + 3, z, b(Blocks.LANTERN));
				w.lamp(x, g + 2.7f, z, 1f, 0.7f, 0.38f, 7f);
				w.use(x, z, 2);
				lanterns--;
			} else if (work > 0 && w.open(x, z) && w.dist(x, z) >= 1.7f && w.inland(x, z) >= 1.6f) {
				// The bench kind is picked per cell from the fourteen states, so neighbouring
				// benches often differ.
				w.set(x, w.level(x, z) + 1, z, benches[(int) (w.h(x, z, 142) * benches.length) % benches.length]);
				w.use(x, z, 1);
				work--;
			}
		}
	}

	private static void stars(Work w) {
		int rods = Mth.clamp(w.l.landCells / 110, 1, 5);
		for (int i : w.shuffled(151)) {
			int x = i % w.l.w + w.l.minX, z = i / w.l.w + w.l.minZ;
			// Each rod is the theme's post with an end rod on top and a lamp, 1 to 5 of them.
			if (rods > 0 && w.tall(x, z, 2.4f)) {
				int g = w.level(x, z);
				w.set(x, g + 1, z, w.t.post);
				w.set(x, g + 2, z, b(Blocks.END_ROD));
				w.lamp(x, g + 2.4f, z, 0.82f, 0.88f, 1f, 6.5f);
				w.use(x, z, 2);
				rods--;
			}
		}
		Block[] buds = {                Blocks.SMALL_AMETHYST_BUD, Blocks.MEDIUM_AMETHYST_BUD, Blocks.LARGE_AMETHYST_BUD, Blocks.AMETHYST_CLUSTER
		};
		for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
			for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
				// About 5% of small cells get a bud of random size. Half of those also turn their
				// surface into amethyst.
				if (!w.small(x, z) || w.h(x, z, 152) > 0.05f) continue;
				int g = w.level(x, z);
				if (w.h(x, z, 153) < 0.5f) w.set(x, g, z, b(Blocks.AMETHYST_BLOCK));
				w.set(x, g + 1, z, b(buds[(int) (w.h(x, z, 154) * buds.length) % buds.length]));
			}
	}

	/**
	 * The class has only static members, so it is never instantiated.
	 */
	private IslandBuilder() {}
}
