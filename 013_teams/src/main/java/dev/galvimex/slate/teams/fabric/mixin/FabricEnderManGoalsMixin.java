package dev.galvimex.slate.teams.fabric.mixin;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.world.entity.monster.EnderMan;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps endermen from taking or setting down blocks where they stand on land whose mob griefing
 * rule is off. Both goals keep their enderman in a field of the same name.
 */
@Mixin(targets = {
        "net.minecraft.world.entity.monster.EnderMan$EndermanTakeBlockGoal",
        "net.minecraft.world.entity.monster.EnderMan$EndermanLeaveBlockGoal",
})
public abstract class FabricEnderManGoalsMixin {

    // Shadows the goal's own field. Both target goals must keep a field of exactly this name, or
    // the mixin fails to apply.
    @Shadow @Final
    private EnderMan enderman;

    /** Only a goal vanilla would start is stopped. */
    @Inject(method = "canUse", at = @At("RETURN"), cancellable = true)
    private void slateTeams$claimedLand(CallbackInfoReturnable<Boolean> cir) {
        // Looks at where the enderman stands, not at the block it would take or set down.
        if (cir.getReturnValueZ() && LandGuard.monsterGriefRefused(this.enderman)) {
            cir.setReturnValue(false);
        }
    }
}
