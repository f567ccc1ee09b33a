package dev.galvimex.slate.teams.fabric.mixin;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps fire from taking hold in the air of claimed land.
 */
@Mixin(FireBlock.class)
public abstract class FabricFireOddsMixin {

    /** Odds of 0 at a spot where the land guard refuses fire, so no fire starts there. */
    @Inject(method = "getIgniteOdds", at = @At("HEAD"), cancellable = true)
    private void slateTeams$doNotCatch(LevelReader level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Only a full Level can be asked about claims. Any other LevelReader keeps vanilla odds.
        if (level instanceof Level l && LandGuard.fireRefused(l, pos)) cir.setReturnValue(0);
    }
}
