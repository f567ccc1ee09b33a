package dev.galvimex.slate.core.compat.voicechat.mixin;

import dev.galvimex.slate.core.compat.voicechat.VoicechatDraw;
import dev.galvimex.slate.core.compat.voicechat.VoicechatStyle;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The base screen of Voice Chat's own tabs: hands the panel bounds to Slate and draws the window
 * chrome during its render.
 */
@Pseudo
@Mixin(targets = "de/maxhenkel/voicechat/gui/VoiceChatScreenBase", remap = false)
public abstract class VoicechatScreenBaseMixin extends class_437 {
    /**
     * These are read from the Voice Chat screen at render time, so Slate always gets the current
     * panel position and size.
     */
    @Shadow protected int guiLeft;
    @Shadow protected int guiTop;
    @Shadow protected int xSize;
    @Shadow protected int ySize;

    protected VoicechatScreenBaseMixin(class_2561 title) {
        super(title);
    }

    /** Passes the panel's bounds to Slate at the start of the render. */
    @Inject(method = "method_25394", at = @At("HEAD"), remap = true, require = 0)
    private void slate$frame(class_332 g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The panel bounds are only handed over when painting is active.
        if (!VoicechatStyle.painting()) {
            return;
        }

        // This runs at the very start of the render, before any piece, row or icon hook, so those
        // hooks already see this frame's bounds.
        VoicechatDraw.frame(this, guiLeft, guiTop, xSize, ySize);
    }

    /** Draws the window chrome just before the superclass render call. */
    @Inject(method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25394(Lnet/minecraft/class_332;IIF)V"),
            remap = true, require = 0)
    private void slate$window(class_332 g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!VoicechatStyle.painting()) {
            return;
        }

        try {
            VoicechatDraw.window(g);
        } catch (RuntimeException e) {
            // A failure is reported and the rest of the screen still renders.
            VoicechatStyle.failed("the window", e);
        }
    }
}
