package dev.galvimex.slate.quests.mixin.server;

import dev.galvimex.slate.quests.server.QuestEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports a block a player put down with a block item, once the placing succeeded. */
@Mixin(BlockItem.class)
public abstract class PlaceBlockMixin {
	/**
	 * Read at RETURN, so the block reported is the one that now stands where it was placed; only
	 * server players are reported.
	 */
	@Inject(method = "place", at = @At("RETURN"))
	private void slateQuests$placed(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
		if (context.getPlayer() instanceof ServerPlayer player && cir.getReturnValue().consumesAction()) {
			QuestEvents.placedByItem(player, context.getLevel().getBlockState(context.getClickedPos()));
		}
	}
}
