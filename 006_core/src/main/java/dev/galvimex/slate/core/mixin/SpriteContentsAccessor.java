/*
 * Generates a getter on class_7764 that returns its field_40539 class_1011 without copying it.
 */
package dev.galvimex.slate.core.mixin;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to a sprite's original source image.
 */
@Mixin(class_7764.class)
public interface SpriteContentsAccessor {

    @Accessor("field_40539")
    class_1011 slate$originalImage();
}
