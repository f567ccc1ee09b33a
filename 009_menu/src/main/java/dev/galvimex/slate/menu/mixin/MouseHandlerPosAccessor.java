/*
 * Writes new values into field_1795 and field_1794 of class_312; only setters are declared, so
 * nothing here reads them back.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The mouse handler's cursor position. */
@Mixin(class_312.class)
public interface MouseHandlerPosAccessor {

    @Accessor("field_1795")
    void slate$setXpos(double xpos);

    @Accessor("field_1794")
    void slate$setYpos(double ypos);
}
