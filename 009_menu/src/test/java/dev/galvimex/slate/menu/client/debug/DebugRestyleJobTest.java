/*
 * Runs the Forge entry point on a launched game and posts a debug-text event carrying sample left
 * and right F3 lines. It checks that the restyle takes every line out of the event's lists and
 * paints them as plates near the two top corners.
 */
package dev.galvimex.slate.menu.client.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.menu.forge.SlateMenuForge;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The F3 restyle, hooked by the Forge entry point and fed by Forge's debug-text event as Forge posts it. */
class DebugRestyleJobTest {

    @Test
    void forgeDebugTextIsDrawnAsPlatesInsteadOfTheGamesText() throws Exception {
        Launcher.launch("--world", Files.createTempDirectory("slate-menu-f3").resolve("world").toString());
        // The event posted below only reaches the restyle once this entry point has hooked it.
        new SlateMenuForge();
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics(mc);
        // These must be mutable lists, because the restyle empties them and a List.of list would
        // throw on that.
        ArrayList<String> left = new ArrayList<>(List.of("Minecraft 1.21 (vanilla)", "XYZ: 1.500 / 64.000 / 2.500",
                "Block: 1 64 2", "Facing: north (Towards negative Z)"));
        ArrayList<String> right = new ArrayList<>(List.of("Java: 17.0.9 64bit", "Mem: 10% 100/1000MB"));
        MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(mc.getWindow(), g, left, right));
        // Drawn by the restyle, so the game has nothing left to draw.
        assertTrue(left.isEmpty() && right.isEmpty());
        int w = g.guiWidth();
        // Each check scans a 60 by 30 region of GUI space in the top-left or top-right corner.
        assertTrue(inked(g, 0, 0, 60, 30), "left plates");
        assertTrue(inked(g, w - 60, 0, w, 30), "right plates");
    }

    /**
     * Scans the GUI-space rectangle from x0 up to x1 and y0 up to y1, mapped to image pixels by
     * the integer GUI scale. It returns true at the first pixel whose alpha byte is non-zero, and
     * false for an empty rectangle or one with no ink.
     */
    private static boolean inked(GuiGraphics g, int x0, int y0, int x1, int y1) {
        int scale = g.image().getWidth() / g.guiWidth();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if (g.image().getRGB(x * scale, y * scale) >>> 24 != 0) return true;
            }
        }
        return false;
    }
}
