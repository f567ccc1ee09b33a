package dev.galvimex.slate.core.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.galvimex.slate.core.screen.ContainerMotion;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes over the screen background passes when Slate's dark reskin, a menu
 * backdrop or container motion is active; otherwise vanilla runs unchanged.
 * Slate's own screens keep their own backgrounds.
 */
@Mixin(class_437.class)
public abstract class ScreenBackgroundMixin {

    @Shadow protected class_310 field_22787;
    @Shadow public int field_22789;
    @Shadow public int field_22790;
    @Shadow @Final private static class_2960 field_49894;

    /**
     * Slate's own screens draw their own backgrounds, so the dark-mode takeovers below skip them.
     */
    @Unique private boolean slate$own() { return (Object) this instanceof SlateScreen; }

    /**
     * With require = 0 the mixin still applies when this target is absent; the hook then never
     * runs.
     */
    @Inject(
            method = "method_57736(Lnet/minecraft/class_332;IIII)V",
            at = @At("HEAD"), cancellable = true, require = 0
    )
    private void slate$menuBackground(class_332 graphics, int x, int y, int width, int height, CallbackInfo ci) {
        boolean scene = MenuBackdrop.active();
        // Dark mode: a menu backdrop gets Slate's veil, otherwise the reskinned menu background.
        if (!this.slate$own() && Reskin.dark()) {
            ci.cancel();
            if (scene) {
                MenuBackdrop.drawVeil(graphics, x, y, width, height);
            } else {
                // The last argument tells ReskinDraw whether field_1687 is set, that is, whether a
                // world is loaded.
                ReskinDraw.menuBackground(graphics, x, y, width, height, this.field_22787.field_1687 != null);
            }

            return;
        }

        // No dark mode: over a menu backdrop, draw the plain menu background texture.
        if (scene) {
            ci.cancel();
            class_437.method_57737(graphics, field_49894, x, y, 0.0F, 0.0F, width, height);
        }
    }

    @Inject(
            method = "method_52752",
            at = @At("HEAD"), cancellable = true, require = 0
    )
    private void slate$transparentBackground(class_332 guiGraphics, CallbackInfo ci) {
        if (this.slate$own()) return;

        boolean moving = ContainerMotion.active();
        // Neither dark mode nor motion: vanilla draws its own wash.
        if (!Reskin.dark() && !moving) return;

        // Replace the vanilla wash so it fades along with the container motion.
        ci.cancel();
        float fade = ContainerMotion.backdropAlpha();
        // Both draws must stay between beginBackdrop and endBackdrop. After the cancel above,
        // vanilla's wash never runs, so this pair is all that paints.
        ContainerMotion.beginBackdrop(guiGraphics);
        if (Reskin.dark()) {
            ReskinDraw.transparentBackground(guiGraphics, this.field_22789, this.field_22790, fade);
        } else {
            guiGraphics.method_25296(
                    0, 0, this.field_22789, this.field_22790,
                    Colors.scaleAlpha(0xC0101010, fade),
                    Colors.scaleAlpha(0xD0101010, fade)
            );
        }

        ContainerMotion.endBackdrop(guiGraphics);
    }

    @Inject(
            method = "method_57728",
            at = @At("HEAD"), cancellable = true, require = 0
    )
    private void slate$panorama(class_332 guiGraphics, float partialTick, CallbackInfo ci) {
        // The title screen keeps its own panorama.
        if ((Object) this instanceof class_442) return;
        // If paint returns false nothing was painted, and the dark-mode check below still decides.
        if (MenuBackdrop.active() && MenuBackdrop.paint(guiGraphics, this.field_22789, this.field_22790, partialTick)) {
            ci.cancel();

            return;
        }

        // Dark mode paints its own background over the panorama.
        if (!this.slate$own() && Reskin.dark()) ci.cancel();
    }

    @Inject(
            method = "method_57734",
            at = @At("HEAD"),
            require = 0, cancellable = true
    )
    private void slate$blur(float partialTick, CallbackInfo ci) {
        // Only blur when drawing into the main render target.
        if (GlStateManager.getBoundFramebuffer() != this.field_22787.method_1522().field_1476) {
            // Returning here skips the dark-mode check as well, so this rule holds whatever the
            // theme.
            ci.cancel();

            return;
        }

        // Dark mode: no blur outside a world, and in a world only if the theme wants it.
        if (!this.slate$own() && Reskin.dark()) {
            // With no world field_1687 is null, so blurInGame only matters once a world is loaded.
            if (this.field_22787.field_1687 == null || !Theme.current().blurInGame()) ci.cancel();
        }
    }
}
