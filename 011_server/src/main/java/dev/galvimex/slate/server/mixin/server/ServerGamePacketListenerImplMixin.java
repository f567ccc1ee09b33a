/*
 * Stops two kinds of incoming packet, handled by method_12076 and method_12062, for a player that
 * Hooks.held reports as held. Each injection is placed just after the method_11073 call inside its
 * handler, so the check runs only once that call has returned. A cancel then skips the rest of the
 * handler, and a player who is not held goes on as usual.
 */
package dev.galvimex.slate.server.mixin.server;

import dev.galvimex.slate.server.service.Hooks;

import net.minecraft.class_2813;
import net.minecraft.class_2824;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {

    /**
     * The handlers read this player field rather than anything in the packet to decide whether the
     * player is held.
     */
    @Shadow
    public class_3222 field_14140;

    // A held player's click is refused and the open menu resent to the client.
    @Inject(method = "method_12076",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_2600;method_11073(Lnet/minecraft/class_2596;Lnet/minecraft/class_2547;Lnet/minecraft/class_3218;)V",
                     shift = At.Shift.AFTER),
            cancellable = true)
    private void slateServer$heldClick(class_2813 packet, CallbackInfo ci) {
        if (!Hooks.held(this.field_14140)) {
            return;
        }

        // Before the click is dropped, method_34252 is called on the player's field_7512, which
        // the interact handler below does not do.
        this.field_14140.field_7512.method_34252();
        ci.cancel();
    }

    @Inject(method = "method_12062",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_2600;method_11073(Lnet/minecraft/class_2596;Lnet/minecraft/class_2547;Lnet/minecraft/class_3218;)V",
                     shift = At.Shift.AFTER),
            cancellable = true)
    private void slateServer$heldInteract(class_2824 packet, CallbackInfo ci) {
        // Here a held player's packet is just dropped, with no call sent back toward the client.
        if (Hooks.held(this.field_14140)) {
            ci.cancel();
        }
    }
}
