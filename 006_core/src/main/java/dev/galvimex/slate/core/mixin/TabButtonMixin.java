/*
 * Replaces the drawing of a class_8209 in method_48579 while Reskin.dark() is true. The head hook
 * cancels the rest of the method, draws the frame through ReskinDraw.tab, then draws the label
 * through method_49608 in a colour taken from the current theme palette. With dark mode off the
 * hook returns at once and the class draws as usual.
 */
package dev.galvimex.slate.core.mixin;

import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_8209;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In Dark mode a tab button is drawn by {@link ReskinDraw#tab} with theme
 * colours; other styles keep vanilla's rendering.
 */
@SuppressWarnings("AddedMixinMembersNamePattern")
@Mixin(class_8209.class)
public abstract class TabButtonMixin extends class_339 {

    @Shadow public abstract boolean method_49611();

    @Shadow public abstract void method_49608(class_332 guiGraphics, class_327 font, int textColor);

    /**
     * A mixin class is never instantiated; this constructor exists only so the class can extend
     * class_339.
     */
    protected TabButtonMixin(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    @Inject(method = "method_48579", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$render(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!Reskin.dark()) return;
        ci.cancel();
        Palette p = Theme.current().palette();
        boolean selected = this.method_49611();
        // The same hover value feeds both the frame and the label colour below.
        float hover = ReskinDraw.hover(this);

        // A selected tab shows no hover.
        ReskinDraw.tab(graphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), selected, selected ? 0.0F : hover, this.method_25370());

        // When field_22763 is false the dim text colour wins over selection. Otherwise a selected
        // tab uses full text, and an unselected one blends from muted text toward text by hover.
        int color = !this.field_22763 ? p.textDim() : selected ? p.text() : Colors.lerp(p.textMuted(), p.text(), hover);
        // Since << binds tighter than |, this ORs in 0xFF000000, which forces the top byte to full
        // alpha whatever the palette colour held there.
        this.method_49608(graphics, class_310.method_1551().field_1772, color | 255 << 24);
    }
}
