/*
 * Reads the class_437 held in field_3221 of a class_526 instance; no setter is declared.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_437;
import net.minecraft.class_526;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_526.class)
public interface SelectWorldScreenAccessor {

    @Accessor("field_3221")
    class_437 slate$lastScreen();
}
