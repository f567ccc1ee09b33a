/*
 * Refuses three actions of class_3225 for a player Hooks.held reports as held: the block action in
 * method_14263 and the two item paths in method_14262 and method_14256. Each check sits at HEAD,
 * so nothing in the target method runs for a held player. A player who is not held passes straight
 * through to vanilla.
 */
package dev.galvimex.slate.server.mixin.server;

import dev.galvimex.slate.server.service.Hooks;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2626;
import net.minecraft.class_2846;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3225;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3225.class)
public abstract class ServerPlayerGameModeMixin {

    /**
     * method_14263 gets no player parameter, so its held check reads this field instead.
     */
    @Shadow
    @Final
    protected class_3222 field_14008;

    /**
     * Supplies the level from which the class_2626 packet for the refused position is built.
     */
    @Shadow
    protected class_3218 field_14007;

    // A held player's block action is refused before anything in the world
    // changes, and the client is sent the block as it still is.
    @Inject(method = "method_14263", at = @At("HEAD"), cancellable = true)
    private void slateServer$heldBreak(class_2338 pos, class_2846.class_2847 action,
                                       class_2350 direction, int maxBuildHeight, int sequence,
                                       CallbackInfo ci) {
        if (!Hooks.held(this.field_14008)) {
            return;
        }

        // The class_2626 built from this level and the given pos goes out through the player's
        // field_13987 before the cancel, so the client gets a packet for the very position it
        // acted on.
        this.field_14008.field_13987.method_14364(new class_2626(this.field_14007, pos));
        ci.cancel();
    }

    // Using an item, on a block or not, is refused for a held player and the
    // inventory resent to the client.
    @Inject(method = "method_14262", at = @At("HEAD"), cancellable = true)
    private void slateServer$heldUseOn(class_3222 player, class_1937 level, class_1799 stack,
                                       class_1268 hand, class_3965 hitResult,
                                       CallbackInfoReturnable<class_1269> cir) {
        if (!Hooks.held(player)) {
            return;
        }

        player.field_7498.method_34252();
        // Setting field_5814 as the return value ends the method at once with that result instead
        // of vanilla's.
        cir.setReturnValue(class_1269.field_5814);
    }

    @Inject(method = "method_14256", at = @At("HEAD"), cancellable = true)
    private void slateServer$heldUse(class_3222 player, class_1937 level, class_1799 stack,
                                     class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (!Hooks.held(player)) {
            return;
        }

        player.field_7498.method_34252();
        cir.setReturnValue(class_1269.field_5814);
    }
}
