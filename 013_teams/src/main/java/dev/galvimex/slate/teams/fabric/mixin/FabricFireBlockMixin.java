package dev.galvimex.slate.teams.fabric.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2358;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps fire from burning blocks inside claimed land.
 */
@Mixin(class_2358.class)
public abstract class FabricFireBlockMixin {

    /**
     * Cancels the burn attempt at its start when the land guard refuses fire at the position.
     * require=0 so a missing target method is skipped instead of failing.
     */
    @Inject(method = "method_10196", at = @At("HEAD"), cancellable = true, require = 0)
    private void slateTeams$doNotBurn(CallbackInfo ci, @Local(argsOnly = true) class_1937 level, @Local(argsOnly = true) class_2338 pos) {
        // Cancelling at HEAD stops the whole burn attempt for this position, so the block is
        // neither destroyed nor replaced with fire. The level and pos come from the target
        // method's own arguments, matched by type.
        if (LandGuard.fireRefused(level, pos)) ci.cancel();
    }
}
