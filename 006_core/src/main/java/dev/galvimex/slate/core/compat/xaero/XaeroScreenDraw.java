package dev.galvimex.slate.core.compat.xaero;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.reskin.IconCell;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_5251;
import net.minecraft.class_5481;

/**
 * Drawing helpers the Xaero screen mixins call, so that Xaero's screens paint in the theme's
 * colours. Kept apart from {@link XaeroStyle}, which decides whether they are restyled at all.
 */
public final class XaeroScreenDraw {

    /** The corner radius of a dropdown's frame. */
    public static final int DROPDOWN_RADIUS = 2;

    // Xaero paints each dropdown row one flat colour per state; these are matched at the draw
    // site and answered from the theme.
    private static final int ROW = 0xC8000000;
    private static final int ROW_HOVERED = 0xFF323232;
    private static final int ROW_SELECTED = 0xC8FFD700;
    private static final int ROW_SELECTED_HOVERED = 0xFFFFD700;

    /** The closed dropdown's frame. */
    private static final int EDGE_CLOSED = 0xFFA0A0A0;

    // Xaero's hotkey greens, which take the theme's accent.
    private static final int KEY_GREEN = 0x55FF55;
    private static final int KEY_DARK_GREEN = 0x00AA00;

    public static final int LABEL_PAD = 3;

    private XaeroScreenDraw() {}

    public static void tooltipBox(class_332 graphics, int x0, int y0, int x1, int y1) {
        Palette p = Theme.current().palette();
        SlateDraw.popupPlate(graphics, x0, y0, x1 - x0, y1 - y0,
                p.surfaceActive(), p.borderStrong(), 0.6F, 1.0F);
    }

    /**
     * A tooltip line. White text takes the theme's text colour; any other colour is kept as it
     * was chosen, and hotkeys take the accent.
     */
    public static void tooltipLine(class_332 graphics, class_327 font, class_2561 line, int x, int y, int color) {
        graphics.method_51430(font, keysInAccent(line.method_30937()), x, y,
                textColor(color, Theme.current().palette().text()), false);
    }

    /** White becomes the given theme colour; any other colour keeps its own, made opaque. */
    private static int textColor(int color, int slate) {
        // Only the low 24 bits are tested, so white at any alpha matches. Every other colour is
        // forced opaque; a colour passed with zero alpha would otherwise not draw.
        return (color & 0xFFFFFF) == 0xFFFFFF ? slate : color | 0xFF000000;
    }

    /**
     * The hotkeys are coloured inside a string Xaero's builds by hand, so they are recoloured per
     * fragment: a fragment in Xaero's hotkey green takes the accent, every other keeps its own.
     * The last answer is held, since consecutive fragments usually share a style.
     */
    private static class_5481 keysInAccent(class_5481 line) {
        // The wrapped sequence is lazy: styles are swapped while the text is drawn, and the index
        // and code point pass through unchanged.
        return sink -> line.accept((index, style, codePoint) -> sink.accept(index, keyStyle(style), codePoint));
    }

    private static class_2583 keyStyleIn;
    private static class_2583 keyStyleOut;
    private static int keyAccent;

    private static class_2583 keyStyle(class_2583 style) {
        int accent = Theme.current().palette().accent() & 0xFFFFFF;
        // The check is by identity, not equals, so a style object that is equal but distinct
        // misses the cache and is recomputed. The accent is part of the key, so a theme change is
        // never answered with a stale colour.
        if (style == keyStyleIn && accent == keyAccent) {
            return keyStyleOut;
        }
        class_5251 color = style.method_10973();
        // A fragment with no colour of its own (null) is never a hotkey. Only the two exact RGB
        // values match, so a near-green keeps its own colour.
        boolean key = color != null
                && (color.method_27716() == KEY_GREEN || color.method_27716() == KEY_DARK_GREEN);
        keyStyleIn = style;
        keyAccent = accent;
        // The style is copied with the accent as its colour; every other attribute of the fragment
        // is kept.
        keyStyleOut = key ? style.method_27703(class_5251.method_27717(accent)) : style;
        return keyStyleOut;
    }

    /** A row that shows: any state but idle. */
    public static boolean dropdownLit(int color) {
        // Only the exact idle value counts as unlit; any colour outside the four row states counts
        // as lit.
        return color != ROW;
    }

    public static int dropdownRow(int color) {
        Palette p = Theme.current().palette();
        return switch (color) {
            case ROW -> p.surface();
            case ROW_SELECTED -> Colors.mix(p.surface(), p.accent(), 0.20F);
            case ROW_HOVERED -> p.surfaceHover();
            case ROW_SELECTED_HOVERED -> Colors.mix(p.surfaceHover(), p.accent(), 0.30F);
            default -> {
                // Any other grey is swapped for the theme's; a real colour keeps its own.
                int r = color >> 16 & 0xFF;
                int g = color >> 8 & 0xFF;
                int b = color & 0xFF;
                // Grey here means each neighbouring channel pair differs by less than 12. For
                // example 0x404448 is grey (differences 4 and 4), while 0x40405A is not (26).
                // Alpha is ignored, so the theme's bg2 replaces the row's alpha too.
                boolean grey = Math.abs(r - g) < 12 && Math.abs(g - b) < 12;
                yield grey ? p.bg2() : color;
            }
        };
    }

    public static int dropdownEdge(int color, boolean hovered, boolean menu) {
        Palette p = Theme.current().palette();
        // The closed frame's grey is matched exactly. Any other edge colour belongs to an open
        // dropdown: a strong border inside the menu, the accent otherwise.
        if (color == EDGE_CLOSED) return hovered ? p.borderStrong() : p.border();
        return menu ? p.borderStrong() : p.accent();
    }

    /**
     * A dropdown's label, centred on {@code cx}. In an open menu its hotkeys take the accent;
     * the closed button's label keeps its colours.
     */
    public static void dropdownLabel(class_332 graphics, class_327 font, class_2561 title,
                                     int cx, int y, int color, boolean enabled, boolean menu) {
        Palette p = Theme.current().palette();
        class_5481 line = title.method_30937();
        // Centring uses the width of the unrecoloured line. Recolouring changes only colour, so
        // the width is the same.
        graphics.method_51430(font, menu ? keysInAccent(line) : line,
                cx - font.method_30880(line) / 2, y,
                textColor(color, enabled ? p.text() : p.textMuted()), false);
    }

    /**
     * The drop behind an open list: square, to the right and below, at 60% of the theme's
     * shadow.
     */
    public static void dropdownShadow(class_332 graphics, int x0, int top, int x1, int bottom) {
        int shade = Colors.scaleAlpha(Theme.current().palette().shadow(), 0.6F);
        // The right strip starts 2 below the top and runs one past the bottom. The bottom strip
        // starts 2 in from the left, so the two strips meet at the corner without overlap and the
        // shadow looks offset down and to the right.
        SlateDraw.rect(graphics, x1 + 1, top + 2, 2, bottom - top + 1, shade);
        SlateDraw.rect(graphics, x0 + 2, bottom + 1, x1 - x0 - 1, 2, shade);
    }

    /**
     * A text-less toolbar icon button, the way Slate draws its own. Drawn inset by one pixel in
     * the widget's bounds; the shader colour is reset to white afterwards.
     */
    public static void iconButton(class_332 graphics, class_339 self, class_2960 texture,
                                  int u, int v, int regionWidth, int regionHeight) {
        Palette p = Theme.current().palette();
        float hover = ReskinDraw.hover(self);
        float press = ReskinDraw.press(self);
        // A full press dips the button and its glyph by one pixel. A partial press rounds, so 0.5
        // or more already dips.
        int dip = Math.round(press);

        int x = self.method_46426() + 1;
        int y = self.method_46427() + 1 + dip;
        int w = self.method_25368() - 2;
        int h = self.method_25364() - 2;

        ReskinDraw.button(graphics, self, x, y, w, h, hover, press);

        // The glyph is tinted to the theme's text, brighter when hovered or focused and
        // quieter while the button is disabled.
        int tint = self.field_22763
                ? Colors.lerp(p.textMuted(), p.text(), Math.max(hover, self.method_25370() ? 1.0F : 0.0F))
                : p.textDim();

        RenderSystem.enableBlend();
        graphics.method_51422(Colors.red(tint) / 255.0F, Colors.green(tint) / 255.0F,
                Colors.blue(tint) / 255.0F, self.field_22763 ? 1.0F : 0.6F);
        IconCell.blitCentered(graphics, texture,
                self.method_46426() + self.method_25368() / 2.0F,
                self.method_46427() + self.method_25364() / 2.0F + dip,
                u, v, regionWidth, regionHeight);
        // The shader colour is global state; without this reset every later blit would keep the
        // tint.
        graphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * The label's own plate colour when it has one; a black plate becomes the theme's
     * background.
     */
    public static int labelPlate(float r, float g, float b, float alpha) {
        // Any channel above 0.02 (about 5 of 255) counts as a real colour. Only a near-black plate
        // is swapped, and in that case the given alpha is dropped for a fixed 216.
        if (r > 0.02F || g > 0.02F || b > 0.02F) {
            return Colors.argb(Math.round(alpha * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
        }
        return Colors.withAlpha(Theme.current().palette().bg(), 216);
    }

    /** A white label takes the theme's text colour. */
    public static int labelText(int color) {
        return textColor(color, Theme.current().palette().text());
    }

    /** The theme's background, its alpha scaled from the message's own. */
    public static int messagePlate(int color) {
        // A message alpha of 127 maps to the plate's usual 216, and higher alphas scale up to a
        // cap at 255. For example, an alpha of 200 gives 200*216/127 = 340, which is capped to
        // 255.
        return Colors.withAlpha(Theme.current().palette().bg(), Math.min(255, Colors.alpha(color) * 216 / 127));
    }

    /** White message text takes the theme's text colour, keeping the message's alpha. */
    public static int messageText(int color) {
        // textColor forces the colour opaque, so the message's own alpha is put back afterwards.
        // This lets fading messages keep fading.
        return Colors.withAlpha(textColor(color, Theme.current().palette().text()), Colors.alpha(color));
    }

    /** The plate under the list: the theme's background. */
    public static int listPlate() {
        return Colors.withAlpha(Theme.current().palette().bg(), 216);
    }

    /** White takes the theme's text colour, dark grey its dim text; other colours are kept. */
    public static int listText(int color) {
        Palette p = Theme.current().palette();
        // The alpha bits are ignored when matching white and dark grey; a colour that is kept is
        // made opaque.
        return (color & 0xFFFFFF) == 0xFFFFFF ? p.text()
                : (color & 0xFFFFFF) == 0x555555 ? p.textDim()
                : color | 0xFF000000;
    }
}
