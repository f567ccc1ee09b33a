package dev.galvimex.slate.teams.compat;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1923;

/**
 * Turns claimed chunks into outlines: one shape per 4-connected region of
 * a team's chunks, with an outer ring and any inner rings as holes.
 */
public final class ClaimShapes {

    /** One region. Immutable. */
    public static final class Shape {
        /** The team owning the region. */
        public final MapClaims.Team team;
        /** Chunk count. */
        public final int chunks;
        /** The outer boundary as x,z chunk-corner pairs. */
        public final int[] hull;
        /** Inner boundaries. */
        public final List<int[]> holes;
        /** Team id plus the region's first chunk. */
        public final String key;
        /** A fingerprint of the team's look, the hull and the holes. */
        public final int stamp;
        /** Bounds of the hull in chunk-corner coordinates. */
        public final int minX, minZ, maxX, maxZ;

        Shape(MapClaims.Team team, int chunks, int[] hull, List<int[]> holes, String key) {
            this.team = team;
            this.chunks = chunks;
            this.hull = hull;
            this.holes = holes;
            this.key = key;
            // Bounds start inverted, so an empty hull leaves min at MAX_VALUE and max at
            // MIN_VALUE.
            int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            for (int i = 0; i < hull.length; i += 2) {
                x0 = Math.min(x0, hull[i]);     x1 = Math.max(x1, hull[i]);
                z0 = Math.min(z0, hull[i + 1]); z1 = Math.max(z1, hull[i + 1]);
            }
            minX = x0; minZ = z0; maxX = x1; maxZ = z1;
            // Stamp changes when the team look, the hull or any hole changes, in hole order.
            int h = team.look * 31 + Arrays.hashCode(hull);
            for (int[] hole : holes) h = h * 31 + Arrays.hashCode(hole);
            stamp = h;
        }

    }

    /** Every region of a dimension's land. Empty when the land is empty. */
    public static List<Shape> of(MapClaims.Dim land) {
        return land.isEmpty() ? new ArrayList<>() : of(land.chunks());
    }

    static List<Shape> of(Long2ObjectMap<MapClaims.Team> claimed) {
        List<Shape> out = new ArrayList<>();
        LongOpenHashSet done = new LongOpenHashSet();
        LongArrayList queue = new LongArrayList();
        LongArrayList cells = new LongArrayList();
        for (Long2ObjectMap.Entry<MapClaims.Team> seed
                : Long2ObjectMaps.fastIterable(claimed)) {
            long start = seed.getLongKey();
            // Chunks already reached by an earlier flood fill are skipped, so each region is built
            // once.
            if (!done.add(start)) continue;
            MapClaims.Team team = seed.getValue();
            cells.clear();
            queue.push(start);
            while (!queue.isEmpty()) {
                long c = queue.popLong();
                cells.add(c);
                int cx = class_1923.method_8325(c), cz = class_1923.method_8332(c);
                grow(claimed, team, done, queue, cx + 1, cz);
                grow(claimed, team, done, queue, cx - 1, cz);
                grow(claimed, team, done, queue, cx, cz + 1);
                grow(claimed, team, done, queue, cx, cz - 1);
            }
            out.add(shape(claimed, team, cells));
        }
        return out;
    }

    private static void grow(Long2ObjectMap<MapClaims.Team> claimed, MapClaims.Team team,
                             LongOpenHashSet done, LongArrayList queue, int x, int z) {
        long n = class_1923.method_8331(x, z);
        // Identity comparison: only chunks mapped to this same team object join the region.
        if (claimed.get(n) == team && done.add(n)) queue.push(n);
    }

    // Edge directions, as bits in a corner's mask.
    private static final int E = 0, S = 1, W = 2, N = 3;

    private static Shape shape(Long2ObjectMap<MapClaims.Team> land,
                               MapClaims.Team team, LongArrayList region) {
        // For every chunk side that borders another team or nothing, record
        // the directed edge at its starting corner.
        Long2IntOpenHashMap corners = new Long2IntOpenHashMap();
        long firstCell = Long.MAX_VALUE;
        int fx = 0, fz = 0;
        for (int i = 0; i < region.size(); i++) {
            long c = region.getLong(i);
            int cx = class_1923.method_8325(c), cz = class_1923.method_8332(c);
            // Packs z above x so a plain long compare orders by z, then x; the mask keeps a
            // negative x from spilling into z.
            long orderIn = (long) cz << 32 | cx & 0xFFFFFFFFL;
            if (orderIn < firstCell) { firstCell = orderIn; fx = cx; fz = cz; }
            // Each exposed side adds one clockwise edge: top side starts at the chunk's top-left
            // corner heading east, and so on round the chunk.
            if (land.get(class_1923.method_8331(cx, cz - 1)) != team)     leave(corners, cx, cz, E);
            if (land.get(class_1923.method_8331(cx + 1, cz)) != team)     leave(corners, cx + 1, cz, S);
            if (land.get(class_1923.method_8331(cx, cz + 1)) != team)     leave(corners, cx + 1, cz + 1, W);
            if (land.get(class_1923.method_8331(cx - 1, cz)) != team)     leave(corners, cx, cz + 1, N);
        }

        // Follow every unused edge from every corner; each walk yields one ring.
        Long2IntOpenHashMap used = new Long2IntOpenHashMap();
        List<int[]> rings = new ArrayList<>();
        for (Long2IntMap.Entry entry : corners.long2IntEntrySet()) {
            long corner = entry.getLongKey();
            // A corner may start several rings, so it is walked again until all its edges are
            // used.
            for (int left = entry.getIntValue() & ~used.get(corner);
                    left != 0; left = entry.getIntValue() & ~used.get(corner)) {
                rings.add(ring(corners, used, corner, Integer.numberOfTrailingZeros(left)));
            }
        }
        // The ring with the largest positive area is the hull; all others are holes.
        int[] outer = null;
        long bestArea = Long.MIN_VALUE;
        List<int[]> holes = new ArrayList<>();
        for (int[] r : rings) {
            long area = area(r);
            // With these edge directions the outer ring has positive area and holes negative; a
            // 1x1 chunk ring gives +2.
            if (area > 0 && area > bestArea) {          // strict: ties keep the first
                if (outer != null) holes.add(outer);
                outer = r; bestArea = area;
            } else {
                holes.add(r);
            }
        }
        // Falls back to an empty hull or the first ring when no ring has positive area.
        if (outer == null) outer = rings.isEmpty() ? new int[0] : rings.get(0);
        // The lowest chunk of the region (by z, then x) keys it.
        return new Shape(team, region.size(), outer, holes, team.id + "@" + fx + "," + fz);
    }

    private static void leave(Long2IntOpenHashMap corners, int x, int z, int edge) {
        long corner = class_1923.method_8331(x, z);
        corners.put(corner, corners.get(corner) | (1 << edge));
    }

    /**
     * Offsets added to the current edge, mod 4: 3 turns left, 0 goes straight, 1 turns right.
     */
    private static final int[] TURNS = { 3, 0, 1 };     // left, straight, right

    // Walks edges from a corner, preferring left turns, until it reaches a
    // dead end or an edge already used.
    private static int[] ring(Long2IntOpenHashMap corners, Long2IntOpenHashMap used,
                              long start, int direction) {
        IntArrayList pts = new IntArrayList();
        long corner = start;
        int edge = direction, last = -1;
        for (;;) {
            used.put(corner, used.get(corner) | (1 << edge));
            // Only keep corners where the direction changes.
            if (edge != last) {
                pts.add(class_1923.method_8325(corner));
                pts.add(class_1923.method_8332(corner));
            }
            last = edge;
            corner = step(corner, edge);
            int open = corners.get(corner);
            int chosen = -1;
            for (int turn : TURNS) {
                // Trying left first splits a corner where two regions touch diagonally into
                // separate rings.
                int e = (edge + turn) & 3;
                if ((open & (1 << e)) != 0) { chosen = e; break; }
            }
            // Stops at a corner with no outgoing edge or once the chosen edge was already walked,
            // which closes the ring.
            if (chosen < 0 || (used.get(corner) & (1 << chosen)) != 0) break;
            edge = chosen;
        }
        // If the ring ends in the direction it started, the start point lies
        // on a straight edge and is dropped.
        if (last == direction && pts.size() > 4) pts.removeElements(0, 2);
        return pts.toIntArray();
    }

    private static long step(long corner, int edge) {
        int x = class_1923.method_8325(corner), z = class_1923.method_8332(corner);
        return switch (edge) {
            // E, S, W, N step +x, +z, -x, -z, matching the bit order used in leave().
            case E -> class_1923.method_8331(x + 1, z);
            case S -> class_1923.method_8331(x, z + 1);
            case W -> class_1923.method_8331(x - 1, z);
            default -> class_1923.method_8331(x, z - 1);
        };
    }

    private static long area(int[] ring) {
        long sum = 0;
        int n = ring.length;
        for (int i = 0; i < n; i += 2) {
            // Wraps to the first point, closing the polygon.
            int j = (i + 2) % n;
            // Shoelace sum, twice the signed area; longs keep large coordinates from overflowing.
            sum += (long) ring[i] * ring[j + 1] - (long) ring[j] * ring[i + 1];
        }
        return sum;
    }

    private ClaimShapes() {}
}
