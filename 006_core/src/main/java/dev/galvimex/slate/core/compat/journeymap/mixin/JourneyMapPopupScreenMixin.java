/*
 * Replaces the dialog sprite drawn in renderPopupScreenBackground with Slate's dialog panel,
 * across five JourneyMap screen classes.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The background plate of JourneyMap's popup dialogs. On dark screens the dialog sprite is
 * replaced by Slate's dialog panel, inset by eight pixels on every side.
 */
@Pseudo
@Mixin(
        targets = {
            "journeymap/client/ui/component/screens/AbstractPopupScreen",
            "journeymap/client/ui/waypointmanager/waypoint/WaypointEditor",
            "journeymap/client/ui/dialog/GridEditorPopup",
            "journeymap/client/ui/component/popupscreenbutton/colorpicker/ColorPickerScreen",
            "journeymap/client/ui/component/popupscreenbutton/imageselect/WaypointIconSelectionScreen",
        },
        remap = false)
public abstract class JourneyMapPopupScreenMixin {

    // Wraps only the sprite blit that takes an identifier and four ints; other calls in the method
    // are untouched.
    @WrapOperation(
            method = "renderPopupScreenBackground",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V",
                            remap = true),
            remap = false,
            require = 0)
    private void slate$plate(
            class_332 g,
            class_2960 sprite,
            int x,
            int y,
            int w,
            int h,
            Operation<Void> original) {
        // Only the dialog sprite is replaced, and only on dark screens; any other sprite goes
        // through the original call.
        if (JourneyMapDraw.isDialogPlate(sprite) && JourneyMapStyle.screenDark()) {
            // The panel is inset by eight on every side: a plate at 100,50 sized 200 by 120
            // becomes a panel at 108,58 sized 184 by 104.
            JourneyMapDraw.dialog(g, x + 8, y + 8, w - 16, h - 16);
            // Returning here skips the original call, so the sprite is not drawn beneath the
            // panel.
            return;
        }
        original.call(g, sprite, x, y, w, h);
    }
}
