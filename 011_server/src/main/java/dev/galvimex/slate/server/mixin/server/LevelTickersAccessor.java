/*
 * Exposes the list in field_27082 of class_1937; the accessor hands back the field's own list, so
 * changing it changes the level's.
 */
package dev.galvimex.slate.server.mixin.server;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_5562;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The block entities that receive a tick. */
@Mixin(class_1937.class)
public interface LevelTickersAccessor {

    @Accessor("field_27082")
    List<class_5562> slateServer$blockEntityTickers();
}
