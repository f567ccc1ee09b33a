package dev.galvimex.slate.core.screen.reskin;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * How the dark reskin paints vanilla's widgets and backgrounds, in the current theme's palette.
 * Hover and press are animated per widget; the animations are dropped with their widgets.
 */
public final class ReskinDraw {

    /**
     * Hover eases over 120 ms; press over 60 ms, so a click answers faster.
     */
    private static final int HOVER_MS = 120;
    private static final int PRESS_MS = 60;

    /** Per widget: its hover and its press animation. */
    private static final Map<AbstractWidget, Anim[]> ANIMS = new WeakHashMap<>();

    // =========================================================================
    // Widget state
    // =========================================================================

    /** How hovered {@code widget} looks, 0..1, easing toward whether the pointer is over it. */
    public static float hover(AbstractWidget widget) {
        // Each call sets the target again, so the value only moves while the widget is drawn; an
        // inactive widget eases back to 0.
        Anim a = anims(widget)[0];
        a.set(widget.active && widget.isHovered());
        return a.get();
    }

    /** How pressed {@code widget} looks, 0..1: the left button held down over it. */
    public static float press(AbstractWidget widget) {
        Anim a = anims(widget)[1];
        // Pressing also needs the pointer over the widget, so dragging off eases the press out
        // while the button is still held.
        a.set(widget.active && widget.isHovered() && Minecraft.getInstance().mouseHandler.isLeftPressed());
        return a.get();
    }

    private static Anim[] anims(AbstractWidget widget) {
        // Keyed weakly by widget, so the pair goes when the widget is collected. Index 0 is hover,
        // 1 is press; both start at 0.
        return ANIMS.computeIfAbsent(widget, w -> new Anim[] {
                new Anim(0f, HOVER_MS, Ease.OUT_CUBIC), new Anim(0f, PRESS_MS, Ease.OUT_CUBIC)});
    }

    // =========================================================================
    // Controls
    // =========================================================================

    /** A button's face, with a focus ring while it has the keyboard focus and no pointer. */
    public static void button(GuiGraphics g, AbstractWidget widget, int x, int y, int w, int h, float hover,
                              float press) {
        SlateDraw.darkFace(g, x, y, w, h, hover, press, widget.active, 1f);
        // The ring shows only without the pointer, so a hovered button shows its hover instead of
        // a ring.
        if (widget.isFocused() && !widget.isHovered()) SlateDraw.focusRing(g, x, y, w, h, 1f);
    }

    /** A slider's track: a face filled with the accent up to {@code value} (0..1). */
    public static void sliderTrack(GuiGraphics g, int x, int y, int w, int h, float value, float hover,
                                   boolean active) {
        Theme t = Theme.current();
        Palette p = t.palette();
        SlateDraw.darkFace(g, x, y, w, h, hover, 0f, active, 1f);
        int fill = active
                ? Colors.withAlpha(Colors.lerp(p.accent(), p.accentHover(), hover), 0x70)
                : Colors.withAlpha(p.textDim(), 0x30);
        // value is clamped to 0..1 over the track inside its 1-pixel edge: w 102 at 0.5 fills 50.
        int fw = Math.round((w - 2) * Math.max(0f, Math.min(1f, value)));
        // The fill sits one pixel in, so its radius is one less, never below 0.
        SlateDraw.pixelRound(g, x + 1, y + 1, fw, h - 2, fill, Math.max(0, t.radius() - 1));
    }

    /** A slider's handle: a light knob, brightest when hovered. */
    public static void sliderHandle(GuiGraphics g, int x, int y, int w, int h, float hover, boolean active) {
        Theme t = Theme.current();
        Palette p = t.palette();
        int color = active ? Colors.lerp(p.textMuted(), p.text(), hover) : p.textDim();
        // The knob's radius is capped at 2 however round the theme is.
        SlateDraw.pixelRound(g, x + 1, y + 1, w - 2, h - 2, color, Math.min(2, t.radius()));
    }

    /** A check box {@code size} square: a face, filled with the accent and checked when {@code on}. */
    public static void checkbox(GuiGraphics g, int x, int y, int size, boolean on, float hover, boolean focused,
                                boolean active) {
        Theme t = Theme.current();
        Palette p = t.palette();
        if (on) {
            int fill = active ? Colors.lerp(p.accent(), p.accentHover(), hover) : p.textDim();
            SlateDraw.pixelRound(g, x, y, size, size, fill, t.radius());
            // The check is inset by an eighth of the box, at least 1: a 16 box gets 2 and a
            // 12-pixel check.
            int inset = Math.max(1, size / 8);
            Icons.draw(g, Icon.CHECK, x + inset, y + inset, size - 2 * inset, Colors.readableOn(fill));
        } else {
            SlateDraw.darkFace(g, x, y, size, size, hover, 0f, active, 1f);
        }
        if (focused) SlateDraw.focusRing(g, x, y, size, size, 1f);
    }

    /**
     * A text field: a face, its edge lit by {@code hover} (0..1) and drawn in the accent while it has
     * the focus; faded when not {@code active}.
     */
    public static void textField(GuiGraphics g, int x, int y, int w, int h, boolean focused, float hover,
                                 boolean active) {
        Theme t = Theme.current();
        Palette p = t.palette();
        // Inactive fields draw both ground and edge at alpha 0x80.
        SlateDraw.pixelRound(g, x, y, w, h, active ? p.bg2() : Colors.withAlpha(p.bg2(), 0x80), t.radius());
        int edge = focused ? p.accent() : Colors.lerp(p.border(), p.borderStrong(), hover);
        SlateDraw.outline(g, x, y, w, h, active ? edge : Colors.withAlpha(edge, 0x80), t.radius());
    }

    // =========================================================================
    // Containers
    // =========================================================================

    /** An 18-pixel slot well, sunk into the panel. */
    public static void containerSlot(GuiGraphics g, int x, int y) {
        Palette p = Theme.current().palette();
        SlateDraw.rect(g, x, y, 18, 18, p.bg2());
        // Radius 0 keeps the slot well square whatever the theme's radius.
        SlateDraw.outline(g, x, y, 18, 18, p.border(), 0);
    }

    /** A sunken box in a container panel, such as the one the player figure stands in. */
    public static void containerInset(GuiGraphics g, int x, int y, int w, int h) {
        Theme t = Theme.current();
        Palette p = t.palette();
        SlateDraw.pixelRound(g, x, y, w, h, p.bg(), t.radius());
        SlateDraw.outline(g, x, y, w, h, p.border(), t.radius());
    }

    // =========================================================================
    // Lists
    // =========================================================================

    /** The ground under a list; thinner over a loaded world. */
    public static void listBackground(GuiGraphics g, int x, int y, int w, int h, boolean inWorld) {
        Theme t = Theme.current();
        Palette p = t.palette();
        SlateDraw.rect(g, x, y, w, h, inWorld ? Colors.withAlpha(p.bg(), 0x99) : t.panel(p.bg2()));
    }

    /** The lines above a list's top ({@code y}) and at its {@code bottom}. */
    public static void listSeparators(GuiGraphics g, int x, int y, int w, int bottom, boolean inWorld) {
        int line = Theme.current().palette().border();
        // y - 1 puts the top line just above the first row; the bottom line sits on bottom itself.
        SlateDraw.hline(g, x, y - 1, w, line);
        SlateDraw.hline(g, x, bottom, w, line);
    }

    /** The chosen row's frame; {@code white} (vanilla's focused frame) draws it in the accent's ink. */
    public static void selection(GuiGraphics g, int x, int y, int w, int h, boolean white) {
        Theme t = Theme.current();
        Palette p = t.palette();
        SlateDraw.pixelRound(g, x, y, w, h, p.surfaceActive(), t.radius());
        SlateDraw.outline(g, x, y, w, h, white ? p.accentInk() : p.borderStrong(), t.radius());
    }

    /** A scroll bar's track. */
    public static void scrollTrack(GuiGraphics g, int x, int y, int w, int h) {
        // A radius of half the width rounds the ends fully.
        SlateDraw.pixelRound(g, x, y, w, h, Colors.withAlpha(Theme.current().palette().bg2(), 0xC0), w / 2);
    }

    /** A scroll bar's thumb, a little narrower than its track. */
    public static void scrollThumb(GuiGraphics g, int x, int y, int w, int h) {
        // One pixel in on each side: a 6-wide track gets a 4-wide thumb with radius 2.
        SlateDraw.pixelRound(g, x + 1, y, w - 2, h, Theme.current().palette().borderStrong(), (w - 2) / 2);
    }

    // =========================================================================
    // Tabs
    // =========================================================================

    /** A tab: the chosen one on a surface with an accent bar at its foot, others washed by hover. */
    public static void tab(GuiGraphics g, int x, int y, int w, int h, boolean selected, float hover,
                           boolean focused) {
        Palette p = Theme.current().palette();
        if (selected) {
            SlateDraw.rect(g, x, y, w, h, Colors.withAlpha(p.surface(), 0xC0));
            SlateDraw.rect(g, x + 2, y + h - 2, w - 4, 2, p.accent());
        } else if (hover > 0.004f) {
            SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(p.surfaceHover(), 0.8f * hover));
        }
        // The ring is inset a pixel so it stays inside the tab's bounds.
        if (focused) SlateDraw.focusRing(g, x + 1, y + 1, w - 2, h - 2, 1f);
    }

    /** The bar behind a row of tabs, with a line along its foot. */
    public static void tabBar(GuiGraphics g, int x, int y, int w, int h) {
        Theme t = Theme.current();
        Palette p = t.palette();
        SlateDraw.rect(g, x, y, w, h, t.chrome(p.bg2()));
        // The foot line is drawn inside the bar, on its last row.
        SlateDraw.hline(g, x, y + h - 1, w, p.border());
    }

    // =========================================================================
    // Backgrounds
    // =========================================================================

    /** A menu's background: see-through over a loaded world, a deep gradient without one. */
    public static void menuBackground(GuiGraphics g, int x, int y, int w, int h, boolean inWorld) {
        Theme t = Theme.current();
        Palette p = t.palette();
        if (inWorld) {
            SlateDraw.rect(g, x, y, w, h, Colors.withAlpha(p.bg(), 0x8C));
        } else {
            SlateDraw.vgradient(g, x, y, w, h, p.bg2(), p.bg());
        }
    }

    /** The wash over the world behind a screen, faded by {@code fade} (0..1). */
    public static void transparentBackground(GuiGraphics g, int w, int h, float fade) {
        int bg = Theme.current().palette().bg();
        // Darker toward the foot, 0xB0 to 0xD0; a fade of 0 scales both to nothing.
        SlateDraw.vgradient(g, 0, 0, w, h,
                Colors.scaleAlpha(Colors.withAlpha(bg, 0xB0), fade), Colors.scaleAlpha(Colors.withAlpha(bg, 0xD0), fade));
    }

    /** The veil over the title panorama, faded in with it by {@code fade} (0..1). */
    public static void panoramaVeil(GuiGraphics g, int w, int h, float fade) {
        int bg = Theme.current().palette().bg();
        SlateDraw.vgradient(g, 0, 0, w, h,
                Colors.scaleAlpha(Colors.withAlpha(bg, 0x70), fade), Colors.scaleAlpha(Colors.withAlpha(bg, 0xB0), fade));
        // The vignette reaches 0.35 at full fade.
        SlateDraw.vignette(g, 0, 0, w, h, 0.35f * fade);
    }

    /**
     * A tooltip's plate, around the text area at ({@code x}, {@code y}) by the same three pixels
     * vanilla's frame takes, at depth {@code z}.
     */
    public static void tooltipBackground(GuiGraphics g, int x, int y, int w, int h, int z) {
        Palette p = Theme.current().palette();
        // The z translation lifts the plate to the tooltip's depth so items drawn earlier do not
        // show over it; popped after.
        g.pose().pushPose();
        g.pose().translate(0f, 0f, (float) z);
        // Three pixels on each side, so the plate is 6 wider and taller than the text area.
        SlateDraw.popupPlate(g, x - 3, y - 3, w + 6, h + 6, Colors.withAlpha(p.bg(), 0xF0), p.borderStrong(), 0.5f, 1f);
        g.pose().popPose();
    }

    /**
     * Only static members; never instantiated.
     */
    private ReskinDraw() {}
}
