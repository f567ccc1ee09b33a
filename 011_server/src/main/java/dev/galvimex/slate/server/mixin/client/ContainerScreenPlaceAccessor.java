/*
 * Exposes three int fields of class_465 as getters, read on a cast instance; nothing is written
 * through this interface.
 */
package dev.galvimex.slate.server.mixin.client;

import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Where a container screen's panel sits. */
@Mixin(class_465.class)
public interface ContainerScreenPlaceAccessor {

    @Accessor("field_2776")
    int slateServer$leftPos();

    @Accessor("field_2800")
    int slateServer$topPos();

    @Accessor("field_2792")
    int slateServer$imageWidth();
}
