package dev.galvimex.slate.teams.fabric.mixin;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps monsters (a wither, a ravager) from breaking blocks on land whose mob griefing rule is off.
 */
@Mixin(Level.class)
public abstract class FabricLevelMixin {

    /** Players' breaks are left to the break checks, as on Forge. */
    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void slateTeams$claimedLand(BlockPos pos, boolean drop, Entity entity, int recursionLeft,
            CallbackInfoReturnable<Boolean> cir) {
        // Players are let through here so their breaks are judged once, by the break checks.
        // Entities that are not living are never stopped.
        if (entity instanceof LivingEntity && !(entity instanceof Player)
                && LandGuard.mobGriefRefused(entity.level(), pos)) {
            // A false return tells the caller that nothing was destroyed, and the block stays.
            cir.setReturnValue(false);
        }
    }
}
