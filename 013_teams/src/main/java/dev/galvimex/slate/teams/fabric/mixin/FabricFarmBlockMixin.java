/*
 * Lets an entity's fall on farmland go through but skips turning the farmland to dirt wherever
 * LandGuard refuses trampling for that entity.
 */
package dev.galvimex.slate.teams.fabric.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps farmland on claimed land from being trampled; the fall itself still lands.
 */
@Mixin(FarmBlock.class)
public abstract class FabricFarmBlockMixin {

    /**
     * WrapWithCondition guards only the turnToDirt call inside fallOn, so everything else fallOn
     * does still happens.
     */
    @WrapWithCondition(method = "fallOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/FarmBlock;turnToDirt(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)V"))
    private boolean slateTeams$claimedLand(Entity entity, BlockState state, Level level, BlockPos pos) {
        // Returning false skips the call, so the farmland stays as it is.
        return !LandGuard.trampleRefused(level, pos, entity);
    }
}
