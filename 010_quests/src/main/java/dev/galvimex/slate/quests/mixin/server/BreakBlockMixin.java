/*
 * Wraps ServerPlayerGameMode.destroyBlock with two injections that pass a block state through a
 * MixinExtras shared local. The head captures the state at the position, and the return compares
 * it with what stands there afterwards. QuestEvents.broke runs only when destroyBlock returned
 * true and the block there is no longer the same block.
 */
package dev.galvimex.slate.quests.mixin.server;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.galvimex.slate.quests.server.QuestEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Remembers the block state before a break and reports it once destroyBlock
 * succeeded and the block is really gone. */
@Mixin(ServerPlayerGameMode.class)
public abstract class BreakBlockMixin {
	@Shadow
	protected ServerLevel level;

	@Shadow
	@Final
	protected ServerPlayer player;

	@Inject(method = "destroyBlock", at = @At("HEAD"))
	private void slateQuests$beforeBreak(BlockPos pos, CallbackInfoReturnable<Boolean> cir,
			@Share("slateQuestsStood") LocalRef<BlockState> stood) {
		// The state must be read before the original runs, because by the return the position may
		// already hold another state.
		stood.set(level.getBlockState(pos));
	}

	/**
	 * A RETURN injection fires at every return point of destroyBlock, including early false
	 * returns, which is why the result is checked next.
	 */
	@Inject(method = "destroyBlock", at = @At("RETURN"))
	private void slateQuests$afterBreak(BlockPos pos, CallbackInfoReturnable<Boolean> cir,
			@Share("slateQuestsStood") LocalRef<BlockState> stood) {
		BlockState before = stood.get();
		if (before == null || !cir.getReturnValueZ()) {
			return;
		}
		// the same block still standing there was not broken
		if (level.getBlockState(pos).is(before.getBlock())) {
			return;
		}
		// Passes the captured pre-break state rather than the current one, so the event names the
		// block that was destroyed.
		QuestEvents.broke(player, before);
	}
}
