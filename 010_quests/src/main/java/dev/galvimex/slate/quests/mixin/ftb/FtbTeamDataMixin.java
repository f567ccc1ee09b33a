/*
 * Three head injections on FTB Quests' team data, each gated by QuestsServer.quietsFtb(). When the
 * flag is set, progress writes are dropped, lock checks answer true and reward claims return
 * before running. When it is false, each method runs unchanged.
 */
package dev.galvimex.slate.quests.mixin.ftb;

import dev.galvimex.slate.quests.server.QuestsServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While Slate Quests quiets FTB Quests, FTB's team data takes no progress, reports
 * everything locked and hands out no rewards. */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbquests.quest.TeamData", remap = false)
public abstract class FtbTeamDataMixin {
	/**
	 * Cancelling at the head skips the whole original method, so no progress value is stored.
	 */
	@Inject(method = "setProgress", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void slateQuests$noProgress(CallbackInfo ci) {
		if (QuestsServer.quietsFtb()) {
			ci.cancel();
		}
	}

	/**
	 * Setting the return value at the head bypasses FTB's own lock logic, whatever the arguments
	 * are.
	 */
	@Inject(method = "isLocked", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void slateQuests$locked(CallbackInfoReturnable<Boolean> cir) {
		if (QuestsServer.quietsFtb()) {
			cir.setReturnValue(Boolean.TRUE);
		}
	}

	@Inject(method = "claimReward", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void slateQuests$noClaim(CallbackInfo ci) {
		if (QuestsServer.quietsFtb()) {
			ci.cancel();
		}
	}
}
