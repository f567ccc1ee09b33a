/*
 * Generates setters for field_1795 and field_1794 and an invoker for method_1601 on class_312,
 * reached by casting a class_312 to this interface.
 */
package dev.galvimex.slate.core.mixin;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_312.class)
public interface MouseHandlerAccessor {

    @Accessor("field_1795")
    void slate$setXpos(double xpos);

    @Accessor("field_1794")
    void slate$setYpos(double ypos);

    @Invoker("method_1601")
    void slate$onPress(long window, int button, int action, int mods);
}
