/*
 * Exposes the int-keyed map held in field_18242 of class_3898 as a getter, with its value type
 * left as a wildcard.
 */
package dev.galvimex.slate.server.mixin.server;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The chunk map's table of tracked entities. */
@Mixin(class_3898.class)
public interface ChunkMapAccessor {

    @Accessor("field_18242")
    Int2ObjectMap<?> slateServer$entityMap();
}
