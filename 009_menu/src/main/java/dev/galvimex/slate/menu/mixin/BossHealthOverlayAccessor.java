/*
 * Exposes field_2060 of class_337 for reading, as the map from UUID to class_345 that the instance
 * holds.
 */
package dev.galvimex.slate.menu.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_337.class)
public interface BossHealthOverlayAccessor {

    @Accessor("field_2060")
    Map<UUID, class_345> slate$events();
}
