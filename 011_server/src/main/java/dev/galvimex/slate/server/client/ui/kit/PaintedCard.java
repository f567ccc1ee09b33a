package dev.galvimex.slate.server.client.ui.kit;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateCard;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.server.SlateServer;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

/**
 * A card whose interior is drawn by a {@link Painter} rather than built from
 * child widgets. Keeps the card's own behaviour ({@link #flat()},
 * {@link #onClick}, hover) and hands the painter the content area.
 */
public class PaintedCard extends SlateCard {

    /** Paints a card's interior. */
    @FunctionalInterface
    public interface Painter {
        void paint(class_332 g, Frame frame);
    }

    /**
     * What a painter is told about the frame it is painting in. The rectangles
     * passed to {@link #over} and {@link #tip} are relative to {@code x} and
     * {@code y}.
     *
     * @param grow 0..1 progress of the card's appear animation, so the painter
     *             can grow its contents to match.
     */
    public record Frame(int x, int y, int w, int h, float alpha, float hover, float grow,
                        int mouseX, int mouseY, PaintedCard card) {

        public boolean over(int rx, int ry, int rw, int rh) {
            return mouseX >= x + rx && mouseX < x + rx + rw
                    && mouseY >= y + ry && mouseY < y + ry + rh;
        }

        /** Registers a tooltip when the pointer is over this frame-local rectangle. */
        public void tip(int rx, int ry, int rw, int rh, List<class_2561> lines) {
            // Tooltips are requested only once the card is nearly fully shown, so fading cards
            // register none.
            if (alpha > 0.9f && over(rx, ry, rw, rh)) SlateTooltips.request(lines, card);
        }

        public void tip(int rx, int ry, int rw, int rh, class_2561 line) {
            tip(rx, ry, rw, rh, List.of(line));
        }
    }

    private final Painter painter;
    private boolean bare;
    private boolean seen;
    private boolean entering;
    private boolean broken;
    private long growStartMs;
    private @Nullable class_2561 narration;

    public PaintedCard(int width, int height, Painter painter) {
        super(0, 0, width, height);
        this.painter = painter;
    }

    /**
     * Makes the card flat and draws its base with zero alpha, leaving the
     * interior to the painter, which then also draws the card's widgets.
     */
    public PaintedCard bare() {
        this.bare = true;
        return flat();
    }

    /** What a screen reader says for this card. */
    public PaintedCard narrate(class_2561 text) {
        this.narration = text;
        return this;
    }

    @Override
    public PaintedCard flat() {
        super.flat();
        return this;
    }

    @Override
    public PaintedCard onClick(Runnable action) {
        super.onClick(action);
        return this;
    }

    @Override
    public PaintedCard onRightClick(Runnable action) {
        super.onRightClick(action);
        return this;
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        if (!bare) {
            super.method_48579(g, mouseX, mouseY, delta);
            return;
        }
        // The base is drawn with alpha forced to zero, then the real alpha is restored for the
        // painter and widgets.
        float keep = field_22765;
        field_22765 = 0f;
        super.method_48579(g, mouseX, mouseY, delta);
        field_22765 = keep;
        float a = keep * enterProgress();
        if (a <= 0.004f) return;
        // While entering, the content slides up from 6 pixels below into place.
        int dy = Math.round((1f - enterProgress()) * 6f);
        paintInto(g, method_46426(), method_46427() + dy, method_25368(), method_25364(), a, mouseX, mouseY);
        // The card's widgets are drawn here with the card's alpha.
        for (class_339 w : widgets()) {
            if (!w.field_22764) continue;
            // Each widget's alpha is set to the card's current alpha before drawing, so children
            // fade with it.
            w.method_25350(a);
            w.method_25394(g, mouseX, mouseY, delta);
        }
    }

    protected void renderContent(class_332 g, int x, int y, int w, int h, int mouseX, int mouseY, float delta) {
        // A bare card paints in method_48579 instead, so painting here too would draw the interior
        // twice.
        if (bare) return;
        paintInto(g, x, y, w, h, field_22765 * enterProgress(), mouseX, mouseY);
    }

    private void paintInto(class_332 g, int x, int y, int w, int h, float a, int mouseX, int mouseY) {
        if (!seen) {
            seen = true;
            // Decided once, on the first paint: a card already fully entered skips the grow
            // animation.
            entering = enterProgress() < 0.999f;
        }
        float grow = 1f;
        if (entering) {
            // The grow animation starts once the card is actually visible.
            if (growStartMs == 0L && a > 0.02f) growStartMs = Clock.nowMs();
            float motion = Theme.current().motion();
            // Zero motion shows full size at once; before the card is visible grow stays 0. The
            // grow lasts 620 ms scaled by motion, so motion 0.5 gives 310 ms.
            grow = motion <= 0f ? 1f : growStartMs == 0L ? 0f
                    : Ease.OUT_CUBIC.apply(Math.min(1f, (Clock.nowMs() - growStartMs) / (620f * motion)));
            if (grow >= 1f) entering = false;
        }
        // Grow is still advanced above so the entering state settles even when the painter is
        // skipped.
        if (broken) return; // a painter that failed once is not called again
        try {
            painter.paint(g, new Frame(x, y, w, h, a, hover(), grow, mouseX, mouseY, this));
        } catch (RuntimeException e) {
            broken = true;
            SlateServer.LOGGER.warn("[Slate Server] a card could not be drawn: {}", e.toString());
        }
    }

    protected void method_47399(class_6382 out) {
        if (narration != null) out.method_37034(class_6381.field_33788, narration);
    }
}
