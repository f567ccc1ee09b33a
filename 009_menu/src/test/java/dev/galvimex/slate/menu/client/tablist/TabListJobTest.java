package dev.galvimex.slate.menu.client.tablist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.Fmt;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The tab list, drawn as PlayerTabOverlayMixin hands it the game's list, on the stand-in game. */
class TabListJobTest {

    @Test
    void listIsDrawnInPlaceOfTheGamesUnlessTurnedOff() throws Exception {
        Launcher.launch("--world", Files.createTempDirectory("slate-menu-tab").resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        // The server's player-info update lists Dev and a second player with a slow connection.
        if (mc.player.connection.getListedOnlinePlayers().isEmpty()) {
            mc.player.connection.addPlayerInfo(new PlayerInfo(mc.player.getGameProfile(), false));
        }
        PlayerInfo bob = new PlayerInfo(new GameProfile(UUID.randomUUID(), "Bob"), false);
        // 700 ms falls between 600 and 1000, two bars.
        bob.setLatency(700);
        mc.player.connection.addPlayerInfo(bob);
        // A copy, so later changes to the connection's players do not change the list being drawn.
        List<PlayerInfo> players = new ArrayList<>(mc.player.connection.getListedOnlinePlayers());
        PlayerTabOverlay overlay = new PlayerTabOverlay(mc);
        // The list opens (setVisible) and fades in over 100 ms.
        SlateTabList.opened();
        // 150 ms is past the 100 ms fade-in, so the list draws at full strength.
        Thread.sleep(150);
        GuiGraphics g = new GuiGraphics(mc);
        assertTrue(SlateTabList.render(g, overlay, players, Component.literal("Header"), null,
                mc.level.getScoreboard(), null));
        // A 40-unit-wide band at the top middle, where the header is drawn.
        assertTrue(inked(g, g.guiWidth() / 2 - 20, 0, g.guiWidth() / 2 + 20, 40));
        // Turned off in the settings, it declines and the game draws its own list.
        SlateMenu.configFile().update(c -> c.tabList = false);
        assertFalse(SlateTabList.render(new GuiGraphics(mc), overlay, players, null, null,
                mc.level.getScoreboard(), null));
        // Turned back on so the setting is as the test found it.
        SlateMenu.configFile().update(c -> c.tabList = true);
    }

    @Test
    void pingBarsFollowTheGamesSteps() {
        // A negative latency shows no bars; 150, 600 and 1000 are where the count steps down.
        assertEquals(0, Fmt.pingBars(-1));
        assertEquals(5, Fmt.pingBars(149));
        assertEquals(4, Fmt.pingBars(150));
        assertEquals(3, Fmt.pingBars(599));
        assertEquals(2, Fmt.pingBars(600));
        assertEquals(1, Fmt.pingBars(1000));
    }

    private static boolean inked(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // Image pixels per GUI unit, by integer division.
        int scale = g.image().getWidth() / g.guiWidth();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // The top byte is alpha; the unsigned shift keeps it from going negative.
                if (g.image().getRGB(x * scale, y * scale) >>> 24 != 0) return true;
            }
        }
        return false;
    }
}
