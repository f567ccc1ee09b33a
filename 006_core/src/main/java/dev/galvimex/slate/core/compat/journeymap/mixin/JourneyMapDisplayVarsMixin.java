package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapTheme;

import journeymap.client.ui.theme.Theme;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands the minimap's display settings the Slate theme, built on top of JourneyMap's current
 * theme with an inner radius of 2, whenever Slate styles the minimap.
 */
@Pseudo
@Mixin(targets = "journeymap/client/ui/minimap/DisplayVars", remap = false)
public abstract class JourneyMapDisplayVarsMixin {

    /**
     * Wraps the theme lookup in the constructor, so the choice is made once per display settings
     * object; require = 0 lets the game start when the target call is absent.
     */
    @WrapOperation(
            method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Ljourneymap/client/io/ThemeLoader;getCurrentTheme()Ljourneymap/client/ui/theme/Theme;"),
            require = 0)
    private Theme slate$theme(Operation<Theme> original) {
        Theme theirs = original.call();
        // JourneyMap's theme is always fetched first, so the styled theme is derived from it and
        // an unstyled minimap gets it unchanged.
        return JourneyMapStyle.minimap() ? JourneyMapTheme.slate(theirs, 2) : theirs;
    }
}
