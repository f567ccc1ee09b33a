package dev.galvimex.slate.server.mixin.server;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.server.service.Hooks;

import java.net.SocketAddress;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_8792;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3324.class)
public abstract class PlayerListMixin {

    // Lets Hooks turn away a login that vanilla would have let through.
    @Inject(method = "method_14586", at = @At("RETURN"), cancellable = true)
    private void slateServer$maintenance(SocketAddress address, GameProfile profile,
                                         CallbackInfoReturnable<class_2561> cir) {
        // A non-null result means vanilla already refused the login. That reason is kept, and
        // Hooks is only asked when vanilla would allow it.
        if (cir.getReturnValue() != null) {
            return;
        }

        // A null refusal lets the login through unchanged.
        class_2561 refusal = Hooks.loginRefusal(profile);
        if (refusal != null) {
            cir.setReturnValue(refusal);
        }
    }

    // Bracket the whole join so Hooks knows which player is coming in while
    // the join runs.
    @Inject(method = "method_14570", at = @At("HEAD"))
    private void slateServer$comingIn(class_2535 connection, class_3222 player,
                                      class_8792 cookie, CallbackInfo ci) {
        // This must pair with the RETURN hook below. An exception thrown during the join skips the
        // reset, and the joining player would stay set.
        Hooks.joining(player);
    }

    /**
     * Clears the marker so that broadcasts after the join are no longer attributed to this player.
     */
    @Inject(method = "method_14570", at = @At("RETURN"))
    private void slateServer$cameIn(class_2535 connection, class_3222 player,
                                    class_8792 cookie, CallbackInfo ci) {
        Hooks.joining(null);
    }

    // Drops the broadcasts Hooks wants kept quiet, such as a vanished player
    // coming or going.
    @Inject(method = "method_43514(Lnet/minecraft/class_2561;Z)V", at = @At("HEAD"), cancellable = true)
    private void slateServer$quietComingAndGoing(class_2561 message, boolean bypassHiddenChat,
                                                 CallbackInfo ci) {
        // Cancelled at HEAD, so no recipient gets the message, even those who could see the
        // player.
        if (Hooks.hideBroadcast((class_3324) (Object) this, message)) {
            ci.cancel();
        }
    }

    // Drops a packet sent to everybody when Hooks flags it as a tab entry to
    // hide.
    @Inject(method = "method_14581(Lnet/minecraft/class_2596;)V", at = @At("HEAD"), cancellable = true)
    private void slateServer$quietTabEntry(class_2596<?> packet, CallbackInfo ci) {
        // Only the broadcast-to-all overload is intercepted. Packets sent to single players are
        // not filtered here.
        if (Hooks.hideTabEntry((class_3324) (Object) this, packet)) {
            ci.cancel();
        }
    }

}
