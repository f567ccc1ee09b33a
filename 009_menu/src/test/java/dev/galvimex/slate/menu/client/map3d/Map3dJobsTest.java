package dev.galvimex.slate.menu.client.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.client.map3d.land.ChunkHeights;
import dev.galvimex.slate.menu.client.map3d.land.HeightCache;
import dev.galvimex.slate.menu.client.map3d.land.LandSource;
import dev.galvimex.slate.menu.client.map3d.land.LandStore;
import dev.galvimex.slate.menu.client.map3d.land.SampleLand;
import dev.galvimex.slate.menu.client.map3d.model.LandCamera;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The 3D map's jobs, started by the module's client entrypoint on the stand-in game. */
class Map3dJobsTest {
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        // One game serves every test in this class, so teleports and world changes carry over
        // between them.
        game = Launcher.launch("--world", Files.createTempDirectory("slate-map3d").resolve("world").toString());
    }

    private static List<String> in(String line) {
        List<String> out = game.input(line);
        // Any "[error]" line fails the test and names the input that caused it.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[error]")), () -> line + " printed " + out);
        return out;
    }

    /** Opens a harness id as the dev harness does: the factory gets the open screen, and what it gives is shown. */
    private static Screen open(String id) {
        Minecraft mc = Minecraft.getInstance();
        // The factory may hand back the open screen itself, as pose ids do. In that case the
        // screen is not set again.
        Screen shown = CoreActions.SCREEN_FACTORIES.get(id).apply(mc.screen);
        if (shown != mc.screen) mc.setScreen(shown);
        return mc.screen;
    }

    @Test
    void sampleMapOpensReadsItsLandAndPicksTheGroundUnderThePointer() throws Exception {
        Map3dScreen map = (Map3dScreen) open("slate_menu:map3d_sample");
        assertTrue(in("screen").get(0).contains("Map3dScreen"));
        // Frames are drawn until the store has read the land under the village.
        for (int i = 0; i < 200 && map.store().top(SampleLand.VILLAGE_X, SampleLand.VILLAGE_Z) == LandStore.NONE; i++) {
            in("shot " + Files.createTempFile("map3d", ".png"));
            Thread.sleep(20);
        }
        int top = map.store().top(SampleLand.VILLAGE_X, SampleLand.VILLAGE_Z);
        assertTrue(top != LandStore.NONE, "no land read under the village");
        // The camera settles over the land and the middle of the screen picks the ground near its focus.
        Vector3d under = map.ground(map.width / 2.0, map.height / 2.0);
        assertNotNull(under);
        // The picked point must be within 60 blocks of the camera focus on x and z.
        assertTrue(Math.hypot(under.x - map.camera().focusX(), under.z - map.camera().focusZ()) < 60, under::toString);
        // A pose id turns the open map: straight down from above.
        assertEquals(map, open("map3d:pose_top"));
        assertEquals(LandCamera.MAX_PITCH, map.camera().pitch(), 0.01f);
        in("esc");
    }

    @Test
    void startupRegistersTheMapButtonAndTheHarnessIds() {
        assertTrue(InventoryRow.entries().stream().anyMatch(e -> e.id().equals("slate_menu:map")));
        // These are the harness ids that startup must register.
        for (String id : List.of("slate_menu:map3d", "map3d:on", "map3d:minimap_off", "map3d:key_xaero")) {
            assertTrue(CoreActions.SCREEN_FACTORIES.containsKey(id), id);
        }
        // Without Xaero's World Map or JourneyMap the map is not offered, so switching it on starts nothing.
        Map3dSwitch.apply(true);
        assertFalse(Map3dSwitch.on());
        // The minimap stays off as well when the map is not offered.
        assertFalse(Map3dSwitch.minimapLive);
    }

    @Test
    void heightsOfTheChunksAroundThePlayerAreWrittenToTheRegionFile() throws Exception {
        in("tp 5 100 5");
        Minecraft mc = Minecraft.getInstance();
        // Flag 3 updates neighbours and sends the change to clients. The column at 5, 5 then has
        // stone at y 90 under the player.
        mc.level.setBlock(new BlockPos(5, 90, 5), Blocks.STONE.defaultBlockState(), 3);
        // Two rings: the first queues the region's read from disk, the second writes the chunks into it.
        for (int ring = 0; ring < 2; ring++) {
            // Forty ticks per ring, then a 300 ms pause for the disk work to run.
            for (int i = 0; i < 40; i++) ChunkHeights.tick(() -> "heights-test");
            Thread.sleep(300);
        }
        // The region file is checked only after leave has run.
        ChunkHeights.leave();
        // Block 5, 5 falls in region 0, 0. The dimension's colon becomes an underscore in the
        // folder name.
        Path file = SlatePlatform.get().gameDir().resolve("slate/map3d/heights/heights-test/minecraft_overworld/r.0.0.slh");
        assertTrue(Files.isRegularFile(file), file::toString);
        HeightCache.Region read = HeightCache.of("heights-test", "minecraft:overworld").read(0, 0);
        assertNotNull(read);
        // Column 5, 5. Both coordinates are 5, so the index is the same in either order.
        assertEquals(90, read.surface[5 * HeightCache.SIDE + 5]);
        // Closes the cache's open regions, so later tests start with none open.
        HeightCache.closeAll();
    }

    @Test
    void linksPinPlacesAndTheLocalPlayerOnlyInTheirDimension() {
        MapMark place = MapMark.place(new MapPoint("p1", "team", Component.literal("base"), "minecraft:overworld",
                10, 64, -3, 0xFF336699, Icon.PIN, null));
        assertEquals(MapMark.Kind.PLACE, place.kind());
        // The initial comes from the label "base".
        assertEquals("B", place.initials());
        // rgb drops the alpha byte: 0xFF336699 becomes 0x336699.
        assertEquals(0x336699, place.rgb());
        // Only the required members are given. players comes from the interface itself.
        MapLink link = new MapLink() {
            @Override public String slot() { return "test"; }
            @Override public LandSource source() { return new SampleLand(); }
            @Override public String dimension() { return "minecraft:overworld"; }
            @Override public void openFlat() { }
        };
        in("tp 12 70 -4");
        // Teleports the player into the overworld, where the link is asked for marks.
        List<MapMark> here = link.players("minecraft:overworld");
        assertEquals(1, here.size());
        assertEquals(MapMark.Kind.SELF, here.get(0).kind());
        assertEquals(12, here.get(0).x(), 0.01);
        // The player is in the overworld, so a nether query lists nobody.
        assertTrue(link.players("minecraft:the_nether").isEmpty());
    }
}
