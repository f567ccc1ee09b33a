package dev.galvimex.slate.core.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4264;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restyles buttons by wrapping their sprite draw. While a button is pressed, the rest of its draw is
 * shifted down and restored at the end of the render method.
 *
 * <p>{@code require = 0} keeps a renamed target from breaking launch.
 */
@Mixin(class_4264.class)
public abstract class AbstractButtonMixin extends class_339 {

    /**
     * Set only after the pose stack is pushed, so the tail hook pops exactly once per push.
     */
    @Unique private boolean slate$pushed;

    protected AbstractButtonMixin(int x, int y, int w, int h, class_2561 msg) {
        super(x, y, w, h, msg);
    }

    @WrapOperation(
            method = "method_48579",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V"),
            require = 0)
    private void slate$face(class_332 g, class_2960 sprite,
                            int x, int y, int w, int h,
                            Operation<Void> original) {
        if (!Reskin.active()) {
            original.call(g, sprite, x, y, w, h);
            return;
        }
        float hover = ReskinDraw.hover(this);
        float press = ReskinDraw.press(this);

        // While pressed, everything drawn for this button from here on is shifted down.
        int dy = Math.round(press);
        // The flag stops a second push when several sprite draws in one render each pass through
        // here.
        if (dy != 0 && !slate$pushed) {
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, dy, 0);
            slate$pushed = true;
        }

        if (Theme.current().isVanilla()) {
            // The vanilla theme keeps the stock button sprites, drawn with the hover animation.
            if (field_22763
                    && (SlateDraw.BUTTON.equals(sprite)
                    || SlateDraw.BUTTON_HIGHLIGHTED.equals(sprite))) {
                SlateDraw.vanillaFace(g,
                        SlateDraw.BUTTON,
                        SlateDraw.BUTTON_HIGHLIGHTED,
                        null, x, y, w, h, hover, true, this.field_22765);
                return;
            }
            original.call(g, sprite, x, y, w, h);
            return;
        }
        // Other themes draw the whole button face.
        ReskinDraw.button(g, this, x, y, w, h, hover, press);
    }

    /** Releases the press shift so nothing after this button draws shifted. */
    @Inject(method = "method_48579", at = @At("TAIL"), require = 0)
    private void slate$tail(class_332 g, int mouseX, int mouseY, float partialTick,
                            CallbackInfo ci) {
        // Without this pop the shifted pose would leak into every later draw on the screen.
        if (slate$pushed) {
            slate$pushed = false;
            g.method_51448().method_22909();
        }
    }

    /**
     * Repaints the label on the theme's text colours in dark mode. Only the two stock tints are
     * matched; any other colour is left alone.
     */
    @ModifyArg(
            method = "method_48579",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_4264;method_48589(Lnet/minecraft/class_332;Lnet/minecraft/class_327;I)V"),
            index = 2,
            require = 0)
    private int slate$textColor(int color) {
        if (!Reskin.dark()) return color;
        // Alpha is kept from the original colour and only the RGB is swapped, so faded labels stay
        // faded.
        int rgb = color & 0xFFFFFF, a = color & 0xFF000000;
        if (rgb == 0xFFFFFF) return a | (Theme.current().palette().text() & 0xFFFFFF);
        if (rgb == 0xA0A0A0) return a | (Theme.current().palette().textDim() & 0xFFFFFF);
        return color;
    }
}
