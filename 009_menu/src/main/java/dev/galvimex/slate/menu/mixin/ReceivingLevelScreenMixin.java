/*
 * Cancels the terrain-download screen's vanilla render at its head whenever
 * LoadingScreens.active() is true, and draws the Slate loading screen in its place with a fixed
 * translatable title.
 */
package dev.galvimex.slate.menu.mixin;

import dev.galvimex.slate.menu.client.loading.LoadingScreens;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_434;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skins the "downloading terrain" screen with the Slate loading screen,
 * shown without a known progress value.
 */
@Mixin(class_434.class)
public abstract class ReceivingLevelScreenMixin extends class_437 {

    protected ReceivingLevelScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
    private void slate$render(class_332 g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Returning before the cancel leaves vanilla rendering intact while the Slate screen is
        // inactive.
        if (!LoadingScreens.active()) return;

        // Once cancelled, none of vanilla's render body runs; null stage text and -1.0F progress
        // are passed because this screen supplies neither.
        ci.cancel();
        LoadingScreens.render(
                this,
                g,
                mouseX,
                mouseY,
                partialTick,
                class_2561.method_43471("multiplayer.downloadingTerrain"),
                null,
                -1.0F,
                null,
                java.util.List.of()
        );
    }
}
