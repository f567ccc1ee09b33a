package dev.galvimex.slate.core.compat.voicechat.mixin;

import dev.galvimex.slate.core.compat.voicechat.VoicechatStyle;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the span of a screen's {@code method_47413} render pass with
 * {@link VoicechatStyle#begin}/{@link VoicechatStyle#end}, so Voice Chat's drawing can be
 * restyled while it runs.
 */
@Mixin(class_437.class)
public abstract class VoicechatScreenMixin {
    /**
     * Every screen's pass is marked here, not only Voice Chat's; begin receives the screen, and
     * painting() gates all the other hooks.
     */
    @Inject(method = "method_47413", at = @At("HEAD"), require = 0)
    private void slate$voicechatBegin(class_332 g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        VoicechatStyle.begin((class_437) (Object) this);
    }

    /**
     * RETURN injection doesn't fire if the pass throws, so end is skipped in that case.
     */
    @Inject(method = "method_47413", at = @At("RETURN"), require = 0)
    private void slate$voicechatEnd(class_332 g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        VoicechatStyle.end();
    }
}
