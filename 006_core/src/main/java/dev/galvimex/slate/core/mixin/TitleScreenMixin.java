/*
 * Hooks the screen's scene method at its head and tail and wraps two draw calls inside its render
 * method, with every hook declared with require = 0 so that Mixin skips it if its target is not
 * found. The head hook can cancel the scene, and a cancel at HEAD returns before the TAIL hook
 * runs, so the veil is drawn only over a scene that was not replaced. The logo and splash wrappers
 * both read the current layout through slate$logoHidden, which is keyed by the part id that
 * layoutParts reports.
 */
package dev.galvimex.slate.core.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.layout.LayoutAware;
import dev.galvimex.slate.core.layout.LayoutBackground;
import dev.galvimex.slate.core.layout.LayoutStore;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_8020;
import net.minecraft.class_8519;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the main menu into the layout system:
 *
 * <ul>
 *   <li>A layout background, when one renders, replaces the panorama.</li>
 *   <li>Otherwise {@link MenuBackdrop}, when active and painted, replaces it.</li>
 *   <li>With the dark Reskin, a veil is drawn over the panorama.</li>
 *   <li>The logo and splash are skipped when the layout hides the {@code "logo"} part.</li>
 * </ul>
 */
@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 implements LayoutAware {

    /**
     * The part id must match in layoutParts and in the hides check, or hiding the part in a layout
     * would no longer suppress the logo.
     */
    @Unique private static final String SLATE$LOGO = "logo";

    @Shadow private float field_49514;

    protected TitleScreenMixin(final class_2561 title) { super(title); }

    @Override
    public List<Part> layoutParts() {
        // The rect is 256 wide and starts 128 left of half of field_22789, so it is centred on
        // that value: with field_22789 = 854 it starts at x 299, y 30, and is 52 tall.
        return List.of(new Part(SLATE$LOGO,
            class_2561.method_43471("slate.layout.part.logo"),
            Rect.of(this.field_22789 / 2 - 128, 30, 256, 52)));
    }

    @Unique
    private boolean slate$logoHidden() {
        // The store is looked up on every call, so a layout change takes effect on the next frame,
        // and the logo and splash each do their own lookup.
        return LayoutStore.get(LayoutApplier.layoutId(this)).hides(SLATE$LOGO);
    }

    @Inject(method = "method_57728", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$scene(final class_332 g, final float gt, final CallbackInfo ci) {
        // A layout background takes priority over the backdrop, and cancelling here also skips the
        // follow-up steps and the tail veil.
        if (LayoutBackground.render(this, g, gt, this.field_49509)) { ci.cancel(); return; }
        // The backdrop replaces the panorama; the screen's own follow-up steps still run.
        if (MenuBackdrop.active() && MenuBackdrop.paint(g, this.field_22789, this.field_22790, gt)) {
            // Cancelling at HEAD skips the whole original body, so the two follow-up calls are
            // made here by hand after the cancel.
            ci.cancel();
            this.method_57734(gt);
            this.method_57735(g);
        }
    }

    @Inject(method = "method_57728", at = @At("TAIL"), require = 0)
    private void slate$veil(final class_332 g, final float gt, final CallbackInfo ci) {
        // This is reached only when the head hook did not cancel, so the veil never covers a
        // layout background or a painted backdrop.
        if (!Reskin.dark()) return;
        dev.galvimex.slate.core.screen.reskin.ReskinDraw
            .panoramaVeil(g, this.field_22789, this.field_22790, this.field_49514);
    }

    @WrapOperation(
        method = "method_25394",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/class_8020;method_48209(Lnet/minecraft/class_332;IF)V"),
        require = 0)
    private void slate$logo(final net.minecraft.class_8020 logo, final class_332 g,
            final int width, final float alpha,
            final Operation<Void> original) {
        // When the logo part is hidden, the wrapped call is dropped and nothing is drawn in its
        // place.
        if (!slate$logoHidden()) original.call(logo, g, width, alpha);
    }

    @WrapOperation(
        method = "method_25394",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/class_8519;method_51453"
                    + "(Lnet/minecraft/class_332;ILnet/minecraft/class_327;I)V"),
        require = 0)
    private void slate$splash(final net.minecraft.class_8519 splash, final class_332 g,
            final int width, final class_327 font, final int color,
            final Operation<Void> original) {
        // The splash uses the same check as the logo, so hiding the logo part hides both together.
        if (!slate$logoHidden()) original.call(splash, g, width, font, color);
    }
}
