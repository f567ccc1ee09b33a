package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateCard;
import dev.galvimex.slate.core.widget.SlateTooltips;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link SlateCard} whose content is drawn by a {@link Painter}, keeping the card's widget
 * mechanics (hit-testing, clicks, focus, tooltips).
 *
 * <p>The painter receives a {@link Frame}: absolute geometry, the effective alpha and hover
 * value, an enter grow value, and the cursor position, with helpers for tooltips and
 * containment checks.
 *
 * <p>In bare mode ({@link #bare()}) the card's own chrome is hidden and flat; the art and the
 * child widgets are painted on top, sliding in with the enter transition.
 */
public class PaintedCard extends SlateCard {

	/** The painted context: geometry, states, and sugar for live tooltips. */
	public record Frame(int x, int y, int w, int h, float alpha, float hover, float grow, int mouseX, int mouseY, PaintedCard card) {

		/** Whether the cursor is over a rect given in card-local coordinates. */
		public boolean over(int rx, int ry, int rw, int rh) {
			// Right and bottom edges are exclusive, so adjacent rects never both report the
			// cursor.
			return mouseX >= x + rx && mouseX < x + rx + rw && mouseY >= y + ry && mouseY < y + ry + rh;
		}

		/** A card-attributed tooltip for a rect given in card-local coordinates. */
		public void tip(int rx, int ry, int rw, int rh, List<class_2561> lines) {
			// Tooltips wait until the card is almost fully faded in so they don't pop up over a
			// half-drawn card.
			if (alpha > 0.9F && over(rx, ry, rw, rh)) {
				SlateTooltips.request(lines, card);
			}
		}

		/** A card-attributed tooltip for a rect given in card-local coordinates. */
		public void tip(int rx, int ry, int rw, int rh, class_2561 line) {
			tip(rx, ry, rw, rh, List.of(line));
		}
	}

	@FunctionalInterface
	public interface Painter {
		void paint(class_332 g, Frame frame);
	}

	private final Painter painter;
	private boolean bare;
	private boolean seen;
	private boolean entering;
	private long growStartMs;
	private @Nullable class_2561 narration;

	public PaintedCard(int width, int height, Painter painter) {
		super(0, 0, width, height);
		this.painter = painter;
	}

	/** Bare mode: no own chrome, flat; the art paints on top (see class docs). */
	public PaintedCard bare() {
		this.bare = true;
		flat();
		return this;
	}

	/** The message a screen reader speaks for this card. */
	public PaintedCard narrate(class_2561 text) {
		this.narration = text;
		return this;
	}

	@Override
	protected void method_47399(class_6382 out) {
		if (narration != null) {
			out.method_37034(class_6381.field_33788, narration);
		}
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
	protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
		if (!bare) {
			super.method_48579(g, mouseX, mouseY, partialTick);
			return;
		}

		// Bare: run the card's mechanics with its own chrome invisible, then paint the art and
		// the child widgets on top.
		float keep = field_22765;
		// Zeroing alpha lets the base run hit-testing, focus and child layout while drawing no
		// chrome; the alpha is restored right after.
		field_22765 = 0F;
		super.method_48579(g, mouseX, mouseY, partialTick);
		field_22765 = keep;

		// The art fades with both the widget alpha and the enter transition.
		float alpha = keep * enterProgress();

		if (alpha <= 0.004F) {
			return;
		}

		// Slide in from below while entering.
		int yOffset = Math.round((1F - enterProgress()) * 6F);
		paintInto(g, method_46426(), method_46427() + yOffset, method_25368(), method_25364(), alpha, mouseX, mouseY);

		for (class_339 widget : this.widgets()) {
			if (widget.field_22764) {
				// Children are drawn with the card's faded alpha so they fade in alongside the
				// art.
				widget.method_25350(alpha);
				widget.method_25394(g, mouseX, mouseY, partialTick);
			}
		}
	}

	@Override
	protected void renderContent(class_332 g, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
		if (bare) {
			return;
		}

		paintInto(g, x, y, w, h, field_22765 * enterProgress(), mouseX, mouseY);
	}

	private void paintInto(class_332 g, int x, int y, int w, int h, float alpha, int mouseX, int mouseY) {
		// Decided once at first paint: a card already fully entered skips the grow, so it doesn't
		// replay when scrolled back into view.
		if (!seen) {
			seen = true;
			entering = enterProgress() < 0.999F;
		}

		float grow = 1F;

		// The grow starts once the card becomes visible and runs for 620 ms, scaled by the
		// theme's motion setting; with motion off it is complete at once.
		if (entering) {
			// The clock starts only once the card is visibly fading in, so a grow is not spent
			// while invisible.
			if (growStartMs == 0L && alpha > 0.02F) {
				growStartMs = Clock.nowMs();
			}

			float motion = Theme.current().motion();
			// With motion 0.5 the grow completes after 310 ms; before the clock starts grow stays
			// 0.
			grow = motion <= 0F ? 1F : (growStartMs == 0L ? 0F : Ease.OUT_CUBIC.apply(Math.min(1F, (Clock.nowMs() - growStartMs) / (620F * motion))));

			if (grow >= 1F) {
				// Once complete, the grow is never recomputed and stays 1.
				entering = false;
			}
		}

		painter.paint(g, new Frame(x, y, w, h, alpha, hover(), grow, mouseX, mouseY, this));
	}
}
