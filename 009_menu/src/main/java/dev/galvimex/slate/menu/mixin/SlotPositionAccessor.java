package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_1735;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets the slot engine move a slot to a new position. Slot coordinates are
 * final in vanilla; a layout has to be able to retarget them.
 */
@Mixin(class_1735.class)
public interface SlotPositionAccessor {

    @Mutable
    @Accessor("field_7873")
    void slate_menu$setX(int x);

    @Mutable
    @Accessor("field_7872")
    void slate_menu$setY(int y);
}
