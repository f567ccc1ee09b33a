package dev.galvimex.slate.menu.client.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xaero.common.HudMod;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.waypoint.WaypointColor;

/** The 3D map on Xaero's World Map and Minimap, both loaded before the game starts. */
class XaeroMapJobsTest {
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        // Both Xaero mods are registered before the launch, so the probe that picks the map link
        // sees them as loaded.
        for (String id : new String[] {"xaeroworldmap", "xaerominimap"}) {
            FabricLoader.getInstance().registerMod(JsonParser.parseString("{\"id\": \"" + id + "\", \"version\": \"1\"}").getAsJsonObject());
        }
        game = Launcher.launch("--world", Files.createTempDirectory("slate-xaero").resolve("world").toString());
    }

    @Test
    void linkReadsTheMinimapsWaypointsAndTheOtherPlayersOnItsRadar() {
        MapLink link = Map3d.minimapLink("xaero:world_map");
        assertNotNull(link, "the probe took Xaero's mods and the session is usable");
        BuiltInHudModules.MINIMAP.getCurrentSession().getWorldManager().getCurrentWorld().getCurrentWaypointSet()
                .add(new Waypoint(30, 70, -12, "Mine", "M", WaypointColor.GOLD));
        List<MapMark> marks = link.waypoints("minecraft:overworld");
        // The mark's colour comes back as 0xFFAA00 from WaypointColor.GOLD, and its id ends in the
        // waypoint's x and z.
        assertEquals(List.of(MapMark.waypoint("1:30:-12", "Mine", "M", 30, 70, -12, true, 0xFFAA00)), marks);
        // The waypoint went into the current world's set, so another dimension lists nothing.
        assertTrue(link.waypoints("minecraft:the_nether").isEmpty());
        Minecraft mc = Minecraft.getInstance();
        // A zombie four blocks off and a player six blocks off, so there is a non-player for the
        // radar filter to drop.
        Zombie zombie = new Zombie(EntityType.ZOMBIE, mc.level);
        zombie.moveTo(mc.player.getX() + 4, mc.player.getY(), mc.player.getZ(), 0F, 0F);
        mc.level.addFreshEntity(zombie);
        // Player is abstract, hence the empty anonymous subclass.
        Player cleo = new Player(mc.level, mc.player.blockPosition().offset(6, 0, 0), 0F, new GameProfile(UUID.randomUUID(), "Cleo")) { };
        mc.level.addFreshEntity(cleo);
        // Only while World Map draws the minimap's radar, and of what the radar holds only the other players.
        assertTrue(link.shown(mc.player).isEmpty());
        HudMod.INSTANCE.getSupportMods().worldmapSupport.setRenderingRadar(true);
        // Compared as sets, since the order of the shown players is not part of the rule.
        assertEquals(Set.of(cleo), Set.copyOf(link.shown(mc.player)));
    }

    @Test
    void minimapLeavesXaerosPictureWhereItsCameraCannotDrawAndAfterAFailedDraw() {
        assertTrue(Map3dSwitch.minimapLive, "the probe found Xaero's minimap hooks");
        // XaeroMinimap3dMixin calls this in place of MinimapRenderer.renderChunks (the stand-in game applies no mixins).
        // Caves, scaled dimensions, size corrections and maps over 512 wide stay Xaero's, and no land is built.
        assertFalse(Minimap3d.xaero(100, 100, 128, 1F, 1, 0, 1, true, false, 1));
        assertFalse(Minimap3d.xaero(100, 100, 128, 1F, 1, 0, 1, false, false, 8));
        assertFalse(Minimap3d.xaero(100, 100, 128, 2F, 1, 0, 1, false, false, 1));
        assertFalse(Minimap3d.xaero(100, 100, 600, 1F, 1, 0, 1, false, false, 1));
        // Declined frames built no land, so there is nothing to lend.
        assertNull(Minimap3d.lend("xaero:world_map", "minecraft:overworld"));
        // A frame it can draw builds the land; the stand-in game has no GL for its meshes, so the first picture
        // fails and the minimap is Xaero's own again for the session.
        assertFalse(Minimap3d.xaero(100, 100, 128, 1F, 1, 0, 1, false, true, 1));
        // The failed first picture turns the 3D minimap off, not just this frame.
        assertFalse(Minimap3d.showing());
        assertNull(Minimap3d.lend("xaero:world_map", "minecraft:overworld"));
    }
}
