/*
 * Stops a block item from placing its block wherever LandGuard refuses the placer at the clicked
 * position, before any of the vanilla placing logic runs.
 */
package dev.galvimex.slate.teams.fabric.mixin;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a block item from placing its block where the land guard refuses the placer.
 */
@Mixin(BlockItem.class)
public abstract class FabricBlockItemMixin {

    /**
     * The check runs at the head of place, so a refusal returns before the block is set or the
     * stack changes.
     */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void slateTeams$claimedLand(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // The player is passed exactly as the context gives it, together with the clicked
        // position.
        if (LandGuard.placeRefused(context.getPlayer(), context.getLevel(), context.getClickedPos())) {
            // Returning FAIL reports the use as failed instead of succeeding silently.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
