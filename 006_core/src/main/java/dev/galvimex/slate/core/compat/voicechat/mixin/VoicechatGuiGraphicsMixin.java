package dev.galvimex.slate.core.compat.voicechat.mixin;

import dev.galvimex.slate.core.compat.voicechat.VoicechatDraw;
import dev.galvimex.slate.core.compat.voicechat.VoicechatStyle;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Window texture pieces, list rows, text colours and name positions, changed while Voice Chat
 * paints.
 */
@Mixin(class_332.class)
public abstract class VoicechatGuiGraphicsMixin {
    /** A texture piece drawn at a z offset; skipped when Slate draws the piece itself. */
    @Inject(method = "method_25291(Lnet/minecraft/class_2960;IIIFFIIII)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void slate$voicechatWindowZ(class_2960 texture, int x, int y, int blitOffset, float u, float v,
            int w, int h, int tw, int th, CallbackInfo ci) {
        // The float u and v are truncated to int before Slate matches the piece; only a true
        // return cancels, so pieces Slate doesn't claim draw as usual.
        if (VoicechatStyle.painting() && VoicechatDraw.windowPiece(texture, x, y, (int) u, (int) v, w, h)) {
            ci.cancel();
        }
    }

    /** A texture piece, stretched; skipped when Slate draws the piece itself. */
    @Inject(method = "method_25293(Lnet/minecraft/class_2960;IIIIFFIIII)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void slate$voicechatWindow(class_2960 texture, int x, int y, int w, int h, float u, float v,
            int uw, int vh, int tw, int th, CallbackInfo ci) {
        if (VoicechatStyle.painting() && VoicechatDraw.windowPiece(texture, x, y, (int) u, (int) v, w, h)) {
            ci.cancel();
        }
    }

    /** A flat rectangle; skipped when Slate draws the list row instead. */
    @Inject(method = "method_48196(Lnet/minecraft/class_1921;IIIIII)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void slate$voicechatRow(class_1921 type, int minX, int minY, int maxX, int maxY, int z, int color,
            CallbackInfo ci) {
        // The cast through Object is how a mixin refers to the target instance. Only a true return
        // from row cancels the fill, so other rectangles still draw.
        if (VoicechatStyle.painting() && VoicechatDraw.row((class_332) (Object) this, minX, minY, maxX, maxY, color)) {
            ci.cancel();
        }
    }

    /** A text colour passed straight to the font. */
    @ModifyVariable(
            method = {
                "method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)I",
                "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)I"
            },
            at = @At("HEAD"), argsOnly = true, ordinal = 2, require = 0)
    private int slate$voicechatText(int color) {
        return VoicechatStyle.painting() ? VoicechatDraw.textColor(color) : color;
    }

    /** The y position of text drawn from an ordered sequence, such as a player's name. */
    @ModifyVariable(
            method = "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)I",
            at = @At("HEAD"), argsOnly = true, ordinal = 1, require = 0)
    private int slate$voicechatNameY(int y, class_327 font, class_5481 text, int x, int sameY, int color,
            boolean shadow) {
        // This runs on every ordered text draw while painting is on, not just names, so nameY must
        // return y unchanged for text it doesn't move.
        return VoicechatStyle.painting() ? VoicechatDraw.nameY(x, y, shadow) : y;
    }
}
