package dev.galvimex.slate.core.compat.journeymap.mixin;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Slate's text corrections for JourneyMap screens, applied where the game draws text and
 * tooltips, and only while Slate paints the current screen.
 */
@Mixin(class_332.class)
public abstract class JourneyMapGuiGraphicsMixin {

    /** Rewrites the drawn text. */
    @ModifyVariable(
            method = "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)I",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0)
    private class_5481 slate$journeymapWords(class_5481 text) {
        // The check runs on every text draw in the game, so text outside Slate-painted screens
        // passes through unchanged.
        return JourneyMapStyle.paintsScreen() ? JourneyMapDraw.screenWords(text) : text;
    }

    /** Rewrites the text colour of both string and formatted text draws. */
    @ModifyVariable(
            method = {
                "method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)I",
                "method_51430(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;IIIZ)I",
            },
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 2,
            require = 0)
    private int slate$journeymapColor(int color) {
        // ordinal 2 picks the third int parameter, the colour, after x and y.
        return JourneyMapStyle.paintsScreen() ? JourneyMapDraw.screenColor(color) : color;
    }

    /** Rewrites tooltip lines. */
    @ModifyVariable(
            method = "method_51447(Lnet/minecraft/class_327;Ljava/util/List;II)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0)
    private List<? extends class_5481> slate$journeymapTooltip(List<? extends class_5481> lines) {
        // Tooltips outside Slate-painted screens keep their original lines.
        return JourneyMapStyle.paintsScreen() ? JourneyMapDraw.tooltipLines(lines) : lines;
    }
}
