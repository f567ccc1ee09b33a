package dev.galvimex.slate.menu.client.infohud;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_327;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Layout and painting for the info HUD.
 *
 * <p>Every frame the page is walked in the same order once per pass:
 * a measure pass records each card's height, then the fill, word and
 * icon passes paint. Full mode stacks three cards (place and time,
 * performance, memory meters), each with its own eased height. Compact
 * mode lays out chips in one row, or in two when the row is too wide.
 */
final class HudLook {

	/** Layout variant: 0 separate cards, 1 one card with separators, 2 fps beside its graph. */
	static int variant = class_3532.method_15340(Integer.getInteger("slate.infohud.variant", 0), 0, 2);

	/** Drawing passes. */
	private static final int MEASURE = 0, FILL = 1, WORDS = 2, ICONS = 3;

	// Ink roles, filled by begin().
	private static final int TEXT = 0, MUTED = 1, DIM = 2, GOOD = 3, WARN = 4, BAD = 5;
	private static final int[] INK = new int[6];
	/** Face of the facing chip. */
	private static int faceInk;
	private static int iconInk, iconShade;
	/** Backdrop ink (already includes its own palette alpha). */
	private static int plateInk, borderInk, shadowInk;
	/** Separator line ink. */
	private static int ruleInk;
	// Bar track and graph well inks.
	private static int trackInk, wellInk, wellEdge;
	/** Frame-timing trace ink for frames within budget. */
	private static int sparkInk;
	/** Meter fill ramp: fine, warning, bad. */
	private static int barFine, barWarn, barBad;

	/** Contrast ratio the accent needs against the bar track. */
	private static final double READS = 3.0;
	private static int ramLevel, vramLevel;
	private static final Smooth RAM_WARMTH = new Smooth(), VRAM_WARMTH = new Smooth();

	/** Per-frame state set by begin(). */
	private static boolean vanilla, shadowed, rightSide, compact;
	private static float alpha, solid, pulse;
	/** Corner radius from the theme. */
	private static int radius;

	// ---------- Geometry ----------

	static final int WIDTH = 156;

	private static final int PAD = 6, TOP = 6, BOTTOM = 6, GAP = 4;
	private static final int INNER = WIDTH - 2 * PAD;
	private static final int ROW = 11, ICON = 8, TEXT_X = ICON + GAP;
	/** Headline row height and the height of its facing chip. */
	private static final int HEAD = 14, FACE_H = 11;
	/** Hero row height and the least width of the fps column. */
	private static final int HERO = 27, TILE = 72;
	/** The frame-timing trace height, and its row. */
	private static final int WELL = 14, WELL_ROW = WELL + 3;
	private static final int WELL_LABEL = 40;
	private static final int METER = 16, METER_GAP = 4, BAR = 5;
	// Room reserved for a meter's extra text when checking that it fits.
	private static final int EXTRA_ROOM = 46;
	/** Space a group separator takes, line included. */
	private static final int RULE = 9;
	private static final int CHIP_H = 13, CHIP_GAP = 3, CHIP_PAD = 4;
	private static final int MINI_BAR = 22;
	// Compact chip slots.
	private static final int POSITION = 0, BIOME = 1, DIMENSION = 2, FPS = 3, NET = 4, RAM = 5, VRAM = 6, KINDS = 7;
	private static final Smooth[] CHIP_W = new Smooth[KINDS];
	static { for (int i = 0; i < KINDS; i++) CHIP_W[i] = new Smooth(); }

	private static final int[] chipNeed = new int[KINDS];
	/** Current visible width and placement of each chip. */
	private static final int[] chipW = new int[KINDS], chipX = new int[KINDS], chipY = new int[KINDS];

	/** First chip kind on the second row. */
	private static final int SECOND_ROW = 3;
	private static boolean twoRows;
	private static int maxRow = 320;
	/** Current compact box size. */
	private static int boxWidth, boxHeight;
	/** Measured size the page is heading to. */
	static int targetWidth, targetHeight;

	// Widest biome text a compact chip shows.
	private static final int BIOME_MAX_CHIP = 96;

	/** Full-mode cards and their eased heights. */
	private static final int CARDS = 3;
	private static final Smooth[] HEIGHT = {new Smooth(), new Smooth(), new Smooth()};

	// ---------- State ----------

	private static int pass;
	private static class_327 font;

	private HudLook() {}

	/**
	 * Binds the frame's colors. Accent tones are recomputed only
	 * when the palette instance changes.
	 *
	 * @param fade overall opacity.
	 * @param pulseAmt pulse amount for the alarm bar.
	 */
	static void begin(final Theme theme, final InfoHudConfig cfg, final class_327 textFont,
			final float fade, final boolean right, final float pulseAmt) {
		font = textFont;
		alpha = fade;
		pulse = pulseAmt;
		rightSide = right;
		compact = cfg.mode() == InfoHudConfig.Mode.COMPACT;

		final Palette p = theme.palette();
		vanilla = theme.isVanilla();
		radius = theme.radius();
		// Opacity only affects the plates; text and icons keep full color.
		solid = class_3532.method_15340(cfg.opacity, 0, 100) / 100f;
		// Vanilla and low-opacity plates get a text shadow.
		shadowed = vanilla || cfg.opacity < 30;

		// Accent tones are made opaque.
		if (p != tonesOf) {
			tonesOf = p;
			accentInk = Colors.withAlpha(p.accentInk(), 255);
			// Bars fill with the accent when it contrasts with the track, else with the accent ink.
			final int ramp = Colors.withAlpha(p.accent(), 255);
			final int track = vanilla ? 0xFF303030 : Colors.withAlpha(p.surfaceHover(), 255);
			// The accent fills bars only if its contrast with the track reaches READS' value of
			// 3.0; otherwise the accent ink is used.
			accentFill = Colors.contrast(ramp, track) >= 3.0 ? ramp : accentInk;
		}
		INK[TEXT] = Colors.scaleAlpha(vanilla ? 0xFFFFFFFF : p.text(), fade);
		INK[MUTED] = Colors.scaleAlpha(vanilla ? 0xFFB4B4B4 : p.textMuted(), fade);
		INK[DIM] = Colors.scaleAlpha(vanilla ? 0xFF8C8C8C : Colors.lerp(p.textDim(), p.textMuted(), 0.4f), fade);
		INK[GOOD] = Colors.scaleAlpha(accentInk, fade);
		INK[WARN] = Colors.scaleAlpha(vanilla ? 0xFFFFD75E : p.warning(), fade);
		INK[BAD] = Colors.scaleAlpha(vanilla ? 0xFFFF5555 : p.danger(), fade);
		iconInk = Colors.scaleAlpha(vanilla ? 0xFFDCDCDC : p.textMuted(), fade);
		iconShade = Colors.scaleAlpha(0xFF3A3A3A, fade);

		// Vanilla: a black plate without border or shadow.
		if (vanilla) {
			// Vanilla's plate peaks at 0.66 alpha, while other themes' plates can reach fully
			// opaque.
			plateInk = Colors.scaleAlpha(0xFF000000, fade * solidity(0.66f));
			shadowInk = 0;
			borderInk = 0;
			ruleInk = Colors.scaleAlpha(0x40FFFFFF, fade);
			trackInk = Colors.scaleAlpha(0xD0303030, fade);
			wellInk = Colors.scaleAlpha(0x78000000, fade);
			wellEdge = Colors.scaleAlpha(0x30FFFFFF, fade);
			faceInk = Colors.scaleAlpha(0x70000000, fade);
		} else {
			final float plate = solidity(1.0f);
			plateInk = Colors.scaleAlpha(Colors.withAlpha(p.bg(), 255), fade * plate);
			// The border reaches full strength at two-thirds plate solidity, so it stays visible
			// over faint plates.
			borderInk = Colors.scaleAlpha(p.border(), fade * Math.min(1f, plate * 1.5f));
			shadowInk = Colors.scaleAlpha(p.shadow(), fade * plate);
			ruleInk = Colors.scaleAlpha(p.border(), fade);
			trackInk = Colors.scaleAlpha(Colors.withAlpha(p.surfaceHover(), 255), fade);
			// The timing well is a darkened background.
			wellInk = Colors.scaleAlpha(
					Colors.withAlpha(Colors.brighten(p.bg(), -0.4f), 255), fade * Math.max(solid, 0.5f));
			wellEdge = Colors.scaleAlpha(p.border(), fade);
			faceInk = Colors.scaleAlpha(Colors.withAlpha(p.surface(), 255), fade);
		}
		sparkInk = INK[GOOD];
		// Fine fill follows the accent; warning and danger colors above it.
		barFine = accentFill;
		barWarn = vanilla ? 0xFFFFD75E : p.warning();
		barBad = vanilla ? 0xFFFF5555 : p.danger();
	}

	/** Plate alpha from opacity, rising from a floor of 26/255 to {@code most}; zero when fully transparent. */
	private static float solidity(final float most) {
		// Any opacity above zero gives at least 26/255, so a plate never quite disappears until
		// opacity is 0.
		if (solid <= 0) return 0;
		final float least = 26f / 255f;
		return least + (most - least) * solid;
	}

	/** Palette the accent tones were derived from. */
	@Nullable
	private static Palette tonesOf;
	private static int accentInk, accentFill;

	// ---------- The frame ----------

	/**
	 * Measures the page for the configuration and eases each
	 * surface toward its need; first frame snaps.
	 */
	static void measure(final InfoHudConfig cfg, final int rowRoom, final boolean snap) {
		// A floor of 120 keeps the compact row from wrapping on very narrow rooms.
		maxRow = Math.max(120, rowRoom);
		compact = cfg.mode() == InfoHudConfig.Mode.COMPACT;
		// Compact mode never runs full(), so the card needs are cleared here and the heights ease
		// to 0 when switching modes.
		for (int i = 0; i < CARDS; i++) need[i] = 0;
		if (compact) {
			chipNeeds(cfg);
			flow(true);
		} else {
			// In full mode the chip needs are cleared the same way, so the chips start collapsed
			// if compact mode comes back.
			for (int i = 0; i < KINDS; i++) chipNeed[i] = 0;
			pass = MEASURE;
			full(cfg);
			int total = 0;
			// Each card that has rows adds its need plus GAP; the trailing GAP is then taken off,
			// so two cards of 40 and 30 give 74.
			for (int i = 0; i < CARDS; i++) if (need[i] > 0) total += need[i] + GAP;
			// With nothing to show the width goes to 0, so the page can collapse completely.
			targetWidth = total > 0 ? WIDTH : 0;
			targetHeight = Math.max(0, total - GAP);
		}
		for (int i = 0; i < CARDS; i++) {
			if (snap) HEIGHT[i].snap(need[i]);
			else HEIGHT[i].to(need[i]);
		}
		// Snapped chip widths set the first frame's flow.
		if (snap) {
			for (int i = 0; i < KINDS; i++) CHIP_W[i].snap(chipNeed[i]);
			// On a snap the chip widths have just jumped to their needs, so the layout is redone
			// at once rather than on the next step.
			if (compact) flow(false);
		}
		graphTop(cfg);
	}

	// Measured height per card.
	private static final int[] need = new int[CARDS];

	/** Eases toward the measured targets and updates the meter levels. */
	static void step(final InfoHudConfig cfg, final float quick, final float easy) {
		for (int i = 0; i < CARDS; i++) HEIGHT[i].step(quick);
		GRAPH_TOP.step(easy);
		// Levels use a hysteresis band, so a reading hovering at a threshold does not flicker.
		ramLevel = level(HudReadings.ramPressure, ramLevel);
		vramLevel = level(InfoHud.VRAM_BAR.value, vramLevel);
		RAM_WARMTH.to(ramLevel);
		VRAM_WARMTH.to(vramLevel);
		RAM_WARMTH.step(quick);
		VRAM_WARMTH.step(quick);
		if (compact) {
			chipNeeds(cfg);
			for (int i = 0; i < KINDS; i++) {
				CHIP_W[i].to(chipNeed[i]);
				CHIP_W[i].step(quick);
			}
			flow(false);
		}
	}

	/** Current page width, the layout's horizontal measure. */
	static int width() {
		return compact ? boxWidth : WIDTH;
	}

	/** Current page height: where the box has actually settled. */
	static int height() {
		if (compact) return boxHeight;
		int h = 0, last = 0;
		for (int i = 0; i < CARDS; i++) {
			final int hi = Math.round(HEIGHT[i].value);
			// Matches close(): each visible card adds its height plus a gap of at most GAP, and
			// the last gap is taken off after the loop.
			if (hi > 0) h += hi + (last = Math.min(GAP, hi));
		}
		return h - last;
	}

	/** Smoothed autoscale ceiling, so the trace breathes instead of jumping. */
	private static final Smooth GRAPH_TOP = new Smooth();
	/** Trace column heights and inks, with an edge sample on each side. */
	private static final int[] column = new int[130];
	private static final int[] columnInk = new int[130];

	/**
	 * Eased graph ceiling in milliseconds: the worst sample in
	 * view with headroom, kept between twice and four times the
	 * frame average, so a flat line reads calm and a lone spike
	 * does not squash the whole trace.
	 */
	private static void graphTop(final InfoHudConfig cfg) {
		if (!cfg.fps || !cfg.graph || compact) return;
		float worst = 0;
		final int bars = Math.min(127, INNER);
		// Slice 1 is the newest frame; this scans as many slices as the trace can show, up to 127.
		for (int i = 1; i <= bars; i++) worst = Math.max(worst, FrameTimes.slice(i));
		// A 2 ms floor keeps the ceiling from collapsing toward zero when frame times are tiny.
		final float usual = Math.max(2f, FrameTimes.frameMs());
		// Example: a 10 ms average with a 60 ms spike gives a target of 40 ms; a flat 10 ms trace
		// gives 20 ms.
		GRAPH_TOP.to(class_3532.method_15363(worst * 1.1f, usual * 2f, usual * 4f));
	}

	// ---------- Paint orchestration ----------

	/** Paints the page: fills, then words (once per font texture), then icons. */
	static void paint(final InfoHudConfig cfg) {
		HudCanvas.flat();
		for (pass = FILL; pass <= ICONS; pass++) {
			if (pass == ICONS) HudCanvas.icons();
			walk(cfg);
			if (pass == WORDS)
				while (HudCanvas.nextTexture()) walk(cfg);
		}
	}

	/** One pass, identical flow and identical height arithmetic. */
	private static void walk(final InfoHudConfig cfg) {
		if (compact) chips(cfg);
		else full(cfg);
	}

	// ---------- Full mode: the three cards ----------

	private static void full(final InfoHudConfig cfg) {
		final boolean place = !HudReadings.reduced;
		final boolean elsewhere = cfg.dimension && !HudReadings.overworld && !HudReadings.DIMENSION.empty();
		final boolean vram = cfg.videoMemory && HudReadings.vramKnown;
		// Card 0: where the player is and when.
		stackY = 0;
		card = -1;
		open(0);
		if (place) headline(cfg);
		if (place && cfg.chunk) line(Icon.GRID, HudReadings.L_CHUNK, MUTED, HudReadings.CHUNK, TEXT, HudReadings.L_WITHIN, MUTED, HudReadings.WITHIN, TEXT);
		if (place && cfg.biome) {
			// The biome is cut to fit beside the dimension once per measure, so all passes agree.
			if (pass == MEASURE) biomeShown = fitted(INNER - TEXT_X - (elsewhere ? HudReadings.DIMENSION.w + 8 : 0));
			line(Icon.TREE, biomeShown, TEXT, null, 0, elsewhere ? HudReadings.DIMENSION : null, MUTED, null, 0);
		} else if (elsewhere)
			line(Icon.WORLD, HudReadings.DIMENSION, TEXT, null, 0, null, 0, null, 0);
		if (place && cfg.light) line(Icon.BULB, HudReadings.L_LIGHT, MUTED, HudReadings.LIGHT, TEXT,
				HudReadings.hasSky ? HudReadings.L_SKY : null, MUTED, HudReadings.hasSky ? HudReadings.SKY : null, TEXT);
		if (cfg.time) line(HudReadings.night ? Icon.MOON : Icon.SUN, HudReadings.CLOCK, TEXT,
				null, 0, place ? HudReadings.L_DAY : null, MUTED, place ? HudReadings.DAY : null, TEXT);
		if (cfg.speed && HudReadings.speedShown) line(Icon.UPG_SPEED,
				HudReadings.L_SPEED, MUTED, null, 0, HudReadings.SPEED, TEXT, null, 0);

		open(1);
		if (variant == 2) performanceBeside(cfg);
		else performance(cfg);
		open(2);
		if (cfg.memory) meter(Icon.UPG_MEMORY, HudReadings.L_RAM, HudReadings.RATE, HudReadings.RAM,
				InfoHud.RAM_BAR.value, InfoHud.RAM_GHOST.value, RAM_WARMTH.value, ramLevel);
		if (vram) {
			if (cfg.memory) cy += METER_GAP; // A small gap between the two meters.
			meter(Icon.GPU, HudReadings.L_VRAM, null, HudReadings.VRAM, InfoHud.VRAM_BAR.value, -1f, VRAM_WARMTH.value, vramLevel);
		}
		close();
	}

	/** Top of the next card. */
	private static int stackY;

	/** Opens card index i below the previous one. */
	private static void open(final int index) {
		// In variant 1 cards 1 and 2 add to card 0, so HEIGHT[1] and HEIGHT[2] stay 0; a separator
		// is queued only if something is already above it.
		if (variant == 1 && index > 0) {
			if (rows > 0) rule = true; // Variant 1 keeps one card; later groups start after a separator.
			return;
		}
		close();
		card = index;
		top = stackY;
		cy = top + TOP;
		rows = tail = 0;
		rule = false;
		if (pass == MEASURE) return;
		// Paint passes use the eased height, not the measured need, so a card grows or shrinks
		// over several frames while its rows keep their measured positions.
		final int h = Math.round(HEIGHT[index].value);
		// Rows may reach into the upper half of the bottom padding.
		clip = top + h - BOTTOM / 2;
		// The plate is held back until it is tall enough for both rounded corners plus half the
		// bottom padding, so a nearly collapsed card does not draw a broken shape.
		if (pass == FILL && h >= radius * 2 + BOTTOM / 2) plate(0, top, WIDTH, h, radius);
	}

	/** Closes the open card and advances the stack. */
	private static void close() {
		if (card < 0) return;
		final int h;
		if (pass == MEASURE) {
			// A card with no rows measures 0, so it takes no height and no gap; otherwise its
			// height runs from the top to the last row minus that row's trailing blank, plus
			// BOTTOM.
			h = rows == 0 ? 0 : cy - tail - top + BOTTOM;
			need[card] = h;
		} else h = Math.round(HEIGHT[card].value);
		// Empty groups drift away whole, gap included.
		if (h > 0) stackY = top + h + Math.min(GAP, h);
		card = -1;
	}

	/** The open card: index, top, row cursor, clip bottom, row count and the last row's trailing blank. */
	private static int card = -1, top, cy, clip, rows, tail;

	/** A separator goes before the next row. */
	private static boolean rule;

	/**
	 * Adds a row of height {@code h} whose last {@code blank}
	 * pixels are padding, after a pending separator.
	 *
	 * @return whether text may paint (clipped rows still
	 *        measure)
	 */
	private static boolean row(final int h, final int blank) {
		if (rule) {
			rule = false;
			if (rows > 0) {
				// The separator is centred in RULE pixels measured from the end of the previous
				// row's text, not counting its blank; with RULE 9 the line sits 4 pixels below and
				// the next row starts 5 pixels after it.
				final int at = cy - tail + (RULE - 1) / 2;
				// Only the FILL pass draws the line, and only when it lies inside the clip; the
				// cursor still moves on every pass, MEASURE included.
				if (pass == FILL && at + (RULE - 1) / 2 <= clip) HudCanvas.hline(PAD, at, INNER, ruleInk);
				cy = at + 1 + (RULE - 1) / 2;
			}
		}
		rows++;
		rowY = cy;
		cy += h;
		tail = blank;
		// MEASURE always returns false here, so callers only count height; other passes paint only
		// when the row's text lies inside the clip.
		return pass != MEASURE && cy - blank <= clip;
	}

	/** Text block top of the row row() last opened. */
	private static int rowY;

	/** Whether a segment has text. */
	private static boolean has(@Nullable final Seg seg) {
		return seg != null && !seg.s.isEmpty();
	}

	private static void word(final Seg seg, final int x, final int y, final int ink) {
		final int color = INK[ink];
		if (Colors.alpha(color) < 8) return;
		HudCanvas.word(font, seg, x, y, color, shadowed);
	}

	private static void wordRight(final Seg seg, final int right, final int y, final int ink) {
		word(seg, right - seg.w + 1, y, ink);
	}

	private static void icon(final Icon icon, final int x, final int y, final int color) {
		if (shadowed) HudCanvas.icon(icon, x + 1, y + 1, ICON, Colors.scaleAlpha(iconShade, Colors.alpha(color) / 255f));
		HudCanvas.icon(icon, x, y, ICON, color);
	}

	/** The position line, optionally carrying a facing chip on its right edge. */
	private static void headline(final InfoHudConfig cfg) {
		if (!cfg.position && !cfg.facing) return;
		if (!row(HEAD, 3)) return;
		final int y = rowY;
		if (!cfg.position) {
			// Facing alone: the full word on the left, its axis on the right.
			if (pass == ICONS) icon(Icon.COMPASS, PAD, y + (FACE_H - ICON) / 2, iconInk);
			else if (pass == WORDS) {
				word(HudReadings.FACING, PAD + TEXT_X, y + 2, TEXT);
				wordRight(HudReadings.FACING_AXIS, WIDTH - PAD, y + 2, MUTED);
			}
			return;
		}
		// The facing chip shows the cardinal and its axis when both fit, the cardinal alone otherwise, or nothing.
		final Seg pos = HudReadings.POSITION, letter = HudReadings.FACING_SHORT, axis = HudReadings.FACING_AXIS;
		// whole is the cardinal and axis with CHIP_PAD around each and one pixel of overlap
		// between pieces; small is the cardinal alone.
		final int gap = CHIP_PAD, whole = gap + letter.w + gap - 1 + axis.w + gap - 1;
		final int small = gap + letter.w + gap - 1;
		// The larger chip is tried first, then the smaller; if neither fits beside the
		// coordinates, no chip is shown.
		final int chip = cfg.facing && has(letter)
				? (TEXT_X + pos.w + PAD + whole <= INNER ? whole
				: TEXT_X + pos.w + PAD + small <= INNER ? small : 0)
				: 0;
		// The location icon is drawn only when the line still fits with it.
		final boolean mark = TEXT_X + pos.w + (chip > 0 ? PAD + chip : 0) <= INNER + 1;
		final int x0 = mark ? PAD + TEXT_X : PAD;
		switch (pass) {
			case FILL -> {
				if (chip > 0) {
					final int cx = (WIDTH - PAD) - chip;
					if (vanilla) HudCanvas.rect(cx, y, chip, FACE_H, faceInk);
					else {
						HudCanvas.pixelRound(cx, y, chip, FACE_H, faceInk, Math.min(2, radius));
						HudCanvas.outline(cx, y, chip, FACE_H, borderInk != 0 ? borderInk : ruleInk, Math.min(2, radius));
					}
				}
			}
			case WORDS -> {
				word(pos, x0, y + 2, TEXT); // Hugs the icon when it is drawn, else the frame's edge.
				if (chip > 0) {
					final int cx = (WIDTH - PAD) - chip;
					word(letter, cx + gap, y + 2, TEXT); // Baseline-aligned with the coordinates so the chip reads as part of the line.
					if (chip == whole) word(axis, cx + gap + letter.w + CHIP_PAD - 1, y + 2, MUTED);
				}
			}
			case ICONS -> {
				if (mark) icon(Icon.LOCATION, PAD, y + (FACE_H - ICON) / 2, iconInk); // Centered on the chip's height.
			}
		}
	}

	private static void line(final Icon icon, @Nullable final Seg left, final int k1, @Nullable final Seg right, final int k2,
			@Nullable final Seg left2, final int k3, @Nullable final Seg right2, final int k4) {
		final boolean a = has(left), b = has(right);
		boolean c = has(left2), d = has(right2);
		// A line with no text takes no row at all, so it adds no height.
		if (!a && !b && !c && !d) return;
		if (!row(ROW, 3)) return;
		final int y = rowY;
		if (pass == ICONS) icon(icon, PAD, y, iconInk);
		else if (pass == WORDS) {
			// When both pairs do not fit, the right pair yields.
			final int lw = (a ? left.w + 3 : 0) + (b ? right.w : 0);
			final int rw = (c ? left2.w + 3 : 0) + (d ? right2.w : 0);
			final boolean fits = (a || b) && TEXT_X + lw + PAD + rw <= INNER + 1;
			// Only the right pair is dropped; if the left pair is empty, the right pair is kept
			// even when it overflows.
			if ((a || b) && !fits) { c = false; d = false; } // the leading pair never drops
			int x = PAD + TEXT_X;
			if (a) { word(left, x, y + 1, k1); x += left.w + 3; }
			if (b) word(right, x, y + 1, k2);
			int xr = WIDTH - PAD;
			if (d) { wordRight(right2, xr, y + 1, k4); xr -= right2.w + 3; }
			if (c) wordRight(left2, xr, y + 1, k3);
		}
	}

	/** The biome as shown, ellipsized to its room. */
	private static Seg biomeShown = HudReadings.BIOME;

	/** Cached ellipsized biome, keyed on its text and room. */
	private static final Seg BIOME_CUT = new Seg();
	private static String biomeCutOf = "";
	private static int biomeCutFor = -1;

	/** The biome ellipsized to {@code room} pixels; a fitting word is returned whole. */
	private static Seg fitted(final int room) {
		final Seg whole = HudReadings.BIOME;
		if (whole.w <= room || font == null) return whole;
		// Text is re-cut only when the biome text or the room changes; otherwise the cached Seg is
		// reused.
		if (!whole.s.equals(biomeCutOf) || biomeCutFor != room) {
			biomeCutOf = whole.s;
			biomeCutFor = room;
			// The ellipsis width is reserved first and never goes below zero; trailing spaces are
			// dropped before "..." is added.
			BIOME_CUT.set(font.method_27523(whole.s, Math.max(0, room - font.method_1727("..."))).stripTrailing() + "...", font);
		}
		return BIOME_CUT;
	}

	// ---------- Performance ----------

	private static void performance(final InfoHudConfig cfg) {
		if (!cfg.fps && !cfg.latency) return;
		if (row(HERO, 1)) {
			// The fps hero takes at least a tile's width; the network hero gets the rest of the row.
			int x = PAD;
			if (cfg.fps) {
				final Seg sub = !cfg.graph && !cfg.latency ? HudReadings.FRAME : HudReadings.LOW;
				// The fps column is wide enough for the double-size numeral plus its unit and two
				// gaps, and never narrower than TILE.
				final int column = Math.max(TILE, HudReadings.FPS.w * 2 + 1 + HudReadings.L_FPS.w + GAP * 2);
				hero(x, HudReadings.FPS, HudReadings.fpsInk, HudReadings.L_FPS, fpsIcon(), fpsIconInk(), sub,
						cfg.latency ? column - GAP : INNER);
				x += column;
			}
			if (cfg.latency) hero(x, HudReadings.NET, HudReadings.netInk, HudReadings.L_MS,
					netIcon(), netIconInk(), HudReadings.local ? HudReadings.L_SERVER : HudReadings.L_PING,
					WIDTH - PAD - x);
		}
		if (cfg.fps && cfg.graph && row(WELL_ROW, 0)) {
			// The frame time stands right of the trace; the well shrinks to leave it room.
			final Seg numbers = HudReadings.FRAME_MS;
			// The label room never drops below WELL_LABEL, so the well's width stays steady while
			// the frame-time text changes width.
			final int room = Math.max(WELL_LABEL, numbers.w + GAP + 1);
			graph(PAD, rowY + 3, INNER - room, WELL);
			if (pass == WORDS && has(numbers)) wordRight(numbers, WIDTH - PAD, rowY + 3 + 3, MUTED);
		}
	}

	/** A doubled numeral with its unit beside it and a caption below. */
	private static void hero(final int x, final Seg numeral, final int ink, final Seg unit,
			final Icon icon, final int iconInk, @Nullable final Seg caption, final int room) {
		final int y = rowY;
		// The caption gets its icon only when both fit in the room.
		final boolean marked = has(caption) && TEXT_X + caption.w - 1 <= room;
		if (pass == WORDS) {
			numeral(numeral, x, y, ink);
			word(unit, x + numeral.w * 2 + 1, y + 7, MUTED);
			if (has(caption)) word(caption, marked ? x + TEXT_X : x, y + 19, MUTED);
		} else if (pass == ICONS && marked) icon(icon, x, y + 18,
				iconInk);
	}

	/** Draws a reading at double size. */
	private static void numeral(final Seg seg, final int x, final int y, final int ink) {
		final int color = INK[ink];
		if (Colors.alpha(color) < 8) return;
		HudCanvas.word(font, seg, x, y, 2, color, shadowed);
	}

	/** Whether an ink marks a warning or a fault. */
	private static boolean wrong(final int ink) {
		return ink == WARN || ink == BAD;
	}

	/** The fps icon: a warning triangle once pace has slipped. */
	private static Icon fpsIcon() {
		return wrong(HudReadings.fpsInk) ? Icon.WARNING : Icon.GAUGE;
	}

	private static int fpsIconInk() {
		return wrong(HudReadings.fpsInk) ? INK[HudReadings.fpsInk] : iconInk;
	}

	/** The network icon: warning, then a server for a local connection, else the signal mark. */
	private static Icon netIcon() {
		return wrong(HudReadings.netQuality) ? Icon.WARNING
				: HudReadings.local ? Icon.SERVER : Icon.SIGNAL;
	}

	private static int netIconInk() {
		return HudReadings.netQuality == 1 ? iconInk : INK[HudReadings.netQuality];
	}

	/** Fps with its trace beside it, the frame line below, then a network row. */
	private static void performanceBeside(final InfoHudConfig cfg) {
		if (cfg.fps) {
			if (row(16, 2)) {
				final Seg numeral = HudReadings.FPS;
				if (pass == WORDS) {
					numeral(numeral, PAD, rowY, HudReadings.fpsInk);
					word(HudReadings.L_FPS, PAD + numeral.w * 2 + 1, rowY + 7, MUTED);
				}
				final int from = numeral.w * 2 + 1 + HudReadings.L_FPS.w + PAD;
				// The trace is drawn only when the room left beside the numeral is more than WELL
				// + 10 pixels wide.
				if (cfg.graph && INNER - from > WELL + 10) graph(PAD + from, rowY, INNER - from, WELL);
			}
			if (has(HudReadings.FRAME) && row(10, 2) && pass == WORDS)
				word(HudReadings.FRAME, PAD, rowY + 1, MUTED);
		}
		if (cfg.latency) {
			if (cfg.fps) rule = true;
			if (row(ROW, 3)) {
				final int y = rowY;
				if (pass == ICONS) icon(netIcon(), PAD, y, netIconInk());
				else if (pass == WORDS) {
					word(HudReadings.local ? HudReadings.L_SERVER : HudReadings.L_PING, PAD + TEXT_X, y + 1, MUTED);
					wordRight(HudReadings.L_MS, WIDTH - PAD, y + 1, MUTED);
					wordRight(HudReadings.NET, WIDTH - PAD - HudReadings.L_MS.w - 3, y + 1, HudReadings.netInk);
				}
			}
		}
	}

	/** The frame-timing trace: recent frame times in a well, scaled to the eased ceiling. */
	private static void graph(final int x, final int y, final int w, final int h) {
		if (pass != FILL || w < 8) return;
		if (vanilla) {
			HudCanvas.rect(x, y, w, h, wellInk);
			HudCanvas.outline(x, y, w, h, wellEdge, 0);
		} else {
			HudCanvas.pixelRound(x, y, w, h, wellInk, 1);
			HudCanvas.outline(x, y, w, h, wellEdge, 1);
		}
		// n columns fit inside a 2-pixel inset on each side, up to 127; the ends of the column
		// arrays hold copies of the edge columns, so 129 is the largest index used.
		final int n = Math.min(127, w - 4), rise = h - 4;
		final int x0 = x + w - 2 - n, base = y + h - 2;
		// Column heights and colors; each edge column is repeated so neighbour lookups stay in range.
		final float topMs = Math.max(1f, GRAPH_TOP.value);
		for (int i = 0; i < n; i++) {
			final float ms = FrameTimes.slice(n - i);
			// Zero or missing samples draw nothing; any other sample is at least 1 pixel tall, and
			// samples above the ceiling are capped at the full rise.
			column[i + 1] = ms <= 0 ? 0 : class_3532.method_15340(Math.round(ms / topMs * rise), 1, rise);
			// Frames slower than about 30 fps warn, slower than 20 fps alarm.
			columnInk[i + 1] = ms > 50f ? INK[BAD] : ms > 33.4f ? INK[WARN] : sparkInk;
		}
		column[0] = column[1];
		column[n + 1] = column[n];
		// Runs of equal columns draw as one rect; the part below the lower neighbour is drawn faint.
		int from = 0, height = -1, foot = 0, ink = 0;
		// One extra turn at i == n, with height -1, forces the last run to be drawn.
		for (int i = 0; i <= n; i++){
			int hi = -1, lo = 0, color = 0;
			if (i < n) {
				hi = column[i + 1];
				// The solid part of a column starts just above its lower neighbour, so the trace
				// reads as a line and the fill below is faint.
				lo = Math.min(hi, Math.min(column[i], column[i + 2]) + 1);
				color = columnInk[i + 1];
			}
			if (hi == height && lo == foot && color == ink) continue;
			// A height of 0 or the -1 starting value means nothing to draw for that run.
			if (height > 0) {
				final int rx = x0 + from, rw = i - from;
				HudCanvas.rect(rx, base - height, rw, height - foot + 1, ink);
				if (foot > 1)
					HudCanvas.rect(rx, base - foot + 1, rw, foot - 1,
							Colors.scaleAlpha(ink, ink == sparkInk ? 0.2f : 0.36f));
			}
			from = i;
			height = hi;
			foot = lo;
			ink = color;
		}
	}

	// ---------- Meters ----------

	private static void meter(final Icon icon, final Seg label, @Nullable final Seg extra, final Seg value,
			final float fill, final float ghost, final float warmth, final int level) {
		if (!row(METER, 0)) return;
		final int y = rowY;
		switch (pass) {
			case FILL -> bar(PAD, y + METER - BAR, INNER, BAR, fill, ghost, barInk(warmth));
			case WORDS -> {
				word(label, PAD + TEXT_X, y + 1, MUTED);
				// The extra text shows only when it fits before the value.
				if (has(extra) && TEXT_X + label.w + GAP + Math.max(extra.w, EXTRA_ROOM) + PAD + value.w <= INNER + 1) word(extra, PAD + TEXT_X + label.w + GAP, y + 1, DIM);
				wordRight(value, WIDTH - PAD, y + 1, level == 0 ? TEXT : levelInk(level));
			}
			case ICONS -> barIcon(icon, PAD, y, level);
		}
	}

	/**
	 * A device's level (0 calm, 1 warning, 2 bad) with
	 * hysteresis: {@code was} is the previous level, and leaving
	 * a level needs the fraction to drop below its entry point,
	 * so a fraction hovering at a threshold does not flicker.
	 */
	private static int level(final float fraction, final int was) {
		// Entering level 2 needs 0.95, but staying there only needs 0.935; level 1 is entered at
		// 0.85 and kept down to 0.835.
		if (fraction >= 0.95f || was == 2 && fraction >= 0.935f) return 2;
		if (fraction >= 0.85f || was >= 1 && fraction >= 0.835f) return 1;
		return 0;
	}

	private static int levelInk(final int level) {
		return level >= 2 ? BAD : WARN;
	}

	/** The meter's own icon while calm; the warning triangle otherwise. */
	private static void barIcon(final Icon icon, final int x, final int y, final int level) {
		if (level == 0) icon(icon, x, y, iconInk);
		else icon(Icon.WARNING, x, y, INK[levelInk(level)]);
	}

	/** Fill ramp by warmth: calm, then warning, then a pulsing alarm. */
	private static int barInk(final float warmth) {
		final int c;
		// Warmth eases between levels 0 and 2, so the fill blends fine to warn, then warn to bad;
		// only once it is almost exactly 2 does it pulse.
		if (warmth <= 1f) c = Colors.lerp(barFine, barWarn, warmth);
		else if (warmth < 1.99f) c = Colors.lerp(barWarn, barBad, warmth - 1f);
		else c = Colors.brighten(barBad, 0.22f * pulse);
		return Colors.scaleAlpha(c, alpha);
	}

	/** A rounded bar: the track, a faint ghost, then the fill. */
	private static void bar(final int x, final int y, final int w, final int h,
			final float fill, final float ghost, final int ink) {
		if (w <= 2) return;
		// Vanilla draws square ends; other themes cut one-pixel corners.
		final int cut = vanilla ? 0 : 1;
		capsule(x, y, w, h, w, cut, trackInk);
		if (ghost > 0f) capsule(x, y, w, h, Math.round(w * class_3532.method_15363(ghost, 0f, 1f)), cut, Colors.scaleAlpha(ink, 0.3f));
		final float f = class_3532.method_15363(fill, 0f, 1f);
		// A non-zero fill is at least 2 pixels wide, so a tiny reading is still visible.
		if (f > 0f) capsule(x, y, w, h, Math.max(2, Math.round(w * f)), cut, ink);
	}

	/**
	 * A strip {@code length} pixels long inside a bar {@code w}
	 * wide, with its corners cut so it matches the bar's ends.
	 *
	 * @param cut corner cut in pixels (0 in vanilla).
	 */
	private static void capsule(final int x, final int y, final int w, final int h,
			final int length, final int cut, final int color) {
		if (length <= 0) return;
		if (cut == 0) {
			HudCanvas.rect(x, y, length, h, color);
			return;
		}
		HudCanvas.rect(x, y + cut, length, h - cut * 2, color);
		// The top and bottom pixel rows leave out the cut corners at both ends, and never run past
		// the bar's right-hand cut even when the length is the full width.
		final int from = x + cut, to = Math.min(x + length, x + w - cut);
		if (to > from) {
			HudCanvas.rect(from, y, to - from, cut, color);
			HudCanvas.rect(from, y + h - cut, to - from, cut, color);
		}
	}

	// ---------- Surface ----------

	/** A card's backdrop. */
	private static void plate(final int x, final int y, final int w, final int h, final int r) {
		if (solid <= 0) return; // Zero opacity: no plate.
		if (vanilla) {
			HudCanvas.rect(x, y, w, h, plateInk);
			return;
		}
		HudCanvas.shadow(x, y, w, h, shadowInk, r);
		HudCanvas.pixelRound(x, y, w, h, plateInk, r);
		HudCanvas.outline(x, y, w, h, borderInk, r);
	}

	// ---------- Compact mode ----------

	/** Each chip's natural width, or 0 when it is hidden. */
	private static void chipNeeds(final InfoHudConfig cfg) {
		final boolean place = !HudReadings.reduced;
		final boolean elsewhere = cfg.dimension && !HudReadings.overworld && !HudReadings.DIMENSION.empty();
		// icons covers the left padding, the 8-pixel icon and its 3-pixel lead; each chip adds its
		// trailing padding itself.
		final int gap = CHIP_PAD, icons = 8 + CHIP_PAD + 3; // End padding and icon lead shared by every chip.
		chipNeed[POSITION] = place && cfg.position ? icons + HudReadings.POSITION.w
				+ ((cfg.facing && has(HudReadings.FACING_SHORT)) ? gap + HudReadings.FACING_SHORT.w : 0) + gap
				: place && cfg.facing && has(HudReadings.FACING) ? icons + HudReadings.FACING.w
				+ gap + HudReadings.FACING_AXIS.w + gap
				: 0;
		if (place && cfg.biome && has(HudReadings.BIOME)) {
			biomeShown = fitted(BIOME_MAX_CHIP); // cached per cap, so every pass sees the same text
			chipNeed[BIOME] = icons + biomeShown.w + gap;
		} else chipNeed[BIOME] = 0;
		chipNeed[DIMENSION] = elsewhere ? icons + HudReadings.DIMENSION.w + gap : 0;
		chipNeed[FPS] = cfg.fps && has(HudReadings.FPS)
				? icons + HudReadings.FPS.w + GAP / 2 + HudReadings.L_FPS.w + gap : 0;
		chipNeed[NET] = cfg.latency && has(HudReadings.NET)
				? icons + HudReadings.NET.w + GAP / 2 + HudReadings.L_MS.w + gap : 0;
		// Meter chips have a fixed width.
		chipNeed[RAM] = cfg.memory ? 42 : 0;
		chipNeed[VRAM] = cfg.videoMemory && HudReadings.vramKnown ? 42 : 0;
	}

	/** Lays out the chips in one row, or two when the row is too wide; {@code wanted} only sets the target size. */
	private static void flow(final boolean wanted) {
		int all = 0, top = 0, bot = 0;
		for (int i = 0; i < KINDS; i++) {
			final int w = wanted ? chipNeed[i] : Math.round(CHIP_W[i].value);
			// Chips narrower than 16 pixels count as hidden, so one that is easing in or out does
			// not draw as a sliver.
			final int shown = w >= 16 ? w : 0;
			if (!wanted) chipW[i] = shown;
			if (shown != 0) {
				all += shown + CHIP_GAP;
				if (i < SECOND_ROW) top += shown + CHIP_GAP;
				else bot += shown + CHIP_GAP;
			}
		}
		// Row choice is stable at the wrap boundary. Entering a second row needs real overflow; returning to one needs the room to have returned.
		if (wanted) {
			// The 16-pixel band between wrapping and unwrapping keeps the rows from toggling when
			// the width hovers near maxRow.
			if (all - CHIP_GAP > maxRow) twoRows = true;
			else if (all - CHIP_GAP < maxRow - 16) twoRows = false;
		}
		// Two rows are used only when both the first three chips and the rest have something to
		// show.
		final boolean two = twoRows && top > 0 && bot > 0;
		final int width = Math.max(0, (two ? Math.max(top, bot) : all) - CHIP_GAP);
		final int height = all == 0 ? 0 : two ? CHIP_H * 2 + CHIP_GAP : CHIP_H;
		if (wanted) {
			targetWidth = width;
			targetHeight = height;
			return;
		}
		boxWidth = width;
		boxHeight = height;
		// Right-aligned rows start at the box's right edge minus their own width; the CHIP_GAP is
		// added back because each row total includes a trailing gap.
		int x = rightSide ? boxWidth - (two ? top : all) + CHIP_GAP : 0, y = 0;
		for (int i = 0; i < KINDS; i++){
			if (two && i == SECOND_ROW) { x = rightSide ? boxWidth - bot + CHIP_GAP : 0; y = CHIP_H + CHIP_GAP; }
			chipX[i] = x;
			chipY[i] = y;
			if (chipW[i] > 0)
				x += chipW[i] + CHIP_GAP;
		}
	}

	/** Draws the compact chips for the current pass. */
	private static void chips(final InfoHudConfig cfg) {
		final boolean place = !HudReadings.reduced;
		if (chip(POSITION)) { // Coordinates with the short cardinal, or the facing alone.
			if (place && cfg.position) chipWords(POSITION, Icon.LOCATION, iconInk, HudReadings.POSITION, TEXT,
					cfg.facing ? HudReadings.FACING_SHORT : null, MUTED, CHIP_PAD);
			else chipWords(POSITION, Icon.COMPASS, iconInk, HudReadings.FACING, TEXT, HudReadings.FACING_AXIS, MUTED, CHIP_PAD);
		}
		if (chip(BIOME)) chipWords(BIOME, Icon.TREE, iconInk, biomeShown, TEXT, null, 0, 0);
		if (chip(DIMENSION)) chipWords(DIMENSION, Icon.WORLD, iconInk, HudReadings.DIMENSION, TEXT, null, 0, 0);
		if (chip(FPS)) chipWords(FPS, fpsIcon(), fpsIconInk(), HudReadings.FPS, HudReadings.fpsInk, HudReadings.L_FPS, MUTED, GAP / 2);
		if (chip(NET)) chipWords(NET, netIcon(), netIconInk(), HudReadings.NET, HudReadings.netInk, HudReadings.L_MS, MUTED, GAP / 2);
		if (chip(RAM)) chipBar(RAM, Icon.UPG_MEMORY, InfoHud.RAM_BAR.value, InfoHud.RAM_GHOST.value, RAM_WARMTH.value, ramLevel);
		if (chip(VRAM)) chipBar(VRAM, Icon.GPU, InfoHud.VRAM_BAR.value, -1f, VRAM_WARMTH.value, vramLevel);
	}

	/** Opens chip {@code kind} for its pass. */
	private static boolean chip(final int kind) {
		final int w = chipW[kind];
		if (w <= 0) return false;
		if (pass == FILL) plate(chipX[kind], chipY[kind], w, CHIP_H, Math.min(2, radius));
		// Contents show once the chip has nearly reached its width.
		return w >= chipNeed[kind] - CHIP_GAP * 2;
	}

	private static void chipWords(final int kind, final Icon icon, final int iconInk, final Seg lead, final int k1,
			@Nullable final Seg tail, final int k2, final int gap) {
		final int x = chipX[kind], y = chipY[kind];
		if (pass == ICONS) icon(icon, x + CHIP_PAD, y + (CHIP_H - ICON) / 2, iconInk);
		else if (pass == WORDS) {
			final int start = x + CHIP_PAD + ICON + 3;
			word(lead, start, y + 3, k1);
			if (has(tail)) word(tail, start + lead.w + gap, y + 3, k2);
		}
	}

	private static void chipBar(final int kind, final Icon icon, final float fill, final float ghost,
			final float warmth, final int level) {
		final int x = chipX[kind], y = chipY[kind];
		if (pass == ICONS) barIcon(icon, x + CHIP_PAD, y + (CHIP_H - ICON) / 2, level);
		else if (pass == FILL) bar(x + CHIP_PAD + ICON + 3, y + (CHIP_H - BAR) / 2, MINI_BAR, BAR, fill, ghost, barInk(warmth));
	}
}
