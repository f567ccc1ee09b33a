/*
 * Injects at the head of ServerPlayer.awardKillScore and hands the player and the killed entity to
 * QuestEvents.killed. The score and damage source are not passed on.
 */
package dev.galvimex.slate.quests.mixin.server;

import dev.galvimex.slate.quests.server.QuestEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports every kill credited to a server player. */
@Mixin(ServerPlayer.class)
public abstract class KillCreditMixin {
	@Inject(method = "awardKillScore", at = @At("HEAD"))
	private void slateQuests$kill(Entity killed, int score, DamageSource source, CallbackInfo ci) {
		// Runs on every call, before the vanilla scoring; the cast through Object turns the mixin
		// instance into its ServerPlayer.
		QuestEvents.killed((ServerPlayer) (Object) this, killed);
	}
}
