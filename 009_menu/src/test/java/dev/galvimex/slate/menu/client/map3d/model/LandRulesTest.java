/*
 * Builds a LandStore over a source that has no files and patches 8 by 8 leaves into it. The result
 * is region (0, 0) flat at 64 with one raised square at 80. LandMesher tile output and the
 * LandPick line-of-sight and ray-ground queries are then checked against this land. A separate
 * store uses a source whose file stamp and height the test changes. That test shows a later scan
 * replaces the whole region, patched cells included.
 */
package dev.galvimex.slate.menu.client.map3d.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.map.MapAreas;
import dev.galvimex.slate.menu.client.map3d.land.LandGrid;
import dev.galvimex.slate.menu.client.map3d.land.LandSource;
import dev.galvimex.slate.menu.client.map3d.land.LandStore;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the land is turned into: its meshes and the line-of-sight picks on it. */
class LandRulesTest {
    /** Region (0, 0) flat at 64, but for the 64-block square at blocks 64..127 a side, which stands at 80. */
    private static LandStore store;

    /**
     * An areas lookup that reports no areas anywhere; it is handed to the mesher so area data
     * plays no part.
     */
    private static final LandAreas NONE = new LandAreas() {
        @Override public boolean any() { return false; }
        @Override public MapAreas.Area at(String dimension, int x, int z) { return null; }
        @Override public long revision(String dimension) { return 0; }
    };

    @BeforeAll
    static void land() {
        // The source names one dimension but scans nothing and reads null, so the only land the
        // store has is what gets patched in.
        store = new LandStore(new LandSource() {
            @Override public String id() { return "test"; }
            @Override public Component title() { return Component.literal("test"); }
            @Override public List<String> dimensions() { return List.of("minecraft:overworld"); }
            @Override public void scan(String dimension, Sink sink) { }
            @Override public LandGrid read(String dimension, int x, int z) { return null; }
        }, "minecraft:overworld");
        // The 8 by 8 leaves of 64 blocks cover blocks 0..511 on both axes. Leaf (1, 1) covers
        // blocks 64..127 and stands at 80.
        for (int lz = 0; lz < 8; lz++) {
            for (int lx = 0; lx < 8; lx++) {
                LandGrid leaf = new LandGrid(64);
                short h = (short) (lx == 1 && lz == 1 ? 80 : 64);
                Arrays.fill(leaf.height, h);
                Arrays.fill(leaf.surface, h);
                Arrays.fill(leaf.color, 0x7FB446);
                store.patch(lx, lz, leaf);
            }
        }
    }

    @AfterAll
    static void close() {
        store.close();
    }

    @Test
    void tileIsMeshedAsTopsPerQuarterAndWallsDownToLowerNeighbours() {
        // Level 3: 64 cells of 8 blocks, the whole region; the raised square is cells 8..15 of quarter 0.
        LandMesher.Mesh mesh = LandMesher.build(store, NONE, 3, 0, 0, 1f);
        // The 4096 cells make four quarters of 1024 tops each. The raised square is 8 cells a
        // side, so its walls add 4 × 8 = 32 quads after the tops. The later starts all stay at
        // 4128, which leaves those groups empty.
        assertArrayEquals(new int[] {0, 1024, 2048, 3072, 4096, 4128, 4128, 4128, 4128}, mesh.starts);
        assertEquals(64, mesh.minY);
        assertEquals(80, mesh.maxY);
        assertEquals(4128 * 4 * LandMesher.STRIDE, mesh.data.remaining());
        // The walls go from the square's top at 80 down to the land at 64, on the square's own edge.
        var data = mesh.data.duplicate().order(ByteOrder.nativeOrder());
        // The walls begin at quad 4096, with 4 vertices of STRIDE bytes per quad. A vertex's y is
        // the short at byte 2, so the first two vertices give the wall's top and bottom.
        int wall = 4096 * 4 * LandMesher.STRIDE;
        int[] ys = {data.getShort(wall + 2), data.getShort(wall + LandMesher.STRIDE + 2)};
        assertArrayEquals(new int[] {80, 64}, ys);
        // Unknown land all round the region gives no walls at its edge; an empty tile gives no mesh.
        assertEquals(null, LandMesher.build(store, NONE, 3, 5, 5, 1f).data);
    }

    @Test
    void landBetweenTheEyeAndAPointHidesItButUnknownLandDoesNot() {
        // From x 20 the line to (110, 70, 96) crosses x 64 at height 70, below the square's top at
        // 80, so it is hidden. From height 100 down to 85 the line stays above 80. z 900 lies
        // outside the land 0..511, which is unknown and hides nothing.
        Vector3d eye = new Vector3d(20, 70, 96);
        assertTrue(LandPick.hidden(store, eye, 110, 70, 96));
        assertFalse(LandPick.hidden(store, new Vector3d(20, 100, 96), 110, 85, 96));
        assertFalse(LandPick.hidden(store, eye, 20, 70, 900));
    }

    @Test
    void aPatchedRegionShowsItsFileOnceTheFileChanges() throws Exception {
        // One-element arrays let the test change the stamp and height the source reports between
        // scans.
        long[] stamp = {1};
        short[] height = {64};
        try (LandStore changing = new LandStore(new LandSource() {
            @Override public String id() { return "changing"; }
            @Override public Component title() { return Component.literal("changing"); }
            @Override public List<String> dimensions() { return List.of("minecraft:overworld"); }
            @Override public void scan(String dimension, Sink sink) { sink.region(0, 0, stamp[0]); }
            @Override public LandGrid read(String dimension, int x, int z) {
                LandGrid land = new LandGrid(LandStore.REGION);
                Arrays.fill(land.height, height[0]);
                Arrays.fill(land.surface, height[0]);
                Arrays.fill(land.color, 0x7FB446);
                return land;
            }
        }, "minecraft:overworld")) {
            long now = 1;
            // Each tick moves the clock on 6000 ms. The loop runs until the region's file has been
            // read and (300, 300) stands at 64.
            for (int i = 0; i < 100 && changing.top(300, 300) != 64; i++, now += 6_000) {
                changing.tick(0, 0, now);
                Thread.sleep(20);
            }
            assertEquals(64, changing.top(300, 300));
            LandGrid leaf = new LandGrid(64);
            Arrays.fill(leaf.height, (short) 70);
            Arrays.fill(leaf.surface, (short) 70);
            // The patched leaf covers blocks 0..63, so (10, 10) reads 70 while (300, 300) keeps
            // the file's 64.
            changing.patch(0, 0, leaf);
            assertEquals(70, changing.top(10, 10));
            // The file is written again, higher: the whole region, patched cells too, shows the new file.
            stamp[0] = 2;
            height[0] = 90;
            for (int i = 0; i < 100 && changing.top(300, 300) != 90; i++, now += 6_000) {
                changing.tick(0, 0, now);
                Thread.sleep(20);
            }
            assertEquals(90, changing.top(300, 300));
            assertEquals(90, changing.top(10, 10));
        }
    }

    @Test
    void aRayMeetsTheTopOfTheLandUnderIt() {
        Vector3d out = new Vector3d();
        // Straight down from (96.5, 200, 96.5) the ray meets the raised square's top, reported at
        // the block corner (96, 80, 96). From (20.5, 200, 20.5) it lands on the flat 64. At (900,
        // 900) there is no known land, so nothing is hit.
        assertTrue(LandPick.ground(store, new Vector3d(96.5, 200, 96.5), new Vector3d(0, -1, 0), 400, out));
        assertEquals(new Vector3d(96, 80, 96), out);
        assertTrue(LandPick.ground(store, new Vector3d(20.5, 200, 20.5), new Vector3d(0, -1, 0), 400, out));
        assertEquals(64, out.y, 0);
        assertFalse(LandPick.ground(store, new Vector3d(900, 200, 900), new Vector3d(0, -1, 0), 400, out));
    }
}
