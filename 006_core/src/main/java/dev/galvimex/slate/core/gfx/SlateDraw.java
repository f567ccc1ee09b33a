package dev.galvimex.slate.core.gfx;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Slate's drawing kit on top of {@link GuiGraphics}: rounded plates and outlines (smooth when
 * {@link SmoothCorners} is on, stepped otherwise), shadows, gradients, vanilla's button and
 * slider sprites with an animated highlight, and text helpers. Colours are ARGB; every
 * {@code alpha} argument is a 0..1 factor applied on top of the colour's own alpha.
 */
public final class SlateDraw {

    /** Vanilla's button face. */
    public static final ResourceLocation BUTTON = ResourceLocation.withDefaultNamespace("widget/button");
    /** Vanilla's hovered button face. */
    public static final ResourceLocation BUTTON_HIGHLIGHTED = ResourceLocation.withDefaultNamespace("widget/button_highlighted");
    /** Vanilla's disabled button face. */
    private static final ResourceLocation BUTTON_DISABLED = ResourceLocation.withDefaultNamespace("widget/button_disabled");
    /** Vanilla's slider track. */
    public static final ResourceLocation SLIDER = ResourceLocation.withDefaultNamespace("widget/slider");
    /** Vanilla's focused slider track. */
    public static final ResourceLocation SLIDER_HIGHLIGHTED = ResourceLocation.withDefaultNamespace("widget/slider_highlighted");
    /** Vanilla's slider handle. */
    public static final ResourceLocation SLIDER_HANDLE = ResourceLocation.withDefaultNamespace("widget/slider_handle");
    /** Vanilla's hovered slider handle. */
    public static final ResourceLocation SLIDER_HANDLE_HIGHLIGHTED = ResourceLocation.withDefaultNamespace("widget/slider_handle_highlighted");

    /** Width of vanilla's slider handle. */
    private static final int HANDLE_W = 8;

    /**
     * Its width is taken off the room before cutting, so the kept text plus the dots fits
     * maxWidth.
     */
    private static final String ELLIPSIS = "...";

    /** Shadow alpha (0..255) at full strength. */
    private static final int SHADOW_ALPHA = 150;

    // =========================================================================
    // Text
    // =========================================================================

    /** The game's font. */
    public static Font font() {
        return Minecraft.getInstance().font;
    }

    /** The width of {@code text} in GUI pixels. */
    public static int width(String text) {
        return font().width(text);
    }

    /** The width of {@code text} in GUI pixels. */
    public static int width(Component text) {
        return font().width(text);
    }

    /** The width of {@code text} in GUI pixels. */
    public static int width(net.minecraft.util.FormattedCharSequence text) {
        return font().width(text);
    }

    /** Draws {@code text} at {@code x, y}, with the game's drop shadow when {@code shadow} is set. */
    public static void text(GuiGraphics g, Component text, int x, int y, int color, boolean shadow) {
        g.drawString(font(), text, x, y, color, shadow);
    }

    /** The y that centres a line of text in a row from {@code y}, {@code h} high. */
    public static int textY(int y, int h) {
        // Glyphs are 8 pixels high (the ninth line pixel is spacing): a 20 high row gives y + 6.
        return y + (h - 8) / 2;
    }

    /** {@code text} cut to fit {@code maxWidth}, with "..." at the cut; unchanged when it fits. */
    public static FormattedCharSequence truncate(Component text, int maxWidth) {
        Font font = font();
        if (font.width(text) <= maxWidth) return text.getVisualOrderText();
        // The cut works on the plain string, and only the root style is put back on the result.
        // When maxWidth is narrower than "..." the text is cut to nothing and "..." alone remains.
        String cut = font.plainSubstrByWidth(text.getString(), Math.max(0, maxWidth - font.width(ELLIPSIS)));
        return Component.literal(cut + ELLIPSIS).withStyle(text.getStyle()).getVisualOrderText();
    }

    /**
     * Draws {@code text} centred in {@code w} pixels from {@code x}; a text wider than that slides
     * slowly back and forth inside the span instead, cut at its edges.
     */
    public static void drawScrollingTextCentered(GuiGraphics g, Component text, int x, int y, int w, int color,
                                                 boolean shadow) {
        Font font = font();
        int tw = font.width(text);
        if (tw <= w) {
            g.drawString(font, text, x + (w - tw) / 2, y, color, shadow);
            return;
        }
        int over = tw - w;
        // One sweep takes half a second per hidden pixel, at least three seconds; the sine eases
        // it at both ends.
        double seconds = Util.getMillis() / 1000.0;
        // For example, 4 hidden pixels give 2 s, which is raised to 3 s; 20 hidden pixels give a
        // 10 s sweep.
        double period = Math.max(over * 0.5, 3.0);
        // The cosine runs 1 → -1 → 1 over one period, and the sine of it flattens both ends; /2 +
        // 0.5 maps that onto 0..1. At the start swing is 1, so the text sits fully left and its
        // end shows. Half a period later its start shows.
        double swing = Math.sin(Math.PI / 2 * Math.cos(Math.PI * 2 * seconds / period)) / 2 + 0.5;
        int offset = (int) Math.round(swing * over);
        // The clip reaches one row above the line and lineHeight below it, so glyphs and their
        // one-pixel shadow survive and only the sides cut.
        g.enableScissor(x, y - 1, x + w, y + font.lineHeight);
        g.drawString(font, text, x - offset, y, color, shadow);
        // GuiGraphics keeps scissor areas on a stack, so each enable must be matched by exactly
        // one disable.
        g.disableScissor();
    }

    // =========================================================================
    // Shapes
    // =========================================================================

    /** A filled rectangle; nothing for an empty one or a fully transparent colour. */
    public static void rect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Callers pass computed sizes that can reach zero or below, such as the sides of a short
        // outline. Those draw nothing here.
        if (w <= 0 || h <= 0 || Colors.alpha(color) == 0) return;
        g.fill(x, y, x + w, y + h, color);
    }

    /** A one pixel high line. */
    public static void hline(GuiGraphics g, int x, int y, int w, int color) {
        rect(g, x, y, w, 1, color);
    }

    /** A one pixel wide line. */
    public static void vline(GuiGraphics g, int x, int y, int h, int color) {
        rect(g, x, y, 1, h, color);
    }

    /** A string centred on {@code cx}. */
    public static void textCentered(GuiGraphics g, String text, int cx, int y, int color) {
        g.drawString(font(), text, cx - width(text) / 2, y, color, false);
    }

    /**
     * Whether keyboard focus marks are shown: while the player moves focus with the keyboard (Tab or the
     * arrows), not after pointing with the mouse.
     */
    public static boolean focusShown() {
        return Minecraft.getInstance().getLastInputType().isKeyboard();
    }

    /** A player's face (with its hat layer) from a skin texture, in a {@code size} square, at {@code alpha}. */
    public static void playerHead(GuiGraphics g, ResourceLocation skin, int x, int y, int size, float alpha) {
        // At or below 0.004, about one 255th, the face would barely show, so it is skipped.
        if (alpha <= 0.004f) return;
        g.setColor(1f, 1f, 1f, alpha);
        net.minecraft.client.gui.components.PlayerFaceRenderer.draw(g, skin, x, y, size, true, false);
        // The shader colour stays set after a draw, so it is reset to opaque white or every later
        // draw would be faded too.
        g.setColor(1f, 1f, 1f, 1f);
    }

    /**
     * Part of a texture ({@code uw} by {@code vh} pixels from {@code u, v} of a {@code texW} by {@code texH} image)
     * stretched over the rectangle, at {@code alpha}.
     */
    public static void blit(GuiGraphics g, ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw,
                            int vh, int texW, int texH, float alpha) {
        if (alpha <= 0.004f || w <= 0 || h <= 0) return;
        g.setColor(1f, 1f, 1f, alpha);
        g.blit(texture, x, y, w, h, u, v, uw, vh, texW, texH);
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** A panel: the fill with a one-pixel edge, corners rounded by the theme. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int fill, int edge) {
        int r = Theme.current().radius();
        // The fill goes first so the edge lies on top of it.
        pixelRound(g, x, y, w, h, fill, r);
        outline(g, x, y, w, h, edge, r);
    }

    /** Vanilla's list ground: the darkened menu texture, the in-world one when a world is open behind. */
    public static void vanillaListBackground(GuiGraphics g, int x, int y, int w, int h, boolean inWorld) {
        ResourceLocation ground = inWorld
                ? ResourceLocation.withDefaultNamespace("textures/gui/inworld_menu_list_background.png")
                : ResourceLocation.withDefaultNamespace("textures/gui/menu_list_background.png");
        // The 32 by 32 texture repeats over the w by h area, with u and v starting at x + w and y
        // + h.
        g.blit(ground, x, y, x + w, y + h, w, h, 32, 32);
    }

    /** Vanilla's panel ground, the darkened menu texture as under a list: the in-world one when a world is behind. */
    public static void vanillaPanel(GuiGraphics g, int x, int y, int w, int h, boolean inWorld) {
        vanillaListBackground(g, x, y, w, h, inWorld);
    }

    /** Vanilla's text field frame, the highlighted one while it has the focus. */
    public static void vanillaTextField(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        sprite(g, ResourceLocation.withDefaultNamespace(focused ? "widget/text_field_highlighted" : "widget/text_field"),
                x, y, w, h, 1f);
    }

    /** Vanilla's two-pixel separator line under a header ({@code upper}) or over a footer. */
    public static void vanillaSeparator(GuiGraphics g, int x, int y, int w, boolean upper, boolean inWorld) {
        ResourceLocation line = upper
                ? (inWorld ? net.minecraft.client.gui.screens.Screen.INWORLD_HEADER_SEPARATOR
                        : ResourceLocation.withDefaultNamespace("textures/gui/header_separator.png"))
                : (inWorld ? ResourceLocation.withDefaultNamespace("textures/gui/inworld_footer_separator.png")
                        : net.minecraft.client.gui.screens.Screen.FOOTER_SEPARATOR);
        // The 32 by 2 texture repeats along w.
        g.blit(line, x, y, 0f, 0f, w, 2, 32, 2);
    }

    /** A vertical gradient from {@code top} to {@code bottom}. */
    public static void vgradient(GuiGraphics g, int x, int y, int w, int h, int top, int bottom) {
        if (w <= 0 || h <= 0) return;
        g.fillGradient(x, y, x + w, y + h, top, bottom);
    }

    /** A rectangle with corners of {@code radius} rounded off. */
    public static void pixelRound(GuiGraphics g, int x, int y, int w, int h, int color, int radius) {
        if (w <= 0 || h <= 0 || Colors.alpha(color) == 0) return;
        // For example, radius 6 on a plate 10 high becomes 5. A negative radius becomes 0.
        int r = radius(radius, w, h);
        if (r == 0) {
            rect(g, x, y, w, h, color);
            return;
        }
        // The smooth path returns false when it drew nothing, and then the stepped shape below is
        // drawn instead.
        if (SmoothCorners.active() && SmoothCorners.fill(g, x, y, w, h, color, r)) return;
        // For example, with r = 3 and h = 20 the band covers rows 3..16. The loop then adds rows
        // 0..2 and 17..19, inset by 3, 2 and 1.
        rect(g, x, y + r, w, h - 2 * r, color);
        // The stepped corner: the top row is inset by r, each row below by one less.
        for (int i = 0; i < r; i++) {
            int inset = r - i;
            rect(g, x + inset, y + i, w - 2 * inset, 1, color);
            rect(g, x + inset, y + h - 1 - i, w - 2 * inset, 1, color);
        }
    }

    /** A one pixel outline of a rectangle with corners of {@code radius}. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color, int radius) {
        if (w <= 0 || h <= 0 || Colors.alpha(color) == 0) return;
        int r = radius(radius, w, h);
        // The smooth outline is tried only for rounded corners; a square outline is always drawn
        // from rects.
        if (r > 0 && SmoothCorners.active() && SmoothCorners.outline(g, x, y, w, h, color, r)) return;
        // The top and bottom lines leave r pixels free at each end for the corner steps.
        rect(g, x + r, y, w - 2 * r, 1, color);
        rect(g, x + r, y + h - 1, w - 2 * r, 1, color);
        // The sides leave out the rows the top and bottom lines already cover.
        int side = Math.max(r, 1);
        // With r = 0, side is 1 and the sides fill h - 2 rows. With r = 3 they start at y + 3,
        // just below the corner's last step.
        rect(g, x, y + side, 1, h - 2 * side, color);
        rect(g, x + w - 1, y + side, 1, h - 2 * side, color);
        // The stepped corner: one pixel per row, on the diagonal the fill steps along.
        for (int i = 1; i < r; i++) {
            int inset = r - i;
            rect(g, x + inset, y + i, 1, 1, color);
            rect(g, x + w - 1 - inset, y + i, 1, 1, color);
            rect(g, x + inset, y + h - 1 - i, 1, 1, color);
            rect(g, x + w - 1 - inset, y + h - 1 - i, 1, 1, color);
        }
    }

    /** A filled circle of radius {@code r} around ({@code cx}, {@code cy}), 2r + 1 pixels across. */
    public static void pixelCircle(GuiGraphics g, int cx, int cy, int r, int color) {
        if (Colors.alpha(color) == 0) return;
        // A disc the smooth path does not draw falls back to the spans below. A negative r draws
        // nothing.
        if (r > 0 && SmoothCorners.circles() && SmoothCorners.disc(g, cx, cy, r, color)) return;
        // One span per row, out to where the circle of radius r + 0.5 crosses the row.
        double rr = (r + 0.5) * (r + 0.5);
        for (int dy = -r; dy <= r; dy++) {
            // For example, with r = 2 the rows are 3, 5, 5, 5 and 3 pixels wide. With r = 0 a
            // single pixel is drawn.
            int half = (int) Math.floor(Math.sqrt(Math.max(0.0, rr - dy * dy)));
            rect(g, cx - half, cy + dy, 2 * half + 1, 1, color);
        }
    }

    /** A soft drop shadow along the right and bottom edges of a plate, at {@code strength} (0..1). */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h, float strength) {
        if (strength <= 0.004f) return;
        Theme t = Theme.current();
        // Strength is capped at 1, so the alpha never passes 150. A strength of 0.5 gives 75.
        int color = Colors.withAlpha(t.palette().shadow(), Math.round(SHADOW_ALPHA * Math.min(1f, strength)));
        int r = radius(t.radius(), w, h);
        // The smooth shadow receives the radius limited to the plate's size.
        if (SmoothCorners.active() && SmoothCorners.shadow(g, x, y, w, h, color, r)) return;
        // Two pixels to the right and below, offset two pixels from the plate's corner.
        rect(g, x + w, y + 2, 2, h, color);
        // The right strip runs down to y + h + 2 and covers the shared corner, so the bottom strip
        // stops at x + w.
        rect(g, x + 2, y + h, w - 2, 2, color);
    }

    /** A soft drop shadow in {@code color} round a plate whose corners are rounded by {@code radius}. */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h, int color, int radius) {
        if (Colors.alpha(color) == 0) return;
        // Here the colour is used as given, with no strength or SHADOW_ALPHA applied. The radius
        // is limited only for the smooth path.
        if (SmoothCorners.active() && SmoothCorners.shadow(g, x, y, w, h, color, radius(radius, w, h))) return;
        rect(g, x + w, y + 2, 2, h, color);
        rect(g, x + 2, y + h, w - 2, 2, color);
    }

    /** Darkens the edges of a region, most at the border and fading inward, at {@code strength} (0..1). */
    public static void vignette(GuiGraphics g, int x, int y, int w, int h, float strength) {
        if (strength <= 0f || w <= 0 || h <= 0) return;
        // The darkening reaches a quarter of the shorter side in, in rings two pixels wide.
        int s = 2;
        // For example, a 100 by 60 region gives 60 × 0.25 / 2 = 7.5, rounded to 8 rings reaching
        // 16 pixels in. A tiny region still gets one ring.
        int steps = Math.max(1, Math.round(Math.min(w, h) * 0.25f / s));
        for (int i = 0; i < steps; i++) {
            // Ring 0, the outermost, fades to 0.9375 of 8 rings and the innermost to 0.0625.
            // Squaring the fade makes it fall off faster inward.
            float fade = 1f - (i + 0.5f) / steps;
            int color = Colors.withAlpha(0, Math.round(255 * Math.min(1f, strength) * fade * fade));
            int d = i * s;
            // This stops once the rings would meet in the middle of the region.
            if (w - 2 * d <= 0 || h - 2 * d <= 0) break;
            rect(g, x + d, y + d, w - 2 * d, s, color);
            rect(g, x + d, y + h - d - s, w - 2 * d, s, color);
            // The side strips leave out the s rows already drawn by the top and bottom strips. A
            // height at or below zero is dropped by rect.
            rect(g, x + d, y + d + s, s, h - 2 * d - 2 * s, color);
            rect(g, x + w - d - s, y + d + s, s, h - 2 * d - 2 * s, color);
        }
    }

    /** A focus ring just outside a control, in the accent's ink, faded by {@code amount} (0..1). */
    public static void focusRing(GuiGraphics g, int x, int y, int w, int h, float amount) {
        if (amount <= 0.01f) return;
        Theme t = Theme.current();
        int r = t.radius();
        outline(g, x - 1, y - 1, w + 2, h + 2,
                Colors.scaleAlpha(t.isVanilla() ? 0xFFFFFFFF : t.accentInk(), amount), r > 0 ? r + 1 : 0);
    }

    // =========================================================================
    // Plates
    // =========================================================================

    /** A panel floating over the screen: shadow, the panel fill (frosted when translucent) and a border. */
    public static void floatingPanel(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        if (alpha <= 0.004f) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        int r = t.radius();
        // The shadow comes first, at 60% of alpha, so the frost, the fill and the border all cover
        // it.
        shadow(g, x, y, w, h, 0.6f * alpha);
        if (t.translucentPanels()) Frost.under(g, x, y, w, h, r, alpha);
        pixelRound(g, x, y, w, h, Colors.scaleAlpha(t.panel(p.bg()), alpha), r);
        outline(g, x, y, w, h, Colors.scaleAlpha(p.border(), alpha), r);
    }

    /** A popup's plate: a shadow at {@code shadow} (0..1), the fill and its edge. */
    public static void popupPlate(GuiGraphics g, int x, int y, int w, int h, int fill, int edge, float shadow,
                                  float alpha) {
        if (alpha <= 0.004f) return;
        int r = Theme.current().radius();
        shadow(g, x, y, w, h, shadow * alpha);
        pixelRound(g, x, y, w, h, Colors.scaleAlpha(fill, alpha), r);
        outline(g, x, y, w, h, Colors.scaleAlpha(edge, alpha), r);
    }

    // =========================================================================
    // Controls
    // =========================================================================

    /**
     * A control's face in the dark look: the surface lightens with {@code hover} and deepens with
     * {@code press} (both 0..1); an inactive face is half see-through.
     */
    public static void darkFace(GuiGraphics g, int x, int y, int w, int h, float hover, float press, boolean active,
                                float alpha) {
        if (alpha <= 0.004f) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        int fill = active
                ? Colors.lerp(Colors.lerp(p.surface(), p.surfaceHover(), hover), p.surfaceActive(), press)
                : Colors.withAlpha(p.surface(), 0x80);
        int edge = active ? Colors.lerp(p.border(), p.borderStrong(), hover) : Colors.withAlpha(p.border(), 0x80);
        pixelRound(g, x, y, w, h, Colors.scaleAlpha(fill, alpha), t.radius());
        outline(g, x, y, w, h, Colors.scaleAlpha(edge, alpha), t.radius());
    }

    /** Vanilla's button, its highlight faded in by {@code hover} (0..1). */
    public static void vanillaButton(GuiGraphics g, int x, int y, int w, int h, float hover, boolean active,
                                     float alpha) {
        vanillaFace(g, BUTTON, BUTTON_HIGHLIGHTED, BUTTON_DISABLED, x, y, w, h, hover, active, alpha);
    }

    /**
     * A vanilla sprite pair crossfaded: {@code sprite}, with {@code highlighted} over it at
     * {@code hover} (0..1). An inactive face draws {@code disabled}, or {@code sprite} without one.
     */
    public static void vanillaFace(GuiGraphics g, ResourceLocation sprite, ResourceLocation highlighted,
                                   @Nullable ResourceLocation disabled, int x, int y, int w, int h, float hover,
                                   boolean active, float alpha) {
        if (alpha <= 0.004f) return;
        // Blending must be on for the sprite alpha and the highlight crossfade to show.
        RenderSystem.enableBlend();
        if (!active) {
            sprite(g, disabled != null ? disabled : sprite, x, y, w, h, alpha);
        } else {
            sprite(g, sprite, x, y, w, h, alpha);
            // The highlight is drawn over the base face, not instead of it, and hover is capped at
            // 1.
            if (hover > 0.004f) sprite(g, highlighted, x, y, w, h, alpha * Math.min(1f, hover));
        }
        g.setColor(1f, 1f, 1f, 1f);
    }

    /**
     * Vanilla's slider: the track over the whole span and the handle at {@code kx}, its highlight
     * faded in by {@code lift} (0..1).
     */
    public static void vanillaSlider(GuiGraphics g, int x, int y, int w, int h, int kx, float lift, boolean active,
                                     float alpha) {
        // The track gets no hover and no disabled sprite, so an inactive slider draws its normal
        // track and handle.
        vanillaFace(g, SLIDER, SLIDER_HIGHLIGHTED, null, x, y, w, h, 0f, active, alpha);
        // kx is the handle's left edge. Nothing here keeps it within x..x + w - 8.
        vanillaFace(g, SLIDER_HANDLE, SLIDER_HANDLE_HIGHLIGHTED, null, kx, y, HANDLE_W, h, lift, active, alpha);
    }

    private static void sprite(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h, float alpha) {
        g.setColor(1f, 1f, 1f, alpha);
        g.blitSprite(sprite, x, y, w, h);
    }

    /** {@code radius} limited to what fits: never negative, at most half the shorter side. */
    private static int radius(int radius, int w, int h) {
        // For example, radius 10 on a 12 by 30 rectangle gives 6.
        return Math.max(0, Math.min(radius, Math.min(w, h) / 2));
    }

    private SlateDraw() {}

    // =========================================================================
    // Chips, plates, dialogs, gradients and clipping
    // =========================================================================

    /**
     * A small label on a tint of {@code color}, {@code SlateDraw.width(label) + 8} wide and 12
     * high; returns the width drawn.
     */
    public static int chip(GuiGraphics g, Component label, int x, int y, int color, float alpha) {
        // The width is returned even when nothing is drawn, so a row of chips keeps its layout
        // while fading out.
        int w = width(label) + 8;
        if (alpha <= 0.004f) return w;
        pixelRound(g, x, y, w, 12, Colors.scaleAlpha(Colors.withAlpha(color, 0x38), alpha), 3);
        // OR-ing in 0xFF000000 makes the label opaque before alpha scales it. The tint behind it
        // uses alpha 0x38 instead.
        text(g, label, x + 4, y + 2, Colors.scaleAlpha(0xFF000000 | color, alpha), false);
        return w;
    }

    /** A raised plate: a shadow at {@code shadow} (0..1), the fill and its edge, all at {@code alpha}. */
    public static void plate(GuiGraphics g, int x, int y, int w, int h, int fill, int edge, float shadow, float alpha) {
        popupPlate(g, x, y, w, h, fill, edge, shadow, alpha);
    }

    /** Vanilla's dialog frame: a dark fill with a light and a dark edge, at {@code alpha}. */
    public static void vanillaDialog(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        if (alpha <= 0.004f) return;
        rect(g, x, y, w, h, Colors.scaleAlpha(0xF0100010, alpha));
        g.renderOutline(x, y, w, h, Colors.scaleAlpha(0xFF5A5A5A, alpha));
        // The dark edge sits just inside the light one.
        g.renderOutline(x + 1, y + 1, w - 2, h - 2, Colors.scaleAlpha(0xFF000000, alpha));
    }

    /** A left-to-right gradient from {@code left} to {@code right}, one column at a time. */
    public static void hgradient(GuiGraphics g, int x, int y, int w, int h, int left, int right) {
        for (int i = 0; i < w; i++) {
            // For example, with w = 5 the steps are t = 0, 0.25, 0.5, 0.75, 1, so both end colours
            // are reached exactly. With w = 1 only left is drawn.
            float t = w <= 1 ? 0f : i / (float) (w - 1);
            rect(g, x + i, y, 1, h, Colors.lerp(left, right, t));
        }
    }

    /** A one-pixel ring of radius {@code r} around ({@code cx}, {@code cy}). */
    public static void pixelRing(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                double d = Math.sqrt(dx * dx + dy * dy);
                // A pixel belongs to the ring when its distance from the centre lies in (r - 0.5,
                // r + 0.5]. With r = 0 that is the centre alone.
                if (d <= r + 0.5 && d > r - 0.5) rect(g, cx + dx, cy + dy, 1, 1, color);
            }
        }
    }

    /** Clips drawing to the rectangle until {@link #unscissor}. */
    public static void scissor(GuiGraphics g, int x, int y, int w, int h) {
        // This must be paired with unscissor; the areas nest on the GuiGraphics stack.
        g.enableScissor(x, y, x + w, y + h);
    }

    public static void unscissor(GuiGraphics g) {
        g.disableScissor();
    }

    /**
     * Draws {@code text} from {@code x} in {@code w} pixels; a text wider than that slides slowly
     * back and forth inside the span instead, cut at its edges.
     */
    public static void drawScrollingText(GuiGraphics g, Component text, int x, int y, int w, int color, boolean shadow) {
        if (font().width(text) <= w) {
            g.drawString(font(), text, x, y, color, shadow);
            return;
        }
        // Text that fits stays left-aligned; only wider text takes the sliding path.
        drawScrollingTextCentered(g, text, x, y, w, color, shadow);
    }

    /** A text centred on {@code cx}. */
    public static void textCentered(GuiGraphics g, Component text, int cx, int y, int color, boolean shadow) {
        g.drawString(font(), text, cx - width(text) / 2, y, color, shadow);
    }

    /** A text ending at {@code right}; nothing for null. */
    public static void textRight(GuiGraphics g, @Nullable Component text, int right, int y, int color, boolean shadow) {
        if (text == null) return;
        g.drawString(font(), text, right - width(text), y, color, shadow);
    }

    /** A text ending at {@code right}, without shadow; nothing for null. */
    public static void textRight(GuiGraphics g, @Nullable Component text, int right, int y, int color) {
        textRight(g, text, right, y, color, false);
    }

    /** A text at {@code x, y}, without shadow. */
    public static void text(GuiGraphics g, Component text, int x, int y, int color) {
        text(g, text, x, y, color, false);
    }

    /** A text centred on {@code cx}, without shadow. */
    public static void textCentered(GuiGraphics g, Component text, int cx, int y, int color) {
        textCentered(g, text, cx, y, color, false);
    }

    /** The short accent bar under a heading: {@code w} wide, two pixels high, at {@code alpha}. */
    public static void accentCap(GuiGraphics g, int x, int y, int w, float alpha) {
        if (alpha <= 0.004f || w <= 0) return;
        rect(g, x, y, w, 2, Colors.scaleAlpha(Theme.current().accent(), alpha));
    }

    /** A section's heading: its label, then a one pixel rule to the end of {@code w}, at {@code alpha}. */
    public static void sectionRule(GuiGraphics g, Component label, int x, int y, int w, float alpha) {
        if (alpha <= 0.004f) return;
        Theme t = Theme.current();
        boolean vanilla = t.isVanilla();
        Palette p = t.palette();
        int tw = width(label);
        // The vanilla look draws the label white with the game's shadow; other themes draw it
        // muted and flat.
        g.drawString(font(), label, x, y + 1, Colors.scaleAlpha(vanilla ? 0xFFFFFFFF : p.textMuted(), alpha), vanilla);
        // The 6-pixel gap is added only after a label that has width, so an empty label starts the
        // rule at x.
        int from = x + tw + (tw > 0 ? 6 : 0);
        // The rule sits at y + 5, about the middle of the label drawn at y + 1. A label wider than
        // w leaves a length of zero or less, and no rule is drawn.
        hline(g, from, y + 5, x + w - from, Colors.scaleAlpha(vanilla ? 0x80FFFFFF : p.border(), alpha));
    }

    private static final ResourceLocation TAB = ResourceLocation.withDefaultNamespace("widget/tab");
    private static final ResourceLocation TAB_HIGHLIGHTED = ResourceLocation.withDefaultNamespace("widget/tab_highlighted");
    private static final ResourceLocation TAB_SELECTED = ResourceLocation.withDefaultNamespace("widget/tab_selected");
    private static final ResourceLocation TAB_SELECTED_HIGHLIGHTED = ResourceLocation.withDefaultNamespace("widget/tab_selected_highlighted");

    /** Vanilla's tab face, selected or not, with its highlight over it at {@code hover}. */
    public static void vanillaTab(GuiGraphics g, int x, int y, int w, int h, boolean selected, float hover, float alpha) {
        // Tabs are always drawn as active.
        vanillaFace(g, selected ? TAB_SELECTED : TAB, selected ? TAB_SELECTED_HIGHLIGHTED : TAB_HIGHLIGHTED, null,
                x, y, w, h, hover, true, alpha);
    }

    private static final ResourceLocation CHECKBOX = ResourceLocation.withDefaultNamespace("widget/checkbox");
    private static final ResourceLocation CHECKBOX_HIGHLIGHTED = ResourceLocation.withDefaultNamespace("widget/checkbox_highlighted");
    private static final ResourceLocation CHECKBOX_SELECTED = ResourceLocation.withDefaultNamespace("widget/checkbox_selected");
    private static final ResourceLocation CHECKBOX_SELECTED_HIGHLIGHTED = ResourceLocation.withDefaultNamespace("widget/checkbox_selected_highlighted");

    /** Vanilla's checkbox in a {@code size} square, ticked or not, with its highlight at {@code hover}. */
    public static void vanillaCheckbox(GuiGraphics g, int x, int y, int size, boolean checked, float hover, float alpha) {
        vanillaFace(g, checked ? CHECKBOX_SELECTED : CHECKBOX, checked ? CHECKBOX_SELECTED_HIGHLIGHTED : CHECKBOX_HIGHLIGHTED,
                null, x, y, size, size, hover, true, alpha);
    }

    /**
     * What lies under a see-through plate: the frosted copy of the scene behind it, or, where frost is
     * not available, a plain shade.
     */
    public static void underlay(GuiGraphics g, int x, int y, int w, int h, int radius, float alpha) {
        // Frost.under returns true when it drew the frosted copy. Only otherwise is the plain
        // shade, about 35% black, drawn.
        if (alpha <= 0.004f || Frost.under(g, x, y, w, h, radius, alpha)) return;
        pixelRound(g, x, y, w, h, Colors.scaleAlpha(0x59000000, alpha), radius);
    }
}
