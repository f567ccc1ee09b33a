/*
 * Two wrappers on ThemeButton share state within a draw. slate$face wraps the background blit in
 * drawNativeButton and records whether a Slate face was drawn, plus its vertical nudge.
 * slate$icon, around drawColoredImage in method_48579, reads those fields to decide whether the
 * icon is shifted or skipped. The icon therefore sees whatever the most recent face call left
 * behind.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import journeymap.client.ui.component.buttons.OnOffButton;
import journeymap.client.ui.theme.Theme;
import journeymap.client.ui.theme.ThemeToggle;

import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * On dark screens, theme buttons get a Slate toolbar face first, and their
 * icon is then drawn onto it, shifted by the face's offset.
 */
@SuppressWarnings("unused")
@Pseudo
@Mixin(targets = "journeymap/client/ui/theme/ThemeButton", remap = false)
public abstract class JourneyMapThemeButtonMixin {
    /**
     * Shadowed from ThemeButton; icons are only moved when its useThemeImages flag is false.
     */
    @Shadow
    protected Theme.Control.ButtonSpec buttonSpec;

    /**
     * The vertical offset returned by JourneyMapDraw.toolbarButton, later added to the icon's y.
     */
    @Unique private int slate$nudge;
    /**
     * True only when the most recent face call finished toolbarButton without throwing.
     */
    @Unique private boolean slate$faced;

    @WrapOperation(method = "drawNativeButton", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V", remap = true), remap = false, require = 0)
    private void slate$face(class_332 g, class_2960 sprite, int x, int y, int w, int h, Operation<Void> original) {
        // Reset first, so a light screen or a failed face leaves no stale true from an earlier
        // draw.
        slate$faced = false;
        if (!JourneyMapStyle.screenDark()) {
            original.call(g, sprite, x, y, w, h);
            return;
        }
        try {
            Object self = this;
            // Only ThemeToggle buttons can show as pressed. The cast assumes each toggle is an
            // OnOffButton, and comparing against Boolean.TRUE treats a null toggled state as off.
            boolean on = self instanceof ThemeToggle && Boolean.TRUE.equals(((OnOffButton) self).getToggled());
            slate$nudge = JourneyMapDraw.toolbarButton(g, (class_339) self, x, y, w, h, on);
            slate$faced = true;
        } catch (RuntimeException | LinkageError e) {
            JourneyMapStyle.failed(1, "the map screen's buttons", e);
            original.call(g, sprite, x, y, w, h);
        }
    }

    /** Icons on a Slate face move with it; fully black tints are not drawn. */
    @WrapOperation(method = "method_48579", at = @At(value = "INVOKE", target = "Ljourneymap/client/render/draw/DrawUtil;drawColoredImage", remap = false), remap = true, require = 0)
    private void slate$icon(class_332 g, class_1043 texture, int color, float alpha,
                            double x, double y, float scale, double rotation,
                            Operation<Void> original) {
        boolean flat;
        try {
            // Reading the shadowed field is guarded like the face. If it throws, flat is false and
            // the icon is drawn unmoved.
            flat = slate$faced && buttonSpec != null && !buttonSpec.useThemeImages
                    && JourneyMapStyle.screenDark();
        } catch (RuntimeException | LinkageError e) {
            JourneyMapStyle.failed(1, "the map screen's buttons", e);
            flat = false;
        }
        if (!flat) {
            original.call(g, texture, color, alpha, x, y, scale, rotation);
            return;
        }
        // Masking off alpha tests only the RGB part. 0xFF000000 and 0x00000000 both skip the draw,
        // while 0xFF000001 is drawn.
        if ((color & 0x00FFFFFF) == 0) {
            return;
        }
        // Only y moves. With a nudge of 2, an icon at y 10 is drawn at 12.
        original.call(g, texture, color, alpha, x, y + slate$nudge, scale, rotation);
    }
}
