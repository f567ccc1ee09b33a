package dev.galvimex.slate.quests.client.vanilla;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Quest;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The advancements-screen art: the window frame, its tabs, the quest frame shapes, the title box
 * and cost slot, the page arrows. In the vanilla theme these are vanilla's own sprites, blitted
 * as-is; otherwise each piece is drawn from the current palette.
 */
final class WindowArt {

    static final int LEFT = 9, TOP = 18, RIGHT = 9, BOTTOM = 9;

    private static final int TEX_W = 252, TEX_H = 140;
    private static final int CUT_L = 16, CUT_T = 24, CUT_R = 16, CUT_B = 16;

    /** Vanilla's dark title lettering. */
    static final int TITLE_INK = 0xFF404040;

    static final ResourceLocation WINDOW = ResourceLocation.withDefaultNamespace(
            "textures/gui/advancements/window.png");

    private static final ResourceLocation TITLE_BOX = sprite("advancements/title_box");
    private static final ResourceLocation BOX_OBTAINED = sprite("advancements/box_obtained");
    private static final ResourceLocation BOX_UNOBTAINED = sprite("advancements/box_unobtained");
    private static final ResourceLocation SLOT = sprite("container/slot");
    private static final ResourceLocation XP_BACKGROUND = sprite("hud/experience_bar_background");
    private static final ResourceLocation XP_PROGRESS = sprite("hud/experience_bar_progress");
    private static final ResourceLocation PAGE_BACK = sprite("recipe_book/page_backward");
    private static final ResourceLocation PAGE_BACK_LIT =
            sprite("recipe_book/page_backward_highlighted");
    private static final ResourceLocation PAGE_FORWARD = sprite("recipe_book/page_forward");
    private static final ResourceLocation PAGE_FORWARD_LIT =
            sprite("recipe_book/page_forward_highlighted");
    private static final ResourceLocation CROSS = sprite("widget/cross_button");
    private static final ResourceLocation CROSS_LIT =
            sprite("widget/cross_button_highlighted");
    static final ResourceLocation SEARCH = sprite("icon/search");
    static final ResourceLocation CHECKMARK = sprite("icon/checkmark");

    /**
     * Vanilla's four tab faces: three places (first, middle, last) per side, each with an
     * {@code {unselected, selected}} sprite.
     */
    enum Side {
        ABOVE("above", "left", "right", 28, 32, 6, 9),
        BELOW("below", "left", "right", 28, 32, 6, 6),
        LEFT("left", "top", "bottom", 32, 28, 10, 5),
        RIGHT("right", "top", "bottom", 32, 28, 6, 5);

        final int w, h, iconX, iconY;
        /**
         * The place index is 0 for first, 1 for middle and 2 for last, matching the order of the
         * places array in the constructor.
         */
        private final ResourceLocation[][] sprites; // [place][0=unselected,1=selected]

        Side(String name, String first, String last, int w, int h, int iconX, int iconY) {
            this.w = w;
            this.h = h;
            this.iconX = iconX;
            this.iconY = iconY;
            this.sprites = new ResourceLocation[3][2];
            String[] places = {first, "middle", last};
            for (int i = 0; i < 3; i++) {
                sprites[i][0] = sprite("advancements/tab_" + name + "_" + places[i]);
                sprites[i][1] = sprite("advancements/tab_" + name + "_" + places[i] + "_selected");
            }
        }

        boolean horizontal() {
            return this == ABOVE || this == BELOW;
        }

        /**
         * This is the spacing between neighbouring tabs along the window edge: 32 across the top
         * and bottom, 28 down the sides.
         */
        int pitch() {
            return horizontal() ? 32 : 28;
        }
    }

    private static ResourceLocation sprite(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static boolean vanilla() {
        return Theme.current().isVanilla();
    }

    // ---- the window frame ---------------------------------------------------------------

    /** The frame the quest art is composed inside: vanilla's stone window, or a rounded
     *  palette frame in other themes. */
    static void window(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        // A window smaller than the four corner pieces is skipped, since the tiled middle spans
        // would be negative. The 0.004 cutoff skips draws that would be invisible, roughly one
        // step out of 255 in alpha.
        if (alpha <= 0.004f || w < CUT_L + CUT_R || h < CUT_T + CUT_B) {
            return;
        }
        Theme t = Theme.current();
        if (!t.isVanilla()) {
            Palette p = t.palette();
            int fill = Colors.scaleAlpha(t.chrome(p.bg2()), alpha);
            int line = Colors.scaleAlpha(p.border(), alpha);
            // The radius is capped at 3 so the corner stays inside the 9-pixel side bands.
            int r = Math.min(t.radius(), 3);
            SlateDraw.shadow(g, x, y, w, h, 0.5f * alpha);
            // Rows shorter by r - i at each end step the corners in. The side and centre fills
            // below start at y + r, so no row is filled twice.
            for (int i = 0; i < r; i++) {
                // the rounded corners
                g.fill(x + r - i, y + i, x + w - r + i, y + i + 1, fill);
                g.fill(x + r - i, y + h - 1 - i, x + w - r + i, y + h - i, fill);
            }
            // Only the border bands are filled, leaving the inner view between LEFT, TOP, RIGHT
            // and BOTTOM open for the quest art.
            g.fill(x, y + r, x + w, y + TOP, fill);
            g.fill(x, y + h - BOTTOM, x + w, y + h - r, fill);
            g.fill(x, y + TOP, x + LEFT, y + h - BOTTOM, fill);
            g.fill(x + w - RIGHT, y + TOP, x + w, y + h - BOTTOM, fill);
            SlateDraw.outline(g, x, y, w, h, line, r);
            SlateDraw.hline(g, x + r + 1, y + 1, w - 2 * r - 2, Colors.scaleAlpha(0x12FFFFFF, alpha));
            // a hairline around the inner view
            SlateDraw.outline(g, x + LEFT - 1, y + TOP - 1, w - LEFT - RIGHT + 2,
                    h - TOP - BOTTOM + 2, line, 0);
            return;
        }

        // The tint carries the fade, so it must be reset to white at the end, or later draws would
        // inherit it.
        g.setColor(1f, 1f, 1f, alpha);
        RenderSystem.enableBlend();
        int midW = w - CUT_L - CUT_R;
        int midH = h - CUT_T - CUT_B;
        int texMidW = TEX_W - CUT_L - CUT_R;
        int texMidH = TEX_H - CUT_T - CUT_B;

        // The frame is cut as a nine-slice from the 252×140 area of a 256×256 texture. The
        // 16-pixel sides and bottom and the 24-pixel top are copied at their true size.
        g.blit(WINDOW, x, y, 0, 0, CUT_L, CUT_T, 256, 256);
        g.blit(WINDOW, x + w - CUT_R, y, TEX_W - CUT_R, 0, CUT_R, CUT_T, 256, 256);
        g.blit(WINDOW, x, y + h - CUT_B, 0, TEX_H - CUT_B, CUT_L, CUT_B, 256, 256);
        g.blit(WINDOW, x + w - CUT_R, y + h - CUT_B, TEX_W - CUT_R, TEX_H - CUT_B,
                CUT_R, CUT_B, 256, 256);

        // The edges are repeated in tiles, never stretched.
        for (int at = 0; at < midW; at += texMidW) {
            // The last tile is trimmed to the remaining span, so tiling never draws past the far
            // corner.
            int piece = Math.min(texMidW, midW - at);
            g.blit(WINDOW, x + CUT_L + at, y, CUT_L, 0, piece, CUT_T, 256, 256);
            g.blit(WINDOW, x + CUT_L + at, y + h - CUT_B, CUT_L, TEX_H - CUT_B,
                    piece, CUT_B, 256, 256);
        }
        for (int at = 0; at < midH; at += texMidH) {
            int piece = Math.min(texMidH, midH - at);
            g.blit(WINDOW, x, y + CUT_T + at, 0, CUT_T, CUT_L, piece, 256, 256);
            g.blit(WINDOW, x + w - CUT_R, y + CUT_T + at, TEX_W - CUT_R, CUT_T,
                    CUT_R, piece, 256, 256);
        }
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** Title text colour: vanilla's dark ink, or the palette's text colour. */
    static int titleInk() {
        return vanilla() ? TITLE_INK : Theme.current().palette().text();
    }

    static int titleInkQuiet() {
        return vanilla() ? 0xFF606060 : Theme.current().palette().textMuted();
    }

    // ---- the tabs -----------------------------------------------------------------------

    /**
     * One tab face. In vanilla, hover fades the selected sprite in over the unselected one.
     */
    static void tab(GuiGraphics g, Side side, int x, int y, int place,
            boolean selected, float hover, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        Theme t = Theme.current();
        if (t.isVanilla()) {
            RenderSystem.enableBlend();
            g.setColor(1f, 1f, 1f, alpha);
            g.blitSprite(side.sprites[place][selected ? 1 : 0], x, y, side.w, side.h);
            // The selected face is faded over the unselected one at up to 45 percent, so hover
            // only hints at selection. An already selected tab gets no hover layer.
            if (!selected && hover > 0.01f) {
                g.setColor(1f, 1f, 1f, alpha * 0.45f * hover);
                g.blitSprite(side.sprites[place][1], x, y, side.w, side.h);
            }
            g.setColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
            return;
        }

        Palette p = t.palette();
        // Unselected tabs sink back from the page; the edge facing the page is left open.
        int bx = x, by = y, bw = side.w, bh = side.h;
        // Unselected tabs are 2 pixels shorter and pushed back from the page. On BELOW and RIGHT
        // the 3-pixel offset overlaps the window edge instead.
        int sink = selected ? 0 : 2;
        switch (side) {
            case ABOVE  -> { by += sink; bh = 29 - sink; }
            case BELOW  -> { by += 3; bh = 29 - sink; }
            case LEFT   -> { bx += sink; bw = 29 - sink; }
            case RIGHT  -> { bx += 3; bw = 29 - sink; }
            default     -> { }
        }
        int fill = selected ? t.chrome(p.bg2())
                : Colors.lerp(t.chrome(p.bg()), t.chrome(p.surfaceHover()), hover);
        int line = selected ? p.borderStrong() : Colors.lerp(p.border(), p.borderStrong(), hover);
        SlateDraw.pixelRound(g, bx, by, bw, bh, Colors.scaleAlpha(fill, alpha), 2);
        SlateDraw.outline(g, bx, by, bw, bh, Colors.scaleAlpha(line, alpha), 2);
        // Cover the edge toward the page, and mark the selected tab with an accent cap.
        int seam = Colors.scaleAlpha(selected ? t.chrome(p.bg2()) : p.border(), alpha);
        int cap = Colors.scaleAlpha(t.accent(), alpha);
        switch (side) {
            case ABOVE -> {
                // The seam is drawn across the edge facing the page. A selected tab covers it in
                // the window fill, inset one pixel so its outline corners survive, which merges
                // the tab into the frame.
                g.fill(bx + (selected ? 1 : 0), by + bh - 1, bx + bw - (selected ? 1 : 0), by + bh, seam);
                if (selected) {
                    g.fill(bx + 3, by + 1, bx + bw - 3, by + 3, cap);
                }
            }
            case BELOW -> {
                g.fill(bx + (selected ? 1 : 0), by, bx + bw - (selected ? 1 : 0), by + 1, seam);
                if (selected) {
                    g.fill(bx + 3, by + bh - 3, bx + bw - 3, by + bh - 1, cap);
                }
            }
            case LEFT -> {
                g.fill(bx + bw - 1, by + (selected ? 1 : 0), bx + bw, by + bh - (selected ? 1 : 0), seam);
                if (selected) {
                    g.fill(bx + 1, by + 3, bx + 3, by + bh - 3, cap);
                }
            }
            case RIGHT -> {
                g.fill(bx, by + (selected ? 1 : 0), bx + 1, by + bh - (selected ? 1 : 0), seam);
                if (selected) {
                    g.fill(bx + bw - 3, by + 3, bx + bw - 1, by + bh - 3, cap);
                }
            }
            default -> { }
        }
    }

    // ---- the page arrows ----------------------------------------------------------------

    /**
     * A 12×17 page control. {@code lit} is the eased hover, {@code enabled} gates the colour.
     */
    static void pageArrow(GuiGraphics g, int x, int y, boolean forward,
            float lit, boolean enabled, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        Theme t = Theme.current();
        if (t.isVanilla()) {
            RenderSystem.enableBlend();
            float shade = enabled ? 1f : 0.55f;
            g.setColor(shade, shade, shade, alpha * (enabled ? 1f : 0.7f));
            g.blitSprite(forward ? PAGE_FORWARD : PAGE_BACK, x, y, 12, 17);
            // The lit sprite is only layered on when enabled, so a disabled arrow never reacts to
            // hover.
            if (enabled && lit > 0.01f) {
                g.setColor(1f, 1f, 1f, alpha * lit);
                g.blitSprite(forward ? PAGE_FORWARD_LIT : PAGE_BACK_LIT, x, y, 12, 17);
            }
            g.setColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
            return;
        }
        Palette p = t.palette();
        int fill = !enabled ? Colors.withAlpha(p.surface(), 128)
                : Colors.lerp(p.surface(), p.surfaceHover(), lit);
        SlateDraw.pixelRound(g, x, y, 12, 17, Colors.scaleAlpha(fill, alpha), 2);
        SlateDraw.outline(g, x, y, 12, 17,
                Colors.scaleAlpha(Colors.lerp(p.border(), p.borderStrong(), lit), alpha), 2);
        int ink = Colors.scaleAlpha(!enabled ? p.textDim()
                : Colors.lerp(p.textMuted(), p.text(), lit), alpha);
        // An arrowhead pointing toward the page it turns to.
        for (int i = 0; i < 4; i++) {
            // Each column grows one pixel shorter on both ends, which makes a 4-wide arrowhead.
            // Going forward, the tip ends at x + 7; going back, the point sits at x + 4.
            int px = forward ? x + 4 + i : x + 7 - i;
            g.fill(px, y + 5 + i, px + 1, y + 12 - i, ink);
        }
    }

    /** The 14×14 close control. */
    static void cross(GuiGraphics g, int x, int y, float lit, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        Theme t = Theme.current();
        if (t.isVanilla()) {
            RenderSystem.enableBlend();
            g.setColor(1f, 1f, 1f, alpha);
            g.blitSprite(CROSS, x, y, 14, 14);
            if (lit > 0.01f) {
                g.setColor(1f, 1f, 1f, alpha * lit);
                g.blitSprite(CROSS_LIT, x, y, 14, 14);
            }
            g.setColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
            return;
        }
        // A hover square and an X drawn pixel by pixel.
        Palette p = t.palette();
        if (lit > 0.01f) {
            SlateDraw.pixelRound(g, x, y, 14, 14, Colors.scaleAlpha(p.surfaceHover(), alpha * lit), 2);
        }
        int ink = Colors.scaleAlpha(Colors.lerp(p.textMuted(), p.text(), lit), alpha);
        // Each pass draws one pixel of each diagonal, giving a 6×6 X inset 4 pixels from every
        // edge of the 14×14 control.
        for (int i = 0; i < 6; i++) {
            g.fill(x + 4 + i, y + 4 + i, x + 5 + i, y + 5 + i, ink);
            g.fill(x + 9 - i, y + 4 + i, x + 10 - i, y + 5 + i, ink);
        }
    }

    // ---- the quest frame ---------------------------------------------------------------

    static ResourceLocation frameSprite(Quest.Frame frame, boolean obtained) {
        // No enum switch here: it runs while Side is still being made, and the class's switch table
        // would read Side.values() then.
        String kind = frame == Quest.Frame.GOAL ? "goal" : frame == Quest.Frame.CHALLENGE ? "challenge" : "task";
        return sprite("advancements/" + kind + "_frame_" + (obtained ? "obtained" : "unobtained"));
    }

    /**
     * The table is indexed by ordinal and then by obtained (0 = unobtained, 1 = obtained). It is
     * built once, so drawing a frame never builds a ResourceLocation.
     */
    private static final ResourceLocation[][] FRAMES =
            new ResourceLocation[Quest.Frame.values().length][2];

    static {
        for (Quest.Frame f : Quest.Frame.values()) {
            FRAMES[f.ordinal()][0] = frameSprite(f, false);
            FRAMES[f.ordinal()][1] = frameSprite(f, true);
        }
    }

    /**
     * The frame's tint in non-vanilla themes, from the quest's status: locked and hidden stay
     * dim, complete and claimable take the success and warning colours, in-progress and the rest
     * take stronger and weaker shares of the accent. Hover brightens the result.
     */
    static int slateFrameTone(Rules.Status status, int accent, float hover) {
        Palette p = Theme.current().palette();
        int tone = switch (status) {
            case LOCKED, HIDDEN -> Colors.brighten(p.surface(), 0.06f);
            case COMPLETE       -> Colors.mix(p.surfaceActive(), p.success(), 0.62f);
            case CLAIMABLE      -> Colors.mix(p.surfaceActive(), p.warning(), 0.70f);
            case IN_PROGRESS    -> Colors.mix(Colors.brighten(p.surfaceActive(), 0.22f), accent, 0.30f);
            default             -> Colors.mix(Colors.brighten(p.surfaceActive(), 0.22f), accent, 0.12f);
        };
        // The alpha byte is forced opaque, because the channels are read out as tint multipliers
        // and the fade comes only from alpha.
        return Colors.brighten(tone, 0.14f * hover) | 0xFF000000;
    }

    static void frame(GuiGraphics g, Quest.Frame frame, Rules.Status status, int accent,
            int cx, int cy, int half, float light, float hover, float alpha) {
        if (alpha <= 0.004f || half <= 0) {
            return;
        }
        boolean van = vanilla();
        boolean made = status.done();
        float r = light;
        float gr = light;
        float b = light;
        if (!van) {
            // The shape keeps its kind; its colour wears the state. Hover is folded into the
            // tone, so the tint below runs at exactly `light`.
            int tone = slateFrameTone(status, accent, hover);
            // Channels are scaled against 198 and capped at 1, so a tone at or above 198 in a
            // channel tints that channel at full `light`. The sprite's own greys then carry the
            // tone.
            r = Math.min(1f, Colors.red(tone) / 198f) * light;
            gr = Math.min(1f, Colors.green(tone) / 198f) * light;
            b = Math.min(1f, Colors.blue(tone) / 198f) * light;
        }
        g.setColor(r, gr, b, alpha);
        RenderSystem.enableBlend();
        // Other themes always use the unobtained shape, because status is already shown through
        // the tint.
        g.blitSprite(FRAMES[frame.ordinal()][van && made ? 1 : 0],
                cx - half, cy - half, half * 2, half * 2);
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * The title ribbon. In vanilla it is the 26-tall box sprite with ends of ten and a 180-wide
     * tiling centre; the obtained part is scissored from the left up to {@code fraction} of the
     * width, the rest shows the unobtained sprite.
     */
    static void titleBar(GuiGraphics g, int x, int y, int w, float fraction,
            Rules.Status status, int accent, float light, float alpha) {
        if (alpha <= 0.004f || w < 20) {
            return;
        }
        Theme t = Theme.current();
        // Snap near the ends, so a sliver of either state isn't drawn.
        int gold = Mth.floor(Mth.clamp(fraction, 0f, 1f) * w);
        if (fraction >= 1f) {
            gold = w;
        } else if (gold < 2) {
            gold = 0;
        } else if (gold > w - 2) {
            gold = w - 2;
        }
        if (!t.isVanilla()) {
            // The revealed part is filled from the left in the status colour.
            Palette p = t.palette();
            int lit = switch (status) {
                case COMPLETE  -> p.success();
                case CLAIMABLE -> p.warning();
                default        -> accent;
            };
            int rest = (status == Rules.Status.LOCKED || status == Rules.Status.HIDDEN)
                    ? p.surface() : p.surfaceActive();
            int by = y + 3, bh = 20;
            int r = Math.min(t.radius(), 3);
            SlateDraw.shadow(g, x, by, w, bh, 0.5f * alpha);
            SlateDraw.pixelRound(g, x, by, w, bh, Colors.scaleAlpha(rest, alpha), r);
            if (gold > 0) {
                g.enableScissor(x, by, x + gold, by + bh);
                SlateDraw.pixelRound(g, x, by, w, bh,
                        Colors.scaleAlpha(Colors.mix(rest, lit, 0.55f), alpha), r);
                g.disableScissor();
            }
            SlateDraw.outline(g, x, by, w, bh,
                    Colors.scaleAlpha(Colors.mix(p.borderStrong(), lit, status.done() ? 0.6f : 0.25f),
                            alpha), r);
            return;
        }
        if (gold > 0) {
            bar(g, BOX_OBTAINED, x, y, w, 0, gold, light, alpha);
        }
        if (gold < w) {
            bar(g, BOX_UNOBTAINED, x, y, w, gold, w, light, alpha);
        }
    }

    private static void bar(GuiGraphics g, ResourceLocation sprite, int x, int y, int w,
            int from, int to, float light, float alpha) {
        // Both halves draw the whole ribbon, and the scissor alone decides which columns each
        // sprite shows. That is why the obtained and unobtained parts meet at gold without
        // overlapping.
        g.enableScissor(x + from, y, x + to, y + 26);
        g.setColor(light, light, light, alpha);
        RenderSystem.enableBlend();
        // The ends are ten wide, or half the width on narrower bars, so the two end caps never
        // overlap.
        int end = Math.min(10, w / 2);
        g.blitSprite(sprite, 200, 26, 0, 0, x, y, end, 26);
        g.blitSprite(sprite, 200, 26, 200 - end, 0, x + w - end, y, end, 26);
        // The centre is tiled from source column 10 in pieces of up to 180. The last piece is cut
        // short so it stops where the right cap begins.
        for (int at = end; at < w - end; at += 180) {
            g.blitSprite(sprite, 200, 26, 10, 0, x + at, y, Math.min(180, w - end - at), 26);
        }
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        g.disableScissor();
    }

    /** The box behind a quest's name: vanilla's title box sprite, or a popup plate. */
    static void box(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        // The plate is drawn 3 pixels in from the top and bottom, so a height of 6 or less would
        // leave nothing to draw.
        if (alpha <= 0.004f || w <= 0 || h <= 6) {
            return;
        }
        Theme t = Theme.current();
        if (!t.isVanilla()) {
            Palette p = t.palette();
            SlateDraw.popupPlate(g, x, y + 3, w, h - 6, p.surface(), p.borderStrong(), 0.6f, alpha);
            return;
        }
        g.setColor(1f, 1f, 1f, alpha);
        RenderSystem.enableBlend();
        g.blitSprite(TITLE_BOX, x, y, w, h);
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** An 18×18 item slot. */
    static void slot(GuiGraphics g, int x, int y, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        Theme t = Theme.current();
        if (!t.isVanilla()) {
            Palette p = t.palette();
            SlateDraw.pixelRound(g, x, y, 18, 18,
                    Colors.scaleAlpha(Colors.mix(p.bg(), 0xFF000000, 0.25f), alpha), 2);
            SlateDraw.outline(g, x, y, 18, 18, Colors.scaleAlpha(p.border(), alpha), 2);
            return;
        }
        g.setColor(1f, 1f, 1f, alpha);
        RenderSystem.enableBlend();
        g.blitSprite(SLOT, x, y, 18, 18);
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** A recessed well: vanilla's bevelled grey inset, or a rounded palette field whose border
     *  moves toward the accent with {@code focus}. */
    static void well(GuiGraphics g, int x, int y, int w, int h, float focus, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        Theme t = Theme.current();
        if (!t.isVanilla()) {
            Palette p = t.palette();
            SlateDraw.pixelRound(g, x, y, w, h,
                    Colors.scaleAlpha(Colors.lerp(p.bg(), p.surface(), focus), alpha), 2);
            SlateDraw.outline(g, x, y, w, h,
                    Colors.scaleAlpha(Colors.lerp(p.border(), t.accent(), focus), alpha), 2);
            return;
        }
        // The lines are drawn in order, so the dark top-left bevel lines and the light
        // bottom-right ones meet without overlapping. Each stops one pixel short at the corner it
        // shares.
        g.fill(x, y, x + w, y + h, Colors.scaleAlpha(0xFF8B8B8B, alpha));
        g.fill(x, y, x + w - 1, y + 1, Colors.scaleAlpha(0xFF373737, alpha));
        g.fill(x, y, x + 1, y + h - 1, Colors.scaleAlpha(0xFF373737, alpha));
        g.fill(x + 1, y + h - 1, x + w, y + h, Colors.scaleAlpha(0xFFFFFFFF, alpha));
        g.fill(x + w - 1, y + 1, x + w, y + h, Colors.scaleAlpha(0xFFFFFFFF, alpha));
    }

    /** One sprite at a pixel size, faded — the little icons ({@code search}, {@code checkmark}). */
    static void sprite(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        g.setColor(1f, 1f, 1f, alpha);
        RenderSystem.enableBlend();
        g.blitSprite(sprite, x, y, w, h);
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * A progress bar. In vanilla it is the experience bar: at most 182 wide, 5 tall, with the
     * sprite's last two columns as the right cap. Otherwise a rail with a fill in the accent, or
     * the success colour when complete.
     */
    static void progress(GuiGraphics g, int x, int y, int w, float fraction, boolean complete, float alpha) {
        if (alpha <= 0.004f || w < 6) {
            return;
        }
        Theme t = Theme.current();
        float f = Mth.clamp(fraction, 0f, 1f);
        if (!t.isVanilla()) {
            Palette p = t.palette();
            SlateDraw.pixelRound(g, x, y, w, 5, Colors.scaleAlpha(p.surfaceActive(), alpha), 1);
            // Any non-zero fraction fills at least 2 pixels, so the rounded fill stays visible.
            // For example, w = 100 with f = 0.004 rounds to 0 and is raised to 2.
            int fw = f <= 0f ? 0 : Math.max(2, Math.round(w * f));
            if (fw > 0) {
                SlateDraw.pixelRound(g, x, y, fw, 5,
                        Colors.scaleAlpha(complete ? p.success() : t.accent(), alpha), 1);
                // The highlight line is inset one pixel at each end, so it needs a fill wider than
                // 2.
                if (fw > 2) {
                    SlateDraw.hline(g, x + 1, y, fw - 2, Colors.scaleAlpha(0x38FFFFFF, alpha));
                }
            }
            return;
        }
        int bw = Math.min(w, 182);
        g.setColor(1f, 1f, 1f, alpha);
        RenderSystem.enableBlend();
        // The background is drawn as a body of bw - 2 pixels plus the sprite's last two columns. A
        // bar shortened to w still ends in the proper right cap.
        g.blitSprite(XP_BACKGROUND, 182, 5, 0, 0, x, y, bw - 2, 5);
        g.blitSprite(XP_BACKGROUND, 182, 5, 180, 0, x + bw - 2, y, 2, 5);
        // A partial fill is held between 2 and bw - 2. Even a tiny fraction then shows a stub, and
        // the right cap stays reserved for a truly full bar. For example, bw = 182 with f = 0.999
        // rounds to 182 and is clamped to 180.
        int fw = f <= 0f ? 0 : (f >= 1f ? bw : Mth.clamp(Math.round(bw * f), 2, bw - 2));
        if (fw > 0) {
            // The fill grows from the left; the right cap is only drawn once the bar is full.
            g.blitSprite(XP_PROGRESS, 182, 5, 0, 0, x, y, Math.min(fw, bw - 2), 5);
            if (fw >= bw) {
                g.blitSprite(XP_PROGRESS, 182, 5, 180, 0, x + bw - 2, y, 2, 5);
            }
        }
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private WindowArt() {
    }
}
