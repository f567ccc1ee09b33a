package dev.galvimex.slate.menu.mixin;

import dev.galvimex.slate.menu.client.creative.InventoryPointer;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link InventoryPointer} about every screen change: before it happens,
 * with the current and the next screen, and again once it has completed.
 */
@Mixin(class_310.class)
public abstract class InventoryPointerMixin {

    /**
     * The screen still showing at HEAD, before the switch replaces it.
     */
    @Shadow
    @Nullable
    public class_437 field_1755;

    @Inject(method = "method_1507", at = @At("HEAD"))
    private void slate$pointerLeaving(@Nullable class_437 next, CallbackInfo ci) {
        // Runs before the switch, while the old screen is still current, so both old and new
        // screens can be passed.
        InventoryPointer.leaving(this.field_1755, next);
    }

    @Inject(method = "method_1507", at = @At("TAIL"))
    private void slate$pointerBack(@Nullable class_437 next, CallbackInfo ci) {
        // At TAIL the new screen is already installed.
        InventoryPointer.opened();
    }
}
