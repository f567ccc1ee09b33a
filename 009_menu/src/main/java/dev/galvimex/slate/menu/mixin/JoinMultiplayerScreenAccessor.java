/*
 * Reads the class_437 held in field_3049 of a class_500 instance; no setter is declared.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_437;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_500.class)
public interface JoinMultiplayerScreenAccessor {

    @Accessor("field_3049")
    class_437 slate$lastScreen();
}
