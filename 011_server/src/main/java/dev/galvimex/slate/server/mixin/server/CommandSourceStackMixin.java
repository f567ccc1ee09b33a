package dev.galvimex.slate.server.mixin.server;

import dev.galvimex.slate.server.service.Hooks;

import java.util.Collection;
import java.util.List;

import net.minecraft.class_2168;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Filters names offered by this source's completion through Hooks, with the source as the viewer.
 */
@Mixin(class_2168.class)
public abstract class CommandSourceStackMixin {

    // A vanished player does not show up on tab completion either, or the name
    // leaks right back through the back door.
    @SuppressWarnings("unchecked")
    @Inject(method = "method_9262", at = @At("RETURN"), cancellable = true)
    private void slateServer$withoutTheVanished(CallbackInfoReturnable<Collection<String>> cir) {
        // Only a List result is filtered, because the hook takes and returns a List. Any other
        // collection type passes through untouched.
        if (!(cir.getReturnValue() instanceof List<?>)) {
            return;
        }

        List<String> names = (List<String>) cir.getReturnValue();
        List<String> shown = Hooks.shownNames((class_2168) (Object) this, names);
        // The hook hands back the same list when nothing is hidden, so the return value is only
        // replaced when it actually changed.
        if (shown != names) {
            cir.setReturnValue(shown);
        }
    }
}
