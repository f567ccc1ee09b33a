/*
 * Reads two fields of class_447, the class_437 in field_2648 and the class_3469 in field_2647;
 * neither can be written through this interface.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_3469;
import net.minecraft.class_437;
import net.minecraft.class_447;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_447.class)
public interface StatsScreenAccessor {

    @Accessor("field_2648")
    class_437 slate$lastScreen();

    @Accessor("field_2647")
    class_3469 slate$stats();
}
