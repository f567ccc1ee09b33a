/*
 * Reads field_33816 of class_437 as its List of class_4068, returning the list the screen itself
 * holds rather than a copy.
 */
package dev.galvimex.slate.menu.mixin;

import java.util.List;

import net.minecraft.class_4068;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_437.class)
public interface ScreenRenderablesAccessor {

    @Accessor("field_33816")
    List<class_4068> slate_menu$renderables();
}
