package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/** Lays out and paints the look-at plate.
 *
 * <p>The content comes from {@link LookFacts}. The same rows are walked once to
 * measure and then once per layer: the fills, the words, the icons and the
 * effect sprites, so each texture is bound once per plate rather than once per
 * cell.
 *
 * <p>All state is static scratch, used on the client thread only. */
final class LookPlate {

    private LookPlate() {}

    // ===== The pass list =====

    private static final int MEASURE = 0;
    /**
     * The passes run in this order within one paint, so fills sit under words and words under
     * icons and sprites.
     */
    private static final int FILL = 1;
    private static final int WORDS = 2;
    private static final int ICONS = 3;
    private static final int EFFECTS = 4;

    /**
     * Indices into INK, which holds one slot per text color.
     */
    private static final int TEXT = 0;
    private static final int MUTED = 1;
    private static final int GOLD = 2;

    // ===== Geometry =====

    private static final int PAD = 5;

    /**
     * The well sits at the plate's top-left padding corner, and the portrait is drawn inside it.
     */
    static final int WELL_X = PAD;
    static final int WELL_Y = PAD;
    static final int WELL_W = 26;
    static final int WELL_H = 28;
    /** Gap between the well and the text column. */
    private static final int WELL_GAP = 5;

    private static final int ROW = 10;
    private static final int ICON = 8;
    /** Where text starts behind an icon. */
    private static final int TEXT_X = 11;

    private static final int BAR = 4;
    /**
     * A bar row is the 4-pixel bar plus 3 pixels of space below it.
     */
    private static final int BAR_ROW = BAR + 3;

    /**
     * Bounds on the text column. Narrow content still gets 72 pixels, and wider content is clamped
     * to 140, so rows that are too wide overrun the right-aligned parts.
     */
    private static final int COLUMN_MIN = 72;
    private static final int COLUMN_MAX = 140;

    /**
     * Effect sprites are 9 pixels wide and step 11 apart, which is the sprite plus this gap.
     */
    private static final int EFFECT = 9;
    private static final int EFFECT_GAP = 2;

    /** The absorption gold on themed plates. */
    private static final int ABSORPTION = 0xFFF0C44C;

    private static final int STEEL = 0xFFB4C0CC;
    /** The trailing part of the health bar on themed plates. */
    private static final int PALE = 0xFFF2EEE6;

    /** Measured outer size. Zero means nothing to show. */
    static int width;
    static int height;
    /** True when a portrait well is on the plate. */
    static boolean well;
    /** The column the last walk settled on: the bar's width and the edge the
     * rows right-align against. */
    private static int column;
    /** The widest row the last walk reported, before the clamp. */
    private static int need;

    // ===== Health animation =====

    private static final Glide FILLED = new Glide();
    /**
     * The trail lags behind the fill to show recent damage as a pale strip.
     */
    private static final Glide TRAIL = new Glide();

    /** Advances the health fill and its trailing bar once per frame. The trail
     * never sits below the fill. */
    static void step(float fillSpeed, float trailSpeed) {
        FILLED.to(LookFacts.health);
        float fill = FILLED.step(fillSpeed);
        TRAIL.to(LookFacts.health);
        // When health rises, the trail would trail below the fill, so it is pulled up to match it.
        if (TRAIL.step(trailSpeed) < fill) TRAIL.snap(fill);
    }

    /** Jumps both bars straight to the current health. */
    static void settle() {
        // Used when the target changes, so the bar doesn't animate from the previous mob's health.
        FILLED.snap(LookFacts.health);
        TRAIL.snap(LookFacts.health);
    }

    // ===== Pass state =====

    private static int pass;
    private static @Nullable class_332 graphics;
    private static @Nullable class_327 font;
    /** The vanilla theme: square corners, no border or shadow. */
    private static boolean vanilla;
    private static boolean portrait;

    private static int radius;

    private static final int[] INK = new int[3];
    private static int plateInk;
    private static int borderInk;
    private static int shadowInk;
    private static int wellInk;
    private static int wellEdge;
    private static int faceInk;
    private static int faceEdge;
    private static int trackInk;
    private static int healthInk;
    private static int paleInk;
    private static int steelInk;
    private static int iconInk;
    private static int iconShade;
    private static int spriteInk;

    /**
     * Every color is pre-scaled by fade here, so the passes draw with ready-made ARGB values. This
     * must be called before measure and paint.
     */
    static void begin(Theme theme, class_327 font, float fade) {
        LookPlate.font = font;
        vanilla = theme.isVanilla();
        radius = theme.radius();
        Palette p = theme.palette();
        if (vanilla) {
            INK[TEXT] = Colors.scaleAlpha(0xFFFFFFFF, fade);
            INK[MUTED] = Colors.scaleAlpha(0xFFB4B4B4, fade);
            INK[GOLD] = Colors.scaleAlpha(0xFFFFD75E, fade);
            plateInk = Colors.scaleAlpha(0x90000000, fade);
            // A zero alpha makes the border, chip edge and shadow draw nothing on the vanilla
            // theme.
            borderInk = faceEdge = shadowInk = 0;
            wellInk = Colors.scaleAlpha(0x78000000, fade);
            wellEdge = Colors.scaleAlpha(0x30FFFFFF, fade);
            faceInk = Colors.scaleAlpha(0x70000000, fade);
            trackInk = Colors.scaleAlpha(0x38FFFFFF, fade);
            healthInk = Colors.scaleAlpha(0xFFFF5555, fade);
            paleInk = Colors.scaleAlpha(0xFFFFFFFF, fade);
            steelInk = iconInk = Colors.scaleAlpha(0xFFDCDCDC, fade);
        } else {
            INK[TEXT] = Colors.scaleAlpha(p.text(), fade);
            INK[MUTED] = Colors.scaleAlpha(p.textMuted(), fade);
            INK[GOLD] = Colors.scaleAlpha(ABSORPTION, fade);
            plateInk = Colors.scaleAlpha(Colors.withAlpha(p.bg(), theme.translucentPanels() ? 196 : 236), fade);
            borderInk = Colors.scaleAlpha(p.border(), fade);
            shadowInk = Colors.scaleAlpha(p.shadow(), fade);
            wellInk = Colors.scaleAlpha(Colors.withAlpha(Colors.brighten(p.bg(), -0.4f), 255), fade);
            wellEdge = faceEdge = borderInk;
            faceInk = Colors.scaleAlpha(Colors.withAlpha(p.surface(), 255), fade);
            trackInk = Colors.scaleAlpha(Colors.withAlpha(p.text(), 42), fade);
            healthInk = Colors.scaleAlpha(Colors.withAlpha(p.danger(), 255), fade);
            paleInk = Colors.scaleAlpha(PALE, fade);
            steelInk = Colors.scaleAlpha(STEEL, fade);
            iconInk = Colors.scaleAlpha(p.textMuted(), fade);
        }
        // The shadow and sprite tint are the same on both themes and only follow the fade.
        iconShade = Colors.scaleAlpha(0xFF3A3A3A, fade);
        spriteInk = Colors.scaleAlpha(0xFFFFFFFF, fade);
    }

    // ===== The frame =====

    /** @param portrait whether a figure can be drawn for this target; the well
     * shows only when the config asks for portraits too. */
    static void measure(LookAtConfig cfg, boolean portrait) {
        // This also decides the text start in walk, so it must be set before the measure walk.
        LookPlate.portrait = cfg.portrait && portrait;
        pass = MEASURE;
        need = 0;
        column = COLUMN_MAX; // walked at the cap, so the measure sees the widest line
        walk(cfg);
        // cy ends just past the last row. Subtracting the top PAD leaves the content height, which
        // is 0 when no row showed.
        int content = cy - PAD;
        well = LookPlate.portrait;
        if (content <= 0 && !well) {
            width = height = 0;
            return;
        }
        // With no rows but a portrait, the column collapses to 0 and the plate is only the well.
        column = content <= 0 ? 0 : class_3532.method_15340(need, COLUMN_MIN, COLUMN_MAX);
        width = PAD + (well ? WELL_W : 0) + (well && content > 0 ? WELL_GAP : 0) + column + PAD;
        // The last row's spare space below its icon is trimmed. With ROW 10 and ICON 8, 1 pixel is
        // trimmed. Example: a name row (11) plus a vitals row (10) plus a bar row (7) gives
        // content 28, so the height is 5 + 27 + 5 = 37.
        height = PAD + Math.max(well ? WELL_H : 0, content - (ROW - (ICON + 1))) + PAD;
    }

    static void paint(class_332 g, LookAtConfig cfg) {
        graphics = g;
        // LookCanvas batches words, icons and sprites until end(). The finally block always
        // flushes it and drops the graphics reference, even if a pass throws.
        LookCanvas.begin(g);
        try {
            if (vanilla) {
                SlateDraw.rect(g, 0, 0, width, height, plateInk);
            } else {
                SlateDraw.shadow(g, 0, 0, width, height, shadowInk, radius);
                SlateDraw.pixelRound(g, 0, 0, width, height, plateInk, radius);
                SlateDraw.outline(g, 0, 0, width, height, borderInk, radius);
            }
            if (well) {
                int pr = vanilla ? 0 : 1;
                SlateDraw.pixelRound(g, PAD, PAD, WELL_W, WELL_H, wellInk, pr);
                SlateDraw.outline(g, PAD, PAD, WELL_W, WELL_H, wellEdge, pr);
            }
            pass = FILL;
            walk(cfg);
            pass = WORDS;
            walk(cfg);
            // The icon atlas is bound once for the whole icon pass.
            LookCanvas.texture(Icons.ATLAS);
            pass = ICONS;
            walk(cfg);
            // The sprite atlas is taken from the first effect. This assumes all effect sprites
            // share that atlas.
            if (cfg.effects && LookFacts.effects > 0 && LookFacts.EFFECT[0] != null) {
                LookCanvas.texture(LookFacts.EFFECT[0].method_45852());
                pass = EFFECTS;
                walk(cfg);
            }
        } finally {
            LookCanvas.end();
            graphics = null;
        }
    }

    // ===== The walker — the plate's one vertical layout =====

    private static int textX;
    private static int cy;

    /**
     * Every pass repeats the same sequence of row() calls, so the y positions match between
     * measuring and drawing. Any branch added here must call row() on every pass.
     */
    private static void walk(LookAtConfig cfg) {
        textX = PAD + (portrait ? WELL_W + WELL_GAP : 0);
        cy = PAD;

        headline(cfg);
        if (cfg.kind && has(LookFacts.KIND)) {
            if (pass == WORDS) word(LookFacts.KIND, textX, cy + 1, MUTED);
            row(LookFacts.KIND.w);
        }
        vitals(cfg);
        if (cfg.owner && LookFacts.tamed) {
            boolean named = has(LookFacts.OWNER);
            line(Icon.USER, named ? LookFacts.L_OWNER : LookFacts.L_TAMED, MUTED,
                    named ? LookFacts.OWNER : null, TEXT);
        }
        if (cfg.villager && has(LookFacts.VILLAGER)) line(Icon.STAR, LookFacts.VILLAGER, TEXT, null, TEXT);
        if (cfg.mount && LookFacts.mount) mount();
        if (cfg.effects && LookFacts.effects > 0) effects();
    }

    /**
     * need only ever grows during a walk. measure resets it before its walk.
     */
    private static void row(int w, int h) {
        if (w > need) need = w;
        cy += h;
    }

    private static void row(int w) { row(w, ROW); }

    private static boolean has(@Nullable Line line) {
        return line != null && !line.s.isEmpty();
    }

    private static void word(Line line, int x, int y, int ink) {
        int argb = INK[ink];
        // Alpha below 8 of 255 is skipped, so a faded-out plate issues no text draws.
        if (Colors.alpha(argb) < 8) return; // too faint to be worth a draw
        LookCanvas.word(font, line.seq, x, y, argb, vanilla);
    }

    private static void wordRight(Line line, int rightEdge, int y, int ink) {
        // The +1 puts the last glyph column on rightEdge itself.
        word(line, rightEdge - line.w + 1, y, ink);
    }

    /** On the vanilla theme an icon gets a dark copy one pixel down and right
     * behind it, as a shadow. */
    private static void icon(Icon icon, int x, int y, int argb) {
        if (vanilla) {
            LookCanvas.icon(icon, x + 1, y + 1, ICON,
                    Colors.scaleAlpha(iconShade, Colors.alpha(argb) / 255f));
        }
        LookCanvas.icon(icon, x, y, ICON, argb);
    }

    // ===== Flows — the same bodies visited every pass =====

    /** The headline row: the name, with the baby chip at the right edge of the
     * column. */
    private static void headline(LookAtConfig cfg) {
        boolean name = cfg.name && has(LookFacts.NAME);
        boolean baby = cfg.baby && LookFacts.baby && has(LookFacts.L_BABY);
        if (!name && !baby) return;
        int chipW = baby ? LookFacts.L_BABY.w + 5 : 0;
        // With no name, the chip starts the row. Otherwise it is right-aligned to the column edge.
        int chipX = name ? textX + column - chipW : textX;
        switch (pass) {
            case FILL -> {
                if (baby) {
                    int r = vanilla ? 0 : Math.min(2, radius);
                    SlateDraw.pixelRound(graphics, chipX, cy, chipW, ROW, faceInk, r);
                    SlateDraw.outline(graphics, chipX, cy, chipW, ROW, faceEdge, r);
                }
            }
            case WORDS -> {
                if (name) word(LookFacts.NAME, textX, cy + 1, TEXT);
                if (baby) word(LookFacts.L_BABY, chipX + 3, cy + 1, MUTED);
            }
            default -> {}
        }
        // The measured width is name, 4-pixel gap and chip. The row is one pixel taller than ROW
        // to give the chip's outline room.
        row((name ? LookFacts.NAME.w : 0) + (name && baby ? 4 : 0) + chipW, ROW + 1);
    }

    /** Health and armor: the numbers and their icons, the absorption after the
     * health number, and the health bar beneath while health shows. */
    private static void vitals(LookAtConfig cfg) {
        boolean hp = cfg.health && has(LookFacts.HEALTH);
        boolean arm = cfg.armor && has(LookFacts.ARMOR);
        if (!hp && !arm) return;

        boolean absorb = hp && has(LookFacts.ABSORPTION);
        // The health text reserves at least healthRoom, so the row width stays steady as the
        // digits change.
        int left = hp ? TEXT_X + Math.max(LookFacts.HEALTH.w, LookFacts.healthRoom)
                + (absorb ? 2 + LookFacts.ABSORPTION.w : 0) : 0;
        int right = arm ? ICON + 2 + LookFacts.ARMOR.w : 0;
        // Armor is right-aligned when health shares the row, and left-aligned when it is alone.
        int armX = hp ? textX + column - right : textX;

        switch (pass) {
            case WORDS -> {
                if (hp) {
                    word(LookFacts.HEALTH, textX + TEXT_X, cy + 1, TEXT);
                    if (absorb) word(LookFacts.ABSORPTION, textX + TEXT_X + LookFacts.HEALTH.w + 2, cy + 1, GOLD);
                }
                if (arm) word(LookFacts.ARMOR, armX + TEXT_X - 1, cy + 1, TEXT);
            }
            case ICONS -> {
                if (hp) icon(Icon.HEART_FILLED, textX, cy, healthInk);
                if (arm) icon(Icon.SHIELD, armX, cy, steelInk);
            }
            default -> {}
        }
        row(left + (hp && arm ? 6 : 0) + right);
        if (!hp) return;

        // The bar spans the full column, so widening the column also lengthens the bar.
        if (pass == FILL) bar(textX, cy + 1, column);
        row(0, BAR_ROW);
    }

    /** An icon followed by one or two words: the owner row and the villager row. */
    private static void line(Icon icon, Line a, int aInk, @Nullable Line b, int bInk) {
        if (pass == ICONS) icon(icon, textX, cy, iconInk);
        else if (pass == WORDS) {
            word(a, textX + TEXT_X, cy + 1, aInk);
            if (has(b)) word(b, textX + TEXT_X + a.w + 3, cy + 1, bInk);
        }
        row(TEXT_X + a.w + (has(b) ? 3 + b.w : 0));
    }

    /** The mount row: speed on the left, jump right-aligned. */
    private static void mount() {
        Line sp = LookFacts.SPEED, jp = LookFacts.JUMP;
        // The arrow icon sits TEXT_X to the left of the right-aligned jump text.
        int jx = textX + column - TEXT_X - jp.w + 1;
        if (pass == ICONS) {
            icon(Icon.UPG_SPEED, textX, cy, iconInk);
            icon(Icon.ARROW_UP, jx, cy, iconInk);
        } else if (pass == WORDS) {
            word(sp, textX + TEXT_X, cy + 1, TEXT);
            wordRight(jp, textX + column, cy + 1, TEXT);
        }
        row(TEXT_X + sp.w + 6 + TEXT_X + jp.w);
    }

    /** One sprite per effect, then the overflow label when there is one. */
    private static void effects() {
        int n = LookFacts.effects;
        if (pass == EFFECTS) {
            for (int i = 0; i < n; i++) {
                if (LookFacts.EFFECT[i] != null) {
                    // A null slot still takes its place in the row, so later sprites keep their
                    // 11-pixel slots.
                    LookCanvas.sprite(LookFacts.EFFECT[i], textX + i * 11, cy + 1, EFFECT, spriteInk);
                }
            }
        } else if (pass == WORDS && has(LookFacts.MORE)) {
            word(LookFacts.MORE, textX + n * 11 + 1, cy + 2, MUTED);
        }
        // The last sprite has no trailing gap. Example: 3 effects with no label gives 3·11 − 2 =
        // 31.
        row(n * 11 - EFFECT_GAP + (has(LookFacts.MORE) ? 3 + LookFacts.MORE.w : 0), 11);
    }

    // ===== The health bar =====

    /** Track, trailing drop, fill and absorption, in that order so each lands on
     * top of the one before. Themed plates cut the bar's corners by a pixel. */
    private static void bar(int x, int y, int w) {
        // A bar 2 pixels wide or less has no room for cut corners and is skipped.
        if (w <= 2) return;
        int cut = vanilla ? 0 : 1;
        piece(x, y, w, 0, w, cut, trackInk);
        float filled = class_3532.method_15363(FILLED.value, 0f, 1f);
        // Any positive health shows at least one pixel, so a mob isn't shown empty while it is
        // still alive.
        int fill = filled <= 0f ? 0 : Math.max(1, Math.round(w * filled));
        int trail = Math.round(w * class_3532.method_15363(TRAIL.value, 0f, 1f));
        if (trail > fill) piece(x, y, w, fill, trail, cut, paleInk);
        piece(x, y, w, 0, fill, cut, healthInk);
        // Absorption extends past the fill and is clamped to the bar's end.
        int absorb = Math.min(w, fill + Math.round(w * LookFacts.absorption));
        if (absorb > fill) piece(x, y, w, fill, absorb, cut, INK[GOLD]);
    }

    /** One span of the bar from a to b, with its corners cut by {@code cut}. */
    private static void piece(int x, int y, int w, int a, int b, int cut, int argb) {
        if (b <= a) return;
        SlateDraw.rect(graphics, x + a, y + cut, b - a, BAR - 2 * cut, argb);
        if (cut == 0) return;
        // The top and bottom strips stay clear of the first and last cut pixels. That is what
        // rounds the bar's ends.
        int sa = Math.max(a, cut), sb = Math.min(b, w - cut);
        if (sb > sa) {
            SlateDraw.rect(graphics, x + sa, y, sb - sa, cut, argb);
            SlateDraw.rect(graphics, x + sa, y + BAR - cut, sb - sa, cut, argb);
        }
    }
}
