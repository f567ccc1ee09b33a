package dev.galvimex.slate.menu.client.tablist;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.Fmt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_355;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_7532;
import net.minecraft.class_9013;
import net.minecraft.class_9015;
import net.minecraft.class_9022;
import net.minecraft.class_9025;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;

/**
 * The player list, redrawn from the state Minecraft itself keeps. One column for a short list,
 * more columns filling left before right for a long one; ping as bars, with the number beside them
 * when there is room; the objective's value as hearts or a number.
 */
public final class SlateTabList {

    /** Gap from the top of the screen. */
    private static final int TOP = 8;
    /** Smallest margin kept to either side, even on a very wide list. */
    private static final int MARGIN = 8;

    /**
     * Grid padding inside the plate; row inset; plate edge inset; heading height; heading text
     * offset; gap between title and count.
     */
    private static final int PAD = 4, IN = 5, EDGE = 9, HEAD_H = 20, HEAD_TEXT = 6, HEAD_GAP = 12;

    /**
     * Widest the title may take in the heading row before the count; beyond this it is truncated.
     */
    private static final int TITLE_MAX = 180;

    /**
     * Header and footer line height, the gap between those blocks and the rows, and the gap below
     * the heading and above the bottom edge.
     */
    private static final int LINE_H = 10, BLOCK_GAP = 4, FOOT = 4;

    /**
     * One rendered tab-list cell, already in text terms: the name is the server's own component;
     * the score is the formatted value, or {@code null} for a spectator or when there is none.
     */
    record Row(class_2561 name, class_2960 skin, boolean hat, boolean flipped,
               boolean spectator, boolean self, int ping, @Nullable class_2561 score) {
    }

    /** Which value column, if any. {@link #NONE} when there is no objective. */
    enum Score {NONE, HEARTS, NUMBER}

    /** The whole list, as drawn. */
    record Model(class_2561 title, int count, @Nullable class_2561 header,
                 @Nullable class_2561 footer, List<Row> rows, Score score) {
    }

    /** Row heights, roomiest first: the tallest that fits is used. */
    private static final int[] ROW_HEIGHTS = {12, 10, 9};

    /** The face: vanilla's own head size, and the gap before the name. */
    private static final int FACE = 8, FACE_GAP = 4;

    /** Heart sprite size. */
    private static final int HEART = 9;

    /** Between the fixed cells on one line. */
    private static final int GAP = 8;

    /** Between columns. */
    private static final int COL_GAP = 4;

    /** Narrowest cell worth adding a column for. */
    private static final int CELL_MIN = 96;

    /** Below this much name room, the ping number is dropped. */
    private static final int NAME_MIN = 60;

    /** Signal bars. */
    private static final int BARS = 5;

    /** Pixels the plate slides down as it fades in. */
    private static final int SLIDE = 4;

    /**
     * Drawn as two layers, the container first and the full heart over it.
     */
    private static final class_2960 HEART_CONTAINER =
            class_2960.method_60656("hud/heart/container");
    private static final class_2960 HEART_FULL =
            class_2960.method_60656("hud/heart/full");
    /** The game's own ping glyphs, by band; band 0 when there is none. */
    private static final class_2960[] PING = {
            class_2960.method_60656("icon/ping_unknown"),
            class_2960.method_60656("icon/ping_1"),
            class_2960.method_60656("icon/ping_2"),
            class_2960.method_60656("icon/ping_3"),
            class_2960.method_60656("icon/ping_4"),
            class_2960.method_60656("icon/ping_5")};

    /**
     * Fade from 0 to 1 over 100 ms; draw skips everything below 0.05, so the plate only appears
     * partway into the fade.
     */
    private static final Anim SHOWN = new Anim(1f, 100, Ease.OUT_CUBIC);

    /** Set once drawing has thrown: the game's own list is used for the rest of the session. */
    private static boolean failed;

    /** Whether we draw it at all: off by config, or once we have failed. */
    public static boolean active() {
        // The failure flag is checked first, so after a throw the config setting no longer matters
        // for the session.
        return !failed && SlateMenu.config().tabList;
    }

    /** Opening starts the fade from nothing rather than from wherever a closing one happened to be. */
    public static void opened() {
        // Snap then set: jumping to 0 and aiming for 1 restarts the fade from nothing.
        SHOWN.snap(0f);
        SHOWN.set(1f);
    }

    /**
     * Draw the list, or decline. {@code false} means declined or failed: the caller renders the
     * game's list itself this frame.
     */
    public static boolean render(class_332 g, class_355 overlay, List<class_640> players,
            @Nullable class_2561 header, @Nullable class_2561 footer,
            class_269 scoreboard, @Nullable class_266 objective) {
        // Declining here leaves the failure state untouched, so turning the option back on resumes
        // drawing.
        if (!active()) return false;

        try {
            draw(g, model(overlay, players, header, footer, scoreboard, objective), SHOWN.get());
            return true;
        } catch (RuntimeException e) {
            // Set before logging so that every later frame declines, even if the log call itself
            // throws.
            failed = true;
            // A throw can come between a face or sprite setting its tint and resetting it, so the
            // shader colour is put back before the game draws its own list.
            g.method_51422(1f, 1f, 1f, 1f);
            SlateMenu.LOGGER.error("[Slate Menu] the player list could not be drawn; "
                    + "the game's own is back for this session", e);
            return false;
        }
    }

    /** Adapt the game's state into the text model. */
    private static Model model(class_355 overlay, List<class_640> players, @Nullable class_2561 header,
            @Nullable class_2561 footer, class_269 scoreboard, @Nullable class_266 objective) {
        class_310 mc = class_310.method_1551();
        // Hearts only for the hearts render type; any other type shows a formatted number.
        Score score = objective == null ? Score.NONE
                : objective.method_1118() == class_274.class_275.field_1471
                        ? Score.HEARTS : Score.NUMBER;
        // The objective's own number format, or the theme's default when it sets none.
        class_9022 format = objective == null ? null : objective.method_55380(plainNumbers());
        // Null before a local player exists, so no row is marked as self.
        UUID self = mc.field_1724 == null ? null : mc.field_1724.method_5667();

        List<Row> rows = new ArrayList<>(players.size());
        for (class_640 info : players) {
            GameProfile profile = info.method_2966();
            boolean spectator = info.method_2958() == class_1934.field_9219;

            class_2561 value = null;
            // Spectators never get a value, which later keeps the score column narrower when only
            // spectators have one.
            if (objective != null && !spectator) {
                // A missing score reads as 0 hearts, while the number format is given the null and
                // handles it.
                class_9013 held = scoreboard.method_55430(class_9015.method_55420(profile), objective);
                value = score == Score.HEARTS
                        ? class_2561.method_43470(hearts(held == null ? 0 : held.method_55397()))
                        : class_9013.method_55398(held, format);
            }

            // With no entity in range the hat layer is shown and the head is not flipped.
            class_1657 player = mc.field_1687 == null ? null : mc.field_1687.method_18470(profile.getId());
            rows.add(new Row(
                    overlay.method_1918(info),
                    info.method_52810().comp_1626(),
                    player == null || player.method_7348(class_1664.field_7563),
                    player != null && class_922.method_38563(player),
                    spectator,
                    profile.getId().equals(self),
                    info.method_2959(),
                    value));
        }

        // Whichever of the two is higher: the connection's list or the rows shown.
        int listed = mc.field_1724 == null ? 0 : mc.field_1724.field_3944.method_45732().size();
        return new Model(title(), Math.max(listed, rows.size()), header, footer, rows, score);
    }

    private static class_2561 title() {
        class_310 mc = class_310.method_1551();
        // Singleplayer is named for the world; a server by its name, or its address unless hidden.
        String name = null;
        // Only with an integrated server running; otherwise the current server entry, if any, is
        // used.
        if (mc.method_1496() && mc.method_1576() != null) {
            name = mc.method_1576().method_27728().method_150();
        } else {
            class_642 server = mc.method_1558();
            if (server != null) {
                // A blank server name falls back to the address, unless the option hiding it is
                // on, in which case there is no name.
                name = server.field_3752 != null && !server.field_3752.isBlank() ? server.field_3752
                        : mc.field_1690.field_1815 ? null : server.field_3761;
            }
        }
        // A blank or missing name gives the translated default title.
        return name != null && !name.isBlank() ? class_2561.method_43470(name)
                : class_2561.method_43471("slate_menu.tablist.title");
    }

    /** The number style for a list that has none of its own; depends on the theme. */
    static class_9022 plainNumbers() {
        // The vanilla theme gets one of the game's number styles, every other theme the other.
        return Theme.current().isVanilla() ? (class_9022) class_9025.field_47568
                : (class_9022) class_9025.field_47566;
    }

    /** Hearts, halves shown: the string the icons stand for. Negative counts read as zero. */
    static String hearts(int points) {
        int half = Math.max(0, points);
        // The argument is half-hearts, so 7 gives "3.5" and 8 gives "4"; -3 gives "0".
        return half % 2 == 0 ? Integer.toString(half / 2) : half / 2 + ".5";
    }

    /** Draw a model. */
    static void draw(class_332 g, Model m, float alpha) {
        // Nearly transparent, so nothing is drawn at all; this also hides the first frames of the
        // fade.
        if (alpha < 0.05f) return;

        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        class_327 font = SlateDraw.font();

        List<Row> rows = m.rows();
        int n = rows.size();

        int sw = g.method_51421(), sh = g.method_51443();
        // At least 58 wide even on a screen narrower than the two margins.
        int plateMax = Math.max(58, sw - 2 * MARGIN);
        int gridMax = plateMax - 2 * PAD;

        // Measure everything before committing to a size: column width follows the longest name;
        // the score column exists, and is that wide, only when some row has one to show.
        int nameW = 0;
        int scoreW = 0;
        int pingW = 0;
        String[] pings = new String[n];
        for (int i = 0; i < n; i++) {
            Row r = rows.get(i);
            nameW = Math.max(nameW, font.method_27525(r.name()));
            if (r.score() != null) scoreW = Math.max(scoreW, font.method_27525(r.score()));
            // A negative ping has no number, but its bars are still drawn.
            if (r.ping() >= 0) {
                pings[i] = r.ping() + " ms";
                pingW = Math.max(pingW, font.method_1727(pings[i]));
            }
        }
        boolean hearts = m.score() == Score.HEARTS;
        // No column when there is no objective or every row's value is null, such as an
        // all-spectator list.
        int scoreCol = m.score() == Score.NONE || scoreW == 0 ? 0
                : GAP + scoreW + (hearts ? HEART + 2 : 0);

        // The bars are always there; the ping number costs a column that narrow rows have to afford.
        int barsW = van ? BARS * 2 : BARS + 4;
        class_2561 title = Fonts.heading(m.title());
        class_2561 count = class_2561.method_43469(
                m.count() == 1 ? "slate_menu.tablist.players.one" : "slate_menu.tablist.players",
                new Object[]{m.count()});
        int countW = font.method_27525(count);

        var header = wrap(font, m.header(), plateMax - 2 * EDGE);
        var footer = wrap(font, m.footer(), plateMax - 2 * EDGE);

        // The plate is at least as wide as the heading row (title and count) and every header and
        // footer line.
        int textW = Math.min(font.method_27525(title), TITLE_MAX) + HEAD_GAP + countW;
        for (var line : header) textW = Math.max(textW, font.method_30880(line));
        for (var line : footer) textW = Math.max(textW, font.method_30880(line));

        // Everything but the rows: heading, header and footer blocks, and the bottom gap.
        int chrome = HEAD_H + FOOT
                + (header.isEmpty() ? 0 : header.size() * LINE_H + BLOCK_GAP)
                + (footer.isEmpty() ? 0 : BLOCK_GAP + footer.size() * LINE_H)
                + FOOT;

        // Height left for rows once the top gap, bottom margin and chrome are taken.
        int room = sh - TOP - MARGIN - chrome;
        int closest = ROW_HEIGHTS[ROW_HEIGHTS.length - 1];
        // Rows per column at the smallest height, between 1 and 20, so a very short screen still
        // gets a row.
        int fit = class_3532.method_15340(room / closest, 1, 20);

        // How many columns: at most 20 rows per column, and more when the screen is short, as long
        // as the cells stay at least CELL_MIN wide.
        int readable = Math.max(1, (gridMax + COL_GAP) / (CELL_MIN + COL_GAP));
        // Never more than 20 per column; extra columns for a short screen stop at the readable
        // count. 45 players give 3 columns even if only 2 are readable.
        int cols = Math.max(1, Math.max(
                class_3532.method_38788(n, 20),
                Math.min(class_3532.method_38788(n, fit), readable)));
        int perCol = class_3532.method_38788(n, cols);
        int rowH = closest;
        // Tallest height at which every row of a column fits; if none does, the smallest is used
        // and the list runs past the room.
        for (int h : ROW_HEIGHTS) {
            if (perCol * h <= room) {
                rowH = h;
                break;
            }
        }

        // Inside a cell, right to left: ping bars, ping number, score. Every part keeps the width it
        // measured; the name takes what is left and truncates.
        int cellMax = (gridMax - (cols - 1) * COL_GAP) / cols;
        // The ping number is dropped when it would squeeze the names.
        boolean numbers = pingW > 0;
        int fixed = IN + FACE + FACE_GAP + IN + scoreCol + GAP + barsW
                + (numbers ? 3 + pingW : 0);
        // Ping numbers are dropped only when the name room would fall under the longest name or
        // 60, whichever is smaller.
        if (numbers && cellMax - fixed < Math.min(nameW, NAME_MIN)) {
            numbers = false;
            fixed -= 3 + pingW;
        }
        int gridWant = cols * (fixed + nameW) + (cols - 1) * COL_GAP;

        // Wide enough for the grid or the text, whichever is wider, but never past plateMax; the
        // cell then takes whatever the plate allows.
        int plateW = Math.min(plateMax, Math.max(gridWant + 2 * PAD, textW + 2 * EDGE));
        int cellW = (plateW - 2 * PAD - (cols - 1) * COL_GAP) / cols;
        int gridW = cols * cellW + (cols - 1) * COL_GAP;
        // Never negative, so truncation gets zero width rather than a negative one on a cramped
        // plate.
        int nameRoom = Math.max(0, cellW - fixed);

        int bodyH = perCol * rowH;
        int plateH = chrome + bodyH;

        int x = (sw - plateW) / 2;

        // Slides down into place as it fades in.
        int y = TOP - Math.round((1f - alpha) * SLIDE);
        // Rounding down the cell width can leave a few spare pixels, so the grid is centred within
        // the plate.
        int gridX = x + PAD + (plateW - 2 * PAD - gridW) / 2;
        int text = Colors.scaleAlpha(p.text(), alpha);
        int muted = Colors.scaleAlpha(van ? 0xFFC0C0C0 : p.textMuted(), alpha);

        if (van) {
            SlateDraw.rect(g, x, y, plateW, plateH, Colors.scaleAlpha(0x80000000, alpha));
        } else {
            SlateDraw.floatingPanel(g, x, y, plateW, plateH, alpha);
        }

        int left = x + EDGE;
        int right = x + plateW - EDGE;

        // The title gets what the count and gap leave over, which may be less than TITLE_MAX.
        g.method_51430(font, SlateDraw.truncate(title, right - left - countW - HEAD_GAP), left, y + HEAD_TEXT, text, van);
        g.method_51439(font, count, right - countW, y + HEAD_TEXT, muted, van);
        SlateDraw.hline(g, left, y + HEAD_H - 1, right - left,
                Colors.scaleAlpha(van ? 0x40FFFFFF : p.border(), alpha));

        int cy = y + HEAD_H + FOOT;
        for (var line : header) {
            g.method_51430(font, line, x + (plateW - font.method_30880(line)) / 2, cy, muted, van);
            cy += LINE_H;
        }
        if (!header.isEmpty()) cy += FOOT;

        // Every tint is alpha-scaled at draw time, like the palette text above.
        int cell = Colors.scaleAlpha(class_310.method_1551().field_1690.method_19344(0x20FFFFFF), alpha);
        int accent = van ? 0xFFFFFFFF : p.accent();
        int track = Colors.scaleAlpha(Colors.withAlpha(p.borderStrong(), 0x90), alpha);
        int mute = Colors.scaleAlpha(p.textDim(), alpha);

        // Content is centred in the row; the band reaches one pixel further each side when there is room.
        int pad = (rowH - FACE) / 2;
        // pad is 2 for the 12 high row, so the band grows to 10 there; 10 and 9 high rows get no
        // spill.
        int spill = pad >= 2 ? 1 : 0;
        for (int i = 0; i < n; i++) {
            Row r = rows.get(i);
            // Rows fill a column top to bottom before moving right: with perCol 15, row 16 opens
            // the second column.
            int cx = gridX + (i / perCol) * (cellW + COL_GAP);
            int ry = cy + (i % perCol) * rowH + pad;

            // Vanilla draws the game's background behind every row.
            if (van) SlateDraw.rect(g, cx, ry - spill, cellW, FACE + 2 * spill, cell);

            if (r.self()) {
                SlateDraw.hgradient(g, cx, ry - spill, cellW, FACE + 2 * spill,
                        Colors.scaleAlpha(Colors.withAlpha(accent, van ? 0x38 : 0x46), alpha),
                        Colors.withAlpha(accent, 0));
                SlateDraw.rect(g, cx, ry, 2, FACE, Colors.scaleAlpha(accent, alpha));
            }

            face(g, r.skin(), cx + IN, ry, r.hat(), r.flipped(),
                    r.spectator() ? alpha * 0.5f : alpha);

            g.method_51430(font, SlateDraw.truncate(r.name(), nameRoom), cx + IN + FACE + FACE_GAP, ry,
                    r.spectator() ? Colors.scaleAlpha(text, 0.56f) : text, van);

            // Columns are placed from the right edge leftwards, each moving rx past what it used.
            int rx = cx + cellW - IN - barsW;

            int lit = Fmt.pingBars(r.ping());
            // 4 to 5 bars count as good, 2 to 3 as warning, and fewer as danger.
            int quality = Colors.scaleAlpha(lit >= 4 ? p.success() : lit >= 2 ? p.warning() : p.danger(), alpha);
            if (van) {
                sprite(g, PING[lit], rx, ry, 10, FACE, alpha);
            } else if (lit == 0) {
                // No reading: every bar dim.
                bars(g, rx, ry, BARS, mute, mute);
            } else {
                bars(g, rx, ry, lit, quality, track);
            }

            if (numbers) {
                if (pings[i] != null) {
                    // Right-aligned against the bars; a good ping is drawn muted, not coloured.
                    g.method_51433(font, pings[i],
                            rx - 3 - font.method_1727(pings[i]), ry,
                            lit >= 4 ? muted : quality, van);
                }
                // The full ping column width is skipped even when this row has no number, so
                // scores stay lined up.
                rx -= 3 + pingW;
            }

            if (scoreCol > 0 && r.score() != null) {
                rx -= GAP;
                if (hearts) {
                    rx -= HEART;
                    // Both layers: the container behind the full heart.
                    sprite(g, HEART_CONTAINER, rx, ry - 1, HEART, HEART, alpha);
                    sprite(g, HEART_FULL, rx, ry - 1, HEART, HEART, alpha);
                    rx -= 2;
                }
                g.method_51439(font, r.score(), rx - font.method_27525(r.score()), ry, text, van);
            }
        }

        cy += bodyH;
        if (!footer.isEmpty()) cy += FOOT;
        for (var line : footer) {
            g.method_51430(font, line, x + (plateW - font.method_30880(line)) / 2, cy, muted, van);
            cy += LINE_H;
        }
    }

    /** Signal bars, short to tall, drawn as rectangles. */
    private static void bars(class_332 g, int x, int y, int lit, int on, int off) {
        for (int i = 0; i < BARS; i++) {
            int h = 3 + i;
            // Bars 3 to 7 high, bottom-aligned one pixel above the face's bottom edge.
            SlateDraw.rect(g, x + i * 2, y + FACE - 1 - h, 1, h, i < lit ? on : off);
        }
    }

    /** Wrap a block to the given width; nothing for a missing one. */
    private static List<class_5481> wrap(class_327 font, @Nullable class_2561 text, int width) {
        return text == null ? List.of() : font.method_1728(text, width);
    }

    private static void face(class_332 g, class_2960 skin, int x, int y, boolean hat, boolean flipped, float alpha) {
        // Blending has to be on for the alpha tint to fade the head, and the tint is reset
        // afterwards so later draws are unaffected.
        RenderSystem.enableBlend();
        g.method_51422(1f, 1f, 1f, alpha);
        class_7532.method_44445(g, skin, x, y, FACE, hat, flipped);
        g.method_51422(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private static void sprite(class_332 g, class_2960 sprite, int x, int y, int w, int h, float alpha) {
        RenderSystem.enableBlend();
        g.method_51422(1f, 1f, 1f, alpha);
        g.method_52706(sprite, x, y, w, h);
        g.method_51422(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private SlateTabList() {}
}
