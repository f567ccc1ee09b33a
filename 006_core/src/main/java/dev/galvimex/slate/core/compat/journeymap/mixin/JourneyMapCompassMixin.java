package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The compass letters and points of the minimap.
 *
 * While the minimap is restyled, each letter gets Slate's chip behind it and is drawn over it without shadow, north in
 * its own colour; the compass points are not drawn. A failure switches the minimap half off and draws theirs.
 */
@Pseudo
@Mixin(targets = "journeymap/client/ui/theme/ThemeCompassPoints", remap = false)
public abstract class JourneyMapCompassMixin {
    @WrapOperation(method = "drawLabels", at = @At(value = "INVOKE", target = "Ljourneymap/client/render/draw/DrawUtil;drawBatchLabel"), require = 0)
    private void slate$letter(net.minecraft.class_332 g, net.minecraft.class_2561 text, journeymap.client.render.draw.DrawStep.Pass pass, net.minecraft.class_4597 batch, double tx, double ty, journeymap.client.render.draw.DrawUtil.HAlign hAlign, journeymap.client.render.draw.DrawUtil.VAlign vAlign, int bgColor, float bgOpacity, int textColor, float textOpacity, double textScale, boolean shadow, double textRot, Operation<Void> op) {
        // Outside the minimap's drawing, or with the minimap unstyled, their letter is drawn as it
        // is.
        if (!JourneyMapStyle.paintsMinimap()) { op.call(g, text, pass, batch, tx, ty, hAlign, vAlign, bgColor, bgOpacity, textColor, textOpacity, textScale, shadow, textRot); return; }
        try {
            // The chip first, in the background pass and fully opaque.
            op.call(g, text, journeymap.client.render.draw.DrawStep.Pass.TextBG, batch, tx, ty, hAlign, vAlign, JourneyMapDraw.compassChip(), 1f, textColor, textOpacity, textScale, shadow, textRot);
            // Then the letter, moved one unit forward so it sits over the chip.
            g.method_51448().method_22903();
            // The pop is in a finally so the pose stack stays balanced even when the letter
            // throws, before their letter is drawn in the catch.
            try {
                g.method_51448().method_46416(0f, 0f, 1f);
                // North is found by identity with their textNorth, not by comparing text.
                op.call(g, text, pass, batch, tx, ty, hAlign, vAlign, bgColor, bgOpacity,
                        text == textNorth ? JourneyMapDraw.north() : textColor, textOpacity, textScale, false, textRot);
            } finally {
                g.method_51448().method_22909();
            }
        } catch (RuntimeException | LinkageError t) {
            JourneyMapStyle.failed(JourneyMapStyle.MINIMAP, "the minimap's compass", t);
            // The chip may already be drawn when this falls back to their letter.
            op.call(g, text, pass, batch, tx, ty, hAlign, vAlign, bgColor, bgOpacity, textColor, textOpacity, textScale, shadow, textRot);
        }
    }

    // The north letter, told apart from the others by identity.
    @Shadow @Final class_5250 textNorth;

    @Inject(method = "drawPoints", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$points(CallbackInfo ci) {
        // While the minimap is restyled, the whole point drawing is skipped.
        if (JourneyMapStyle.paintsMinimap()) ci.cancel();
    }
}
