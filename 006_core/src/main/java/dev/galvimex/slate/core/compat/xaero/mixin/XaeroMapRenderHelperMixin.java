package dev.galvimex.slate.core.compat.xaero.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.xaero.XaeroScreenDraw;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.theme.Colors;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Restyles the labels the world map draws through {@code MapRenderHelper.drawStringWithBackground}.
 *
 * <p>The background becomes a themed plate with stepped corners, and the text is drawn in the
 * themed colour without a shadow.
 */
@Pseudo
@Mixin(targets = "xaero/map/graphics/MapRenderHelper", remap = false)
public abstract class XaeroMapRenderHelperMixin {

    @Unique
    private static boolean slate$on() { return XaeroStyle.worldMap() && Reskin.dark(); }

    /**
     * Every background fill is replaced by one plate, 3px wider on each side, whose corners are
     * stepped in by up to two rows.
     */
    @WrapOperation(
            method = "drawStringWithBackground*",
            at = @At(
                    value = "INVOKE",
                    target = "Lxaero/map/graphics/MapRenderHelper;fillIntoExistingBuffer"
            ),
            require = 0
    )
    private static void slate$plate(Matrix4f pose, class_4588 out,
                                    int x0, int y0, int x1, int y1,
                                    float red, float green, float blue, float alpha,
                                    Operation<Void> keep) {
        if (!slate$on()) {
            keep.call(pose, out, x0, y0, x1, y1, red, green, blue, alpha);
            return;
        }

        // Xaero passes colour as four floats; labelPlate folds them into one packed colour, split
        // back into 0 to 1 floats below.
        final int lip  = XaeroScreenDraw.labelPlate(red, green, blue, alpha);
        final float r = Colors.red(lip)   / 255.0f;
        final float g = Colors.green(lip) / 255.0f;
        final float b = Colors.blue(lip)  / 255.0f;
        final float a = Colors.alpha(lip) / 255.0f;

        final int left  = x0 - 3;
        // Three pixels of padding on each side of Xaero's box.
        final int right = x1 + 3;

        // Up to two corner steps, fewer for short boxes.
        final int h = y1 - y0;
        // Short boxes get fewer steps: a height of 4 gives 1 step, 6 or more gives 2, and under 4
        // gives none.
        final int steps = Math.max(0, Math.min(2, h / 2 - 1));
        for (int i = 0; i < steps; i++) {
            // The row nearest the edge is inset the most: with 2 steps the outer row is inset 2
            // and the next row 1.
            final int inset = steps - i;
            keep.call(pose, out, left + inset,  y0 + i,     right - inset,  y0 + i + 1, r, g, b, a);
            // The same stepped row mirrored at the bottom.
            keep.call(pose, out, left + inset,  y1 - i - 1, right - inset,  y1 - i,     r, g, b, a);
        }
        // The middle block fills everything between the stepped rows at full width.
        keep.call(pose, out, left, y0 + steps, right, y1 - steps, r, g, b, a);
    }

    /** Label text in the themed colour. */
    @WrapOperation(
            method = "drawStringWithBackground*",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)I",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private static int slate$text(class_332 g, class_327 font, class_2561 text, int x, int y, int argb, Operation<Integer> keep) {
        if (!slate$on()) return keep.call(g, font, text, x, y, argb);
        // Drawn without a shadow.
        return g.method_51439(font, text, x, y, XaeroScreenDraw.labelText(argb), false);
    }

    /** The same for labels drawn from a plain {@code String}. */
    @WrapOperation(
            method = "drawStringWithBackground*",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)I",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private static int slate$plainText(class_332 g, class_327 font, String text, int x, int y, int argb, Operation<Integer> keep) {
        if (!slate$on()) return keep.call(g, font, text, x, y, argb);
        // Drawn without a shadow, as the text label is.
        return g.method_51433(font, text, x, y, XaeroScreenDraw.labelText(argb), false);
    }
}
