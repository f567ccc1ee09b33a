/*
 * Adds the client's reach bonus to the float that method_2904 returns, leaving the original value
 * untouched when the bonus is not positive.
 */
package dev.galvimex.slate.building.fabric.mixin;

import dev.galvimex.slate.building.client.mode.ClientModeState;

import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends the client's own block-interaction distance by the client-side reach bonus.
 */
@Mixin(class_636.class)
public abstract class MultiPlayerGameModeReachMixin {

    /**
     * Running at RETURN with cancellable set lets the original distance be computed first and then
     * replaced.
     */
    @Inject(method = "method_2904", at = @At("RETURN"), cancellable = true)
    private void slateBuilding$extendedReach(CallbackInfoReturnable<Float> cir) {
        int bonus = ClientModeState.reachBonus();
        if (bonus > 0) {
            // The int bonus is widened to float, so 4.5 plus 2 returns 6.5.
            cir.setReturnValue(cir.getReturnValueF() + bonus);
        }
    }
}
