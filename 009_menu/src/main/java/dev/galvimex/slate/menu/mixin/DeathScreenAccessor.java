/*
 * Reads two fields of class_418: the class_2561 in field_2450 and the boolean in field_18974.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_418;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_418.class)
public interface DeathScreenAccessor {

    /**
     * Declared nullable, so callers must check the result before using it.
     */
    @Accessor("field_2450")
    @Nullable
    class_2561 slate$causeOfDeath();

    @Accessor("field_18974")
    boolean slate$hardcore();
}
