package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import org.jetbrains.annotations.Nullable;

/**
 * The HUD's ink set: the parts' idea of a colour, resolved from a theme's palette.
 *
 * <p>Every part paints with these names rather than with literals. Most inks come
 * from palette tokens; the status inks the palette has no token for are fixed
 * colours.
 */
public final class HudInks {

	private HudInks() {
	}

	// Fixed inks at full alpha for the readouts the palette has no token for.
	/** Absorption. */
	private static final int GOLD = 0xFFF0C44C;
	/** Poisoned health. */
	private static final int POISON = 0xFF9AB83C;
	/** Withered health. */
	private static final int WITHER = 0xFF7D7286;
	/** Frozen health. */
	private static final int FROST = 0xFF8FD0EE;
	/** Armor. */
	private static final int STEEL = 0xFFB4C0CC;
	/** Food while it is rotten. */
	private static final int ROTTEN = 0xFF98A552;
	/** Air. */
	private static final int SKY = 0xFF5BA8E0;
	/** Mount health. */
	private static final int MOUNT = 0xFFE5804A;
	/** Saturation. */
	private static final int SATURATION = 0xFFF4D862;
	/** The pale ink. */
	private static final int PALE = 0xFFF2EEE6;

	/** The palette's border and strong border. */
	public int edge;
	public int edgeStrong;

	public int selected;

	/** The wells' depth: the dark ground under every meter. */
	public int well;
	public int wellRim;

	/** The palette's text. */
	public int text;

	/** The palette's muted text. */
	public int muted;
	public int dim;

	// The contrast ratio the mark must reach against the selected fill.
	private static final double READS = 3.0;

	/** The background at full alpha. */
	public int ground;
	public int health;
	public int absorption;
	public int poison;
	public int wither;
	public int frozen;
	/** The background mixed toward danger: the hardcore frame. */
	public int hardcoreFrame;

	public int armor;

	public int food;
	public int rotten;

	public int air;
	public int mount;

	public int experience;
	public int jump;

	/** The cooldown's ink: the dim text at full alpha. */
	public int cooldown;
	public int pale;

	/** The theme's corner radius, and the same capped at 2 for small shapes. */
	public int radius;
	public int smallRadius;

	/** The panel fill behind the parts. */
	public int plate;

	public int shadow;

	/** Fixed shading and highlight over the wells. */
	public int wellShade;
	public int wellLight;

	/** The selected slot's highlight. */
	public int selectedLight;

	/** The accent, made legible against the selected fill. */
	public int mark;

	public int frame;
	public int track;

	/** The timers' ink, and its colour when time runs low. */
	public int time;
	public int timeLow;

	public int saturation;
	public int exhaustion;

	/** The shared ink set, rebuilt only when the theme changes. */
	public static HudInks of(Theme theme) {
		if (theme != seen) {
			seen = theme;
			// SHARED is mutated in place, so every holder of an earlier result sees the new
			// theme's inks.
			SHARED.set(theme.palette(), theme.radius(), theme.translucentPanels());
		}
		return SHARED;
	}

	private static @Nullable Theme seen;
	private static final HudInks SHARED = new HudInks();

	/**
	 * The ink set for a palette without a theme around it. Builds fresh per call.
	 */
	public static HudInks of(Palette p, int rad, boolean translucent) {
		// A separate instance, so the shared set is left untouched.
		HudInks k = new HudInks();
		k.set(p, rad, translucent);
		return k;
	}

	private void set(Palette p, int rad, boolean translucent) {
		radius = rad;
		// For example, a radius of 6 gives a small radius of 2, and a radius of 1 stays 1.
		smallRadius = Math.min(2, rad);

		// Translucent themes let the world through the panel fill (196);
		// opaque themes stay near solid (236).
		plate = Colors.withAlpha(p.bg(), translucent ? 196 : 236);

		edge = p.border();
		edgeStrong = p.borderStrong();
		shadow = p.shadow();

		// Darker than the panel, so the well reads against it.
		well = Colors.withAlpha(Colors.brighten(p.bg(), -0.32f), 0xFF);
		wellRim = Colors.withAlpha(p.border(), 0xD0);
		// Fixed translucent black and white layers, the same under every palette.
		wellShade = 0x48000000;
		wellLight = 0x0AFFFFFF;

		selected = Colors.withAlpha(p.borderStrong(), 0xFF);
		selectedLight = 0x20FFFFFF;
		// The accent is adjusted until it reaches a contrast of at least 3.0 against the opaque
		// strong-border fill.
		mark = Colors.legibleOn(Colors.withAlpha(p.accent(), 0xFF), selected, READS);

		frame = Colors.withAlpha(p.bg(), 0xF2);
		track = Colors.withAlpha(p.surfaceHover(), 0xFF);

		text = p.text();
		muted = p.textMuted();
		dim = p.textDim();

		ground = Colors.withAlpha(p.bg(), 0xFF);

		health = Colors.withAlpha(p.danger(), 0xFF);
		absorption = GOLD;
		poison = POISON;
		wither = WITHER;
		frozen = FROST;
		// The background moves 46% of the way toward danger, at alpha 0xF2 like the normal frame.
		hardcoreFrame = Colors.withAlpha(Colors.mix(p.bg(), p.danger(), 0.46f), 0xF2);

		armor = STEEL;

		food = Colors.withAlpha(p.warning(), 0xFF);
		rotten = ROTTEN;

		air = SKY;

		mount = MOUNT;

		experience = Colors.withAlpha(p.success(), 0xFF);

		jump = Colors.withAlpha(p.text(), 0xFF);

		cooldown = Colors.withAlpha(p.textDim(), 0xFF);

		pale = PALE;

		time = Colors.withAlpha(p.textMuted(), 0xFF);

		// Low time takes the warning ink rather than danger.
		timeLow = Colors.withAlpha(p.warning(), 0xFF);

		saturation = SATURATION;

		exhaustion = Colors.withAlpha(p.textDim(), 0xFF);
	}
}
