package dev.galvimex.slate.server.mixin.server;

import dev.galvimex.slate.server.service.Hooks;

import net.minecraft.class_1657;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerDisplayNameMixin {

    // Swaps the name handed to the team formatting, so a nickname still gets
    // the team's decoration.
    @ModifyArg(
            method = "method_5476",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_268;method_1142(Lnet/minecraft/class_270;Lnet/minecraft/class_2561;)Lnet/minecraft/class_5250;"),
            index = 1)
    private class_2561 slateServer$nickname(class_2561 name) {
        // Index 1 is the name argument of the team formatting call. Replacing it here keeps the
        // team decoration applied around the nickname.
        return Hooks.nameForTeam((class_1657) (Object) this, name);
    }

    // Lets Hooks replace the finished display name; null keeps it as it is.
    @Inject(method = "method_5476", at = @At("RETURN"), cancellable = true)
    private void slateServer$rolePrefix(CallbackInfoReturnable<class_2561> cir) {
        // Runs after the team formatting above, so the value Hooks receives already carries the
        // nickname and decoration.
        class_2561 named = Hooks.displayName((class_1657) (Object) this, cir.getReturnValue());
        if (named != null) {
            cir.setReturnValue(named);
        }
    }
}
