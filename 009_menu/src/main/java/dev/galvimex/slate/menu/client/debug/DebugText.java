package dev.galvimex.slate.menu.client.debug;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_340;
import net.minecraft.class_3532;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * Lays out and draws the vanilla debug text as themed plates.
 *
 * <p>Lines that are exactly {@code "LABEL: value"} become aligned pairs; other lines stay text. An
 * underlined vanilla header becomes the title of its group, and known lines give their group a heading
 * with an icon. Too-wide lines wrap rather than clip.
 *
 * <p>Layout is measured in its own scaled pixels. When a column does not fit, the charts below it shrink
 * first, then the text, and only then does the column split into several plates side by side.
 */
final class DebugText {

    private DebugText() {}

    /** Most plates one column may split into. */
    private static final int MAX_PLATES = 6;

    /** Panel padding, plate stacking distance, and group rhythm, all in layout pixels. */
    static final int MARGIN = 4;
    static final int GAP = 4;
    private static final int PAD_X = 8;
    private static final int PAD_TOP = 7;
    private static final int PAD_BOTTOM = 6;
    private static final int LINE = 10;
    private static final int HEAD = 13;
    private static final int BREAK = 6;
    /** Height of the plain rule between groups that have no heading. */
    private static final int RULE_ONLY = 9;
    private static final int ICON = 8;
    private static final int ICON_GAP = 4;
    /** The gutter between a key and its value. */
    private static final int TAB_GAP = 10;
    /** Indent of wrapped continuation rows. */
    private static final int HANG = 8;

    /** Only a short label earns a column; a long head stays readable prose. */
    private static final int MAX_LABEL = 24;

    /** Line kinds. */
    private static final int BLANK = 0;
    private static final int PLAIN = 1;
    private static final int PAIR = 2;
    private static final int TITLE = 3;

    private static final String UNDERLINE = class_124.field_1073.toString();

    /** The keys whose values are drawn with full weight. */
    private static final List<String> STRONG =
            List.of("XYZ:", "Block:", "Facing:", "Biome:", "Client Light:", "Chunk-relative:");

    /** One line's identity is its source string; everything below it is derived and cached across
     * frames while the source stays the same. */
    private static final class Line {
        String source = "";
        int kind; // BLANK, PLAIN, PAIR or TITLE
        String label = "";
        String value = "";
        int labelW;
        int valueW;
        int width;
        boolean strong;
        boolean formatted;
        boolean lead;
        boolean quiet;
        boolean keyed; // a formatted line that still reads as "label: value"
        @Nullable
        String section;
        @Nullable
        class_5481 title;
        @Nullable
        Theme titleFor;
        /** Wrapped rows; null when the line fits its room. */
        @Nullable
        List<class_5481> wrapped;
        int wrapFor = -1;
        int wrapW;
        // Layout, written by {@link #layout} and read by {@link #paint}. A pair splits only when its
        // value fits or wrapping it still leaves room; {@code valueX} is then where the value starts,
        // each continuation row sitting under it.
        int plate;
        int y;
        int valueX;
        int rows;
        boolean pairSplit;
        boolean subject; // the first plain line under a title, drawn with full weight
    }

    /** One blank-separated group of lines and its laid-out geometry. */
    private static final class Section {
        int from;
        int to;
        boolean titled;
        boolean valueBelow;
        @Nullable
        Heading heading;
        int tab; // value column shared by this section's pairs
        int bodyH;
        // Layout, written by {@link #layout}.
        int plate;
        int y;
        boolean first;
    }

    private record Heading(class_5481 text, int width, Icon icon) {}

    /** One screen edge's retained layout. */
    private static final class Column {

        final boolean left;
        final ArrayList<Line> lines = new ArrayList<>();
        final ArrayList<Section> sections = new ArrayList<>();
        int count;
        int sectionCount;
        int plates;
        final int[] plateW = new int[MAX_PLATES];
        final int[] plateH = new int[MAX_PLATES];
        final int[] plateX = new int[MAX_PLATES];
        boolean fits;
        /** Width of the first plate in GUI-scaled pixels, and when it was drawn. */
        float drawnWidthPx;
        long drawnMs;

        Column(boolean left) {
            this.left = left;
        }
    }

    private static final Column LEFT = new Column(true);
    private static final Column RIGHT = new Column(false);

    /** Cached headings, rebuilt when the theme or language changes. */
    private static final Map<String, Heading> HEADINGS = new HashMap<>();
    @Nullable
    private static Theme headingsFor;
    @Nullable
    private static String headingsLanguage;

    /** Current text and chart scales, reset when the screen, scale or charts change. */
    private static double px = -1;
    private static double chartPx = -1;
    private static double lastGuiScale;
    private static int lastWidth;
    private static int lastHeight;
    private static int lastCharts;
    private static long lastDrawMs;

    /** Scale for the charts when they were shrunk to make room for the text. */
    static float chartScale() {
        double gs = class_310.method_1551().method_22683().method_4495();
        return chartPx <= 0.0 || gs <= 0.0 ? 1.0F : (float) Math.min(1.0, chartPx / gs);
    }

    private static double under(double pixels) {
        // Steps to the next whole pixel below: 3.5 gives 3.0, while an exact 3.0 gives 2.0, so
        // each shrink step always lowers the scale by at least one pixel.
        return pixels > Math.floor(pixels) ? Math.floor(pixels) : pixels - 1.0;
    }

    /**
     * Draw one edge column. The incoming list is never mutated.
     */
    static void draw(class_332 g, List<String> source, boolean left) {
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        Column c = left ? LEFT : RIGHT;
        read(c, source, font);

        // Fit before drawing: shrink the charts under the column first, then the text, down to half
        // the GUI scale; only then split the column into several plates, and only if they still leave
        // room for the other column.
        double gs = Math.max(1.0, mc.method_22683().method_4495());
        int gw = g.method_51421();
        int gh = g.method_51443();
        class_340 overlay = mc.method_53526();
        boolean frames = overlay.method_56829();
        boolean network = overlay.method_53538();
        int charts = (frames ? 1 : 0) | (network ? 2 : 0);
        // On the left edge the network chart counts only when method_1542 is false; on the right
        // edge either chart counts.
        boolean chartUnder = left ? frames || (network && !mc.method_1542()) : frames || network;
        long now = Clock.nowMs();
        // The scales start again from the GUI scale when nothing was drawn for 400 ms or the
        // screen, scale or charts changed; otherwise the shrunk scale carries over from the
        // previous frame, so each frame only shrinks further.
        if (px <= 0 || now - lastDrawMs > 400L || gs != lastGuiScale || gw != lastWidth || gh != lastHeight || charts != lastCharts) {
            px = gs;
            chartPx = gs;
            lastGuiScale = gs;
            lastWidth = gw;
            lastHeight = gh;
            lastCharts = charts;
        }
        lastDrawMs = now;
        // The text never shrinks below half the GUI scale, rounded up and at least 1; with a GUI
        // scale of 3 that is 2.
        double least = Math.max(1.0, Math.ceil(gs / 2.0));
        // The charts may shrink to at most scale 2, or to the text's floor if that is lower.
        double chartLeast = Math.min(2.0, least);
        int vw;
        while (true) {
            // The screen size in layout pixels at the current scale. The small epsilon keeps an
            // exact ratio such as 3/3 from flooring one pixel short through rounding error.
            vw = (int) Math.floor(gw * gs / px + 1.0E-3);
            int vh = (int) Math.floor(gh * gs / px + 1.0E-3);
            // Room kept under the column for the charts: 102 chart pixels converted to layout
            // pixels, so it shrinks as chartPx falls below px.
            int chartRoom = chartUnder ? class_3532.method_15384(102.0 * chartPx / px) : 0;
            int inner = innerMax(c, vw, now);
            int avail = vh - PAD_X - chartRoom;
            layout(c, font, inner, avail, false);
            if (c.fits) {
                break;
            }
            if (chartUnder && chartPx > chartLeast) {
                chartPx = under(chartPx);
                continue;
            }
            if (px > least) {
                px = under(px);
                chartPx = Math.min(chartPx, px);
                continue;
            }
            // Only after both scales reach their floors is a multi-plate layout tried, and it is
            // kept only if the plates, their gaps and the other column still fit across the
            // screen; otherwise the single overflowing plate stays.
            layout(c, font, inner, avail, true);
            int across = PAD_X + (c.plates - 1) * MARGIN + GAP + otherWidth(c, vw, now);
            for (int i = 0; i < c.plates; i++) {
                across += c.plateW[i];
            }
            if (across > vw) {
                layout(c, font, inner, avail, false);
            }
            break;
        }
        place(c, vw);
        // Stored in GUI-scaled pixels so the other column, which may be drawn at a different
        // scale, can convert it back with its own px.
        c.drawnWidthPx = (float) (c.plates > 0 ? c.plateW[0] * px : 0);
        c.drawnMs = now;

        float s = (float) (px / gs);
        // The pose push and pop are paired in finally, so an exception in paint cannot leave the
        // scale applied to later drawing.
        g.method_51448().method_22903();
        try {
            if (s != 1f) {
                g.method_51448().method_22905(s, s, 1.0F);
            }
            paint(g, c, font);
        } finally {
            g.method_51448().method_22909();
        }
    }

    /** The widest the text may be: at least a share of the screen, otherwise what is left beside the
     * other column, and never more than the screen or the column's upper share. */
    private static int innerMax(Column c, int vw, long now) {
        // Room for the plate chrome: twice PAD_X (16) plus the 2-pixel right inset used by place.
        int chrome = 18;
        int whole = vw - 2 * MARGIN - chrome;
        int beside = vw - 2 * MARGIN - GAP - otherWidth(c, vw, now) - chrome;
        // The left column is guaranteed at least 40% of the screen and the right column 30%, even
        // when the other column claims more. With vw 480 the left least is 192 - 18 = 174.
        int least = Math.round(vw * (c.left ? 0.40F : 0.30F)) - chrome;
        int most = Math.round(vw * (c.left ? 0.50F : 0.44F)) - chrome;
        // The result is never below 60, even on a screen narrower than that.
        return Math.max(60, Math.min(Math.min(whole, most), Math.max(least, beside)));
    }

    /** The opposite column's width as last drawn. If it has not been drawn recently, assume it takes
     * 42% of the screen. */
    private static int otherWidth(Column c, int vw, long now) {
        Column other = c.left ? RIGHT : LEFT;
        // A width older than 400 ms is treated as stale, so a column that stopped drawing no
        // longer reserves space.
        return now - other.drawnMs < 400L ? class_3532.method_15384(other.drawnWidthPx / px) : Math.round(vw * 0.42F);
    }

    private static void read(Column c, List<String> source, class_327 font) {
        int n = source.size();
        // Line objects are reused by index and never removed; count marks how many are live, so
        // caches survive from frame to frame.
        while (c.lines.size() < n) {
            c.lines.add(new Line());
        }
        c.count = n;
        for (int i = 0; i < n; i++) {
            String s = source.get(i);
            Line line = c.lines.get(i);
            String text = s == null ? "" : s;
            // A line is parsed again only when its text changes, which keeps the wrap and width
            // caches across frames.
            if (!line.source.equals(text)) {
                parse(line, text, font);
            }
        }
    }

    private static void parse(Line line, String s, class_327 font) {
        line.source = s;
        line.label = "";
        line.value = "";
        // Every derived field is reset first, because a reused Line may still hold values from a
        // different earlier string.
        line.strong = line.lead = line.quiet = line.keyed = false;
        line.title = null;
        line.titleFor = null;
        line.wrapped = null;
        line.wrapFor = -1;
        line.valueW = 0;
        line.labelW = 0;
        if (s.isEmpty()) {
            line.kind = BLANK;
            line.width = 0;
            line.section = null;
            line.formatted = false;
            return;
        }
        line.kind = PLAIN;
        // A section sign marks legacy formatting codes. Such lines are never split into pairs,
        // because their label and value positions differ from the drawn text.
        line.formatted = s.indexOf('\u00a7') >= 0;
        String plain = line.formatted ? stripped(s) : s;
        line.section = known(plain);
        // keyed only changes the ink: a formatted "label: value" line is drawn in the label ink.
        line.keyed = line.formatted && plain.indexOf(": ") > 0;
        if (s.startsWith(UNDERLINE)) {
            // An underlined vanilla header; it becomes the title of its group.
            int at = plain.indexOf(": ");
            line.kind = TITLE;
            line.label = at > 0 ? plain.substring(0, at) : plain;
            line.value = at > 0 ? plain.substring(at + 2).trim() : "";
            line.valueW = font.method_1727(line.value);
        } else if (!line.formatted) {
            int at = s.indexOf(": ");
            // A pair needs a label of 2 to 24 characters before exactly one ": ", starting with a
            // letter and made only of letters, digits, space, '-', '_' or '.', with a non-blank
            // value after it. For example, "XYZ: 1 2 3" qualifies, but "a: b: c" does not.
            if (at >= 2 && at <= MAX_LABEL && s.indexOf(": ", at + 2) < 0 && labelLike(s, at) && at + 2 < s.length() && !s.substring(at + 2).isBlank()) {
                line.kind = PAIR;
                // The label keeps its colon so it can match the STRONG keys, such as "Block:".
                line.label = s.substring(0, at + 1);
                line.value = s.substring(at + 2).trim();
                line.labelW = font.method_1727(line.label);
                line.valueW = font.method_1727(line.value);
                line.strong = STRONG.contains(line.label);
            } else if (frameRateLead(s) > 0) {
                line.lead = true;
                int fps = frameRateLead(s);
                line.label = s.substring(0, fps);
                line.value = s.substring(fps);
                line.labelW = font.method_1727(line.label);
            } else if (s.startsWith("Minecraft ")) {
                line.strong = true;
            } else {
                // Text that has a colon but is no pair, or a '#' line, is drawn muted.
                line.quiet = at >= 0 || s.charAt(0) == '#';
            }
        }
        // Measured from the source as drawn.
        line.width = font.method_1727(s);
    }

    /** Strips legacy formatting codes, falling back to the source. */
    private static String stripped(String s) {
        String plain = class_124.method_539(s);
        return plain == null ? s : plain;
    }

    private static boolean labelLike(String s, int end) {
        if (!Character.isLetter(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < end; i++) {
            char ch = s.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != ' ' && ch != '-' && ch != '_' && ch != '.') {
                return false;
            }
        }
        return true;
    }

    private static int frameRateLead(String s) {
        int i;
        // Reads up to 6 leading digits; "144 fps T: 60" returns 3 + 4 = 7, the end of " fps".
        for (i = 0; i < s.length() && i < 6 && Character.isDigit(s.charAt(i)); i++) {
        }
        return i > 0 && s.startsWith(" fps", i) ? i + 4 : 0;
    }

    @Nullable
    private static String known(String s) {
        if (s.startsWith("Minecraft ")) {
            return "game";
        }
        if (s.startsWith("XYZ: ") || s.startsWith("Chunk-relative: ")) {
            return "position";
        }
        if (s.startsWith("Debug charts: ") || s.startsWith("For help: ")) {
            return "keys";
        }
        if (s.startsWith("Java: ")) {
            return "java";
        }
        if (s.startsWith("CPU: ")) {
            return "processor";
        }
        if (s.startsWith("Display: ")) {
            return "graphics";
        }
        return null;
    }

    private static Icon iconOf(String key) {
        return switch (key) {
            case "game" -> Icon.WORLD;
            case "position" -> Icon.LOCATION;
            case "keys" -> Icon.KEYBOARD;
            case "java" -> Icon.UPG_MEMORY;
            case "processor" -> Icon.CHIP;
            case "graphics" -> Icon.GPU;
            default -> Icon.INFO;
        };
    }

    /** Icon for a titled group, chosen by what its title targets. */
    private static Icon iconOfTitle(String label) {
        if (label.endsWith("Block")) {
            return Icon.BLOCK;
        }
        if (label.endsWith("Entity")) {
            return Icon.USER;
        }
        return Icon.EYE;
    }

    private static Heading heading(String key, class_327 font) {
        Theme theme = DebugRestyle.theme();
        String language = class_310.method_1551().method_1526().method_4669();
        // The cache is keyed by theme identity and language code, since both change the heading's
        // style and translated text.
        if (headingsFor != theme || !language.equals(headingsLanguage)) {
            HEADINGS.clear();
            headingsFor = theme;
            headingsLanguage = language;
        }
        Heading h = HEADINGS.get(key);
        if (h == null) {
            class_5481 text = class_2561.method_43471("slate_infohud.debug.heading." + key)
                    .method_27696(theme.headingStyle()).method_30937();
            h = new Heading(text, font.method_30880(text), iconOf(key));
            HEADINGS.put(key, h);
        }
        return h;
    }

    private static class_5481 title(Line line) {
        Theme theme = DebugRestyle.theme();
        // title also overwrites labelW with the styled title's width, which layout and paint then
        // use for the title's row.
        if (line.title == null || line.titleFor != theme) {
            line.title = class_2561.method_43470(line.label).method_27696(theme.headingStyle()).method_30937();
            line.titleFor = theme;
            line.labelW = class_310.method_1551().field_1772.method_30880(line.title);
        }
        return line.title;
    }

    private static Section section(Column c, int index) {
        // Sections, like lines, are pooled by index and never shrink; sectionCount marks how many
        // are in use.
        while (c.sections.size() <= index) {
            c.sections.add(new Section());
        }
        return c.sections.get(index);
    }

    /** Split the lines into sections, measure wrapping at this room, and stack the sections into plates. */
    private static void layout(Column c, class_327 font, int innerMax, int avail, boolean flow) {
        int count = 0;
        int i = 0;
        while (i < c.count) {
            while (i < c.count && c.lines.get(i).kind == BLANK) {
                i++;
            }
            if (i >= c.count) {
                break;
            }
            Section s = section(c, count++);
            s.from = i;
            while (i < c.count && c.lines.get(i).kind != BLANK) {
                i++;
            }
            s.to = i;
        }
        c.sectionCount = count;
        for (int k = 0; k < count; k++) {
            Section s = c.sections.get(k);
            Line head = c.lines.get(s.from);
            s.titled = false;
            s.valueBelow = false;
            s.heading = null;
            if (head.kind == TITLE) {
                title(head);
                int words = ICON + ICON_GAP + head.labelW;
                // A title too wide for the room is not treated as a title; its section falls back
                // to a heading or to plain lines.
                s.titled = words <= innerMax;
                // A long value takes its own rows under the head rather than stretching the plate sideways.
                s.valueBelow = s.titled && !head.value.isEmpty() && words + 6 + head.valueW > innerMax;
            }
            if (s.valueBelow) {
                int room = innerMax - PAD_X - ICON_GAP;
                if (head.valueW <= room) {
                    head.wrapped = null;
                    head.wrapFor = -1;
                    head.rows = 1;
                } else {
                    // Negative keys mark value wraps, so they never reuse a cache filled from
                    // wrapping the whole line at the same room.
                    wrapTo(head, font, head.value, room, -room, 0);
                }
            }
            if (!s.titled) {
                for (int r = s.from; r < s.to; r++) {
                    String key = c.lines.get(r).section;
                    if (key != null) {
                        s.heading = heading(key, font);
                        break;
                    }
                }
            }
            int tab = 0;
            // Labels wider than 42% of the room are left out of the shared column and sit at their
            // own label width plus the gap.
            int tabMax = Math.round(innerMax * 0.42F);
            for (int r = s.from; r < s.to; r++) {
                Line line = c.lines.get(r);
                if (line.kind == PAIR && line.labelW + TAB_GAP <= tabMax) {
                    tab = Math.max(tab, line.labelW + TAB_GAP);
                }
            }
            s.tab = tab;
            int body = s.valueBelow ? head.rows * LINE : 0;
            for (int r = s.titled ? s.from + 1 : s.from; r < s.to; r++) {
                Line line = c.lines.get(r);
                line.subject = s.titled && r == s.from + 1 && line.kind == PLAIN;
                wrap(line, font, innerMax, tab);
                body += line.rows * LINE;
            }
            s.bodyH = body;
        }

        // Stack sections into plates, opening a new plate when the next section or line would overflow
        // the room; the last allowed plate takes whatever remains.
        int room = flow ? Math.max(40, avail) : Integer.MAX_VALUE / 2;
        int plate = 0;
        int y = PAD_TOP;
        boolean empty = true;
        for (int p = 0; p < MAX_PLATES; p++) {
            c.plateW[p] = 0;
            c.plateH[p] = 0;
        }
        for (int k = 0; k < count; k++) {
            Section s = c.sections.get(k);
            boolean worded = s.titled || s.heading != null;
            // A new plate opens only if the section's head and whole body would overflow, the
            // current plate is not empty, and another plate is still allowed; the last plate takes
            // any overflow.
            if (!empty && plate + 1 < MAX_PLATES && y + (worded ? BREAK + HEAD : RULE_ONLY) + s.bodyH + PAD_BOTTOM > room) {
                c.plateH[plate] = y + PAD_BOTTOM;
                plate++;
                y = PAD_TOP;
                empty = true;
            }
            // The first section on a plate gets no rule or break above it.
            int lead = empty || !worded ? 0 : BREAK;
            int headH = worded ? HEAD : (empty ? 0 : RULE_ONLY);
            s.plate = plate;
            s.first = empty;
            s.y = y + lead;
            y += lead + headH;
            empty = false;
            if (s.titled) {
                Line head = c.lines.get(s.from);
                c.plateW[plate] = Math.max(c.plateW[plate],
                        ICON + ICON_GAP + head.labelW
                                + (head.value.isEmpty() || s.valueBelow ? 0 : 6 + head.valueW)
                                + ICON + PAD_X);
                if (s.valueBelow) {
                    head.plate = plate;
                    head.y = y;
                    y += head.rows * LINE;
                    c.plateW[plate] = Math.max(c.plateW[plate],
                            ICON + ICON_GAP + (head.wrapped == null ? head.valueW : head.wrapW));
                }
            } else if (s.heading != null) {
                c.plateW[plate] = Math.max(c.plateW[plate],
                        ICON + ICON_GAP + s.heading.width() + ICON + PAD_X);
            }
            // A titled section's first line is its title, so its body starts one line later.
            for (int r = s.titled ? s.from + 1 : s.from; r < s.to; r++) {
                Line line = c.lines.get(r);
                int h = line.rows * LINE;
                // A single section can also break between lines, but never before the first line
                // on a plate, so an oversized line cannot loop forever onto empty plates.
                if (y + h + PAD_BOTTOM > room && y > PAD_TOP && plate + 1 < MAX_PLATES) {
                    c.plateH[plate] = y + PAD_BOTTOM;
                    plate++;
                    y = PAD_TOP;
                }
                line.plate = plate;
                line.y = y;
                y += h;
                c.plateW[plate] = Math.max(c.plateW[plate], extent(line));
            }
        }
        // The last line's 2 pixels of trailing slack are trimmed from the final plate's height.
        c.plateH[plate] = y - 2 + PAD_BOTTOM;
        c.plates = count == 0 ? 0 : plate + 1;
        // Fits only as a single plate within avail; a flowed multi-plate layout never counts as
        // fitting.
        c.fits = plate == 0 && c.plateH[0] <= avail;
        for (int p = 0; p < c.plates; p++) {
            // The content width is capped at the room before the padding is added, so the hanging
            // indent cannot widen a plate past innerMax.
            c.plateW[p] = Math.min(innerMax, c.plateW[p]) + 2 * PAD_X;
        }
    }

    private static int extent(Line line) {
        if (line.kind == PAIR && line.pairSplit) {
            return line.valueX + (line.wrapped == null ? line.valueW : line.wrapW);
        }
        return line.wrapped == null ? line.width : line.wrapW;
    }

    private static void wrap(Line line, class_327 font, int innerMax, int tab) {
        line.rows = 1;
        line.pairSplit = false;
        if (line.kind == PAIR) {
            // valueX is the shared tab, or this label's own width plus the gap when the label was
            // too wide for the tab.
            line.valueX = line.labelW + TAB_GAP <= tab ? tab : line.labelW + TAB_GAP;
            int room = innerMax - line.valueX;
            if (line.valueW <= room) {
                line.pairSplit = true;
                line.wrapped = null;
                line.wrapFor = -1;
                return;
            }
            // Values are wrapped in their own column only when at least 70 pixels are left;
            // otherwise the whole line wraps as text.
            if (room >= 70) {
                line.pairSplit = true;
                wrapTo(line, font, line.value, room, -room, 0);
                return;
            }
        }
        if (line.width <= innerMax) {
            line.wrapped = null;
            line.wrapFor = -1;
            return;
        }
        // Keyed by the full room; value wraps use negative keys so the two never collide.
        wrapTo(line, font, line.source, Math.max(40, innerMax - HANG), innerMax, HANG);
    }

    private static void wrapTo(Line line, class_327 font, String text, int width, int key, int hang) {
        if (line.wrapped == null || line.wrapFor != key) {
            line.wrapped = font.method_1728(class_5348.method_29430(text), width);
            line.wrapFor = key;
            int widest = 0;
            for (int i = 0; i < line.wrapped.size(); i++) {
                // Every row after the first counts the hang, so wrapW is the true drawn extent.
                widest = Math.max(widest, font.method_30880(line.wrapped.get(i)) + (i == 0 ? 0 : hang));
            }
            line.wrapW = widest;
        }
        // At least one row, even when wrapping produced none, as for empty text.
        line.rows = Math.max(1, line.wrapped.size());
    }

    /** Place the plates side by side. Left grows right; right grows left. */
    private static void place(Column c, int vw) {
        // The right column starts 2 pixels further in from the screen edge than the left column.
        int x = c.left ? MARGIN : vw - MARGIN - 2;
        for (int p = 0; p < c.plates; p++) {
            if (c.left) {
                c.plateX[p] = x;
                x += c.plateW[p] + MARGIN;
            } else {
                x -= c.plateW[p];
                c.plateX[p] = x;
                x -= MARGIN;
            }
        }
    }

    private static void paint(class_332 g, Column c, class_327 font) {
        if (c.plates == 0) {
            return;
        }
        Theme t = DebugRestyle.theme();
        Palette p = t.palette();
        int radius = t.radius();
        int fill = Colors.withAlpha(p.bg(), t.translucentPanels() ? 226 : 246);
        int rule = p.border();
        int top = MARGIN;

        for (int i = 0; i < c.plates; i++) {
            int x = c.plateX[i];
            int w = c.plateW[i];
            int h = c.plateH[i];
            SlateDraw.shadow(g, x, top, w, h, Colors.scaleAlpha(p.shadow(), 0.7F), radius);
            SlateDraw.pixelRound(g, x, top, w, h, fill, radius);
            SlateDraw.outline(g, x, top, w, h, p.border(), radius);
        }
        for (int k = 0; k < c.sectionCount; k++) {
            Section s2 = c.sections.get(k);
            int x = c.plateX[s2.plate] + PAD_X;
            int right = c.plateX[s2.plate] + c.plateW[s2.plate] - PAD_X;
            if (s2.titled) {
                Line head = c.lines.get(s2.from);
                int from = x + ICON + ICON_GAP + head.labelW
                        + (head.value.isEmpty() || s2.valueBelow ? 0 : 6 + head.valueW) + 6;
                SlateDraw.hline(g, from, top + s2.y + 4, right - from, rule);
            } else if (s2.heading != null) {
                int from = x + ICON + ICON_GAP + s2.heading.width() + 6;
                SlateDraw.hline(g, from, top + s2.y + 4, right - from, rule);
            } else if (!s2.first) {
                // An open rule between headerless groups.
                SlateDraw.hline(g, x, top + s2.y + 4 - 2, right - x, rule);
            }
        }
        int mark = p.accentInk();
        for (int k = 0; k < c.sectionCount; k++) {
            Section s2 = c.sections.get(k);
            int x = c.plateX[s2.plate] + PAD_X;
            if (s2.titled) {
                Icons.draw(g, iconOfTitle(c.lines.get(s2.from).label), x, top + s2.y, ICON, mark);
            } else if (s2.heading != null) {
                Icons.draw(g, s2.heading.icon(), x, top + s2.y, ICON, mark);
            }
        }

        int headInk = p.text();
        int labelInk = p.textMuted();
        int valueInk = Colors.lerp(p.textMuted(), p.text(), 0.6F);
        int quietInk = Colors.lerp(p.textDim(), p.textMuted(), 0.45F);
        int strongInk = p.text();
        for (int k = 0; k < c.sectionCount; k++) {
            Section s2 = c.sections.get(k);
            // The plate insets PAD_X and the icon pushes the heading another ICON + ICON_GAP.
            int x = c.plateX[s2.plate] + PAD_X + ICON + ICON_GAP;
            if (s2.titled) {
                Line head = c.lines.get(s2.from);
                g.method_51430(font, title(head), x, top + s2.y + 1, headInk, false);
                if (s2.valueBelow) {
                    if (head.wrapped == null) {
                        g.method_51433(font, head.value, x, top + head.y, labelInk, false);
                    } else {
                        for (int w = 0; w < head.wrapped.size(); w++) {
                            g.method_51430(font, head.wrapped.get(w), x, top + head.y + w * LINE, labelInk, false);
                        }
                    }
                } else if (!head.value.isEmpty()) {
                    g.method_51433(font, head.value, x + head.labelW + 6, top + s2.y + 1, labelInk, false);
                }
            } else if (s2.heading != null) {
                g.method_51430(font, s2.heading.text(), x, top + s2.y + 1, headInk, false);
            }
            for (int r = s2.titled ? s2.from + 1 : s2.from; r < s2.to; r++) {
                Line line = c.lines.get(r);
                int lx = c.plateX[line.plate] + PAD_X;
                int ly = top + line.y;
                if (line.kind == PAIR && line.pairSplit) {
                    g.method_51433(font, line.label, lx, ly, labelInk, false);
                    int ink = line.strong ? strongInk : valueInk;
                    if (line.wrapped == null) {
                        g.method_51433(font, line.value, lx + line.valueX, ly, ink, false);
                    } else {
                        for (int w = 0; w < line.wrapped.size(); w++) {
                            g.method_51430(font, line.wrapped.get(w), lx + line.valueX, ly + w * LINE, ink, false);
                        }
                    }
                } else {
                    int ink = line.strong || line.subject ? strongInk
                            : line.quiet ? quietInk : line.keyed ? labelInk : valueInk;
                    if (line.wrapped != null) {
                        // Continuation rows hang under the first.
                        for (int w = 0; w < line.wrapped.size(); w++) {
                            g.method_51430(font, line.wrapped.get(w), lx + (w == 0 ? 0 : HANG), ly + w * LINE, ink, false);
                        }
                    } else if (line.lead) {
                        g.method_51433(font, line.label, lx, ly, strongInk, false);
                        g.method_51433(font, line.value, lx + line.labelW, ly, valueInk, false);
                    } else {
                        g.method_51433(font, line.source, lx, ly, ink, false);
                    }
                }
            }
        }
    }
}
