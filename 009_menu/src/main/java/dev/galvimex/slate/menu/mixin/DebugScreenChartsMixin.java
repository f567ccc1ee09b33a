/*
 * Wraps the debug overlay's chart drawing so DebugCharts can take over its primitives. slate$chart
 * brackets each chart between DebugCharts.begin and DebugCharts.end. The fill, line and text wraps
 * inside drawChart consult DebugCharts (framing, box, label) to redraw, recolour or drop each
 * call, and otherwise pass it on unchanged. The begin-then-end order matters because those checks
 * read the state that begin sets up.
 */
package dev.galvimex.slate.menu.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.menu.client.debug.DebugCharts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FrameTimer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/*
 * Restyles the debug screen's frame-time charts. Every injection is optional
 * (require = 0), so a missing target leaves vanilla drawing untouched.
 */
@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenChartsMixin {
    @WrapMethod(method = "drawChart", require = 0)
    private void slate$chart(GuiGraphics graphics, FrameTimer timer, int x, int width, boolean profiler, Operation<Void> original) {
        // The width passed on is clamped to the length of the timer's array, so a width of 300
        // over an array of 240 becomes 240. When begin returns false, vanilla draws alone and end
        // is not called.
        if (!DebugCharts.begin(profiler, graphics, x, Math.min(timer.m_13764_().length, width))) {
            original.call(graphics, timer, x, width, profiler);
            return;
        }
        // The finally block makes end run even if drawing throws, so state from begin never
        // carries over to the next chart.
        try {
            original.call(graphics, timer, x, width, profiler);
        } finally {
            DebugCharts.end(graphics);
        }
    }

    @WrapOperation(
            method = "drawChart",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(Lnet/minecraft/client/renderer/RenderType;IIIII)V"),
            require = 0
    )
    private void slate$fill(GuiGraphics graphics, RenderType type, int x1, int y1, int x2, int y2, int colour, Operation<Void> original) {
        // Box fills are tried first. If plate declines, control falls through to the unmodified
        // fill below. Label fills keep their geometry but take the colour from shade.
        if (DebugCharts.box(y1, y2, colour)) {
            if (DebugCharts.plate(graphics, x1, y1, x2, y2)) {
                return;
            }
        } else if (DebugCharts.label(y1, y2, colour)) {
            original.call(graphics, type, x1, y1, x2, y2, DebugCharts.shade());
            return;
        }
        original.call(graphics, type, x1, y1, x2, y2, colour);
    }

    @WrapOperation(
            method = "drawChart",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;hLine(Lnet/minecraft/client/renderer/RenderType;IIII)V"),
            require = 0
    )
    private void slate$hLine(GuiGraphics graphics, RenderType type, int x1, int x2, int y, int colour, Operation<Void> original) {
        // The horizontal line is drawn by vanilla only when frameLine reports that it did not
        // handle it.
        if (!DebugCharts.frameLine(graphics, y, colour)) {
            original.call(graphics, type, x1, x2, y, colour);
        }
    }

    @WrapOperation(
            method = "drawChart",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;vLine(Lnet/minecraft/client/renderer/RenderType;IIII)V"),
            require = 0
    )
    private void slate$vLine(GuiGraphics graphics, RenderType type, int x, int y1, int y2, int colour, Operation<Void> original) {
        // While framing, vertical lines are dropped outright rather than replaced.
        if (!DebugCharts.framing()) {
            original.call(graphics, type, x, y1, y2, colour);
        }
    }

    @WrapOperation(
            method = "drawChart",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)I"),
            require = 0
    )
    private int slate$number(GuiGraphics graphics, Font font, String text, int x, int y, int colour, Operation<Integer> original) {
        // The int that number returns stands in for drawString's return value, so drawChart still
        // receives a result.
        return DebugCharts.framing() ? DebugCharts.number(graphics, font, text, x, y)
                                     : original.call(graphics, font, text, x, y, colour);
    }

    @WrapMethod(method = "getSampleColor", require = 0)
    private int slate$sampleColor(int sample, int good, int bad, int gamma, Operation<Integer> original) {
        // Whether to recolour is decided from the three fixed colours. When it does, the good
        // argument is ignored.
        if (DebugCharts.recolours(-16711936, -256, -65536)) {
            return DebugCharts.sampleColor(sample, bad, gamma);
        }
        return original.call(sample, good, bad, gamma);
    }

    @WrapOperation(
            method = "drawChart",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawCenteredString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V"),
            require = 0
    )
    private void slate$average(GuiGraphics graphics, Font font, String text, int x, int y, int colour, Operation<Void> original) {
        if (DebugCharts.framing()) {
            // The centred x is shifted left by half of font.m_92895_ for the text before it
            // reaches number, e.g. x 100 and a value of 30 give 85.
            DebugCharts.number(graphics, font, text, x - font.m_92895_(text) / 2, y);
        } else {
            original.call(graphics, font, text, x, y, colour);
        }
    }
}
