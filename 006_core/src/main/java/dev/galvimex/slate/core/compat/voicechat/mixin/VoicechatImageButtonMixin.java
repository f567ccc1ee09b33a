/*
 * Replaces the icons of Voice Chat's ImageButton and ToggleImageButton by wrapping the two sprite
 * draws in renderImage: the stretched sprite and the sprite-sheet cell. Both wrappers go through
 * slate$draw. It returns false when Slate is not painting, the sprite is null, VoicechatDraw.icon
 * declines, or drawing throws. In each of those cases the wrapper calls the original draw with its
 * unchanged arguments.
 */
package dev.galvimex.slate.core.compat.voicechat.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.voicechat.VoicechatDraw;
import dev.galvimex.slate.core.compat.voicechat.VoicechatStyle;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Voice Chat's image buttons. While Slate paints, their icons are drawn by Slate; otherwise the
 * original sprite is drawn.
 */
@Pseudo
@Mixin(targets = {
        "de/maxhenkel/voicechat/gui/widgets/ImageButton",
        "de/maxhenkel/voicechat/gui/widgets/ToggleImageButton"
}, remap = false)
public abstract class VoicechatImageButtonMixin extends class_339 {
    protected VoicechatImageButtonMixin(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** A stretched icon. */
    @WrapOperation(method = "renderImage",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V", remap = true),
            remap = false, require = 0)
    private void slate$icon(class_332 g, class_2960 sprite, int x, int y, int w, int h, Operation<Void> original) {
        // A stretched sprite is passed as a sheet the size of the icon, with the cell at 0,0. A
        // 16×16 icon becomes sheet 16×16, cell (0, 0, 16, 16).
        if (!slate$draw(g, sprite, w, h, 0, 0, w, h)) {
            original.call(g, sprite, x, y, w, h);
        }
    }

    /** An icon cropped out of a sprite sheet. */
    @WrapOperation(method = "renderImage",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52708(Lnet/minecraft/class_2960;IIIIIIII)V", remap = true),
            remap = false, require = 0)
    private void slate$cell(class_332 g, class_2960 sprite, int sheetW, int sheetH, int u, int v, int x, int y,
            int w, int h, Operation<Void> original) {
        if (!slate$draw(g, sprite, sheetW, sheetH, u, v, w, h)) {
            original.call(g, sprite, sheetW, sheetH, u, v, x, y, w, h);
        }
    }

    /** Returns whether the icon was drawn; the caller falls through to the vanilla one otherwise. */
    @Unique
    private boolean slate$draw(class_332 g, class_2960 sprite, int sheetW, int sheetH, int u, int v, int w, int h) {
        if (!VoicechatStyle.painting() || sprite == null) {
            return false;
        }

        try {
            // The boolean from icon decides whether the original sprite is still drawn.
            return VoicechatDraw.icon(g, this, sprite, sheetW, sheetH, u, v, w, h);
        } catch (RuntimeException e) {
            // Resets the shader colour to opaque white before falling back, so the original sprite
            // is drawn untinted even if the failed draw changed the colour.
            g.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
            VoicechatStyle.failed("the icon buttons", e);
            return false;
        }
    }
}
