/*
 * Exercises the server module's client side inside the shared game. Key mappings open the hub and
 * admin screens, request toasts are answered by key, homes appear as map points, and a settings
 * toggle writes through to the client config. Client actions travel to the server and back, and
 * API listeners observe the teleports they cause. Most checks type lines through Game and read
 * what they print. Others inspect the open screen or the player's position, or take a screenshot
 * of the HUD and compare pixels.
 */
package dev.galvimex.slate.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.core.compat.maps.MapMenus;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.core.map.MapSpots;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ui.admin.AdminScreen;
import dev.galvimex.slate.server.client.ui.hub.ServerHubScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.achievement.StatsScreen;

import org.junit.jupiter.api.Test;

/** Dev's Slate client: the hub and admin screens, the HUD's notices and keys, map points, settings; the protocol and API. */
class ClientJobsTest {

    static SidebarScreen screen() {
        // The cast is unchecked; it is only called right after a hub or admin screen has been
        // opened.
        return (SidebarScreen) Minecraft.getInstance().screen;
    }

    /** Binds the key mapping to a key, as the player does in the controls screen, and presses it. */
    static String press(KeyMapping mapping, String key) {
        Game.get();
        mapping.setKey(InputConstants.getKey("key.keyboard." + key));
        // resetMapping rebuilds the game's key lookup so the new binding is live before the "key"
        // input presses it; press returns whatever that press printed.
        KeyMapping.resetMapping();
        return Game.in("key " + mapping.getName());
    }

    @Test
    void theHubOpensByItsKeyAndOnAPageByCommand() {
        assertTrue(press(ServerClient.HUB_KEY, "h").contains("[screen] ServerHubScreen"));
        assertEquals(ServerClient.PAGES.size(), screen().pages().size());
        Game.in("esc");
        Game.in("/homes");
        // The hub that /homes opens shows up in the output of the following ticks rather than in
        // the command's own output.
        String shown = Game.in("tick 2");
        assertTrue(shown.contains("[screen] ServerHubScreen \"Server – Homes\""), shown);
        assertEquals(ServerClient.HOMES, screen().currentPage().id());
        Game.in("esc");
    }

    @Test
    void theAdminScreenShowsEveryPageToAnOperator() {
        assertTrue(press(ServerClient.ADMIN_KEY, "j").contains("[screen] AdminScreen"));
        assertInstanceOf(AdminScreen.class, Minecraft.getInstance().screen);
        // Every admin page is shown and ticked; its screen text must hold no string with the
        // slate_server.ui. prefix, which is a translation key printed as is.
        for (String page : ServerClient.ADMIN_PAGES) {
            screen().showPage(page);
            Game.in("tick");
            assertEquals(page, screen().currentPage().id());
            assertFalse(Game.in("screen").contains("slate_server.ui."), page);
        }
        Game.in("esc");
    }

    @Test
    void aRequestIsToastedAndAnsweredWithTheKey() {
        // Bob moves off spawn and asks to teleport to Dev; the toast naming Bob appears on a later
        // tick, and the accept key bound to y answers it.
        Game.as("Bob", "tp 2 1 2");
        Game.as("Bob", "/tpa Dev");
        String toast = Game.in("tick 2");
        assertTrue(toast.contains("[toast]") && toast.contains("Bob"), toast);
        // The press output and the next two ticks are joined, so the acceptance message is found
        // whichever of them printed it.
        String answered = press(ServerClient.ACCEPT_KEY, "y") + Game.in("tick 2");
        assertTrue(answered.contains("[system @Bob] Dev accepted your request."), answered);
    }

    @Test
    void homesAndWarpsBecomeMapPoints() {
        Game.in("tp 6 1 -6");
        Game.in("/sethome lookout");
        Game.in("tick 2");
        // The home set at (6, 1, -6) must appear as a point labelled "lookout" at x 6, z -6.
        assertTrue(MapPoints.all().stream().anyMatch(p -> p.label().getString().equals("lookout")
                && p.x() == 6 && p.z() == -6), MapPoints.all().toString());
    }

    @Test
    void theSettingsTabSwitchesNoticesOff() {
        Game.get();
        List<Binding> rows = SettingsTabs.find("gameplay/server").orElseThrow().sections().get().stream()
                .flatMap(s -> s.bindings().stream()).toList();
        // The binding is found by id across all sections of the gameplay/server tab; setting it
        // false must reach ServerClientConfig, and it is set back to true so later tests still get
        // notices.
        Binding notices = rows.stream().filter(b -> b.id().equals("slate_server:notices")).findFirst().orElseThrow();
        notices.set(false);
        assertFalse(ServerClientConfig.get().notices);
        notices.set(true);
    }

    @Test
    void anActionFromTheClientIsDoneAndAnsweredAndTheApiSeesIt() {
        List<String> moved = new ArrayList<>();
        ServerApi.TELEPORTED.register((player, from, to, cause) -> moved.add(player.getGameProfile().getName()));
        List<String> codes = new ArrayList<>();
        Game.in("tp 9 1 9");
        // homeSet answers through a callback with a result code, which arrives only after server
        // ticks, so the codes are checked after "tick 2".
        ServerActions.homeSet("porch", null, 0xFF5555, r -> codes.add(r.code()));
        Game.in("tick 2");
        assertEquals(List.of("ok"), codes);
        assertTrue(ServerApi.homes(Game.player("Dev").getUUID()).stream().anyMatch(h -> h.name.equals("porch")));
        Game.in("tp 0 1 0");
        ServerActions.homeGo("porch", null);
        // The home teleport can take time; later(3) moves the service clock three seconds ahead
        // and ticks, after which Dev must be back at x 9.
        Game.later(3);
        assertTrue(moved.contains("Dev"), moved.toString());
        assertEquals(9, Game.player("Dev").getX(), 0.01);
    }

    @Test
    void statsTypedByASlateClientOpenTheStatsScreenOnThatPlayer() {
        Game.as("Cal", "tick");
        // Cal joins first; /stats typed by the Slate client opens the game's stats screen, and
        // takeFocus must hand over Cal's UUID.
        Game.in("/stats Cal");
        Game.in("tick 2");
        assertInstanceOf(StatsScreen.class, Minecraft.getInstance().screen);
        assertEquals(Game.player("Cal").getUUID(), StatsLink.takeFocus());
        Game.in("esc");
    }

    /** The HUD as the game draws it with no screen open, read back from the picture. */
    static BufferedImage hud() throws Exception {
        Path file = Files.createTempFile("slate-server-hud", ".png");
        // The "shot" input writes the frame to the temporary file, which is then read back as an
        // image.
        Game.in("shot " + file);
        return ImageIO.read(file.toFile());
    }

    @Test
    void theHudShowsTheWarmUpBelowTheCrosshair() throws Exception {
        Game.later(10);
        Game.in("/role create walker 50"); // an operator's teleports wait only as long as a role says
        // The role sets a two-second warm-up, so /warp waits instead of moving Dev at once, which
        // the reply confirms.
        Game.in("/role number walker slate_server.tp.warmup 2");
        Game.in("/role give Dev walker");
        Game.in("tp 5 1 -9");
        Game.in("/setwarp hudtest");
        Game.in("tp -5 1 -9");
        BufferedImage before = hud();
        assertEquals("[system] Teleporting in 2 seconds; do not move.", Game.in("/warp hudtest"));
        Game.in("tick");
        hud();
        Thread.sleep(300); // the panel fades in from the frame it first shows in
        BufferedImage during = hud();
        // The sampled pixel lies on the horizontal centre, (28 + 15) * 2 = 86 pixels below the
        // vertical centre; it must differ between the shot before the warp and the one during the
        // warm-up.
        int x = during.getWidth() / 2, y = during.getHeight() / 2 + (28 + 15) * 2;
        assertNotEquals(before.getRGB(x, y), during.getRGB(x, y));
        // Two seconds pass so the warm-up ends, then the warp and role are removed so they cannot
        // affect later tests.
        Game.later(2);
        Game.in("/delwarp hudtest");
        Game.in("/role delete walker");
    }

    @Test
    void theMapTeleportsToTheSpotRightClicked() {
        Game.later(10);
        Game.in("tp 0 1 0");
        Game.in("tick 2");
        // The map menu is asked for its actions at block (-11, 1, 12) and its teleport action is
        // run; Dev ends at x -10.5, z 12.5, the centre of that block.
        MapAction here = MapMenus.at(new MapSpots.Spot("minecraft:overworld", -11, 1, 12), null).stream()
                .filter(a -> a.id().equals("teleport")).findFirst().orElseThrow();
        MapMenus.run(here);
        Game.in("tick 2");
        Game.later(3);
        assertEquals(-10.5, Game.player("Dev").getX(), 0.01);
        assertEquals(12.5, Game.player("Dev").getZ(), 0.01);
    }
}
