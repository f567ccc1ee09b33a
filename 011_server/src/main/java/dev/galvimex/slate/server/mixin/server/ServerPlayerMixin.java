/*
 * Hooks into class_3222 at several points: the start of each method_14226 call, the tab-list name,
 * dropping items, whether this player is visible to another, and the result of a teleport. A
 * non-null vanilla tab name, a false visibility answer and a false teleport result are all left
 * alone. Only the drop hook overrides vanilla outright, and only for a held player.
 */
package dev.galvimex.slate.server.mixin.server;

import dev.galvimex.slate.server.service.Hooks;

import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_2709;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class ServerPlayerMixin {

    @Inject(method = "method_14226", at = @At("HEAD"))
    private void slateServer$steady(CallbackInfo ci) {
        // Runs at HEAD, before any of vanilla's work in method_14226 for this player.
        Hooks.beforeTick((class_3222) (Object) this);
    }

    // Supplies a tab-list name when vanilla has none.
    @Inject(method = "method_14206", at = @At("RETURN"), cancellable = true)
    private void slateServer$tabName(CallbackInfoReturnable<class_2561> cir) {
        if (cir.getReturnValue() != null) {
            return;
        }

        class_2561 name = Hooks.tabName((class_3222) (Object) this);
        if (name != null) {
            cir.setReturnValue(name);
        }
    }

    /**
     * For a held player the drop returns false after method_34252 on field_7498, whatever
     * wholeStack asked for.
     */
    @Inject(method = "method_37413(Z)Z", at = @At("HEAD"), cancellable = true)
    private void slateServer$heldDrop(boolean wholeStack, CallbackInfoReturnable<Boolean> cir) {
        class_3222 self = (class_3222) (Object) this;
        if (!Hooks.held(self)) {
            return;
        }

        self.field_7498.method_34252();
        cir.setReturnValue(false);
    }

    @Inject(method = "method_5680", at = @At("RETURN"), cancellable = true)
    private void slateServer$vanished(class_3222 viewer, CallbackInfoReturnable<Boolean> cir) {
        // Vanilla's answer is checked first, so Hooks.hiddenFrom is only asked when vanilla says
        // true; it can turn true into false but never false into true.
        if (cir.getReturnValueZ() && Hooks.hiddenFrom((class_3222) (Object) this, viewer)) {
            cir.setReturnValue(false);
        }
    }

    // Tells Hooks when a teleport has moved the player.
    @Inject(
            method = "method_48105(Lnet/minecraft/class_3218;DDDLjava/util/Set;FF)Z",
            at = @At("RETURN"))
    private void slateServer$movedByCommand(class_3218 newLevel, double x, double y, double z,
                                            Set<class_2709> relative, float yaw, float pitch,
                                            CallbackInfoReturnable<Boolean> cir) {
        // Only a true return value reaches Hooks.moved; a false one is skipped.
        if (cir.getReturnValueZ()) {
            Hooks.moved((class_3222) (Object) this);
        }
    }

}
