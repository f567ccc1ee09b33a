/*
 * Runs before the fluid's check of whether it may spread from one position to a neighbour. For
 * horizontal directions in a class_1937 level, a LandGuard refusal forces false. Vertical flow and
 * other level readers fall through to the normal check.
 */
package dev.galvimex.slate.teams.mixin.server;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3609;
import net.minecraft.class_3610;
import net.minecraft.class_3611;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops fluids from spreading horizontally from one position to another
 * when {@link LandGuard} refuses that reach.
 */
@Mixin(class_3609.class)
public abstract class FlowingFluidMixin {

    @Inject(method = "method_15738", at = @At("HEAD"), cancellable = true)
    private void slateTeams$stayOffClaimedLand(class_1922 level, class_2338 from,
            class_2680 fromState, class_2350 direction, class_2338 to,
            class_2680 toState, class_3610 toFluid, class_3611 fluid,
            CallbackInfoReturnable<Boolean> cir) {
        // The pattern binding casts the reader to class_1937, the type LandGuard takes.
        if (!direction.method_10166().method_10179()
                || !((Object) level instanceof class_1937 l)) {
            // Returning without setting a value lets the original method run unchanged.
            return;
        }
        if (LandGuard.reachRefused(l, from, to)) {
            // Setting the return value at HEAD cancels the original method, so its own checks are
            // skipped for a refused reach.
            cir.setReturnValue(false);
        }
    }
}
