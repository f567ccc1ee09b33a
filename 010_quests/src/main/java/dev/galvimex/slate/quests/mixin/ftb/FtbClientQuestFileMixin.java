package dev.galvimex.slate.quests.mixin.ftb;

import dev.galvimex.slate.quests.client.FtbTakeover;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Opens the Slate book instead of FTB Quests' own quest screen when the takeover
 * accepts the request. */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbquests.client.ClientQuestFile", remap = false)
public abstract class FtbClientQuestFileMixin {
	/**
	 * Pseudo with require = 0 lets the game start when FTB Quests is absent or the method is
	 * renamed; the hook then never runs.
	 */
	@Inject(method = "openQuestGui", at = @At(value = "HEAD"), cancellable = true, remap = false, require = 0)
	private void slateQuests$openSlateBook(CallbackInfoReturnable<Object> cir) {
		if (FtbTakeover.open(this)) {
			// Cancelling with null skips FTB's own screen entirely; when the takeover declines,
			// FTB opens its screen as usual.
			cir.setReturnValue(null);
		}
	}
}
