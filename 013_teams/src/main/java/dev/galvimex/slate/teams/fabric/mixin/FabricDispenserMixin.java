/*
 * Cancels a dispenser's or dropper's whole firing when LandGuard refuses reach from the block's
 * own position into the block it faces, so nothing is dropped, shot or used up.
 */
package dev.galvimex.slate.teams.fabric.mixin;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DropperBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps dispensers (and droppers) from firing into land they may not reach into.
 */
@Mixin({DispenserBlock.class, DropperBlock.class})
public abstract class FabricDispenserMixin {

    // Both classes are targeted so that each one's dispenseFrom is checked at its head.
    @Inject(method = "dispenseFrom", at = @At("HEAD"), cancellable = true)
    private void slateTeams$stayOffClaimedLand(ServerLevel level, BlockState state, BlockPos pos, CallbackInfo ci) {
        // The target is the neighbouring block in the FACING direction: a dispenser at 0 64 0
        // facing north checks 0 64 -1.
        if (LandGuard.reachRefused(level, pos, pos.relative(state.getValue(DispenserBlock.FACING)))) ci.cancel();
    }
}
