package dev.galvimex.slate.teams.mixin.server;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2231;
import net.minecraft.class_2269;
import net.minecraft.class_2338;
import net.minecraft.class_2538;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the server-side entity-inside handling of three block classes when
 * {@link LandGuard} refuses the entity's step. One injection covers all three,
 * as they share the same target signature.
 */
@Mixin({
        // All three targets must keep the same entity-inside signature for this single injection
        // to apply.
        class_2231.class,
        class_2538.class,
        class_2269.class,
})
public abstract class SteppedOnBlocksMixin {

    @Inject(method = "method_9548", at = @At("HEAD"), cancellable = true)
    private void slateTeams$claimedLand(class_2680 state, class_1937 level,
            class_2338 pos, class_1297 entity, CallbackInfo ci) {
        // Client-side calls are never checked, so the guard is only consulted on the server.
        if (level.method_8608()) {
            return;
        }
        // Cancelling skips the whole block effect for this entity on this tick.
        if (LandGuard.stepRefused(level , pos ,entity)) {
            ci.cancel();
        }
    }
}
