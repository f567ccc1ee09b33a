/*
 * After the player's check of whether they may interact with a position returns, a permitted
 * result becomes denied when LandGuard's quiet build check refuses it. A denial from the original
 * check is kept as is.
 */
package dev.galvimex.slate.teams.mixin.server;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Denies a player's interaction with a position when {@link LandGuard}
 * refuses building there, without notifying the player.
 */
@Mixin(class_3222.class)
public abstract class ServerPlayerMixin {

    @Inject(method = "method_36971", at = @At("RETURN"), cancellable = true)
    private void slateTeams$claimedLand(class_1937 level, class_2338 pos,
            CallbackInfoReturnable<Boolean> cir) {
        // The quiet variant is used so the player is not notified. A true result with a refusal
        // gives false.
        if (cir.getReturnValueZ()
                && LandGuard.buildRefusedQuietly((class_3222) (Object) this, level,
                pos)) {
            cir.setReturnValue(false);
        }
    }
}
