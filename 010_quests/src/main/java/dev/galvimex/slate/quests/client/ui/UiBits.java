package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Quest;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Small shared drawing helpers for quest surfaces: status colours, rings,
 * bars and quest medallions.
 */
public final class UiBits {

	/**
	 * The colour that marks a quest status. The vanilla theme uses fixed
	 * colours; other themes take them from the palette or the given accent.
	 */
	public static int statusColor(Rules.Status status, int accent) {
		Theme t = Theme.current();
		Palette p = t.palette();
		boolean van = t.isVanilla();
		return switch (status) {
			case COMPLETE -> van ? 0xFF55FF55 : p.success();
			case CLAIMABLE -> van ? 0xFFFFAA00 : p.warning();
			case LOCKED, HIDDEN -> van ? 0xFFA0A0A0 : p.textDim();
			default -> van ? 0xFFFFFFFF : accent;
		};
	}

	/**
	 * A completion ring: a full dim track with a lit arc over it, two pixels
	 * thick.
	 */
	public static void ring(GuiGraphics g, int cx, int cy, int r, float fraction, int track, int lit, float alpha) {
		g.pose().pushPose();
		g.pose().translate(cx, cy, 0);
		// Two passes, each one pixel further in, give the two-pixel thickness; the track goes down
		// first so the lit arc sits over it.
		for (int layer = 0; layer < 2; layer++) {
			CanvasDraw.rim(g, Quest.Shape.CIRCLE, r - layer, 1f,
					Colors.scaleAlpha(track, alpha));
			CanvasDraw.rim(g, Quest.Shape.CIRCLE, r - layer, fraction,
					Colors.scaleAlpha(lit, alpha));
		}
		g.pose().popPose();
	}

	/** A flat progress bar — track, filled section. */
	public static void bar(GuiGraphics g, int x, int y, int w, int h,
			float fraction, int track, int lit, float alpha) {
		// A zero or negative width draws nothing, not even the track.
		if (w <= 0) {
			return;
		}
		g.fill(x, y, x + w, y + h, Colors.scaleAlpha(track, alpha));
		// A positive fraction always shows at least one pixel and never overruns the track; for
		// example w = 100 and fraction 0.003 rounds to 0 but draws 1, while fraction 1.4 clamps to
		// 100.
		int fw = fraction <= 0f ? 0 : Math.max(1, Math.min(w, Math.round(w * fraction)));
		if (fw > 0) {
			g.fill(x, y, x + fw, y + h, Colors.scaleAlpha(lit, alpha));
		}
	}

	/**
	 * Paints one quest medallion — shadow, shape, status fill, rim, and the
	 * icon or a "?" for secret quests — at a centre, scaled by {@code size}.
	 * Advancement quests use the advancement frame instead of the shape.
	 */
	public static void medallion(GuiGraphics g, BookIndex.Entry entry, Rules.Status status,
			int accent, int cx, int cy, float size, float alpha) {
		Theme t = Theme.current();
		Palette p = t.palette();
		boolean van = t.isVanilla();
		Quest q = entry.quest();
		boolean locked = status == Rules.Status.LOCKED || status == Rules.Status.HIDDEN;
		// Only a locked secret quest hides its icon behind "?"; once it is claimable or complete
		// the icon shows.
		boolean secret = status == Rules.Status.LOCKED
				&& q.visibility == Quest.Visibility.SECRET;
		// Advancement quests ignore the entry's shape, so their shadow and veil are always
		// rounded.
		Quest.Shape shape = q.isAdvancement() ? Quest.Shape.ROUNDED : entry.shape();
		int rim = statusColor(status, accent);
		int fill = van
				? (locked ? 0xFF3C3C3C
						: status == Rules.Status.COMPLETE ? 0xFF4E8A4E
								: status == Rules.Status.CLAIMABLE ? 0xFFB08A2E : 0xFF6F6F6F)
				: (locked ? p.bg2()
						: status == Rules.Status.COMPLETE ? Colors.mix(p.surface(), p.success(), 0.18f)
								: status == Rules.Status.CLAIMABLE ? Colors.mix(p.surface(), p.warning(), 0.22f)
										: p.surfaceHover());

		g.pose().pushPose();
		g.pose().translate(cx, cy, 0);
		g.pose().scale(size, size, 1f);

		g.pose().pushPose();
		g.pose().translate(1, 2, 0); // a grounding shadow below-right
		CanvasDraw.shape(g, shape, 11, Colors.scaleAlpha(van ? 0x70000000 : p.shadow(), alpha));
		g.pose().popPose();

		if (q.isAdvancement()) {
			CanvasDraw.advancementFrame(g, q.frame, status.done(), locked ? 0.72f : 1f, alpha);
		} else {
			// A fill and a rim do the status work; outside the vanilla theme, add the
			// thin top light.
			CanvasDraw.shape(g, shape, 11, Colors.scaleAlpha(fill, alpha),
					Colors.scaleAlpha(van ? 0xFF000000 : (locked ? p.borderStrong() : rim), alpha));
			if (!van) {
				CanvasDraw.shapeTop(g, shape, 10, 9, Colors.scaleAlpha(0x0CFFFFFF, alpha));
			}
		}
		g.pose().popPose();

		// The content is drawn in screen space, outside the scaled shell; the icon
		// is given the scaled size directly.
		if (alpha > 0.5f) {
			int ink = q.isAdvancement() ? 0xFF2B2622 : van ? 0xFFFFFFFF : locked ? p.textDim() : p.text();
			if (secret) {
				SlateDraw.textCentered(g, "?", cx + 1, cy - 4,
						q.isAdvancement() ? ink : van ? 0xFFA0A0A0 : p.textDim());
			} else {
				QuestIcons.of(entry).draw(g, cx, cy, 16 * size, ink);
			}
		}

		// A dim veil over a locked medallion, in the shell's own shape, so a square
		// locked task dims as a square.
		if (locked && !secret) {
			g.pose().pushPose();
			// The raised depth of 200 keeps the veil above the icon drawn just before.
			g.pose().translate(cx, cy, 200);
			g.pose().scale(size, size, 1f);
			if (q.isAdvancement()) {
				CanvasDraw.shape(g, Quest.Shape.ROUNDED, 8, Colors.scaleAlpha(0x70000000, alpha));
			} else {
				// The veil reuses the fill colour at a fixed alpha of 0x9E, so it matches the
				// shell rather than darkening to black.
				CanvasDraw.shape(g, shape, 10, Colors.scaleAlpha(Colors.withAlpha(fill, 0x9E), alpha));
			}
			g.pose().popPose();
		}
	}

	private UiBits() {
	}
}
