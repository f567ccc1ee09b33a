/*
 * Hooks the head of the progress screen's render method. While LoadingScreens.active() holds and
 * field_2543 is false, it cancels vanilla drawing and hands the shadowed screen state to
 * LoadingScreens.render.
 */
package dev.galvimex.slate.menu.mixin;

import dev.galvimex.slate.menu.client.loading.LoadingScreens;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_435;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reskins {@link class_435} with the Slate loading screen while
 * {@link LoadingScreens#active()} is true, passing along its title, stage
 * text and progress.
 */
@Mixin(class_435.class)
public abstract class ProgressScreenMixin extends class_437 {
    /**
     * Shadowed so the injected render can read the screen's private state directly; field_2541 and
     * field_2544 may each be null.
     */
    @Shadow @Nullable private class_2561 field_2541;
    @Shadow @Nullable private class_2561 field_2544;
    @Shadow private int field_2542;
    @Shadow private boolean field_2543;

    protected ProgressScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
    private void slate$render(class_332 g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // If field_2543 is true, the vanilla render runs unchanged, just as it does whenever the
        // Slate loading screen is inactive.
        if (!LoadingScreens.active() || field_2543) return;

        ci.cancel();
        // A null title or one holding only whitespace falls back to a translatable generic loading
        // key.
        var title = field_2541 != null && !field_2541.getString().isBlank()
                ? field_2541
                : class_2561.method_43471("slate_menu.loading.generic");
        // Progress above zero becomes a fraction (45 gives 0.45F); zero or below passes -1.0F, the
        // value the terrain screen sends without a known progress.
        LoadingScreens.render(
                this,
                g,
                mouseX,
                mouseY,
                partialTick,
                title,
                field_2544,
                field_2542 > 0 ? (float) field_2542 / 100.0F : -1.0F,
                null,
                java.util.List.of()
        );
    }
}
