/*
 * Targets FTB Quests' client network class by name, so it applies only when that mod is present.
 * It cancels the completion notification whenever FtbTakeover.active() is true.
 */
package dev.galvimex.slate.quests.mixin.ftb;

import dev.galvimex.slate.quests.client.FtbTakeover;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Silences FTB Quests' completion notification while the takeover is active. */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbquests.client.FTBQuestsNetClient", remap = false)
public abstract class FtbNetClientMixin {
	/**
	 * require = 0 means a missing target method leaves the injection unapplied instead of failing
	 * the load.
	 */
	@Inject(method = "notifyPlayerOfCompletion", at = @At(value = "HEAD"), cancellable = true, remap = false, require = 0)
	private static void slateQuests$quietToast(CallbackInfo ci) {
		if (FtbTakeover.active()) {
			ci.cancel();
		}
	}
}
