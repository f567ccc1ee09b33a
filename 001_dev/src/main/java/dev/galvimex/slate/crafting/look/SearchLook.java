/*
 * Restyles a search text field when the slate look is on: render draws the plate, border, search
 * icon, clear cross and placeholder, then runs the caller's text drawing shifted right past the
 * icon. innerWidth, textShift and overClear give callers the same geometry, so text layout and
 * clicks on the clear cross match what render draws. colors wraps styled text so that fixed colors
 * are swapped for palette colors while it is being read. With the look off, render only sets the
 * field's suggestion and returns false.
 */
package dev.galvimex.slate.crafting.look;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5251;
import net.minecraft.class_5481;

public final class SearchLook {

    /**
     * LEFT is the icon gutter, RIGHT is the clear-button strip and GAME_LEFT is the field's own
     * text inset; textShift returns their difference, 12.
     */
    private static final int LEFT = 16;
    private static final int RIGHT = 14;
    private static final int GAME_LEFT = 4;
    private static final int DOCK_SIDE = 10;

    public static boolean render(class_342 w, class_332 g, int mouseX, int mouseY, Runnable text) {
        if (!Look.slate()) {
            // With the look off, the field's suggestion shows the search hint only while the text
            // is empty.
            if (w.method_1882().isEmpty()) {
                w.method_1887(class_1074.method_4662("emi.search"));
            } else {
                w.method_1887("");
            }
            return false;
        }
        Theme t = Theme.current();
        Palette p = t.palette();
        int x = w.method_46426();
        int y = w.method_46427();
        int width = w.method_25368();
        int h = w.method_25364();
        boolean focused = w.method_25370();
        float hover = ReskinDraw.hover(w);
        boolean empty = w.method_1882().isEmpty();

        // Docked when the field sits centered at the bottom of the screen.
        class_310 mc = class_310.method_1551();
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // The field counts as docked when its bottom is within 4 px of the screen bottom and its
        // center is within 1 px of the screen center.
        boolean docked = y + h >= screenH - 4
                && Math.abs(x + width / 2 - screenW / 2) <= 1;
        if (docked) {
            // A docked plate extends DOCK_SIDE pixels past each side of the field.
            LookDraw.panelPlate(g, x - DOCK_SIDE, y, width + 2 * DOCK_SIDE, h, 3, screenW, screenH, 1f);
        } else {
            SlateDraw.shadow(g, x, y, width, h, 0.45f);
        }

        // Focus forces the surface fill and the accent border; otherwise both interpolate by the
        // hover amount.
        int fill = focused ? p.surface() : Colors.lerp(p.bg2(), p.surface(), hover);
        int border = focused ? p.accent()
                : Colors.lerp(p.borderStrong(), p.textDim(), hover);
        SlateDraw.pixelRound(g, x, y, width, h, fill, t.radius());
        SlateDraw.outline(g, x, y, width, h, border, t.radius());
        Icons.draw(g, Icon.SEARCH, x + 4, y + (h - 8) / 2, 8,
                focused ? p.accentInk() : Colors.lerp(p.textDim(), p.textMuted(), hover));

        if (!empty) {
            // The clear cross is drawn only when there is text, and it brightens when overClear
            // reports the pointer over it.
            boolean over = overClear(w, mouseX, mouseY);
            Icons.draw(g, Icon.CLOSE, x + width - 12, y + (h - 8) / 2, 8,
                    over ? p.text() : p.textDim());
        }

        // The game's suggestion is cleared; the placeholder and the field's text
        // are drawn shifted past the search icon.
        w.method_1887("");
        int dy = (h - 8) / 2;
        g.method_51448().method_22903();
        g.method_51448().method_46416(LEFT, dy, 0f);
        if (empty) {
            // The placeholder gets the field width minus the icon gutter and a 6 px right margin;
            // it is drawn at x, y because the matrix already shifts it by LEFT and dy.
            int room = width - LEFT - 6;
            class_2561 tip = placeholder(room, p);
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(tip, room), x, y,
                    focused ? Colors.withAlpha(p.textDim(), 176) : p.textDim(), false);
        }
        // The flag passed to method_1858 is turned off only while the caller's text drawing runs,
        // and finally restores it even if that drawing throws.
        w.method_1858(false);
        try {
            text.run();
        } finally {
            w.method_1858(true);
        }
        g.method_51448().method_22909();
        return true;
    }

    // Falls back to the short placeholder when the full one does not fit.
    private static class_2561 placeholder(int room, Palette p) {
        // The full placeholder embeds three colored prefixes, for mod, tag and tooltip searches.
        class_2561 full = class_2561.method_43469("slate_crafting.look.search.placeholder",
                prefix("@", "mod", p.accent(), p), prefix("#", "tag", p.success(), p),
                prefix("$", "tooltip", p.warning(), p));
        if (SlateDraw.width(full) <= room) {
            return full;
        }
        return class_2561.method_43471("slate_crafting.look.search.placeholder.short");
    }

    private static class_2561 prefix(String sign, String word, int color, Palette p) {
        // The prefix color is mixed with bg2 at 0.45 and then stripped of alpha, because style
        // colors take RGB only.
        int quiet = Colors.mix(color, p.bg2(), 0.45f) & 0xFFFFFF;
        return class_2561.method_43470(sign)
                .method_10852(class_2561.method_43471("slate_crafting.look.search." + word))
                .method_27694(s -> s.method_36139(quiet));
    }

    public static int innerWidth(class_342 w, int game) {
        // Clamped to at least 1, so a very narrow field never reports a zero or negative text
        // width.
        return Look.slate() ? Math.max(1, w.method_25368() - LEFT - RIGHT) : game;
    }

    public static int textShift(class_342 w) {
        return Look.slate() ? LEFT - GAME_LEFT : 0;
    }

    public static boolean overClear(class_342 w, double mouseX, double mouseY) {
        // True only for a field that passes method_1885 and holds text, with the pointer inside
        // the RIGHT-wide strip at its right edge, the same spot where render draws the cross.
        return Look.slate() && w.method_1885() && !w.method_1882().isEmpty()
                && mouseX >= w.method_46426() + w.method_25368() - RIGHT
                && mouseX < w.method_46426() + w.method_25368()
                && mouseY >= w.method_46427() && mouseY < w.method_46427() + w.method_25364();
    }

    public static boolean highlight(class_342 w, class_332 g) {
        if (!Look.slate()) {
            return false;
        }
        Theme t = Theme.current();
        // The warning outline sits 1 px outside the field, and its radius is one larger to stay
        // concentric.
        SlateDraw.outline(g, w.method_46426() - 1, w.method_46427() - 1,
                w.method_25368() + 2, w.method_25364() + 2, t.palette().warning(), t.radius() + 1);
        return true;
    }

    // Maps fixed text colors onto the current palette.
    public static class_5481 colors(class_5481 text) {
        if (text == null || !Look.slate()) {
            return text;
        }
        // Each character is re-emitted with its style recolored, and this happens again every time
        // the returned sequence is read.
        return sink -> text.accept((index, style, codePoint) ->
                sink.accept(index, recolor(style), codePoint));
    }

    private static class_2583 recolor(class_2583 style) {
        class_5251 color = style.method_10973();
        if (color == null) {
            return style;
        }
        Palette p = Look.palette();
        // Listed RGB values map to palette colors; any other value maps to 0, which leaves the
        // style unchanged.
        int to = switch (color.method_27716()) {
            case 0x0098EA -> Colors.mix(p.success(), p.text(), .55f);
            case 0x41EACE -> Colors.brighten(p.success(), .3f);
            case 0x5555FF -> p.accent();                              // BLUE
            case 0x55FF55 -> p.success();                             // GREEN
            case 0x9B5CDB -> Colors.brighten(p.accent(), .3f);
            case 0xBDF486 -> Colors.brighten(p.warning(), .3f);
            case 0xCC3737, 0xFF5555 -> p.danger();
            case 0xF22BF2 -> Colors.mix(p.accent(), p.text(), .55f);
            case 0xF4BD86 -> Colors.mix(p.warning(), p.text(), .55f);
            case 0xFCA955 -> Colors.mix(p.danger(), p.text(), .5f);
            case 0xFFFF55 -> p.warning();                             // YELLOW
            case 0xFFFFFF -> p.text();                                // WHITE
            default -> 0;
        };
        // Masking with 0xFFFFFF drops alpha, since a style color holds RGB only.
        return to == 0 ? style : style.method_36139(to & 0xFFFFFF);
    }

    private SearchLook() {
    }
}
