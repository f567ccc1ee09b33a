/*
 * Replaces the player list passed to method_33814 of class_5838 with the list Hooks.sleepers
 * returns, before the method body reads it.
 */
package dev.galvimex.slate.server.mixin.server;

import dev.galvimex.slate.server.service.Hooks;

import java.util.List;

import net.minecraft.class_3222;
import net.minecraft.class_5838;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_5838.class)
public abstract class SleepStatusMixin {

    // Only the players Hooks hands back are counted for sleeping.
    @ModifyVariable(method = "method_33814", at = @At("HEAD"), argsOnly = true)
    private List<class_3222> slateServer$withoutTheIdle(List<class_3222> players) {
        // Whatever list comes back is used for the rest of the method.
        return Hooks.sleepers(players);
    }

}
