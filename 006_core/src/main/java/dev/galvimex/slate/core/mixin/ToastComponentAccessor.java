package dev.galvimex.slate.core.mixin;

import java.util.List;

import net.minecraft.class_374;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the list of currently visible toasts. */
@Mixin(class_374.class)
public interface ToastComponentAccessor {

    /**
     * The element type is left open, so callers may only count or test the list for emptiness
     * without casting.
     */
    @Accessor("field_2239")
    List<?> slate$visible();
}
