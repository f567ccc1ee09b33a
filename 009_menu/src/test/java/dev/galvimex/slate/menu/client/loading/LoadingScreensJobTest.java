/*
 * Initialises the game's progress screen on a launched game and draws it through
 * LoadingScreens.render at a quarter and at full progress. It then compares how many pixels carry
 * the theme's accent colour in each frame. The full bar is expected to hold about four times the
 * accent pixels of the quarter bar.
 */
package dev.galvimex.slate.menu.client.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.theme.Theme;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The loading screen, drawn as ProgressScreenMixin hands it the game's progress screen, on the stand-in game. */
class LoadingScreensJobTest {

    @Test
    void progressScreenIsDrawnWithABarFilledToItsProgress() throws Exception {
        Launcher.launch("--world", Files.createTempDirectory("slate-menu-loading").resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        ProgressScreen screen = new ProgressScreen(true);
        screen.init(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        // After init, the loading screens must report themselves active.
        assertTrue(LoadingScreens.active());
        int accent = Theme.current().palette().accent();
        int quarter = accentPixels(mc, screen, 0.25F, accent);
        int full = accentPixels(mc, screen, 1.0F, accent);
        assertTrue(quarter > 0);
        // Accent pixels should grow in step with progress: 1.0 over 0.25 gives a ratio of 4, and
        // the check allows 0.2 either way.
        assertEquals(4.0, full / (double) quarter, 0.2);
    }

    /**
     * Draws one frame on a new GuiGraphics with fixed title and stage texts, then counts the
     * pixels across the whole image that equal accent exactly. Blended pixels of a nearby colour
     * are not counted.
     */
    private static int accentPixels(Minecraft mc, ProgressScreen screen, float progress, int accent) {
        GuiGraphics g = new GuiGraphics(mc);
        LoadingScreens.render(screen, g, 0, 0, 0.0F, Component.literal("Preparing world"),
                Component.literal("Building terrain"), progress, null, List.of());
        int n = 0;
        for (int x = 0; x < g.image().getWidth(); x++) {
            for (int y = 0; y < g.image().getHeight(); y++) {
                if (g.image().getRGB(x, y) == accent) n++;
            }
        }
        return n;
    }
}
