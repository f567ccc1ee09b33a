package dev.galvimex.slate.menu.mixin;

import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;

import net.minecraft.class_310;
import net.minecraft.class_418;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the screen is cleared while the player is dead and a death screen should
 * show, opens a death screen instead, unless the death slot's layout is vanilla.
 */
@Mixin(class_310.class)
public abstract class MinecraftDeathScreenMixin {

    /**
     * Both the player and the world must be present for a death screen.
     */
    @Shadow @Nullable public class_746 field_1724;
    @Shadow @Nullable public class_638 field_1687;
    @Shadow private boolean field_46551;

    @Shadow public abstract void method_1507(@Nullable class_437 screen);

    @Inject(method = "method_1507", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate_menu$deathScreenOfTheGame(@Nullable class_437 guiScreen, CallbackInfo ci) {
        if (guiScreen != null || this.field_1687 == null || this.field_1724 == null) return;
        // When this flag is set, the clear goes through unchanged.
        if (this.field_46551) return;
        class_746 player = this.field_1724;
        // Both must hold: the player is dead and the death screen is enabled.
        if (!player.method_29504() || !player.method_22419()) return;

        if (MenuSlots.effective("minecraft:death") == Layout.VANILLA) return; // vanilla layout: leave it alone

        // The clear is cancelled and replaced by a death screen. Its argument is non-null, so the
        // recursive call returns at the first check.
        ci.cancel();
        this.method_1507(new class_418(null, this.field_1687.method_28104().method_152()));
    }
}
