package dev.galvimex.slate.teams.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps pistons from moving blocks into, out of or within land they may not reach into.
 */
@Mixin(PistonBaseBlock.class)
public abstract class FabricPistonMixin {

    /**
     * A refused block makes the move fail as one the piston cannot make, so nothing moves.
     */
    @WrapOperation(method = "moveBlocks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/piston/PistonStructureResolver;resolve()Z"))
    private boolean slateTeams$stayOffClaimedLand(PistonStructureResolver resolver, Operation<Boolean> original,
            @Local(argsOnly = true) Level level, @Local(argsOnly = true) BlockPos pos) {
        // When vanilla cannot resolve the move, answer false just as vanilla would, without asking
        // the guard.
        if (!original.call(resolver)) return false;
        // Each moved block is reached where it stands and where it goes; each broken one where it stands.
        for (BlockPos moved : resolver.getToPush()) {
            // Reach is judged from the piston's own position. A block being pushed out of claimed
            // land into open land is refused here too if it stands where the piston may not reach.
            if (LandGuard.reachRefused(level, pos, moved)
                    || LandGuard.reachRefused(level, pos, moved.relative(resolver.getPushDirection()))) return false;
        }
        for (BlockPos broken : resolver.getToDestroy()) {
            if (LandGuard.reachRefused(level, pos, broken)) return false;
        }
        // Only when every cell passes does the move go on exactly as vanilla resolved it.
        return true;
    }
}
