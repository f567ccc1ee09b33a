package dev.galvimex.slate.core.compat.journeymap;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_5251;
import net.minecraft.class_5481;

/**
 * Slate's drawing for JourneyMap's screens: buttons, veils, bars, tooltips, text colours,
 * menus, tabs, rows and sliders, all in the current theme's palette.
 */
public final class JourneyMapDraw {

    /** Gap between labels, in GUI pixels. */
    public static final double LABEL_PAD = 2.0;

    private JourneyMapDraw() {}

    // ---- the toolbar button ----

    /**
     * A toolbar button drawn through {@link ReskinDraw#button}, one pixel inside the box and
     * pushed down by the press, with a short accent bar at the bottom when it is toggled on.
     *
     * @return how far the face was pushed down.
     */
    public static int toolbarButton(class_332 g, class_339 widget, int bx, int by, int bw, int bh,
                                    boolean on) {
        float hover = ReskinDraw.hover(widget);
        float press = ReskinDraw.press(widget);
        // Press is rounded to whole pixels, so a partly pressed button shifts by 0 or 1 and the
        // caller can move its icon by the same amount.
        int nudge = Math.round(press);
        int x = bx + 1;
        int y = by + 1 + nudge;
        int w = bw - 2;
        int h = bh - 2;

        ReskinDraw.button(g, widget, x, y, w, h, hover, press);

        if (on && widget.field_22763) {
            // The bar is a third of the face, but at least 6 pixels; a 30 pixel face gets a 10
            // pixel bar centred at x + 10.
            int bar = Math.max(6, w / 3);
            SlateDraw.rect(g, x + (w - bar) / 2, y + h - 3, bar, 1,
                    Theme.current().palette().accentInk());
        }
        return nudge;
    }

    // ---- the veil ----

    /**
     * Whether a gradient is JourneyMap's dark veil behind a dialog.
     *
     * @param startColor the gradient's top colour.
     * @param endColor the gradient's bottom colour.
     */
    public static boolean isVeil(int startColor, int endColor) {
        // Matched by exact colour pair; any other gradient is left as drawn.
        return startColor == 0xc0101010 && endColor == 0xd0101010;
    }

    /**
     * Draws the veil as the theme's background at a fixed alpha.
     *
     * @param x screen x.
     * @param y screen y.
     * @param w width, GUI pixels.
     * @param h height, GUI pixels.
     */
    public static void veil(class_332 g, int x, int y, int w, int h) {
        SlateDraw.rect(g, x, y, w, h, Colors.withAlpha(Theme.current().bg(), 200));
    }

    // ---- the bars ----

    /**
     * A bar in the theme's chrome, with a border line on its bottom edge when it sits at the
     * top of the screen and on its top edge otherwise.
     */
    public static void bar(class_332 g, int x, int y, int w, int h) {
        Theme t = Theme.current();
        Palette p = t.palette();
        SlateDraw.rect(g, x, y, w, h, t.chrome(p.bg2()));
        // A bar at or above the top of the screen gets its line on the bottom row, y + h - 1.
        SlateDraw.hline(g, x, y <= 0 ? y + h - 1 : y, w, p.border());
    }

    // ---- titles ----

    /**
     * A title's colour: the dim text tier below full font scale, the bright one otherwise.
     * The given colour is ignored.
     */
    public static Integer titleColor(Integer color, double fontScale) {
        Palette p = Theme.current().palette();
        // Alpha is stripped, so callers get a plain RGB value.
        return (fontScale < 1.0 ? p.textDim() : p.text()) & 0x00FFFFFF;
    }

    // ---- tooltips ----

    /**
     * The tooltip's panel, drawn at {@link #TOOLTIP_Z}.
     *
     * @param x the panel's x position.
     * @param y the panel's y position.
     * @param w the panel's width.
     * @param h the panel's height.
     */
    public static void tooltipBox(class_332 g, int x, int y, int w, int h) {
        Palette p = Theme.current().palette();
        // Pushed and popped around the plate so the depth shift does not leak to later drawing.
        g.method_51448().method_22903();
        g.method_51448().method_46416(0.0f, 0.0f, JourneyMapDraw.TOOLTIP_Z);
        SlateDraw.popupPlate(g, x, y, w, h, p.surfaceActive(), p.borderStrong(), 0.6f, 1.0f);
        g.method_51448().method_22909();
    }

    /** Tooltip text: white becomes the theme's text colour, keeping the alpha; others stay. */
    public static int tooltipText(int color) {
        // Only the RGB is compared, so white at any alpha is replaced.
        return (color & 0x00FFFFFF) == 0x00FFFFFF
                ? (color & 0xFF000000) | (Theme.current().palette().text() & 0x00FFFFFF)
                : color;
    }

    /** The depth tooltips are drawn at. */
    public static final float TOOLTIP_Z = 300.0f;

    /** A tooltip line with its formatting colours mapped to the theme. */
    public static class_5481 tooltipWords(class_5481 line) {
        return sink -> line.accept((index, style, codePoint) ->
                sink.accept(index, words(style, true), codePoint));
    }

    /**
     * Every line of a tooltip through {@link #tooltipWords}. The result is kept for the last
     * list given, so the same list is not wrapped again.
     */
    public static List<? extends class_5481> tooltipLines(List<? extends class_5481> lines) {
        if (lines == null || lines.isEmpty()) {
            return lines;
        }
        // Rebuilt when the list object changes or its size no longer matches; a list mutated in
        // place at the same size keeps the old wrapping.
        if (lines != linesIn || linesOut == null || linesOut.size() != lines.size()) {
            List<class_5481> out = new ArrayList<>(lines.size());
            for (class_5481 line : lines) {
                out.add(tooltipWords(line));
            }
            linesIn = lines;
            linesOut = out;
        }
        return linesOut;
    }

    /** A screen's text with its aqua formatting colour mapped to the theme. */
    public static class_5481 screenWords(class_5481 text) {
        return sink -> text.accept((index, style, codePoint) ->
                sink.accept(index, words(style, false), codePoint));
    }

    private static final int CODE_GREEN = 0x55FF55;
    private static final int CODE_YELLOW = 0xFFFF55;
    private static final int CODE_AQUA = 0x55FFFF;
    private static final int CODE_BLUE = 0x5555FF;
    private static final int CODE_GRAY = 0xAAAAAA;
    private static final int CODE_DARK_GRAY = 0x555555;

    /** The last style mapped, its result, and the palette key it was mapped under. */
    private static class_2583 wordsIn;
    private static class_2583 wordsOut;
    private static int wordsFor;
    private static List<? extends class_5481> linesIn;
    private static List<class_5481> linesOut;

    private static class_2583 words(class_2583 style, boolean tooltip) {
        class_5251 color = style.method_10973();
        if (color == null) {
            return style;
        }
        Palette p = Theme.current().palette();
        // The key changes with the theme's accent or text colour, so a theme switch does not reuse
        // a mapped style; the low bit separates tooltip from screen mapping.
        int key = p.accent() ^ p.text() ^ (tooltip ? 1 : 0);
        // One-entry cache by style identity, for the common run of characters sharing one style.
        if (style == wordsIn && key == wordsFor) {
            return wordsOut;
        }
        // Formatting colours to palette tiers; 0 keeps the style's own colour.
        int tone = switch (color.method_27716()) {
            case CODE_DARK_GRAY, CODE_GRAY -> tooltip ? p.textDim() : 0;
            case CODE_BLUE, CODE_YELLOW -> tooltip ? p.textMuted() : 0;
            case CODE_GREEN -> tooltip ? p.text() : 0;
            case CODE_AQUA -> p.text();
            default -> 0;
        };
        class_2583 out = style;
        // Tone 0 means keep the style, so a palette colour that is exactly 0 would also be kept
        // unchanged.
        if (tone != 0) {
            out = style.method_27703(class_5251.method_27717(tone & 0x00FFFFFF));
            if (color.method_27716() == CODE_AQUA) {
                // Aqua text is un-underlined as well as recoloured.
                out = out.method_30938(false);
            }
        }
        wordsIn = style;
        wordsFor = key;
        wordsOut = out;
        return out;
    }

    /**
     * Colour for a screen's text: white and aqua become the theme's text colour, keeping the
     * alpha; every other colour stays.
     */
    public static int screenColor(int color) {
        int rgb = color & 0x00FFFFFF;
        // 0x0000FFFF is aqua in RGB; only white and aqua are mapped.
        if (rgb != 0x00FFFFFF && rgb != 0x0000FFFF) {
            return color;
        }
        return (color & 0xFF000000) | (Theme.current().palette().text() & 0x00FFFFFF);
    }

    // ---- rules and panes ----

    /** The grey of a divider line. */
    private static final int RULE = 0x00C0C0C0;

    /** Whether a fill is a divider line: one pixel thin and in the divider grey. */
    public static boolean isRule(double w, double h, int color) {
        // Either dimension at 1 pixel or less counts, so horizontal and vertical dividers both
        // match.
        return (w <= 1.0 || h <= 1.0) && (color & 0x00FFFFFF) == RULE;
    }

    public static int paneEdge() {
        return Theme.current().palette().borderStrong() & 0x00FFFFFF;
    }

    public static int paneGround() {
        return Theme.current().palette().bg2() & 0x00FFFFFF;
    }

    // ---- menus and dialogs ----

    public static void menuPlate(class_332 g, int x, int y, int w, int h) {
        Palette p = Theme.current().palette();
        SlateDraw.popupPlate(g, x, y, w, h, p.surface(), p.borderStrong(), 0.6f, 1.0f);
    }

    /** Whether a sprite is the popup background plate. */
    public static boolean isDialogPlate(class_2960 sprite) {
        return sprite != null && "popup/background".equals(sprite.method_12832());
    }

    public static void dialog(class_332 g, int x, int y, int w, int h) {
        SlateDraw.floatingPanel(g, x, y, w, h, 1.0f);
    }

    // ---- widget text ----

    /** The vanilla label grey. */
    private static final int LABEL = 0xE0E0E0;

    /** The vanilla hovered label yellow. */
    private static final int LABEL_HOVERED = 0xFFFFA0;

    /** The vanilla disabled label grey. */
    private static final int LABEL_DISABLED = 0x808080;

    /** The darker grey used for labels that are off. */
    private static final int LABEL_OFF = 0x404040;

    /**
     * A widget's text colour: the vanilla label colours become the theme's text, the greys
     * of disabled labels its dim text, and any other colour is kept, made opaque.
     */
    public static int widgetText(int color) {
        Palette p = Theme.current().palette();
        int rgb = color & 0x00FFFFFF;
        // Full white is treated like the vanilla label colours.
        if (rgb == LABEL || rgb == LABEL_HOVERED || rgb == 0xFFFFFF) {
            return p.text();
        }
        if (rgb == LABEL_DISABLED || rgb == LABEL_OFF || rgb == 0xA0A0A0) {
            return p.textDim();
        }
        // Unmatched colours come back opaque even when given with alpha 0.
        return rgb | 0xFF000000;
    }

    /** Like {@link #widgetText}, but only the hovered colour is bright; plain labels are muted. */
    public static int menuText(int color) {
        Palette p = Theme.current().palette();
        int rgb = color & 0x00FFFFFF;
        if (rgb == LABEL_HOVERED) {
            return p.text();
        }
        if (rgb == LABEL || rgb == 0xFFFFFF) {
            return p.textMuted();
        }
        if (rgb == LABEL_DISABLED || rgb == LABEL_OFF || rgb == 0xA0A0A0) {
            return p.textDim();
        }
        return rgb | 0xFF000000;
    }

    public static Integer menuArrow(boolean lit) {
        Palette p = Theme.current().palette();
        return (lit ? p.text() : p.textMuted()) & 0x00FFFFFF;
    }

    // ---- flat buttons ----

    public static void flatFace(class_332 g, class_339 widget, int x, int y, int w, int h) {
        ReskinDraw.button(g, widget, x, y, w, h, ReskinDraw.hover(widget), ReskinDraw.press(widget));
    }

    /** The hover wash, and a focus ring when the widget is focused but not hovered. */
    public static void flatHover(class_332 g, class_339 widget, int x, int y, int w, int h) {
        Theme t = Theme.current();
        float hover = ReskinDraw.hover(widget);
        if (hover > 0.01f) {
            SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(t.palette().surfaceHover(), hover), t.radius());
        }
        if (widget.field_22763 && widget.method_25370() && !widget.method_49606()) {
            SlateDraw.focusRing(g, x, y, w, h, 1.0f);
        }
    }

    public static void flatEdge(class_332 g, class_339 widget, int x, int y, int w, int h) {
        Theme t = Theme.current();
        Palette p = t.palette();
        int edge = widget.field_22763 ? Colors.lerp(p.border(), p.borderStrong(), ReskinDraw.hover(widget))
                : Colors.withAlpha(p.border(), 128);
        SlateDraw.outline(g, x, y, w, h, edge, t.radius());
    }

    // ---- tabs and rows ----

    /** A chosen tab: active surface, strong outline, and an accent strip along the top. */
    public static void tabChosen(class_332 g, int x, int y, int w, int h) {
        Theme t = Theme.current();
        Palette p = t.palette();
        int r = t.radius();
        SlateDraw.pixelRound(g, x, y, w, h, p.surfaceActive(), r);
        SlateDraw.outline(g, x, y, w, h, p.borderStrong(), r);
        SlateDraw.rect(g, x + r + 1, y, w - 2 * r - 2, 2, p.accent());
    }

    public static void rowChosen(class_332 g, int x, int y, int w, int h) {
        ReskinDraw.selection(g, x, y, w, h, false);
    }

    public static void rowHover(class_332 g, int x, int y, int w, int h) {
        Theme t = Theme.current();
        SlateDraw.pixelRound(g, x, y, w, h, Colors.withAlpha(t.palette().surfaceHover(), 192), t.radius());
    }

    public static int chosenText() {
        return Theme.current().palette().text();
    }

    // ---- sliders ----

    public static void sliderTrack(class_332 g, class_339 widget, int x, int y, int w, int h, double value) {
        ReskinDraw.sliderTrack(g, x, y, w, h, (float) value, ReskinDraw.hover(widget), widget.field_22763);
    }

    public static void sliderHandle(class_332 g, class_339 widget, int x, int y, int w, int h) {
        ReskinDraw.sliderHandle(g, x, y, w, h, ReskinDraw.hover(widget), widget.field_22763);
    }

    public static int underline() {
        return Theme.current().palette().accentInk() & 0x00FFFFFF;
    }

    // ---- the map's plates and labels ----

    /** A plate colour: neutral greys become the map style's background, colours stay. */
    public static int plateRgb(int rgb) {
        return neutral(rgb) ? JourneyMapStyle.palette().bg() & 0x00FFFFFF : rgb & 0x00FFFFFF;
    }

    /**
     * A label colour: neutral greys that are not already a palette text tier become the
     * bright or muted text tier by their red channel; colours stay.
     */
    public static int textArgb(int argb) {
        if (!neutral(argb)) {
            return argb;
        }
        Palette p = JourneyMapStyle.palette();
        int rgb = argb & 0x00FFFFFF;
        if (rgb != (p.text() & 0x00FFFFFF) && rgb != (p.textMuted() & 0x00FFFFFF) && rgb != (p.textDim() & 0x00FFFFFF)) {
            // The red channel stands for brightness, since a neutral grey's channels are close;
            // 160 and above is bright.
            int tone = rgb >> 16 >= 160 ? p.text() : p.textMuted();
            return (argb & 0xFF000000) | (tone & 0x00FFFFFF);
        }
        return argb;
    }

    public static int textRgb(int rgb) {
        return textArgb(rgb | 0xFF000000) & 0x00FFFFFF;
    }

    /** Whether a colour is close to grey: its channels differ by less than 24. */
    private static boolean neutral(int rgb) {
        int r = rgb >> 16 & 0xFF;
        int gr = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        // Example: 0x808898 spreads 0x98 - 0x80 = 24, so it is not neutral; 0x808897 is.
        return Math.max(r, Math.max(gr, b)) - Math.min(r, Math.min(gr, b)) < 24;
    }

    public static int compassChip() {
        return JourneyMapStyle.palette().bg() & 0x00FFFFFF;
    }

    public static int north() {
        return JourneyMapStyle.palette().accentInk() & 0x00FFFFFF;
    }

    /** How many rounding steps a plate of this height gets, from 0 to 2. */
    public static int plateSteps(double h) {
        // Height 2 or less gets 0 steps, 4 gets 1, 6 and above gets 2.
        return Math.max(0, Math.min(2, (int) (h / 2.0) - 1));
    }
}
