/*
 * Redirects the drawing calls inside class_8755's method_53472 and method_53474 through
 * DebugCharts. method_53472 is wrapped whole: DebugCharts.begin decides whether to frame the
 * chart, and if it does, the original still draws inside a try/finally that ends with
 * DebugCharts.end. Inside that draw, the five-int fill goes to DebugCharts.plate, the two line
 * calls are skipped whenever DebugCharts.framing() reports true, and the two string draws go to
 * DebugCharts.number. method_53469's colour is taken from DebugCharts.sampleColor when
 * DebugCharts.recolours accepts the three colours. method_53474's fills get DebugCharts.shade()
 * while framing. Every hook has require = 0, so a hook that finds no match is skipped and the game
 * still loads.
 */
package dev.galvimex.slate.menu.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.menu.client.debug.DebugCharts;

import net.minecraft.class_1921;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_8755;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The debug-overlay charts redrawn in the wheel's palette by
 * {@link DebugCharts}. The chart paints its plot box, its gauge lines and its
 * numbers directly, so the hooks below hand each to {@link DebugCharts} while it
 * is framing a chart, or drop it.
 */
@Mixin(class_8755.class)
public abstract class AbstractDebugChartMixin {

    /** Wrap the whole chart draw so {@link DebugCharts} can frame it. */
    @WrapMethod(method = "method_53472", require = 0)
    private void slate$chart(class_332 graphics, int left, int width, Operation<Void> original) {
        // When begin returns false the chart draws unchanged and DebugCharts.end is never called,
        // so end only ever follows an accepted begin.
        if (!DebugCharts.begin((class_8755) (Object) this, graphics, left, width)) {
            original.call(graphics, left, width);
            return;
        }
        // The finally makes sure DebugCharts.end is reached even if the original draw throws.
        try {
            original.call(graphics, left, width);
        } finally {
            DebugCharts.end(graphics);
        }
    }

    /**
     * When DebugCharts.plate returns true it has drawn the box itself and the original fill is
     * skipped; otherwise the fill runs with its own colour.
     */
    @WrapOperation(method = "method_53472", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51739"
                    + "(Lnet/minecraft/class_1921;IIIII)V"))
    private void slate$plate(class_332 graphics, class_1921 type, int x0, int y0,
                             int x1, int y1, int color, Operation<Void> original) {
        // Mapped DrawContext.fill(RenderType, x1, y1, x2, y2, color).
        if (!DebugCharts.plate(graphics, x0, y0, x1, y1)) {
            original.call(graphics, type, x0, y0, x1, y1, color);
        }
    }

    /**
     * While framing() is true this line is not drawn at all; otherwise the call passes through
     * unchanged.
     */
    @WrapOperation(method = "method_53472", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51738"
                    + "(Lnet/minecraft/class_1921;IIII)V"))
    private void slate$hLine(class_332 graphics, class_1921 type, int minX, int maxX, int y,
                             int color, Operation<Void> original) {
        if (!DebugCharts.framing()) original.call(graphics, type, minX, maxX, y, color);
    }

    /**
     * Same rule as the horizontal line: skipped while framing, untouched otherwise.
     */
    @WrapOperation(method = "method_53472", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51742"
                    + "(Lnet/minecraft/class_1921;IIII)V"))
    private void slate$vLine(class_332 graphics, class_1921 type, int x, int minY, int maxY,
                             int color, Operation<Void> original) {
        if (!DebugCharts.framing()) original.call(graphics, type, x, minY, maxY, color);
    }

    /**
     * While framing, the int from DebugCharts.number replaces the original's return value, and the
     * passed colour is ignored.
     */
    @WrapOperation(method = "method_53472", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25303"
                    + "(Lnet/minecraft/class_327;Ljava/lang/String;III)I"))
    private int slate$number(class_332 graphics, class_327 font, String text, int x, int y, int color,
                             Operation<Integer> original) {
        if (DebugCharts.framing()) return DebugCharts.number(graphics, font, text, x, y);
        return original.call(graphics, font, text, x, y, color);
    }

    /**
     * This draw takes a centre x, but DebugCharts.number takes a left x.
     */
    @WrapOperation(method = "method_53472", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25300"
                    + "(Lnet/minecraft/class_327;Ljava/lang/String;III)V"))
    private void slate$average(class_332 graphics, class_327 font, String text, int centreX, int y,
                               int color, Operation<Void> original) {
        if (DebugCharts.framing()) {
            // Half the text width from method_1727 is subtracted to get the left edge, e.g.
            // centreX 100 and width 31 give 100 - 15 = 85, since the integer division drops the
            // half.
            DebugCharts.number(graphics, font, text, centreX - font.method_1727(text) / 2, y);
        } else {
            original.call(graphics, font, text, centreX, y, color);
        }
    }

    /**
     * On the recoloured path only value, v1 and v2 reach sampleColor; v0 and the three colours are
     * not used there.
     */
    @WrapMethod(method = "method_53469(DDIDIDI)I", require = 0)
    private int slate$sampleColor(double value, double v0, int c0, double v1, int c1, double v2,
                                  int c2, Operation<Integer> original) {
        // Recoloured only when DebugCharts accepts the chart's three colours.
        if (DebugCharts.recolours(c0, c1, c2)) return DebugCharts.sampleColor(value, v1, v2);
        // Any colours that DebugCharts.recolours rejects keep the original colour.
        return original.call(value, v0, c0, v1, c1, v2, c2);
    }

    /**
     * The fill always runs with its own coordinates; only its colour changes, to
     * DebugCharts.shade() while framing.
     */
    @WrapOperation(method = "method_53474", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51739"
                    + "(Lnet/minecraft/class_1921;IIIII)V"))
    private void slate$shade(class_332 graphics, class_1921 type, int x0, int y0, int x1, int y1,
                             int color, Operation<Void> original) {
        original.call(graphics, type, x0, y0, x1, y1,
                DebugCharts.framing() ? DebugCharts.shade() : color);
    }
}
