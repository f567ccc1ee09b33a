/*
 * Runs before an item stack's use on a block. When LandGuard refuses the use context, the call
 * returns class_1269.field_5814 and the item's own use logic is skipped.
 */
package dev.galvimex.slate.teams.mixin.server;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1838;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels using an item on a block when {@link LandGuard} refuses it.
 */
@Mixin(class_1799.class)
public abstract class ItemUseMixin {

    @Inject(method = "method_7981", at = @At("HEAD"), cancellable = true)
    private void slateTeams$claimedLand(class_1838 context,
            CallbackInfoReturnable<class_1269> cir) {
        // Checked at HEAD, so a refusal stops the use before any of its effects happen.
        if (LandGuard.useOnRefused(context)) {
            cir.setReturnValue(class_1269.field_5814);
        }
    }
}
