package dev.galvimex.slate.shops.client.ui.kit;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateAvatar;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Rendering primitives shared by every page. The drawing helpers read the current {@link Theme}
 * (the single lever that flips the whole kit between the flat look and vanilla) and draw into the
 * passed graphics context.
 */
public final class Ui {

    // ---------------------------------------------------------------------------------- text

    /**
     * Alpha-scaled, theme-aware text. Drawn with a drop shadow under vanilla so it matches the
     * surrounding menus, without one under the flat theme. Near-zero alpha draws nothing.
     */
    public static void text(class_332 g, class_2561 text, int x, int y, int color, float alpha) {
        // Alpha at or below 0.004 rounds to a zero alpha byte, so the draw call is skipped
        // entirely. The shadow flag follows the theme.
        if (alpha <= 0.004f) return;
        g.method_51439(SlateDraw.font(), text, x, y, Colors.scaleAlpha(color, alpha), Theme.current().isVanilla());
    }

    /** {@link #text} for an already-wrapped component line (re-wrapping would lose its style). */
    public static void text(class_332 g, class_5481 text, int x, int y, int color, float alpha) {
        if (alpha <= 0.004f) return;
        g.method_51430(SlateDraw.font(), text, x, y, Colors.scaleAlpha(color, alpha), Theme.current().isVanilla());
    }

    public static void text(class_332 g, String text, int x, int y, int color, float alpha) {
        text(g, class_2561.method_43470(text), x, y, color, alpha);
    }

    /** Single-line text ellipsized to fit in {@code width}. Returns the pixel width actually used. */
    public static int textFit(class_332 g, class_2561 text, int x, int y, int width, int color, float alpha) {
        // Widths of 4 px or less cannot hold even an ellipsis, so nothing is drawn and 0 is
        // reported as the width used.
        if (width <= 4) return 0;
        class_5481 seq = SlateDraw.truncate(text, width);
        text(g, seq, x, y, color, alpha);
        return SlateDraw.width(seq);
    }

    public static int textFit(class_332 g, String text, int x, int y, int width, int color, float alpha) {
        return textFit(g, class_2561.method_43470(text), x, y, width, color, alpha);
    }

    /** Right-aligned (flush at {@code right}) single line. */
    public static void textRight(class_332 g, class_2561 text, int right, int y, int color, float alpha) {
        text(g, text, right - SlateDraw.width(text), y, color, alpha);
    }

    /** Horizontally centered single line about {@code cx}. */
    public static void textCentered(class_332 g, class_2561 text, int cx, int y, int color, float alpha) {
        text(g, text, cx - SlateDraw.width(text) / 2, y, color, alpha);
    }

    /**
     * Word-wrap into at most {@code maxLines} 10-px lines starting at ({@code x}, {@code y}).
     * Returns the height consumed.
     */
    public static int wrapped(class_332 g, class_2561 text, int x, int y, int width, int maxLines, int color, float alpha) {
        // Wrapping width has a 20-px floor so a tiny or negative width cannot produce one line per
        // character or a degenerate wrap. wrappedHeight must use the same floor to measure
        // consistently.
        List<class_5481> lines = SlateDraw.font().method_1728(text, Math.max(20, width));
        int n = Math.min(lines.size(), maxLines);
        for (int i = 0; i < n; i++) text(g, lines.get(i), x, y + i * 10, color, alpha);
        return n * 10;
    }

    /** Pure height {@link #wrapped} would consume (no drawing — for measure passes). */
    public static int wrappedHeight(class_2561 text, int width, int maxLines) {
        return Math.min(SlateDraw.font().method_1728(text, Math.max(20, width)).size(), maxLines) * 10;
    }

    // ---------------------------------------------------------------------------- text colour

    /** The strong text colour of the active theme ({@code -1} under vanilla). */
    public static int strong() {
        Theme t = Theme.current();
        // Under vanilla, -1 (opaque white) is the strong text colour.
        return t.isVanilla() ? -1 : t.palette().text();
    }

    /** Muted / secondary text colour of the active theme. */
    public static int soft() {
        return Theme.current().palette().textMuted();
    }

    /**
     * Quiet tertiary text (captions, eyebrows, readout labels). Vanilla reuses its muted grey
     * verbatim; the flat theme uses the palette's dim tier.
     */
    public static int caption() {
        Theme t = Theme.current();
        return t.isVanilla() ? t.palette().textMuted() : t.palette().textDim();
    }

    // ----------------------------------------------------------------------------- containers

    /**
     * A flat, bordered card. Sharp under vanilla (so it matches its surroundings), a filled plate
     * under the flat theme. {@code lift} brightens fill and border toward their hover tones.
     */
    public static void card(class_332 g, int x, int y, int w, int h, float lift, float alpha) {
        if (alpha <= 0.004f || w <= 0 || h <= 0) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        if (t.isVanilla()) {
            SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(Colors.lerp(0x60000000, 0x80000000, lift), alpha));
            // In vanilla, lift interpolates the fill and outline from their resting to their hover
            // tones; 0 gives resting and 1 gives full hover.
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(Colors.lerp(0xff404040, 0xffa0a0a0, lift), alpha), 0);
        } else {
            SlateDraw.plate(g, x, y, w, h,
                    Colors.lerp(p.surface(), p.surfaceHover(), lift),
                    Colors.lerp(p.border(), p.borderStrong(), lift), 0.3f + 0.3f * lift, alpha);
        }
    }

    /**
     * A recessed well — an input, a list row, a chart plot. The flat theme darkens one step below
     * the canvas; vanilla uses the classic black-fill + ring-frame inset.
     */
    public static void well(class_332 g, int x, int y, int w, int h, float alpha) {
        if (alpha <= 0.004f || w <= 0 || h <= 0) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        if (t.isVanilla()) {
            SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(0xC0000000, alpha));
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFF000000, alpha), 0);
            // The outer ring sits 1 px outside the given rect, so callers need a pixel of
            // clearance around the well.
            SlateDraw.outline(g, x - 1, y - 1, w + 2, h + 2, Colors.scaleAlpha(0xFF8B8B8B, alpha), 0);
        } else {
            SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(Colors.brighten(p.bg(), -0.25f), alpha), t.radius());
            // A one-step rim so the well stays contained against whatever sits behind it.
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(p.border(), alpha), t.radius());
        }
    }

    /** A horizontal tint that fades from {@code rgb} on the left to transparent on the right. */
    public static void wash(class_332 g, int x, int y, int w, int h, int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        // The starting tint is stronger under vanilla to hold up against its busier backgrounds.
        // The transparent end is not alpha-scaled because it is already zero.
        int strength = Theme.current().isVanilla() ? 64 : 48;
        SlateDraw.hgradient(g, x, y, w, h, Colors.scaleAlpha(Colors.withAlpha(rgb, strength), alpha),
                Colors.withAlpha(rgb, 0));
    }

    /** A 1px horizontal divider in the theme's border tone. */
    public static void rule(class_332 g, int x, int y, int w, float alpha) {
        Theme t = Theme.current();
        SlateDraw.hline(g, x, y, w, Colors.scaleAlpha(t.isVanilla() ? 0x40FFFFFF : t.palette().border(), alpha));
    }

    // -------------------------------------------------------------------------------- colour

    /** Force a shop colour opaque. */
    public static int opaque(int rgb) {
        return 0xFF000000 | rgb;
    }

    /**
     * A shop colour made legible as foreground: opaque, and brightened when its luminance falls
     * below a floor (higher under vanilla) so near-black picks don't vanish on the dark plate.
     */
    public static int ink(int rgb) {
        int c = opaque(rgb);
        float floor = Theme.current().isVanilla() ? 0.6f : 0.42f;
        float l = Colors.luminance(c);
        // Brightening grows with the luminance shortfall, scaled by 1.6 and capped at 0.75. For
        // example, luminance 0.1 under the flat theme gives (0.42 - 0.1) * 1.6 = 0.512.
        return l < floor ? Colors.brighten(c, Math.min(0.75f, (floor - l) * 1.6f)) : c;
    }

    // -------------------------------------------------------------------------------- widgets

    /** A tinted, outlined tag. Returns its width. */
    public static int chip(class_332 g, class_2561 label, int x, int y, int color, float alpha) {
        return SlateDraw.chip(g, label, x, y, color, alpha);
    }

    /** Width a {@link #chip} will occupy. */
    public static int chipWidth(class_2561 label) {
        // The 8 px of padding here must agree with SlateDraw.chip's drawn width for chipRight to
        // line up.
        return SlateDraw.width(label) + 8;
    }

    /** A chip right-aligned to {@code right}; returns its left edge. */
    public static int chipRight(class_332 g, class_2561 label, int right, int y, int color, float alpha) {
        int w = chipWidth(label);
        SlateDraw.chip(g, label, right - w, y, color, alpha);
        return right - w;
    }

    /**
     * A horizontal progress bar — a dark trough, a filled portion, and a faint top highlight on
     * live fills. {@code fraction} is clamped to [0, 1].
     */
    public static void bar(class_332 g, int x, int y, int w, int h, float fraction, int color, float alpha) {
        if (alpha <= 0.004f || w <= 0) return;
        Theme t = Theme.current();
        // Vanilla uses a pure black trough; the flat theme uses the palette's active tone.
        int track = t.isVanilla() ? 0xFF000000 : t.palette().surfaceActive();
        SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(track, alpha), 1);
        // The fraction is clamped before scaling, so out-of-range inputs such as NaN-free
        // negatives or values over 1 never draw outside the trough. For example, w 100 with
        // fraction 0.333 gives a 33-px fill.
        int fw = Math.round(w * Math.max(0f, Math.min(1f, fraction)));
        if (fw > 0) {
            SlateDraw.pixelRound(g, x, y, fw, h, Colors.scaleAlpha(color, alpha), 1);
            // The highlight is inset 1 px at each end and only drawn when the fill is wide and
            // tall enough for the inset not to go empty or negative.
            if (h >= 3 && fw > 2) SlateDraw.hline(g, x + 1, y, fw - 2, Colors.scaleAlpha(Colors.withAlpha(0xFFFFFF, 56), alpha));
        }
    }

    /** A player's head with an optional status ({@code null} draws none). */
    public static void head(class_332 g, UUID id, String name, int x, int y, int size,
                            @Nullable SlateAvatar.Status status, float alpha) {
        if (alpha <= 0.004f) return;
        SlateAvatar.draw(g, SlateAvatar.skinFor(id, name), x, y, size,
                status == null ? SlateAvatar.Status.NONE : status, alpha);
    }

    // ------------------------------------------------------------------------------ mark tile

    /** Item stacks resolved from {@code "<namespace>:<path>"} marks, cached per mark. */
    private static final Map<String, class_1799> STACKS = new HashMap<>();

    /**
     * The icon behind an image-less mark: a plain name maps to the {@link Icon} constant of the
     * same name. Null for null / empty marks, item ids, and names with no matching icon.
     */
    @Nullable
    public static Icon glyph(@Nullable String mark) {
        if (mark == null || mark.isEmpty() || mark.indexOf(':') >= 0) return null;
        try {
            // Icon constants are upper-case. Locale.ROOT keeps the conversion stable under locales
            // with special case rules, for example Turkish dotted/dotless i.
            return Icon.valueOf(mark.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException miss) {
            return null;
        }
    }

    /**
     * The item path for a mark: an {@code "<namespace>:<path>"} id resolves to that item's stack.
     * Anything else, an unparsable id, or an unknown item yields the empty stack.
     */
    public static class_1799 stack(@Nullable String mark) {
        // A colon is what separates an item id from a plain glyph name; glyph() applies the
        // inverse test, so one mark never resolves both ways.
        if (mark == null || mark.indexOf(':') < 0) return class_1799.field_8037;
        // Results are cached per mark, including misses as the empty stack, so unknown ids are
        // looked up once. The map is plain HashMap and grows with each distinct mark string; it is
        // meant for render-thread access.
        return STACKS.computeIfAbsent(mark, id -> {
            class_2960 rl = class_2960.method_12829(id);
            if (rl == null) return class_1799.field_8037;
            // An unknown id falls back to the air item, which is then mapped to the empty stack so
            // callers only have to test method_7960().
            class_1792 item = (class_1792) class_7923.field_41178.method_17966(rl).orElse(class_1802.field_8162);
            return item == class_1802.field_8162 ? class_1799.field_8037 : new class_1799(item);
        });
    }

    /**
     * An item scaled to {@code size} at ({@code x}, {@code y}) — a translate + scale around the
     * 16px item draw. Skipped for empty stacks and for alpha at or below 0.3; the pushed matrix
     * is always popped.
     */
    public static void item(class_332 g, class_1799 stack, int x, int y, int size, float alpha) {
        if (stack.method_7960() || alpha <= 0.3f) return;
        // At the native 16 px the item is drawn directly, which avoids a matrix push/pop.
        if (size == 16) {
            g.method_51427(stack, x, y);
            return;
        }
        // The translate happens before the scale, so x/y stay in unscaled GUI pixels and only the
        // item itself shrinks or grows. For example, size 12 gives s = 0.75.
        float s = size / 16f;
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0.0f);
        g.method_51448().method_22905(s, s, 1.0f);
        g.method_51427(stack, 0, 0);
        g.method_51448().method_22909();
    }

    /**
     * An accent-tinted square tile of {@code size} px holding a mark.
     * Vanilla gets a tinted square with a solid border; the flat theme gets a rounded, tinted
     * plate with a translucent ring.
     *
     * @param mark     an {@code "<namespace>:<path>"} id draws the item; a plain name draws the
     *                 matching icon glyph; anything else draws {@code fallback}
     * @param fallback the glyph drawn when the mark resolves to neither
     */
    public static void markTile(class_332 g, @Nullable String mark, Icon fallback, int x, int y, int size, int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        Theme t = Theme.current();
        int c = opaque(rgb);
        if (t.isVanilla()) {
            SlateDraw.rect(g, x, y, size, size, Colors.scaleAlpha(0xA0000000, alpha));
            SlateDraw.outline(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 192), alpha), 0);
        } else {
            SlateDraw.pixelRound(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 48), alpha), 2);
            SlateDraw.outline(g, x, y, size, size, Colors.scaleAlpha(Colors.withAlpha(c, 144), alpha), 2);
        }
        class_1799 stack = stack(mark);
        if (!stack.method_7960()) {
            // Tiles of 22 px or more get a full-size item. Smaller tiles leave a 3-px margin per
            // side with an 8-px floor, so a 14 px tile holds an 8 px item and a 20 px tile a 14 px
            // one.
            int is = size >= 22 ? 16 : Math.max(8, size - 6);
            item(g, stack, x + (size - is) / 2, y + (size - is) / 2, is, alpha);
            return;
        }
        Icon icon = glyph(mark);
        int gs = size >= 20 ? 12 : 8;
        Icons.draw(g, icon == null ? fallback : icon, x + (size - gs) / 2, y + (size - gs) / 2, gs,
                Colors.scaleAlpha(ink(rgb & 0xFFFFFF), alpha));
    }

    /** Glyph tile: {@link #markTile} with the glyph as the mark. */
    public static void glyphTile(class_332 g, Icon icon, int x, int y, int size, int color, float alpha) {
        // The icon's own constant name is used as the mark, and glyph() maps it back to the same
        // constant because valueOf is applied to its upper-cased form. The mask removes the alpha
        // byte before opaque() runs.
        markTile(g, icon.name(), icon, x, y, size, color & 0xFFFFFF, alpha);
    }

    // ------------------------------------------------------------------------- identity units

    /**
     * A stat figure — a dim caption over a heading-styled value, both truncated to {@code w} so
     * a cramped strip degrades gracefully.
     */
    public static void figure(class_332 g, class_2561 caption, class_2561 value, int x, int y,
                              int w, int valueColor, float alpha) {
        textFit(g, caption, x, y, w, caption(), alpha);
        textFit(g, Fonts.heading(value), x, y + 11, w, valueColor, alpha);
    }

    // --------------------------------------------------------------- centered empty states

    /**
     * A designed empty state: a muted glyph disc above a heading and a wrapped body, all
     * centered in the area's height band. Returns the y just below the block so a caller can
     * anchor a button under it (see {@link #emptyButtonsY}).
     */
    public static int empty(class_332 g, Rect area, Icon icon, class_2561 title,
                            @Nullable class_2561 body, float alpha) {
        Theme t = Theme.current();
        Palette p = t.palette();
        // The body width and the 40-px floor below must match emptyButtonsY, or the measured and
        // drawn line counts can differ.
        int bodyW = Math.min(area.w() - 16, 260);
        List<class_5481> lines = body == null ? List.of()
                : SlateDraw.font().method_1728(body, Math.max(40, bodyW));
        // Glyph disc (24) + gap + heading (10) + 4 + body lines + tail
        int h = 24 + 18 + lines.size() * 10;
        // Centres the block, then lifts it 8 px; the max(0, ...) keeps it from rising above the
        // area's top when the content is taller than the area.
        int y = area.y() + Math.max(0, (area.h() - h) / 2 - 8);
        int cx = area.centerX();
        if (alpha > 0.004f) {
            int plate = t.isVanilla() ? 0x50000000 : Colors.withAlpha(p.surface(), 0xFF);
            SlateDraw.pixelCircle(g, cx, y + 12, 12, Colors.scaleAlpha(plate, alpha));
            if (!t.isVanilla()) SlateDraw.pixelRing(g, cx, y + 12, 12, Colors.scaleAlpha(p.border(), alpha));
            Icons.draw(g, icon, cx - 6, y + 6, 12,
                    Colors.scaleAlpha(t.isVanilla() ? 0xFFC0C0C0 : p.textMuted(), alpha));
        }
        // Skips past the 24-px disc plus a 6-px gap. This happens even when alpha suppressed the
        // disc, so the text layout does not jump while fading in.
        y += 30;
        class_2561 head = Fonts.heading(title);
        // The x offset is taken from the clamped width, so a truncated heading stays centred
        // instead of shifting left by half its full width.
        text(g, SlateDraw.truncate(head, area.w() - 8), cx - Math.min(area.w() - 8, SlateDraw.width(head)) / 2,
                y, strong(), alpha);
        y += 14;
        for (class_5481 line : lines) {
            text(g, line, cx - SlateDraw.width(line) / 2, y, p.textMuted(), alpha);
            y += 10;
        }
        return y + 6;
    }

    /** The y {@link #empty} ends at, relative to the area's top — without drawing it. */
    public static int emptyButtonsY(int areaH, @Nullable class_2561 body, int width) {
        int bodyW = Math.min(width - 16, 260);
        int lines = body == null ? 0 : SlateDraw.font().method_1728(body, Math.max(40, bodyW)).size();
        int h = 24 + 18 + lines * 10;
        // Must mirror the arithmetic in empty(): the same 24 + 18 + 10-per-line height, the -8
        // lift, then +30, +14, 10 per body line and +6. For example, areaH 200 with two body lines
        // gives h = 62, offset (200 - 62) / 2 - 8 = 61, result 61 + 30 + 14 + 20 + 6 = 131.
        // Changing either method alone misplaces buttons anchored under the block.
        return Math.max(0, (areaH - h) / 2 - 8) + 30 + 14 + lines * 10 + 6;
    }

    // --------------------------------------------------------------------------- live mouse

    /**
     * The real cursor position in GUI space, read straight from the mouse handler and scaled
     * from window pixels to GUI-scaled coordinates.
     */
    public static int mouseX() {
        class_310 mc = class_310.method_1551();
        // Window pixels are scaled by the ratio of GUI-scaled width to framebuffer width. The
        // max(1, ...) avoids a divide by zero on a minimized window with a zero-size framebuffer.
        return (int) (mc.field_1729.method_1603() * mc.method_22683().method_4486()
                / Math.max(1, mc.method_22683().method_4480()));
    }

    public static int mouseY() {
        class_310 mc = class_310.method_1551();
        // Same scaling on the vertical axis, using the scaled and framebuffer heights.
        return (int) (mc.field_1729.method_1604() * mc.method_22683().method_4502()
                / Math.max(1, mc.method_22683().method_4507()));
    }

    private Ui() {}
}
