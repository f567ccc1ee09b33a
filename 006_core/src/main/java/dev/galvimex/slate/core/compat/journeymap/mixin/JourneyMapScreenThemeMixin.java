/*
 * Two wrappers act only once JourneyMapStyle.screensReached() is true. Inside the listed methods
 * of the targeted classes, each call to ThemeLoader.getCurrentTheme() returns
 * JourneyMapTheme.slate applied to the real theme. The theme dropdown's setVisible is also forced
 * to false. Before that point, both calls pass through unchanged.
 */
package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapTheme;

import journeymap.client.ui.fullscreen.FullscreenThemeDropdownButton;
import journeymap.client.ui.theme.Theme;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * On the fullscreen map and its info layers, JourneyMap's current theme is
 * swapped for Slate's and the theme chooser is hidden.
 */
@Pseudo
@Mixin(targets = {"journeymap/client/ui/fullscreen/Fullscreen",
        "journeymap/client/ui/fullscreen/layer/BlockInfoLayer$BlockInfoStep",
        "journeymap/client/ui/fullscreen/layer/BlockInfoLayer$PlayerInfoStep",
        "journeymap/client/ui/fullscreen/layer/KeybindingInfoLayer$KeybindingInfoStep"}, remap = false)
public abstract class JourneyMapScreenThemeMixin {
    @WrapOperation(method = {"initButtons", "drawLogo", "update", "draw", "updateLayout", "<init>"}, at = @At(value = "INVOKE", target = "Ljourneymap/client/io/ThemeLoader;getCurrentTheme()Ljourneymap/client/ui/theme/Theme;"), require = 0)
    private Theme slate$theme(Operation<Theme> original) {
        // The real theme is fetched on every call, whether or not it is replaced, and is handed to
        // JourneyMapTheme.slate along with 1.
        Theme theirs = original.call();
        return JourneyMapStyle.screensReached() ? JourneyMapTheme.slate(theirs, 1) : theirs;
    }

    @WrapOperation(method = {"initButtons", "layoutButtons"}, at = @At(value = "INVOKE", target = "Ljourneymap/client/ui/fullscreen/FullscreenThemeDropdownButton;setVisible(Z)V"), require = 0)
    private void slate$themeChooser(FullscreenThemeDropdownButton instance, boolean visible, Operation<Void> original) {
        // Visibility is ANDed, so this can only hide the chooser, never show it. For example, true
        // becomes false once screens are reached, and false always stays false.
        original.call(instance, visible && !JourneyMapStyle.screensReached());
    }
}
