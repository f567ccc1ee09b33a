package dev.galvimex.slate.core.compat.journeymap.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * JourneyMap's buttons, drawn flat on their dark screens: the rectangles their buttons draw are replaced by Slate's face,
 * hover, slider track, edge or chosen tab, and their labels are recoloured.
 *
 * Which rectangle is which is told apart by its size and the alpha it is drawn with. A failure switches the screens half
 * off and draws theirs.
 */
@Pseudo
@Mixin(targets = "journeymap/client/ui/component/buttons/Button", remap = false)
public abstract class JourneyMapButtonMixin {
    // Per draw: whether a face or an edge has been painted, and whether the button is drawn as the chosen tab.
    @Unique private boolean slate$faced, slate$edged, slate$chosen;

    /**
     * The flags live on the button and last between frames, so every draw starts them over.
     */
    @Inject(method = "method_48579", at = @At("HEAD"), remap = true, require = 0)
    private void slate$begin(CallbackInfo ci) {
        slate$faced = slate$edged = slate$chosen = false;
    }

    /** Their rectangles, by size and alpha: a thin one is an edge, a faint one the hover, a translucent one their own
     * shade, an opaque one the face. */
    @WrapOperation(method = "method_48579", at = @At(value = "INVOKE", target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle", remap = false), remap = true, require = 0)
    private void slate$rectangle(net.minecraft.class_332 g, double x, double y, double hw, double hh, int color, float alpha, Operation<Void> op) {
        // Not dark: their rectangle is drawn as it is.
        if (!JourneyMapStyle.screenDark()) { op.call(g, x, y, hw, hh, color, alpha); return; }
        try {
            net.minecraft.class_339 self = (net.minecraft.class_339) (Object) this;
            int lx = self.method_46426(), ly = self.method_46427(), lw = self.method_25368(), lh = self.method_25364();
            // At most a pixel thin: a line, not a face.
            if (hw <= 1 || hh <= 1) {
                // Painted once, and only where no face was: an inactive button without a background on a settings
                // screen is the chosen tab.
                if (!slate$faced && !slate$edged) {
                    // Decided at the first thin rectangle only, while neither face nor edge is
                    // painted yet.
                    slate$chosen = !self.field_22763
                            && !((journeymap.client.ui.component.buttons.Button) self).isDrawBackground()
                            && !((journeymap.client.ui.component.buttons.Button) self).isDrawBackgroundOnDisable()
                            && JourneyMapStyle.optionsOpen();
                    if (slate$chosen) JourneyMapDraw.tabChosen(g, lx, ly, lw, lh);
                    else JourneyMapDraw.flatEdge(g, self, lx, ly, lw, lh);
                }
                // Every later thin rectangle in the same draw is dropped, so a button gets at most
                // one edge or tab.
                slate$edged = true;
                return;
            }
            // By alpha: below 0.6 the hover, 0.6 up to below 1 their shade, 1 the face; 0.5 is the
            // hover and 0.8 the shade.
            if (alpha < 0.6f) JourneyMapDraw.flatHover(g, self, lx, ly, lw, lh); // the hover
            else if (alpha < 1f) { if (!slate$faced) op.call(g, x, y, hw, hh, color, alpha); } // their shade, unless a face is already drawn
            else {
                // A slider gets a track showing its value.
                if (self instanceof journeymap.client.ui.component.buttons.AbstractSliderButton s)
                    JourneyMapDraw.sliderTrack(g, self, lx, ly, lw, lh, s.getSliderValue());
                else JourneyMapDraw.flatFace(g, self, lx, ly, lw, lh);
                // Later shades and edges in this draw are then left out, so nothing covers the
                // face.
                slate$faced = true;
            }
        } catch (RuntimeException | LinkageError t) {
            // The screens half goes off, so screenDark() is false from the next call on and their
            // drawing comes back.
            JourneyMapStyle.failed(JourneyMapStyle.SCREENS, "JourneyMap's buttons", t);
            op.call(g, x, y, hw, hh, color, alpha);
        }
    }

    /** Their labels in Slate's colours: the chosen tab's, a drop-down item's, or a widget's, without shadow. */
    @WrapOperation(method = "method_48579", at = @At(value = "INVOKE", target = "Ljourneymap/client/render/draw/DrawUtil;drawLabel", remap = false), remap = true, require = 0)
    private void slate$label(net.minecraft.class_332 g, String text, double centerX, double centerY, journeymap.client.render.draw.DrawUtil.HAlign hAlign, journeymap.client.render.draw.DrawUtil.VAlign vAlign, Integer bgColor, float bgOpacity, Integer fgColor, float fgOpacity, double scale, boolean withShadow, double rotation, Operation<Void> op) {
        // Labels with no foreground colour are drawn as theirs.
        if (!JourneyMapStyle.screenDark() || fgColor == null) { op.call(g, text, centerX, centerY, hAlign, vAlign, bgColor, bgOpacity, fgColor, fgOpacity, scale, withShadow, rotation); return; }
        int c;
        try {
            net.minecraft.class_339 self = (net.minecraft.class_339) (Object) this;
            // slate$chosen comes from the rectangle hook of this same draw, so it holds only if
            // their rectangles come before the label.
            c = slate$chosen ? JourneyMapDraw.chosenText()
                    : self instanceof journeymap.client.ui.component.dropdown.DropDownItem ? JourneyMapDraw.menuText(fgColor)
                    : JourneyMapDraw.widgetText(fgColor);
        } catch (RuntimeException | LinkageError t) {
            JourneyMapStyle.failed(JourneyMapStyle.SCREENS, "JourneyMap's buttons", t);
            op.call(g, text, centerX, centerY, hAlign, vAlign, bgColor, bgOpacity, fgColor, fgOpacity, scale, withShadow, rotation);
            return;
        }
        // The colour's alpha bits are masked off because fgOpacity carries opacity; the shadow is
        // always off.
        op.call(g, text, centerX, centerY, hAlign, vAlign, bgColor, bgOpacity, c & 0xffffff, fgOpacity, scale, false, rotation);
    }

    /** The underline in Slate's colour on their dark screens. */
    @WrapOperation(method = "drawUnderline(Z)V", at = @At(value = "INVOKE", target = "Ljourneymap/client/render/draw/DrawUtil;drawRectangle"), require = 0)
    private void slate$underline(net.minecraft.class_332 g, double x, double y, double hw, double hh, int color, float alpha, Operation<Void> op) {
        // Only the colour changes; the alpha is kept.
        op.call(g, x, y, hw, hh, JourneyMapStyle.screenDark() ? JourneyMapDraw.underline() : color, alpha);
    }
}
