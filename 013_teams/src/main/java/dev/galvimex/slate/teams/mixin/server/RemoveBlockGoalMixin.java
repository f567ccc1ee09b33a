/*
 * Filters the block-removal goal's check of a candidate position. A position the goal would accept
 * is rejected when LandGuard refuses mob griefing there, in the level of the goal's own mob.
 */
package dev.galvimex.slate.teams.mixin.server;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.class_1308;
import net.minecraft.class_1382;
import net.minecraft.class_2338;
import net.minecraft.class_4538;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rejects block-removal targets for mobs where {@link LandGuard} refuses
 * mob griefing.
 */
@Mixin(class_1382.class)
public abstract class RemoveBlockGoalMixin {

    /**
     * The goal's mob is shadowed for its level. The check's class_4538 argument is not passed to
     * LandGuard.
     */
    @Shadow @Final
    private class_1308 field_6589;

    @Inject(method = "method_6296", at = @At("RETURN"), cancellable = true)
    private void slateTeams$claimedLand(class_4538 level, class_2338 pos,
            CallbackInfoReturnable<Boolean> cir) {
        // Only accepted targets are rechecked. A true result with a refusal gives false.
        if (cir.getReturnValueZ()
                && LandGuard.mobGriefRefused(field_6589.method_37908(), pos)) {
            cir.setReturnValue(false);
        }
    }
}
