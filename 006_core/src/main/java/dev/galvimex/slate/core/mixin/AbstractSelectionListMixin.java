/*
 * Repaints a class_350 list's background, separators, selection frame and scroller sprites while
 * Reskin.dark() is true. Each hook checks dark mode on every call and keeps no state of its own,
 * so switching modes takes effect on the next draw. Three HEAD injections cancel vanilla's
 * background, separator and selection methods and pass the list's geometry to ReskinDraw. The
 * sprite wrapper inside method_48579 replaces only the two scroller sprites and hands every other
 * sprite to the original call.
 */
package dev.galvimex.slate.core.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_350;
import net.minecraft.class_9017;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints list backgrounds, separators, selection and scrollbar in the theme's style. Every hook is
 * dark-mode-only; otherwise vanilla drawing is kept. {@code require = 0} throughout keeps a renamed
 * hook from breaking launch.
 */
@Mixin(class_350.class)
public abstract class AbstractSelectionListMixin extends class_9017 {

    /**
     * Only whether its field_1687 is null is read; that flag becomes the last argument to both the
     * background and separator painters.
     */
    @Shadow @Final protected class_310 field_22740;

    /**
     * Exists only so the class compiles against the superclass constructor; it is never called.
     */
    protected AbstractSelectionListMixin(int x, int y, int w, int h, class_2561 msg) { super(x, y, w, h, msg); }

    /** Replaces the list background. */
    @Inject(method = "method_57715", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$listBackground(class_332 g, CallbackInfo ci) {
        // Returning before cancel() lets the vanilla method run untouched.
        if (!Reskin.dark()) return;
        // Cancelling at HEAD skips the whole vanilla body, so only the themed painting below is
        // drawn.
        ci.cancel();
        // The four inherited getters are passed through unchanged.
        ReskinDraw.listBackground(g, method_46426(), method_46427(),
                method_25368(), method_25364(), field_22740.field_1687 != null);
    }

    /** Replaces the list separators. */
    @Inject(method = "method_57713", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$listSeparators(class_332 g, CallbackInfo ci) {
        if (!Reskin.dark()) return;
        ci.cancel();
        // Uses method_55443 as the fourth argument, where the background painter gets
        // method_25364.
        ReskinDraw.listSeparators(g, method_46426(), method_46427(),
                method_25368(), method_55443(), field_22740.field_1687 != null);
    }

    /** Replaces the selection frame, telling the painter whether the outer colour is white. */
    @Inject(method = "method_44398", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$selection(class_332 g, int top, int width, int height, int outerColor, int innerColor,
                                 CallbackInfo ci) {
        if (!Reskin.dark()) return;
        ci.cancel();
        // Centres the frame horizontally: with method_46426() at 10, method_25368() at 220 and
        // width 200, x = 10 + 20 / 2 = 20. An odd gap such as 21 rounds down to 10.
        int x = method_46426() + (method_25368() - width) / 2;
        // The frame starts 2 above top and is 4 taller, so it also reaches 2 past the bottom.
        // Alpha is masked off, so 0x80FFFFFF counts as white but 0xFFA0A0A0 does not.
        ReskinDraw.selection(g, x, top - 2, width, height + 4,
                (outerColor & 0xFFFFFF) == 0xFFFFFF);
    }

    /** Repaints the scrollbar sprites; any other sprite falls through. */
    @WrapOperation(
            method = "method_48579",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V"),
            require = 0)
    private void slate$scroller(class_332 g, class_2960 sprite,
                                int x, int y, int w, int h,
                                Operation<Void> original) {
        // Outside dark mode every sprite, including the scroller, keeps its vanilla draw.
        if (!Reskin.dark()) {
            original.call(g, sprite, x, y, w, h);
            return;
        }
        // The sprite path must match exactly, so any other path falls through to the vanilla call.
        var path = sprite.method_12832();
        if (path.equals("widget/scroller_background"))
            ReskinDraw.scrollTrack(g, x, y, w, h);
        else if (path.equals("widget/scroller"))
            ReskinDraw.scrollThumb(g, x, y, w, h);
        else original.call(g, sprite, x, y, w, h);
    }
}
