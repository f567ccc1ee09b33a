/*
 * Exposes four bounds read from a class_465 and a setter for its field_2798 flag, reached by
 * casting the screen to this interface.
 */
package dev.galvimex.slate.core.mixin;

import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the container screen's bounds and its skip-next-release flag. */
@Mixin(class_465.class)
public interface ContainerScreenAccessor {
    @Accessor("field_2792") int slate$imageWidth();
    @Accessor("field_2779") int slate$imageHeight();
    @Accessor("field_2776") int slate$leftPos();
    @Accessor("field_2800") int slate$topPos();
    /**
     * Writes field_2798 directly.
     */
    @Accessor("field_2798") void slate$skipNextRelease(boolean skip);
}
