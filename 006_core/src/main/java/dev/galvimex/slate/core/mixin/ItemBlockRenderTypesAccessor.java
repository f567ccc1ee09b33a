/*
 * Gives static access to the field_21469 and field_21471 maps, which are keyed by class_2248 and
 * class_3611 with class_1921 values.
 */
package dev.galvimex.slate.core.mixin;

import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_3611;
import net.minecraft.class_4696;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the per-block and per-fluid render type tables. */
@Mixin(class_4696.class)
public interface ItemBlockRenderTypesAccessor {

    @Accessor("field_21469")
    static Map<class_2248, class_1921> slate$typeByBlock() {
        // Mixin replaces this body at load, so reaching the AssertionError means the accessor was
        // not applied.
        throw new AssertionError();
    }

    @Accessor("field_21471")
    static Map<class_3611, class_1921> slate$typeByFluid() {
        throw new AssertionError();
    }
}
