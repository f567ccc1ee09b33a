package dev.galvimex.slate.teams.compat;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;

/**
 * How a mark is drawn in screen space: a teammate's face in a colored square, a waypoint's plate with
 * its icon, or a pulsing ping, each centred on the pose's origin with an optional label.
 */
public final class MarkPainter {
	private static final int RIM = 0xFF101012;

	/** Half the side of a teammate's square, in pixels. */
	public static final int HALF = 6;

	/**
	 * Draw one mark, centred on the origin of the current pose. {@code lit} whitens the rim,
	 * {@code labelScale} is 0 when no label is drawn, and {@code alpha} fades the whole mark.
	 */
	public static void paint(class_332 g, MapMark mark, boolean lit, float labelScale,float alpha) {
		float a = alpha * (mark.kind == MapMark.Kind.PING ? pingFade(mark.age()) : 1f);
		// A mark this faint is not drawn at all.
		if (a <= 0.03f) return;
		int rim = Colors.scaleAlpha(lit ? 0xFFFFFFFF : RIM, a);
		int fill = Colors.scaleAlpha(0xFF000000 | mark.color, a);

		switch (mark.kind) {
			case TEAMMATE -> {
				g.method_25294(-HALF, -HALF, HALF, HALF, rim);
				g.method_25294(-HALF + 1, -HALF + 1, HALF - 1, HALF - 1, fill);
				// The player's face, inset inside the colored border.
				SlateDraw.playerHead(g, mark.skin(), -HALF + 2, -HALF + 2, HALF + HALF - 4, a);
				if (mark.dead) g.method_25294(-HALF + 2, -HALF + 2, HALF - 2, HALF - 2, Colors.scaleAlpha(0xB0101012, a));
				if (labelScale > 0f) label(g, mark.label, 8, false, labelScale,a);
			}
			case WAYPOINT -> {
				// A stepped, rounded plate: the rim, then the fill inside it.
				g.method_51741(()-> {
					SlateDraw.pixelRound(g,-7, -7, 14, 14, rim, 3);
					SlateDraw.pixelRound(g,-6, -6, 12, 12, fill, 2);
				});
				glyph(g, mark.icon, mark.color, a);
				if (labelScale > 0f) label(g, mark.label, 8 + 1, false, labelScale,a);
			}
			case PING -> {
				g.method_51741(()-> {
					rings(g,mark, a);
					SlateDraw.pixelCircle(g,0, 0, 6, rim);
					SlateDraw.pixelCircle(g,0, 0, 5, fill);
				});
				glyph(g, mark.icon, mark.color, a);
				if (labelScale > 0f) label(g, mark.label, -HALF - 3, true, labelScale,a);
			}
			default -> {
			}
		}
	}

	/** A mark's glyph, inked in the tone its color reads against and faded like the rest. */
	private static void glyph(class_332 g, @Nullable Icon icon, int rgb,float alpha) {
		if (icon == null) return;
		Icons.draw(g, icon, -4, -4, 8, Colors.scaleAlpha(Colors.readableOn(0xFF000000 | rgb),alpha));
	}

	/** The pulse of a ping: two rings growing outward and fading, or one still ring when motion is off. */
	private static void rings(class_332 g, MapMark mark,float alpha) {
		if (Theme.current().motion() <= 0f) {
			ring(g, 10, Colors.scaleAlpha(0xFF000000 | mark.color, 0.7f * alpha));
			return;
		}
		// One pulse takes 1.4 s. The second ring is half a cycle behind, and each ring grows from
		// radius 7 to 16 while fading to nothing.
		float t = (System.currentTimeMillis() - mark.bornMs) / 1400f;
		for (int i = 0; i < 2; i++) {
			float p = class_3532.method_22450(t + i * 0.5f);
			ring(g, HALF + 1 + Math.round(p * 9f), Colors.scaleAlpha(0xFF000000 | mark.color, (1f - p) * alpha));
		}
	}

	/** A ring two pixels thick. */
	private static void ring(class_332 g, int r, int color) {
		SlateDraw.pixelRing(g,0, 0, r, color);
		SlateDraw.pixelRing(g,0, 0, r + 1, color);

	}

	/** A ping holds for most of its life and spends the last 15% of it disappearing. */
	private static float pingFade(float age) {
		// At age 0.925 the fade is 0.5; at 1 and beyond it is 0.
		return age < 0.85f ? 1f : Math.max(0f, (1f - age) / 0.15f);
	}

	private static void label(class_332 g, class_2561 text, int edge, boolean above, float scale,float alpha) {
		if (text.getString().isEmpty()) return;
		class_327 font = class_310.method_1551().field_1772;
		Theme theme = Theme.current();
		class_4587 pose = g.method_51448();
		// The pose is pushed so that the offset and scale apply only to this label, and it is
		// popped at the end.
		pose.method_22903();
		pose.method_46416(0f, edge, 0f);
		pose.method_22905(scale, scale, 1f);

		int w = font.method_27525(text);
		int x = -w / 2;
		if (theme.isVanilla()) {
			// A label above the mark is drawn upward from the edge; otherwise it hangs below it.
			int y = above ? -10 : 0;
			g.method_25294(x - 2, y, x + w + 2, y + 10, Colors.scaleAlpha(0xA0000000, alpha));
			g.method_51439(font, text, x, y + 1, Colors.scaleAlpha(0xFFFFFFFF, alpha), true);
		} else {
			int y = above ? -11 : 0;
			int plate = Colors.scaleAlpha(Colors.withAlpha(theme.bg(), 0xD8), alpha);
			g.method_51741(() -> SlateDraw.pixelRound(g,x - 3, y, w + 6, 11, plate, 1));
			g.method_51439(font, text, x, y + 2, Colors.scaleAlpha(theme.text(), alpha), false);
		}
		pose.method_22909();
	}

	private MarkPainter() {}
}
