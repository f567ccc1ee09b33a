/*
 * Checks the debug chart framing on a launched game. Between DebugCharts.begin and end, plate
 * draws the chart's box as a themed plate and returns true. After end it returns false, so the
 * game fills its own box, and the pixels show the plate was painted. It also pins sampleColor's
 * bands to the theme palette's success, warning and danger colours.
 */
package dev.galvimex.slate.menu.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.theme.Palette;

import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.debugchart.AbstractDebugChart;

import org.junit.jupiter.api.Test;

/** The F3 charts, framed as AbstractDebugChartMixin wraps a chart's draw, on the stand-in game. */
class DebugChartsJobTest {

    @Test
    void chartBoxBecomesAPlateOnlyWhileFramed() throws Exception {
        Launcher.launch("--world", Files.createTempDirectory("slate-menu-charts").resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics(mc);
        AbstractDebugChart chart = new AbstractDebugChart(mc.font) {};
        int h = g.guiHeight();
        // begin has to come first, because plate only answers true while a chart is being framed.
        assertTrue(DebugCharts.begin(chart, g, 0, 100));
        assertTrue(DebugCharts.plate(g, 0, h - 60, 100, h));
        DebugCharts.end(g);
        assertFalse(DebugCharts.framing());
        assertFalse(DebugCharts.plate(g, 0, h - 60, 100, h), "after end the game fills its own box");
        // Image pixels per GUI unit. The probe at (50, h - 30) lies inside the 100 by 60 box
        // plated above, and a non-zero alpha byte means something was painted there.
        int scale = g.image().getWidth() / g.guiWidth();
        assertTrue(g.image().getRGB(50 * scale, (h - 30) * scale) >>> 24 != 0);

        // Bars run from the success colour through warning to danger.
        Palette p = DebugRestyle.theme().palette();
        // With 10 and 20 as the bounds, 0 gives success, 10 is already warning, and 35, past 20,
        // gives danger.
        assertEquals(p.success(), DebugCharts.sampleColor(0, 10, 20));
        assertEquals(p.warning(), DebugCharts.sampleColor(10, 10, 20));
        assertEquals(p.danger(), DebugCharts.sampleColor(35, 10, 20));
    }
}
