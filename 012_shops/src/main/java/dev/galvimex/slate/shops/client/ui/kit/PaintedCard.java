package dev.galvimex.slate.shops.client.ui.kit;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateCard;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.shops.SlateShops;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link SlateCard} you paint onto directly with a {@link Painter}.
 * The {@link Frame} it receives carries the card's origin and size, its
 * alpha, the hover mix, the entrance grow value and the pointer position.
 *
 * {@link #bare()} cards skip the panel and paint straight onto the background.
 */
public class PaintedCard extends SlateCard {

    @FunctionalInterface
    public interface Painter {
        void paint(class_332 g, Frame frame);
    }

    /** What a {@link Painter} paints with — the card's own metrics, ready-made. */
    public record Frame(
            int x, int y, int w, int h,
            /** This card's current alpha (card alpha × enter progress). */
            float alpha,
            /** 0 at rest → 1 hovered. */
            float hover,
            /** Animated 0→1 while the card first enters; 1 otherwise. */
            float grow,
            /** Pointer position. */
            int mouseX, int mouseY,
            /** The card itself — for anchoring tooltips on views you paint yourself. */
            PaintedCard card
    ) {
        /** Whether the pointer is over a sub-rectangle of the card. */
        public boolean over(int rx, int ry, int rw, int rh) {
            // The sub-rectangle is given relative to the card; left and top edges are inside,
            // right and bottom edges are outside.
            return mouseX >= x + rx && mouseX < x + rx + rw
                    && mouseY >= y + ry && mouseY < y + ry + rh;
        }

        /**
         * Request a tooltip when the pointer is over a sub-rectangle of the
         * card, given relative to the card. Does nothing while the card is
         * mostly transparent.
         */
        public void tip(int rx, int ry, int rw, int rh, List<class_2561> lines) {
            // Tooltips are only requested from a mostly opaque card, so a fading or entering card
            // does not raise them.
            if (alpha > 0.9f && over(rx, ry, rw, rh)) {
                SlateTooltips.request(lines, card);
            }
        }

        /** Single-line convenience for {@link #tip(int, int, int, int, List)}. */
        public void tip(int rx, int ry, int rw, int rh, class_2561 line) {
            tip(rx, ry, rw, rh, List.of(line));
        }
    }

    private final Painter painter;
    private boolean bare;
    private boolean seen;
    private boolean entering;
    /** Set once the painter has thrown; the card then stops painting. */
    private boolean broken;
    private long growStartMs;
    /** What a screen reader says for this card. */
    @Nullable
    private net.minecraft.class_2561 narration;

    public PaintedCard(int width, int height, Painter painter) {
        super(0, 0, width, height);
        this.painter = painter;
    }

    /** Paint with no panel behind. */
    public PaintedCard bare() {
        this.bare = true;
        flat();
        return this;
    }

    /** What a screen reader calls this card. */
    public PaintedCard narrate(net.minecraft.class_2561 text) {
        this.narration = text;
        return this;
    }

    @Override
    public PaintedCard flat() {
        super.flat();
        return this;
    }

    @Override
    public PaintedCard onClick(Runnable run) {
        super.onClick(run);
        return this;
    }

    @Override
    public PaintedCard onRightClick(Runnable run) {
        super.onRightClick(run);
        return this;
    }

    /**
     * Bare cards draw the base with zero alpha, then paint themselves and
     * their child widgets here.
     */
    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        if (!bare) {
            super.method_48579(g, mouseX, mouseY, partialTick);
            return;
        }
        // Bare: silence the card base's own fill/border by alpha, then paint here.
        float keep = field_22765;
        // Zeroing the alpha hides the base's own fill and border but keeps its other work; the
        // alpha is restored right after.
        field_22765 = 0f;
        super.method_48579(g, mouseX, mouseY, partialTick);
        field_22765 = keep;

        float a = keep * enterProgress();
        // A nearly invisible card skips painting and its child widgets altogether.
        if (a <= 0.004f) return;
        // The card slides up as it enters, from 6 pixels down at progress 0 to no offset at 1.
        int dy = Math.round((1f - enterProgress()) * 6f);
        paintInto(g, method_46426(), method_46427() + dy, method_25368(), method_25364(), a, mouseX, mouseY);
        // draw the visible child widgets at the card's alpha.
        for (class_339 w : widgets()) {
            if (!w.field_22764) continue;
            // Child widgets take on the card's faded alpha so they fade with it.
            w.method_25350(a);
            w.method_25394(g, mouseX, mouseY, partialTick);
        }
    }

    protected void renderContent(class_332 g, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
        // Bare cards paint from method_48579 instead, so painting here as well would draw them
        // twice.
        if (bare) return;
        paintInto(g, x, y, w, h, field_22765 * enterProgress(), mouseX, mouseY);
    }

    private void paintInto(class_332 g, int x, int y, int w, int h, float a, int mouseX, int mouseY) {
        if (!seen) {
            seen = true;
            // Whether the card animates its entrance is decided once, on the first paint; a card
            // already fully entered never grows.
            entering = enterProgress() < 0.999f;
        }
        float grow = 1f;
        if (entering) {
            // The clock starts on the first frame the card is visible, so an entrance
            // delay does not use up the animation.
            if (growStartMs == 0 && a > 0.02f) growStartMs = Clock.nowMs();
            float motion = Theme.current().motion();
            // With motion off, grow jumps straight to 1; before the clock starts it holds at 0.
            // For example at motion 1, grow finishes after 620 ms.
            grow = motion <= 0 ? 1f : growStartMs == 0 ? 0f
                    : Ease.OUT_CUBIC.apply(Math.min(1f, (Clock.nowMs() - growStartMs) / (620f * motion)));
            if (grow >= 1f) entering = false;
        }
        // The grow state keeps advancing after the painter is disabled; only painting stops.
        if (broken) return;
        try {
            painter.paint(g, new Frame(x, y, w, h, a, hover(), grow, mouseX, mouseY, this));
        } catch (RuntimeException e) {
            // A painter that throws is disabled so it does not fail and log on every frame.
            broken = true;
            // The card stays broken for the rest of its life, and only this first failure is
            // logged.
            SlateShops.LOGGER.warn("[Slate Shops] a card could not be drawn: {}", e.toString());
        }
    }

    protected void method_47399(class_6382 out) {
        // With no narration set, the card adds nothing for a screen reader.
        if (narration != null) out.method_37034(class_6381.field_33788, narration);
    }
}
