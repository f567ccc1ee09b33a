/*
 * Lets Hooks veto a command before method_9249 of class_2170 runs it, judging by the source taken
 * from the parse context and by the raw command text.
 */
package dev.galvimex.slate.server.mixin.server;

import com.mojang.brigadier.ParseResults;

import dev.galvimex.slate.server.service.Hooks;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2170.class)
public abstract class CommandsMixin {

    @Inject(method = "method_9249", at = @At("HEAD"), cancellable = true)
    private void slateServer$heldOrMuted(ParseResults<class_2168> parseResults, String command,
                                         CallbackInfo ci) {
        if (Hooks.commandRefused(parseResults.getContext().getSource(), command)) {
            // Cancelling at HEAD skips the whole method body, so a refused command has no effect
            // at all.
            ci.cancel();
        }
    }
}
