/*
 * Exposes the class_2165 held in field_9819 of class_2168 as a getter, with no setter.
 */
package dev.galvimex.slate.server.mixin.server;

import net.minecraft.class_2165;
import net.minecraft.class_2168;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The output behind a command source. */
@Mixin(class_2168.class)
public interface CommandSourceStackAccessor {

    @Accessor("field_9819")
    class_2165 slateServer$source();
}
