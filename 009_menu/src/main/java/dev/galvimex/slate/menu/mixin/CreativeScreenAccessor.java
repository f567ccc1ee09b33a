/*
 * Gives access on class_481 to the method_2466 tab call, the nullable fields field_2894 and
 * field_2889, and the static field_2896.
 */
package dev.galvimex.slate.menu.mixin;

import net.minecraft.class_1735;
import net.minecraft.class_1761;
import net.minecraft.class_342;
import net.minecraft.class_481;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_481.class)
public interface CreativeScreenAccessor {

    @Invoker("method_2466")
    void slate_menu$selectTab(class_1761 tab);

    @Accessor("field_2894")
    @Nullable
    class_342 slate_menu$searchBox();

    @Accessor("field_2889")
    @Nullable
    class_1735 slate_menu$destroySlot();

    @Accessor("field_2896")
    static class_1761 slate_menu$selectedTab() {
        // Mixin supplies the body of this static getter, so the throw runs only if the accessor
        // was not applied.
        throw new AssertionError();
    }
}
