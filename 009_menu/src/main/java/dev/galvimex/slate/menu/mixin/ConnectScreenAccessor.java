/*
 * Lets callers build a class_412 directly through its (class_437, class_2561) constructor, exposed
 * as the static slate$create.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_412;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_412.class)
public interface ConnectScreenAccessor {

    @Invoker("<init>")
    static class_412 slate$create(class_437 parent, class_2561 connectFailedTitle) {
        // Mixin supplies this body when it applies the invoker, so the throw runs only if that did
        // not happen.
        throw new AssertionError();
    }
}
