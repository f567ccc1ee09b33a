/*
 * Reads the class_437 stored in field_2501 of a class_429 instance; no setter is declared.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_429;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_429.class)
public interface OptionsScreenAccessor {

    @Accessor("field_2501")
    class_437 slate$lastScreen();
}
