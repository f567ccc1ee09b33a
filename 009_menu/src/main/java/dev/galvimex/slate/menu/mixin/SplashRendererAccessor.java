/*
 * Reads the String kept in field_44666 of class_8519; there is no setter.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_8519;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8519.class)
public interface SplashRendererAccessor {

    @Accessor("field_44666")
    String slate$splash();
}
