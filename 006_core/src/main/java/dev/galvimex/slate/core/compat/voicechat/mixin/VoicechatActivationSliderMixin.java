/*
 * Restyles Voice Chat's microphone activation slider by wrapping two drawing calls inside the
 * widget's render method. When VoicechatStyle.painting() is false, both wrappers forward the call
 * unchanged. Otherwise the sprite call is routed to VoicechatDraw as either handle or track. The
 * level-fill blit is clipped vertically by VoicechatDraw.levelInset() before Slate's edge is drawn
 * around the whole widget. Errors from VoicechatDraw are passed to VoicechatStyle.failed.
 */
package dev.galvimex.slate.core.compat.voicechat.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.voicechat.VoicechatDraw;
import dev.galvimex.slate.core.compat.voicechat.VoicechatStyle;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The microphone sensitivity slider. While Slate paints, its track and handle sprites are drawn by
 * Slate, and the level fill is drawn inside Slate's edge.
 */
@Pseudo
@Mixin(targets = "de/maxhenkel/voicechat/gui/widgets/VoiceActivationSlider", remap = false)
public abstract class VoicechatActivationSliderMixin extends class_357 {
    /**
     * Present only so the class compiles against class_357's constructor; the target class's own
     * constructor is the one that runs.
     */
    protected VoicechatActivationSliderMixin(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message, value);
    }

    /** Replaces the handle and track sprites; falls back to the original sprite if drawing fails. */
    @WrapOperation(method = "method_48579",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V"),
            remap = true, require = 0)
    private void slate$sprite(class_332 g, class_2960 sprite, int x, int y, int w, int h,
            Operation<Void> original) {
        if (!VoicechatStyle.painting()) {
            original.call(g, sprite, x, y, w, h);
            return;
        }

        try {
            // Any sprite whose path starts with widget/slider_handle counts as the handle; every
            // other sprite at this call goes to the track.
            if (sprite.method_12832().startsWith("widget/slider_handle")) {
                VoicechatDraw.levelHandle(g, this, x, y, w, h);
            } else {
                VoicechatDraw.levelTrack(g, this, x, y, w, h);
            }
        } catch (RuntimeException e) {
            VoicechatStyle.failed("the microphone level slider", e);
            // Falls back to the original sprite so the slider stays visible after a failure.
            original.call(g, sprite, x, y, w, h);
        }
    }

    /** Draws the level fill inset from the top and bottom, then Slate's edge around the slider. */
    @WrapOperation(method = "method_48579",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25302(Lnet/minecraft/class_2960;IIIIII)V"),
            remap = true, require = 0)
    private void slate$level(class_332 g, class_2960 texture, int x, int y, int u, int v, int w, int h,
            Operation<Void> original) {
        if (!VoicechatStyle.painting()) {
            original.call(g, texture, x, y, u, v, w, h);
            return;
        }

        // The fill starts at the widget's top plus the inset, not at the passed y, and its height
        // is clamped to between 0 and the widget height minus both insets. For example, with
        // height 20, inset 2 and h 20, it draws at top+2 with height 16.
        int inset = VoicechatDraw.levelInset();
        original.call(g, texture, x, method_46427() + inset, u, v, w,
                Math.max(0, Math.min(h, method_25364() - 2 * inset)));

        // The edge is drawn after the fill so it sits on top; a failure here is only reported,
        // because the fill has already been drawn.
        try {
            VoicechatDraw.levelEdge(g, this, method_46426(), method_46427(), method_25368(), method_25364());
        } catch (RuntimeException e) {
            VoicechatStyle.failed("the microphone level slider", e);
        }
    }
}
