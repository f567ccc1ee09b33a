package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * JourneyMap's check boxes on their dark screens: Slate's box in place of their sprite, no check mark of theirs, and the
 * label in Slate's colour.
 */
@Pseudo
@Mixin(targets = "journeymap/client/ui/component/buttons/CheckBox", remap = false)
public abstract class JourneyMapCheckBoxMixin {

    /** Their box sprite swapped for Slate's check box, ticked when the button is toggled on. */
    @WrapOperation(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52706(Lnet/minecraft/class_2960;IIII)V"), remap = true, require = 0)
    private void slate$box(net.minecraft.class_332 g, net.minecraft.class_2960 sprite, int x, int y, int w, int h, Operation<Void> op) {
        // Not dark: their sprite as it is.
        if (!JourneyMapStyle.screenDark()) { op.call(g, sprite, x, y, w, h); return; }
        try {
            net.minecraft.class_339 self = (net.minecraft.class_339) (Object) this;
            // A null toggle state counts as off.
            boolean on = java.lang.Boolean.TRUE.equals(((journeymap.client.ui.component.buttons.OnOffButton) (Object) this).getToggled());
            // The smaller side keeps the box square: a 10 by 12 area gives a box of 10.
            ReskinDraw.checkbox(g, x, y, Math.min(w, h), on, ReskinDraw.hover(self), self.method_25370(), self.field_22763);
        } catch (RuntimeException | LinkageError t) {
            JourneyMapStyle.failed(JourneyMapStyle.SCREENS, "JourneyMap's check boxes", t);
            op.call(g, sprite, x, y, w, h);
        }
    }

    /** Their check mark, left out where Slate's box is drawn. */
    @WrapOperation(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25300(Lnet/minecraft/class_327;Ljava/lang/String;III)V"), remap = true, require = 0)
    private void slate$check(net.minecraft.class_332 g, net.minecraft.class_327 font, String text, int x, int y, int color, Operation<Void> op) {
        // When dark their call is skipped, so no check mark of theirs is drawn.
        if (!JourneyMapStyle.screenDark()) op.call(g, font, text, x, y, color);
    }

    /** The label after the box, in Slate's colour and without shadow, where their layout puts it. */
    @WrapOperation(method = "method_48579", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)I"), remap = true, require = 0)
    private int slate$label(net.minecraft.class_332 g, net.minecraft.class_327 font, net.minecraft.class_2561 text, int x, int y, int color, Operation<Integer> op) {
        if (!JourneyMapStyle.screenDark()) return op.call(g, font, text, x, y, color);
        // Drawn directly with the shadow off instead of through their call; its result stands in
        // for theirs.
        return g.method_51439(font, text, x, y, JourneyMapDraw.widgetText(color), false);
    }
}
