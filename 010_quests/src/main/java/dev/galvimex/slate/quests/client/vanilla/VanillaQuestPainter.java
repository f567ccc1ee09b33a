/*
 * Paints the quest map for one look: a tiled chapter floor, stepped links between nodes, square
 * node frames with icons and status marks, a hover card, gateway previews, inlaid chapter plates,
 * stems and short opening and completion effects, with Vanilla colours when the theme is Vanilla
 * and palette colours otherwise. A link draws its black keyline at once and queues its coloured
 * ink and glints in int buffers. flushLines empties those buffers before nodes, previews and
 * inlays are drawn, so ink lies above every keyline but below the nodes. Between beginNodes and
 * endNodes, node calls are stored and then painted layer by layer. Only the pass that follows
 * backdrop can dim the area around a hovered node, because endNodes clears that flag.
 */
package dev.galvimex.slate.quests.client.vanilla;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.Backdrops;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.GraphModel;
import dev.galvimex.slate.quests.client.view.Inlay;
import dev.galvimex.slate.quests.client.view.LinkView;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.client.view.SlateQuestPainter;
import dev.galvimex.slate.quests.client.view.SubtreePreview;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The Vanilla theme's painter: a tiled chapter backdrop, pixel-step links over black keylines and square
 * frames, with slate-palette variants of the same shapes for the other themes.
 */
final class VanillaQuestPainter implements QuestPainter {

    /** Grid spacing and node radius, in pixels at zoom 1. */
    public float unit() { return 28; }
    public float radius() { return R; }
    /**
     * R is half a node's side in pixels at scale 1. Frames, marks and brackets are drawn in a
     * 13-unit space scaled by half/13, so they grow with the node.
     */
    private static final int R = 13;

    /** Below DOT_BELOW pixels a node is a dot, below PICTURE_FROM a flat square; names show from NAMES_FROM. */
    private static final float DOT_BELOW = 3f;
    private static final float PICTURE_FROM = 5.5f;
    /**
     * NAMES_FROM is compared with scale0 / n.size, a ratio and not a pixel size. A node of size 1
     * starts to show its name at scale 1.3 and shows it fully by 1.5.
     */
    private static final float NAMES_FROM = 1.3f;
    private static final float SLATE_GROUND = 0.3f;

    /** Tones of a zoomed-out node: done, plain and claimable. */
    private static final int GOLD = 0xFFAA7E0F;
    private static final int SILVER = 0xFFC6C6C6;
    private static final int GOLD_LIGHT = 0xFFDBA213;

    /** Backdrop textures, resolved once per name. */
    private final Map<String, ResourceLocation> textures = new HashMap<>();

    /**
     * A null chapter and a null backdrop share one map key. Each distinct backdrop name is
     * resolved by Backdrops.texture once and then kept for as long as this painter lives.
     */
    private ResourceLocation texture(@Nullable Chapter chapter) {
        String backdrop = chapter == null || chapter.backdrop == null ? "" : chapter.backdrop;
        return textures.computeIfAbsent(backdrop, Backdrops::texture);
    }

    /** The theme background, slightly darkened and fully opaque. */
    private static int slateGround() {
        // The OR sets the top byte to full whatever alpha the palette colour has. Callers then
        // replace that alpha with withAlpha when they need translucency.
        return Colors.mix(Theme.current().palette().bg(), 0xFF000000, 0.15f) | 0xFF000000;
    }

    /*--- ground (the painted floor, and the modal veil) ---*/

    private void ground(GuiGraphics g, @Nullable Chapter chapter, Rect a, float ox, float oy, float scale, float alpha) {
        // A nearly invisible or empty area draws nothing, so no blend or pose state is touched.
        if (alpha <= 0.004f || a.w() <= 0 || a.h() <= 0) return;
        Theme t = Theme.current();
        // tile is the on-screen size of one 16-pixel texture tile. u and v are the distances from
        // the last tile line at or before the area's corner, measured from the origin ox,oy.
        float tile = 16 * scale;
        // Java's % keeps the sign of the dividend, so adding tile and taking % again keeps u in
        // [0, tile). Example: tile 16 and a.x() - ox = -5 give -5, then 11, then 11, so drawing
        // starts 11 pixels left of the area.
        float u = ((a.x() - ox) % tile + tile) % tile;
        float v = ((a.y() - oy) % tile + tile) % tile;
        /* Full brightness in Vanilla; other themes dim the tile and tint it with the palette below. */
        float light = t.isVanilla() ? 1f : 0.30f;
        // setColor tints the blit that follows and is reset to white afterwards, so later fills
        // and text are not darkened.
        g.setColor(light, light, light, alpha);
        RenderSystem.enableBlend();
        g.pose().pushPose();
        /* A whole-pixel offset keeps the tiles aligned to the screen. */
        g.pose().translate(Math.round(a.x() - u), Math.round(a.y() - v), 0);
        g.pose().scale(scale, scale, 1f);
        // The blit region is given in texture pixels before scaling. One extra tile plus a pixel
        // covers the shift back by u. Example: w 100 at scale 2 (tile 32) gives ceil(133 / 2) = 67
        // texture pixels, which is 134 on screen.
        g.blit(texture(chapter), 0, 0, 0, 0, (int) Math.ceil((a.w() + tile + 1) / scale),
                (int) Math.ceil((a.h() + tile + 1) / scale), 16, 16);
        g.pose().popPose();
        g.setColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        if (!t.isVanilla()) {
            // Outside Vanilla, a palette-background layer at alpha 88 (scaled by alpha) tints the
            // dimmed tiles.
            g.fill(a.x(), a.y(), a.right(), a.bottom(), Colors.scaleAlpha(Colors.withAlpha(t.palette().bg(), 88), alpha));
        }
    }

    private void ground(GuiGraphics g, View view, float alpha) {
        Rect a = view.area();
        // One grid unit in screen pixels at the current zoom. The tile origin is the screen point
        // of world (0,0): the area centre minus the camera times unit. Example: zoom 1 and camX 2
        // put it 56 pixels left of centre.
        float unit = unit() * view.zoom();
        ground(g, view.chapter(), a, a.x() + a.w() / 2f - view.camX() * unit, a.y() + a.h() / 2f - view.camY() * unit,
                Mth.clamp(view.zoom(), 0.5f, 2f), alpha);
    }

    public void backdrop(GuiGraphics g, View view) {
        // backdrop starts a frame. It drops ink and glints still queued from the last frame by
        // resetting the counts and keeping the arrays. It also marks the pass as the main view's,
        // so its nodes can drive the hover dim.
        lineCount = flowCount = 0;
        main = true;
        ground(g, view, 1f);
    }

    /**
     * veil paints the same floor at a chosen alpha over what is already drawn. It leaves the
     * queues and the main flag alone.
     */
    public void veil(GuiGraphics g, View view, float alpha) { ground(g, view, alpha); }

    /*--- decorations ---*/

    public void decoration(GuiGraphics g, View view, Chapter.Decoration d, float sx, float sy, float scale) {
        Theme t = Theme.current();
        boolean van = t.isVanilla();
        // Image decorations size themselves in grid units, d.w by d.h times unit() and scale,
        // centred on sx,sy. An id that fails to parse draws nothing.
        if ("image".equals(d.type)) {
            ResourceLocation id = ResourceLocation.tryParse(d.image);
            if (id == null) return;
            float w = d.w * unit() * scale;
            float h = d.h * unit() * scale;
            g.pose().pushPose();
            /* The 16×16 image is blitted at the origin and scaled up to w×h; pending draws are flushed first. */
            g.pose().translate(sx - w / 2, sy - h / 2, 0);
            g.pose().scale(w / 16, h / 16, 1);
            g.flush();
            // The decoration's alpha is clamped to [0, 1] here and again for text, so out-of-range
            // values in chapter data still draw.
            SlateDraw.blit(g, id, 0, 0, 16, 16, 0, 0, 16, 16, 16, 16, Mth.clamp(d.alpha, 0, 1));
            g.pose().popPose();
            return;
        }
        // Text hides when blank or when zoomed below its threshold: 0.22 for headings and 0.5 for
        // other text.
        if (d.text.isBlank() || scale < (d.heading ? 0.22f : 0.5f)) return;
        // The zoom is clamped to [0.75, 1.5] for headings or [0.6, 1.5] for other text, then times
        // the decoration's own scale. Example: a heading at zoom 0.3 with d.scale 1 draws at 0.75.
        float s = Math.max(d.heading ? 0.75f : 0.6f, Math.min(1.5f, scale)) * d.scale;
        Font font = SlateDraw.font();
        /* Headings use the heading font outside Vanilla. */
        Component text = d.heading && !van ? Fonts.heading(QuestText.text(d.text)) : QuestText.text(d.text);
        // An empty colour falls back to white in Vanilla and muted text elsewhere. A hex value
        // that fails to parse falls back to muted text.
        int color = d.color.isEmpty() ? (van ? 0xFFFFFFFF : t.palette().textMuted())
                : Colors.fromHex(d.color, t.palette().textMuted());
        g.pose().pushPose();
        g.pose().translate(Math.round(sx), Math.round(sy), 0);
        g.pose().scale(s, s, 1f);
        // Centred on x, and raised 4 pixels so the line sits around sy. The colour is forced
        // opaque before the decoration's alpha is applied. The shadow is on only in Vanilla.
        g.drawString(font, text, -font.width(text) / 2, -4,
                Colors.scaleAlpha(color | 0xFF000000, Mth.clamp(d.alpha, 0, 1)), van);
        g.pose().popPose();
    }

    /*--- links: pixel-step routes, a keyline drawn at once and the ink queued above it ---*/

    /** Queued ink runs and flow glints, six ints each, drawn by flushLines. */
    private int[] lines = new int[768];
    private int lineCount;
    private int[] flows = new int[384];
    private int flowCount;
    /** The current route's four corners. */
    private final int[] px = new int[4], py = new int[4];
    /** Whether nodes are being set aside until endNodes. */
    private boolean deferring;

    public void link(GuiGraphics g, View view, LinkView link, float x1, float y1, float x2, float y2,
                     float scale, float alpha, float grown) {
        if (alpha <= 0.01f || grown <= 0.01f) return;
        NodeView from = link.from(), to = link.to();
        // The two nodes' half-sizes in pixels, scaled by each node's own size.
        float ra = R * scale * from.size, rb = R * scale * to.size;
        float dx = x2 - x1, dy = y2 - y1;
        float cut = Mth.sqrt(dx * dx + dy * dy);
        // Coincident centres give no direction. Returning here avoids dividing by a near-zero cut
        // below.
        if (cut < 0.5f) return;
        /* How far each end may back into its node, capped at 45% of the span. */
        float len = between(cut, ra, rb);
        float ux = dx / cut, uy = dy / cut;
        float backA = Math.min(0.45f * len, ra), backB = Math.min(0.45f * len, rb);
        // Each end point is its node's centre moved backward, away from the other node, by its
        // back distance. The side tests below compare squares of half-size ha and hb around these
        // moved points.
        int ax = Math.round(x1 - ux * backA), ay = Math.round(y1 - uy * backA);
        int bx = Math.round(x2 + ux * backB), by = Math.round(y2 + uy * backB);
        int ha = Math.max(1, Math.round(ra)), hb = Math.max(1, Math.round(rb));
        /* Three runs and two bends, leaving from the side facing the other node; nodes overlapping on both
           axes get no link. */
        if (bx - hb > ax + ha) {
            int first = ax + ha, last = bx - hb - 1;
            int mid = (first + last + 1) / 2;
            path(first, ay, mid, ay, mid, by, last, by);
        } else if (bx + hb < ax - ha) {
            int first = ax - ha - 1, last = bx + hb;
            int mid = (first + last) / 2;
            path(first, ay, mid, ay, mid, by, last, by);
        } else if (by - hb > ay + ha) {
            int first = ay + ha, last = by - hb - 1;
            int mid = (first + last + 1) / 2;
            path(ax, first, ax, mid, bx, mid, bx, last);
        } else if (by + hb < ay - ha) {
            int first = ay - ha - 1, last = by + hb;
            int mid = (first + last) / 2;
            path(ax, first, ax, mid, bx, mid, bx, last);
        } else {
            return;
        }

        Theme t = Theme.current();
        boolean van = t.isVanilla();
        float lit = link.lit();
        // Presence is relative to how lit the link is, so an unlit link reaches full presence at
        // alpha 0.18. Example: lit 0 and alpha 0.18 give 1, while lit 1 and alpha 0.5 give 0.5.
        float there = Mth.clamp(alpha / (0.18f + 0.82f * lit), 0, 1);
        float hover = link.hover();
        // Links double in width from scale 1.75 up.
        int width = scale >= 1.75f ? 2 : 1;
        int ink;
        if (van) {
            // In Vanilla a link is white when its dependency is met or the target quest's
            // dependencies are loose; otherwise it is grey that brightens to white with hover. An
            // unlit link mixes up to 60% toward black.
            ink = (to.quest.looseDeps || link.satisfied()) ? 0xFFFFFFFF : Colors.lerp(0xFF9A9A9A, 0xFFFFFFFF, hover);
            ink = Colors.lerp(Colors.mix(ink, 0xFF000000, 0.6f), ink, lit);
        } else {
            Palette p = t.palette();
            int accent = view.accent(), bg = slateGround();
            // The palette ink is chosen in this order: complete, then leading, then satisfied or
            // loose, then a plain border tone. Each is mixed toward the ground by a different
            // amount.
            ink = link.complete() ? Colors.mix(p.success(), bg, 0.3f)
                    : link.leading() ? Colors.mix(accent, bg, 0.15f)
                    : (link.satisfied() || to.quest.looseDeps) ? Colors.mix(accent, bg, 0.45f)
                    : Colors.mix(p.borderStrong(), bg, 0.1f);
            // Hover pulls the ink, by up to 85%, toward the full success, accent or muted colour
            // matching the link's state.
            if (hover > 0.01f) ink = Colors.lerp(ink,
                    link.complete() ? p.success() : link.satisfied() ? accent : p.textMuted(), hover * 0.85f);
            ink = Colors.lerp(Colors.mix(ink, bg, 0.7f), ink, lit);
        }
        /* Only the grown part of the route is drawn: the keyline goes down now, the ink is queued. */
        int total = Math.abs(px[1] - px[0]) + Math.abs(py[1] - py[0])
                + Math.abs(px[2] - px[1]) + Math.abs(py[2] - py[1])
                + Math.abs(px[3] - px[2]) + Math.abs(py[3] - py[2]) + 1;
        // A fully grown link draws every pixel. A partly grown one draws at least one, so it never
        // vanishes completely.
        int left = grown >= 0.999f ? total : Math.max(1, Math.round(total * grown));
        // The keyline is black in Vanilla, or the ground tone at alpha 192. Both keyline and ink
        // fade with presence.
        int black = Colors.scaleAlpha(van ? 0xFF000000 : Colors.withAlpha(slateGround(), 192), there);
        int white = Colors.scaleAlpha(ink, there);
        for (int i = 0; i < 3 && left > 0; i++) {
            int sx = px[i], sy = py[i], ex = px[i + 1], ey = py[i + 1];
            // Only the last run counts its end pixel. Each earlier run's end is the next run's
            // start, which keeps the sum equal to total.
            int run = Math.abs(ex - sx) + Math.abs(ey - sy) + (i == 2 ? 1 : 0);
            // A run longer than what is left is cut to left pixels by moving its end left - 1
            // steps from the start. Example: left 10 on a 37-pixel run ends 9 steps on. Later runs
            // see left <= 0 and are not drawn.
            if (run > left) {
                ex = sx + Integer.signum(ex - sx) * Math.max(0, left - 1);
                ey = sy + Integer.signum(ey - sy) * Math.max(0, left - 1);
            }
            left -= run;
            // The keyline is widened by one pixel on every side and drawn now. The ink goes to the
            // queue with no widening, so it fills the keyline's centre. Because the queue is drawn
            // later, the ink covers the keylines of links drawn afterwards.
            cells(g, sx, sy, ex, ey, width, 1, black);
            lines = queue(lines, lineCount++, sx, sy, ex, ey, width, white);
        }
        /* Travelling glints on a fully grown, lit leading link. */
        if (left < 0 || grown < 0.999f || !link.leading() || to.quest.looseDeps
                || scale < 0.5f || lit <= 0.5f || !QuestsConfig.get().flowingLines) return;
        // The phase advances 22 pixels a second. The link's seed shifts it, so neighbouring links
        // don't march in step.
        flow(view.seconds() * 22f + link.seed() * 5f, width, Colors.scaleAlpha(van ? 0xFFFFFF55 : Colors.brighten(view.accent(), 0.45f), there), total);
    }

    /** The span used to cap how far each end backs into its node. */
    private static float between(float cut, float ra, float rb) {
        // Solves len = cut + backA + backB, where each back is min(0.45 * len, r). If neither
        // radius hits the cap, len is cut + ra + rb. Example: cut 10 with radii 13 and 13 gives
        // 36, whose cap 16.2 admits both radii.
        float len = cut + ra + rb, cap;
        if (ra <= (cap = 0.45f * len) && rb <= cap) return len;
        // With only a's back capped, len = cut + 0.45 * len + rb, so len = (cut + rb) / 0.55. The
        // next test is the same with the roles swapped.
        len = (cut + rb) / 0.55f;
        if (ra >= (cap = 0.45f * len) && rb <= cap) return len;
        len = (cut + ra) / 0.55f;
        if (rb >= (cap = 0.45f * len) && ra <= cap) return len;
        // With both backs capped, len = cut + 0.9 * len, which gives ten times cut.
        return cut * 10;
    }

    /**
     * Records the four corners of a three-run route for the rest of link and for flow.
     */
    private void path(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        px[0] = x0; py[0] = y0; px[1] = x1; py[1] = y1; px[2] = x2; py[2] = y2; px[3] = x3; py[3] = y3;
    }

    /** Fills a horizontal or vertical run {@code width} thick, widened by {@code grow} on every side; fully
     *  transparent colours are skipped. Ends are inclusive. */
    private static void cells(GuiGraphics g, int xa, int ya, int xb, int yb, int width, int grow, int color) {
        // A colour whose alpha byte is zero is skipped before any fill.
        if (color >>> 24 == 0) return;
        // lo and hi turn inclusive ends into fill's half-open box, with extra thickness split as
        // evenly as possible. Width 1 covers [min, max + 1). Width 2 adds one pixel on the high
        // side. grow widens both sides; with grow 1 and width 1 the box is [min - 1, max + 2).
        int lo = (width - 1) / 2 + grow, hi = width / 2 + 1 + grow;
        g.fill(Math.min(xa, xb) - lo, Math.min(ya, yb) - lo,
                Math.max(xa, xb) + hi, Math.max(ya, yb) + hi, color);
    }

    private static int[] queue(int[] into, int at, int xa, int ya, int xb, int yb, int width, int color) {
        // When the next record would not fit, the array is replaced by one twice the size. The
        // caller must keep the returned array.
        if (at * 6 + 6 > into.length) into = Arrays.copyOf(into, into.length * 2);
        int i = at * 6;
        into[i] = xa; into[i + 1] = ya; into[i + 2] = xb; into[i + 3] = yb; into[i + 4] = width; into[i + 5] = color;
        return into;
    }

    /** Travelling glints along the route: a 4px run every 16px, moved by {@code phase}. */
    private void flow(float phase, int width, int color, int total) {
        int dash = 4, every = 16;
        // The first dash head starts phase mod 16, minus the dash length, so a dash can enter from
        // before the route's start. Example: phase 37 gives head 1, so the dashes cover 1–4,
        // 17–20, and so on.
        for (int head = Math.floorMod((int) phase, every) - dash; head < total; head += every) {
            // The dash is clamped to the route's pixels 0 to total - 1. A dash wholly before or
            // after the route is skipped.
            int from = Math.max(0, head), to = Math.min(total - 1, head + dash - 1);
            if (to < from) continue;
            int walked = 0;
            for (int i = 0; i < 3; i++) {
                int sx = px[i], sy = py[i], ex = px[i + 1], ey = py[i + 1];
                int run = Math.abs(ex - sx) + Math.abs(ey - sy) + (i == 2 ? 1 : 0);
                // a and b are where the dash overlaps this run's pixels, walked to walked + run -
                // 1. A dash crossing a bend is queued as two pieces.
                int a = Math.max(from, walked), b = Math.min(to, walked + run - 1);
                if (b >= a) {
                    int stepX = Integer.signum(ex - sx), stepY = Integer.signum(ey - sy);
                    // Route distances are turned into screen points by stepping from the run's
                    // start along its single axis.
                    flows = queue(flows, flowCount++, sx + stepX * (a - walked), sy + stepY * (a - walked),
                            sx + stepX * (b - walked), sy + stepY * (b - walked), width, color);
                }
                walked += run;
            }
        }
    }

    /**
     * Draws all queued ink, then all glints on top of it, then empties both queues. Callers flush
     * before drawing anything that must cover the links.
     */
    private void flushLines(GuiGraphics g) {
        for (int n = 0; n < lineCount; n++) {
            int i = n * 6;
            cells(g, lines[i], lines[i + 1], lines[i + 2], lines[i + 3], lines[i + 4], 0, lines[i + 5]);
        }
        for (int n = 0; n < flowCount; n++) {
            int i = n * 6;
            cells(g, flows[i], flows[i + 1], flows[i + 2], flows[i + 3], flows[i + 4], 0, flows[i + 5]);
        }
        lineCount = flowCount = 0;
    }

    /*--- nodes ---*/

    /** Nodes set aside during a deferred pass, with their views and four floats each: x, y, scale, alpha. */
    private NodeView[] putOff = new NodeView[64];
    private View[] putOffView = new View[64];
    private float[] putOffAt = new float[256];
    private int putOffCount;
    /** Whether the pass is the main view's (only it dims around a hovered node), the index of the node being
     *  hovered, and the strongest hover seen in the pass. */
    private boolean main;
    private int hot = -1;
    private float settled;

    /**
     * Queued ink is drawn first so every link lies under the deferred nodes. The hover tracking
     * starts afresh for this pass.
     */
    public void beginNodes(GuiGraphics g, View view) {
        flushLines(g);
        deferring = true;
        putOffCount = 0;
        hot = -1;
        settled = 0;
    }

    public void endNodes(GuiGraphics g, View view) {
        // Without a matching beginNodes there is nothing deferred, so the call does nothing.
        if (!deferring) return;
        deferring = false;
        // The main flag is read and cleared here, so only the first node pass after backdrop can
        // dim.
        boolean own = main;
        main = false;
        int count = putOffCount;
        // The dim follows the strongest current hover in the main pass. Example: settled 1 in
        // Vanilla gives 0.30, which is alpha round(76.5) = 77.
        float dark = own ? settled * (Theme.current().isVanilla() ? 0.30f : 0.34f) : 0;
        /* The hovered node is lifted above the dim instead of drawn with the rest. */
        int lifted = dark > 0.01f ? hot : -1;
        /* Layer by layer rather than node by node, so no node's body covers another node's overlay. */
        for (int i = 0; i < count; i++) if (i != lifted)
            under(g, putOffView[i], putOff[i], putOffAt[i * 4], putOffAt[i * 4 + 1], putOffAt[i * 4 + 2], putOffAt[i * 4 + 3]);
        for (int i = 0; i < count; i++) if (i != lifted)
            body(g, putOffView[i], putOff[i], putOffAt[i * 4], putOffAt[i * 4 + 1], putOffAt[i * 4 + 2], putOffAt[i * 4 + 3]);
        for (int i = 0; i < count; i++) if (i != lifted)
            picture(g, putOffView[i], putOff[i], putOffAt[i * 4], putOffAt[i * 4 + 1], putOffAt[i * 4 + 2], putOffAt[i * 4 + 3]);
        for (int i = 0; i < count; i++) if (i != lifted)
            over(g, putOffView[i], putOff[i], putOffAt[i * 4], putOffAt[i * 4 + 1], putOffAt[i * 4 + 2], putOffAt[i * 4 + 3]);
        if (dark > 0.01f) {
            /* The dim over the whole area, then the lifted node whole on top of it. */
            CanvasDraw.layer(g);
            Rect a = view.area();
            g.fill(a.x(), a.y(), a.right(), a.bottom(), Colors.withAlpha(Theme.current().isVanilla() ? 0xFF000000 : slateGround(), Math.round(255 * dark)));
            if (lifted >= 0) {
                NodeView n = putOff[lifted]; View with = putOffView[lifted];
                float x = putOffAt[lifted * 4], y = putOffAt[lifted * 4 + 1], s = putOffAt[lifted * 4 + 2], al = putOffAt[lifted * 4 + 3];
                under(g, with, n, x, y, s, al); body(g, with, n, x, y, s, al); picture(g, with, n, x, y, s, al); over(g, with, n, x, y, s, al);
            }
        }
        // References are cleared so the arrays don't keep old nodes and views alive. The arrays
        // themselves keep their grown size.
        Arrays.fill(putOff, 0, count, null);
        Arrays.fill(putOffView, 0, count, null);
        putOffCount = 0;
        hot = -1;
    }

    public void node(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        // Nodes smaller than PICTURE_FROM use the flat small form at once, even while deferring.
        // Those nodes take no part in layering, hover tracking or lifting.
        if (alpha <= 0.01f || scale0 <= 0.01f) return;
        float half = R * scale0;
        if (half < PICTURE_FROM) {
            small(g, view, n, sx, sy, half, alpha);
            return;
        }
        // Outside a deferred pass, queued ink is flushed first so this node covers the links
        // already drawn.
        if (!deferring) { // not deferring: draw the whole node now
            flushLines(g);
            under(g, view, n, sx, sy, scale0, alpha);
            body(g, view, n, sx, sy, scale0, alpha);
            picture(g, view, n, sx, sy, scale0, alpha);
            over(g, view, n, sx, sy, scale0, alpha);
            return;
        }
        // The stores fill up together. Each one doubles, so putOffAt stays at four floats per node
        // slot.
        if (putOffCount == putOff.length) {
            putOff = Arrays.copyOf(putOff, putOffCount * 2);
            putOffView = Arrays.copyOf(putOffView, putOffCount * 2);
            putOffAt = Arrays.copyOf(putOffAt, putOffCount * 8);
        }
        if (main) { // only the main view's nodes drive the dim
            // settled keeps the largest current hover value. hot keeps the slot this node is about
            // to take; if several nodes have a hover target of 1, the last one stored wins.
            float h = n.hover.get();
            if (h > settled) settled = h;
            if (n.hover.target() >= 1) hot = putOffCount;
        }
        putOff[putOffCount] = n; putOffView[putOffCount] = view;
        putOffAt[putOffCount * 4] = sx; putOffAt[putOffCount * 4 + 1] = sy;
        putOffAt[putOffCount * 4 + 2] = scale0; putOffAt[putOffCount * 4 + 3] = alpha;
        putOffCount++;
    }

    /** How visible a node is: its alpha, relative to how lit it is. */
    private static float presence(NodeView n, float alpha) {
        // Like a link's presence: an unlit node is fully present at alpha 0.22. Example: lit 0.5
        // and alpha 0.3 give 0.3 / 0.61, about 0.49.
        return Mth.clamp(alpha / (0.22f + 0.78f * n.lit.get()), 0, 1);
    }

    /** Brightness of a node's frame: locked and unlit nodes are darker. */
    private static float light(NodeView n) {
        // Example: a locked, unlit node gets 0.55 × 0.42, about 0.23, of full brightness. An
        // unlocked, fully lit node gets 1.
        return (n.locked() ? 0.55f : 1f) * Mth.lerp(n.lit.get(), 0.42f, 1f);
    }

    /** Read-only advancement nodes: no status marks and a card without status rows. */
    private static boolean plain(NodeView n) { return n.chapter.readOnly && n.advancement(); }

    /** Half the node's size in whole pixels. */
    private static int half(float scale0) { return Math.max(1, Math.round(R * scale0)); }

    /** A zoomed-out node: a dot, or a flat square in its frame tone. */
    private void small(GuiGraphics g, View view, NodeView n, float sx, float sy, float half, float alpha) {
        boolean van = Theme.current().isVanilla();
        int cx = Math.round(sx), cy = Math.round(sy);
        float there = presence(n, alpha);
        // In Vanilla a claimable node is light gold, a done node gold and any other node silver.
        // Other themes take the tone from WindowArt.slateFrameTone. Either tone is then darkened
        // by light(n).
        int tone = van ? n.status == Rules.Status.CLAIMABLE ? GOLD_LIGHT : n.done() ? GOLD : SILVER
                : WindowArt.slateFrameTone(n.status, view.accent(), 0);
        tone = Colors.scale(tone, light(n));
        if (half < DOT_BELOW) {
            // Below a half-size of 1.5 the dot is one pixel; up to DOT_BELOW it is 3 by 3.
            int r = half < 1.5f ? 0 : 1;
            g.fill(cx - r, cy - r, cx + r + 1, cy + r + 1, Colors.scaleAlpha(tone, there));
            return;
        }
        // The square is at least 4 pixels across. A border colour is filled first and the tone
        // inset by one pixel, which leaves a one-pixel border.
        int r = Math.max(2, Math.round(half));
        /* A selected node gets a one-pixel outline. */
        if (n.selected.get() > 0.01f) {
            g.fill(cx - r - 1, cy - r - 1, cx + r + 1, cy + r + 1,
                    Colors.scaleAlpha(van ? 0xFFFFFFFF : view.accent(), there * n.selected.get()));
        }
        g.fill(cx - r, cy - r, cx + r, cy + r, Colors.scaleAlpha(van ? 0xFF000000 : Colors.mix(tone, 0xFF000000, 0.6f), there));
        g.fill(cx - r + 1, cy - r + 1, cx + r - 1, cy + r - 1, Colors.scaleAlpha(tone, there));
    }

    /** Drawn under the frame: a gateway's dashed ring and the selection brackets. */
    private void under(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        float sel = n.selected.get();
        boolean gate = n.gateway();
        if (!gate && sel <= 0.01f) return;
        Theme t = Theme.current();
        boolean van = t.isVanilla();
        // Rings and brackets fade to half with the node's lit value on top of its presence.
        float there = presence(n, alpha) * Mth.lerp(n.lit.get(), 0.5f, 1f);
        int half = half(scale0);
        g.pose().pushPose();
        g.pose().translate(Math.round(sx), Math.round(sy), 0);
        // Draws in the 13-unit space, so the ring and brackets keep their size relative to the
        // node frame.
        g.pose().scale(half / 13f, half / 13f, 1f);
        if (gate) {
            // Only folding nodes use the unfold value. For other gateways unfolded is 0 and the
            // dashes keep crawling, 7 per second, unless locked.
            float unfolded = n.folds ? n.unfolded.get() : 0;
            /* The dashes crawl while closed and stand still once locked or unfolded. */
            float phase = n.locked() ? 0 : view.seconds() * 7f * (1 - unfolded);
            // The dashes lengthen from 4 to 6 once more than half unfolded.
            int dash = unfolded > 0.5f ? 6 : 4;
            int ring = van ? n.locked() ? 0xFFA0A0A0 : 0xFFFFFFFF
                    : n.locked() ? t.palette().borderStrong() : Colors.brighten(view.accent(), 0.2f);
            if (van) { // a black shadow one pixel down-right
                g.pose().pushPose();
                g.pose().translate(1, 1, 0);
                CanvasDraw.rimDashes(g, Quest.Shape.SQUARE, 15, 6, dash, phase,
                        Colors.scaleAlpha(0xFF000000, there));
                g.pose().popPose();
            }
            CanvasDraw.rimDashes(g, Quest.Shape.SQUARE, 15, 6, dash, phase,
                    Colors.scaleAlpha(ring, there));
        }
        if (sel > 0.01f) {
            /* Gently bobbing brackets; Vanilla adds a black shadow one pixel down-right. */
            int d = 17 + Math.round(1.2f * Mth.sin(view.seconds() * 3f));
            if (van) brackets(g, d, 1, Colors.scaleAlpha(0xFF000000, there * sel));
            brackets(g, d, 0, Colors.scaleAlpha(van ? 0xFFFFFFFF : view.accent(), there * sel));
        }
        g.pose().popPose();
    }

    /** Four corner brackets at {@code ±d}, shifted by {@code shift}. */
    private static void brackets(GuiGraphics g, int d, int shift, int color) {
        // Each corner gets a horizontal and a vertical arm, 5 pixels each, running from the corner
        // toward the centre. Example: the top-left corner at d 17 fills x -17 to -12 and y -17 to
        // -12.
        int arm = 4;
        for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
            int x = sx * d + shift, y = sy * d + shift;
            g.fill(Math.min(x, x - sx * arm), y, Math.max(x, x - sx * arm) + 1, y + 1, color);
            g.fill(x, Math.min(y, y - sy * arm), x + 1, Math.max(y, y - sy * arm) + 1, color);
        }
    }

    /** The frame; shapeless nodes that aren't advancements have none. */
    private void body(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        // Frame shape, status tone, hover and presence all go to WindowArt.frame at the node's
        // whole-pixel centre.
        if (n.shape() == Quest.Shape.NONE && !n.advancement()) return;
        WindowArt.frame(g, n.quest.frame, n.status, view.accent(), Math.round(sx), Math.round(sy),
                half(scale0), light(n), n.hover.get(), presence(n, alpha));
    }

    /*--- the picture: the icon, or a question mark for a secret ---*/

    private void picture(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        // A faint node keeps its frame but loses its picture below presence 0.45.
        if (presence(n, alpha) < 0.45f) return;
        boolean van = Theme.current().isVanilla();
        int cx = Math.round(sx), cy = Math.round(sy);
        // The icon is 16 pixels across at half-size 13 and grows in proportion. Example: half 26
        // gives 32.
        float size = 16f * half(scale0) / 13f;
        if (n.secret()) {
            Font font = SlateDraw.font();
            // The question mark draws at 1.5 times the icon scale, moved one pixel right to
            // balance the glyph.
            float s = size / 16f * 1.5f;
            g.pose().pushPose();
            g.pose().translate(cx, cy, 0);
            g.pose().scale(s, s, 1f);
            g.drawString(font, "?", -font.width("?") / 2 + 1, -4,
                    van ? 0xFF404040 : Theme.current().palette().textDim(), false);
            g.pose().popPose();
            return;
        }
        // Each quest's iconScale multiplies the base size.
        n.icon().draw(g, cx, cy, size * n.quest.iconScale, van ? 0xFF2B2622
                : n.locked() ? Theme.current().palette().textDim() : Theme.current().palette().text());
    }

    /*--- the overlay: shade, marks and the name ---*/

    private void over(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        int cx = Math.round(sx), cy = Math.round(sy);
        int h = half(scale0);
        float there = presence(n, alpha);
        float lit = n.lit.get();
        boolean plain = plain(n);
        // Locked nodes that are not secret get at least a 0.5 shade. Otherwise the shade grows
        // with darkness, up to 0.55 for an unlit node.
        float shade = Math.max(n.locked() && !n.secret() ? 0.5f : 0, (1 - lit) * 0.55f);
        // Status marks need presence above half and are never drawn for plain advancement nodes. A
        // pin is checked separately below.
        boolean marks = !plain && there > 0.5f;
        if (shade > 0.01f || marks || n.pinned) {
            g.pose().pushPose();
            // A z of 200 keeps the shade and marks in front of the frame and icon drawn earlier in
            // this node.
            g.pose().translate(cx, cy, 200);
            g.pose().scale(h / 13f, h / 13f, 1f);
            if (shade > 0.01f) {
                // Covers the 16 by 16 icon area of the 13-unit space.
                g.fill(-8, -8, 8, 8, Colors.withAlpha(van ? 0xFF000000 : slateGround(), Math.round(255 * shade * there)));
            }
            if (marks) {
                float progress = n.shownProgress.get();
                // The progress bar shows only while in progress. A black strip frames a fill at
                // least one unit long. Example: progress 0.5 fills 8 of the 16 units.
                if (n.status == Rules.Status.IN_PROGRESS && progress > 0.01f) {
                    g.fill(-9, 7, 9, 10, Colors.scaleAlpha(0xFF000000, there));
                    g.fill(-8, 8, -8 + Math.max(1, Math.round(16 * progress)), 9,
                            Colors.scaleAlpha(van ? 0xFF80FF20 : Colors.brighten(view.accent(), 0.2f), there));
                }
                if (n.status == Rules.Status.CLAIMABLE) {
                    // The claim mark rises and falls by up to 2 units.
                    int bob = Math.round(Math.abs(Mth.sin(view.seconds() * 3.2f)) * 2);
                    mark(g, BANG, 8, -13 - bob, van ? 0xFFFFFF55 : p.warning(), there);
                } else if (n.locked() && !n.secret()) {
                    mark(g, LOCK, 6, 5, van ? 0xFFE0E0E0 : p.textMuted(), there);
                }
                if (n.quest.repeatable && !n.locked()) mark(g, LOOP, -12, 5, van ? 0xFFFFFFFF : p.textMuted(), there);
                if (n.folds) {
                    // A minus shows when the fold is headed open and a plus otherwise, using the
                    // target rather than the current animation value.
                    mark(g, n.unfolded.target() >= 1 ? MINUS : PLUS, -2, 10,
                            van ? n.locked() ? 0xFFA0A0A0 : 0xFFFFFFFF
                            : n.locked() ? p.textDim() : Colors.brighten(view.accent(), 0.2f), there);
                }
            }
            if (n.pinned && there > 0.5f) mark(g, PIN, -12, -13, van ? 0xFFFFFFFF : view.accent(), there);
            g.pose().popPose();
        }
        /* The name under the node, fading in from NAMES_FROM times the node's own size. */
        float near = scale0 / n.size;
        // A folding node's name fades out as it unfolds.
        float named = n.folds ? 1 - n.unfolded.get() : 1;
        if (near >= NAMES_FROM && !n.secret() && alpha > 0.5f && named > 0.02f) {
            float shown = Mth.clamp((near - NAMES_FROM) / 0.2f, 0, 1) * there * named;
            // The node's room is in grid units, turned into pixels with an 8-pixel margin, and the
            // caption is capped at 110. Example: room 2 at near 1.5 gives 76. A room under 24
            // shows no name.
            int room = Math.round(n.room * unit() * near) - 8;
            if (room >= 24) {
                FormattedCharSequence name = n.caption(Math.min(room, 110));
                int w = n.captionWidth();
                int tx = cx - w / 2;
                // A folding node's name sits 4 more units lower.
                int ty = cy + h + 5 + (n.folds ? Math.round(4f * h / 13f) : 0);
                int color = n.locked() ? van ? 0xFFA0A0A0 : p.textDim() : van ? 0xFFFFFFFF : p.text();
                g.pose().pushPose();
                g.pose().translate(0, 0, 200);
                g.fill(tx - 2, ty - 1, tx + w + 2, ty + 9,
                        Colors.withAlpha(van ? 0xFF000000 : slateGround(), Math.round((van ? 144 : 160) * shown)));
                // The text alpha never drops below 0.03, even as shown goes toward 0.
                g.drawString(SlateDraw.font(), name, tx, ty, Colors.scaleAlpha(color, Math.max(0.03f, shown)), van);
                g.pose().popPose();
            }
        }
    }

    /** Map controls in Vanilla: a vanilla button with a shadowed pixel glyph; other themes use the default. */
    public void control(GuiGraphics g, View view, QuestPainter.Control control, int x, int y, int size, float hover, boolean enabled) {
        if (!Theme.current().isVanilla()) { QuestPainter.super.control(g, view, control, x, y, size, hover, enabled); return; }
        // Pending draws are flushed before the button is drawn.
        g.flush();
        SlateDraw.vanillaButton(g, x, y, size, size, hover, enabled, 1f);
        int cx = x + size / 2, cy = y + size / 2;
        /* The shadow first, one pixel down-right, then the glyph over it. */
        for (int pass = 0; pass < 2; pass++) {
            int o = pass == 0 ? 1 : 0, c = pass == 0 ? 0xFF3F3F3F
                    : enabled ? (hover > 0.5f ? 0xFFFFFFA0 : 0xFFFFFFFF) : 0xFFA0A0A0;
            switch (control) {
                case ZOOM_IN -> {
                    g.fill(cx - 3 + o, cy - 1 + o, cx + 3 + o, cy + 1 + o, c);
                    g.fill(cx - 1 + o, cy - 3 + o, cx + 1 + o, cy + 3 + o, c);
                }
                // Zoom out keeps only the horizontal bar of the plus.
                case ZOOM_OUT -> g.fill(cx - 3 + o, cy - 1 + o, cx + 3 + o, cy + 1 + o, c);
                default -> {
                    /* Four corner brackets. */
                    for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) {
                        // The corners sit at -3 or +2 from the centre. Each arm is two pixels,
                        // running from the corner toward the centre.
                        int px0 = cx + (sx < 0 ? -3 : 2) + o, py0 = cy + (sy < 0 ? -3 : 2) + o;
                        g.fill(Math.min(px0, px0 - sx), py0, Math.max(px0, px0 - sx) + 1, py0 + 1, c);
                        g.fill(px0, Math.min(py0, py0 - sy), px0 + 1, Math.max(py0, py0 - sy) + 1, c);
                    }
                }
            }
        }
    }

    /** The overview map in a vanilla bevelled frame: a dot per node and the visible area; other themes use the
     *  default. */
    @Override
    public void overview(GuiGraphics g, View view, GraphModel graph, QuestPainter.Overview o, float alpha) {
        if (!Theme.current().isVanilla()) { QuestPainter.super.overview(g, view, graph, o, alpha); return; }
        if (alpha <= 0.02f || graph.isEmpty()) return;
        int x = o.x(), y = o.y(), w = o.w(), h = o.h();
        // A bevel: black border, light grey face, white top and left highlights, dark bottom and
        // right edges, and a dark field inset 3 pixels.
        g.fill(x, y, x + w, y + h, Colors.scaleAlpha(0xFF000000, alpha));
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Colors.scaleAlpha(0xFFC6C6C6, alpha));
        g.fill(x + 1, y + 1, x + w - 2, y + 2, Colors.scaleAlpha(0xFFFFFFFF, alpha));
        g.fill(x + 1, y + 1, x + 2, y + h - 2, Colors.scaleAlpha(0xFFFFFFFF, alpha));
        g.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, Colors.scaleAlpha(0xFF555555, alpha));
        g.fill(x + w - 2, y + 2, x + w - 1, y + h - 1, Colors.scaleAlpha(0xFF555555, alpha));
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, Colors.scaleAlpha(0xFF212121, alpha));
        // Dots double in size when the map is drawn at scale 3 or more.
        int dot = o.scale() >= 3 ? 2 : 1;
        for (NodeView n : graph.nodes) {
            // Complete is gold, claimable yellow, available and in-progress white, and every other
            // status grey.
            int i = switch (n.status) {
                case COMPLETE -> 0xFFDBA213;
                case CLAIMABLE -> 0xFFFFFF55;
                case AVAILABLE, IN_PROGRESS -> 0xFFFFFFFF;
                default -> 0xFF6F6F6F;
            };
            int color = i;
            int dx = Math.round(o.sx(n.x)), dy = Math.round(o.sy(n.y));
            // Only dots lying wholly inside the dark field are drawn, so none spill over the
            // bevel.
            if (dx >= x + 3 && dy >= y + 3 && dx + dot <= x + w - 3 && dy + dot <= y + h - 3)
                g.fill(dx, dy, dx + dot, dy + dot, Colors.scaleAlpha(color, alpha));
        }
        /* The visible area: a translucent white fill with a white outline. */
        int rx0 = Math.max(x + 3, Math.round(o.sx(o.vx0()))), ry0 = Math.max(y + 3, Math.round(o.sy(o.vy0())));
        int rx1 = Math.min(x + w - 3, Math.round(o.sx(o.vx1()))), ry1 = Math.min(y + h - 3, Math.round(o.sy(o.vy1())));
        if (rx1 - rx0 >= 2 && ry1 - ry0 >= 2) {
            g.fill(rx0, ry0, rx1, ry1, Colors.scaleAlpha(0x22FFFFFF, alpha));
            SlateDraw.outline(g, rx0, ry0, rx1 - rx0, ry1 - ry0, Colors.scaleAlpha(0xFFFFFFFF, alpha), 0);
        }
    }

    /*--- arrivals and bursts ---*/

    /** Two squares expanding from an opened node, the second a little behind the first. */
    @Override
    public void opened(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale, float t) {
        float r = R * scale;
        // Nodes drawn in the small form get no effect.
        if (r < PICTURE_FROM) return;
        boolean van = Theme.current().isVanilla();
        int color = van ? 0xFFFFFFFF : view.accent();
        int cx = Math.round(sx), cy = Math.round(sy);
        for (int k = 0; k < 2; k++) {
            // The second square starts 0.22 of the way in and is stretched to end at t = 1 as
            // well. Example: at t = 0.61 it is at (0.61 - 0.22) / 0.78 = 0.5.
            float tk = (t - k * 0.22f) / (1 - k * 0.22f);
            if (tk <= 0 || tk >= 1) continue;
            // Ease-out: the square moves fast at first and slows. It grows from r + 2 to r + 2 +
            // 2.2r while its alpha falls with (1 - tk)².
            float e = 1 - (1 - tk) * (1 - tk);
            int d = Math.round(r + 2 + e * r * 2.2f);
            float a = (1 - tk) * (1 - tk);
            // The black outline starts at the same corner and is 2 pixels wider and taller, so it
            // shows past the coloured one on the right and bottom.
            if (van) SlateDraw.outline(g, cx - d, cy - d, d * 2 + 2, d * 2 + 2,
                    Colors.withAlpha(0xFF000000, Math.round(144 * a)), 0);
            SlateDraw.outline(g, cx - d, cy - d, d * 2, d * 2, Colors.withAlpha(color, Math.round(224 * a)), 0);
        }
    }

    /** A completion burst: a flash, expanding rings and falling sparks, larger for goals and challenges. */
    @Override
    public void celebrated(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale, float t) {
        float r = R * scale;
        if (r < PICTURE_FROM) return;
        Theme th = Theme.current();
        Palette p = th.palette();
        boolean van = th.isVanilla();
        Quest.Frame frame = n.quest.frame;
        int cx = Math.round(sx), cy = Math.round(sy);
        // Challenges get 44 sparks and 4.6 radii of reach, goals 26 and 3.4, and other frames 14
        // and 2.5.
        int sparks = frame == Quest.Frame.CHALLENGE ? 44 : frame == Quest.Frame.GOAL ? 26 : 14;
        float reach = r * (frame == Quest.Frame.CHALLENGE ? 4.6f : frame == Quest.Frame.GOAL ? 3.4f : 2.5f);
        int[] colors = van ? new int[]{0xFFFFFF55, 0xFFFFFFFF, GOLD_LIGHT, 0xFF80FF20}
                : new int[]{p.success(), p.warning(), 0xFFFFFFFF, view.accent()};
        // A white flash over the node in the first quarter, fading from alpha 176 to nothing at t
        // = 0.25.
        if (t < 0.25f) {
            int h = Math.round(r) - 1;
            g.fill(cx - h, cy - h, cx + h, cy + h, Colors.withAlpha(0xFFFFFFFF, Math.round(176 * (1 - t / 0.25f))));
        }
        // Task frames get one ring and other frames two.
        int rings = frame == Quest.Frame.TASK ? 1 : 2;
        for (int k = 0; k < rings; k++) {
            // Each ring lasts 0.55 of the effect, the second starting 0.12 later. The cubic
            // ease-out carries a ring to r + 0.7 × reach.
            float tk = Mth.clamp((t - k * 0.12f) / 0.55f, 0, 1);
            if (tk <= 0 || tk >= 1) continue;
            float e = 1 - (1 - tk) * (1 - tk) * (1 - tk);
            int d = Math.round(r + e * reach * 0.7f);
            SlateDraw.outline(g, cx - d, cy - d, d * 2, d * 2,
                    Colors.withAlpha(colors[k % colors.length], Math.round(224 * (1 - tk))), 0);
        }
        // All sparks share this cubic ease-out of the whole effect.
        float e = 1 - (1 - t) * (1 - t) * (1 - t);
        for (int i = 0; i < sparks; i++) {
            float a = spark(n.index, i, 1) * 6.2831855f;
            // Each spark's angle, distance (0.45 to 1.2 of reach) and lifetime (0.6 to 1 of the
            // effect) come from its own channel of spark(), so the burst looks the same every
            // frame.
            float far = reach * (0.45f + 0.75f * spark(n.index, i, 2));
            float life = 0.6f + 0.4f * spark(n.index, i, 3);
            float tk = t / life;
            if (tk >= 1) continue;
            int x = Math.round(sx + Mth.cos(a) * (r * 0.6f + far * e));
            // r × 1.6 × t² adds a fall that speeds up over the effect.
            int y = Math.round(sy + Mth.sin(a) * (r * 0.6f + far * e) + r * 1.6f * t * t);
            // Sparks are 2 pixels in the first half of their life when zoomed above 0.8, and 1
            // pixel otherwise.
            int size = tk < 0.5f && scale > 0.8f ? 2 : 1;
            if (van) g.fill(x + 1, y + 1, x + size + 1, y + size + 1,
                    Colors.withAlpha(0xFF000000, Math.round(160 * (1 - tk * tk))));
            g.fill(x, y, x + size, y + size,
                    Colors.withAlpha(colors[i % colors.length], Math.round(255 * (1 - tk * tk))));
        }
    }

    /** A stable pseudo-random value in [0, 1) per node, spark and channel. */
    private static float spark(int node, int i, int salt) {
        // Node index and spark index are combined and mixed with a per-channel salt by
        // multiplications and xor-shifts with wrapping int overflow. The same inputs always give
        // the same value.
        int h = (node * 31 + i) * 0x9E3779B1 + salt * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // The low 16 bits over 65536 give a value from 0 up to 65535/65536.
        return (h & 0xFFFF) / 65536f;
    }

    public void card(GuiGraphics g, View view, NodeView n, float nx, float ny, float nr, int side, float alpha, Rect bounds) {
        if (alpha <= 0.01f) return;
        Theme t = Theme.current();
        boolean van = t.isVanilla();
        /* The rows are rebuilt only when what they say may have changed. */
        if (boxNode != n || boxRevision != BookStats.revision() || boxVanilla != van || boxUnfolded != unfolded(n)) words(view, n);

        Font font = SlateDraw.font();
        // With rows present, the body is their total height plus 6 pixels of padding.
        int w = boxWidth, body = boxRows.isEmpty() ? 0 : boxBody + 6;
        // A card that cannot fit in bounds with a 6-pixel margin is not drawn at all.
        if (w + 6 > bounds.w() || 26 + body + 6 > bounds.h()) return;
        int cx = Math.round(nx), cy = Math.round(ny);
        int half = Math.max(1, Math.round(nr));
        // lead places the card's near edge relative to the node centre. For half-sizes up to 13
        // the card starts 16 pixels before the centre. Above that it starts half - 3 past it.
        // Example: half 20 gives lead -17.
        int lead = half > 13 ? 3 - half : 16;
        /* Keep left of clearRight while the node is left of it and the card fits there. */
        int edge = cx < clearRight && clearRight - bounds.x() >= w + 6 ? Math.min(bounds.right(), clearRight) : bounds.right();
        boolean fitsRight = cx - lead + w <= edge - 2;
        boolean fitsLeft = cx + lead - w >= bounds.x() + 2;
        // side > 0 and side 0 both prefer the right and go left only when the right doesn't fit
        // but the left does. side < 0 prefers the left and goes right only when the left doesn't
        // fit but the right does.
        boolean right = side > 0 ? fitsRight || !fitsLeft
                : side < 0 ? !fitsLeft && fitsRight : fitsRight || !fitsLeft;
        int x = right ? cx - lead : cx + lead - w;
        // The Math.max keeps the upper limit no lower than the lower one, so a tight bounds still
        // yields a position.
        x = Mth.clamp(x, bounds.x() + 2, Math.max(bounds.x() + 2, edge - 2 - w));
        // The 26-pixel title bar is centred on the node, kept 2 pixels inside the top and 28
        // pixels above the bottom.
        int y = Mth.clamp(cy - 13, bounds.y() + 2, Math.max(bounds.y() + 2, bounds.bottom() - 28));
        /* The body goes under the title bar when it fits, above it otherwise. */
        boolean below = y + 26 + body <= bounds.bottom() - 2 || y - body < bounds.y() + 2;
        // Above, the box begins body pixels over the title bar, and the bar becomes its bottom
        // edge.
        int boxY = below ? y : y + 26 - (26 + body);

        if (body > 0) WindowArt.box(g, x, boxY, w, 26 + body, alpha);
        // The title bar's progress is full for done nodes, empty for locked ones, and the node's
        // own progress otherwise.
        WindowArt.titleBar(g, x, y, w, n.done() ? 1 : n.locked() ? 0 : n.progress, n.status, view.accent(),
                n.locked() ? 0.6f : 1f, alpha);
        // The node frame is drawn again over the card at full hover, so the card seems to hang
        // from it.
        WindowArt.frame(g, n.quest.frame, n.status, view.accent(), cx, cy, half, n.locked() ? 0.7f : 1f, 1f, alpha);
        if (alpha > 0.5f) {
            if (n.secret()) {
                g.drawString(font, "?", cx - font.width("?") / 2 + 1, cy - 4,
                        van ? 0xFF404040 : t.palette().textDim(), false);
            } else {
                n.icon().draw(g, cx, cy, 16f * half / 13f, van ? 0xFF2B2622 : t.palette().text());
            }
        }
        int ink = Colors.scaleAlpha(van ? 0xFFFFFFFF : t.palette().text(), alpha);
        // When the card sits at its natural side of the node, the text starts 3 pixels past the
        // node's far edge. When clamping moved the card, it starts 5 pixels in from the card's
        // edge.
        int textLeft = right && x == cx - lead ? cx + half + 3 : x + 5;
        int textRight = !right && x == cx + lead - w ? cx - half - 3 : x + w - 5;
        // The cached title is used when it and the count fit between textLeft and textRight.
        // Otherwise the raw title is truncated again to the space left, never below 8 pixels.
        FormattedCharSequence title = font.width(boxTitle)
                + (boxCount == null ? 0 : font.width(boxCount) + 8) <= textRight - textLeft ? boxTitle
                : SlateDraw.truncate(n.secret() ? QuestText.secret() : QuestText.title(n.entry),
                Math.max(8, textRight - textLeft - (boxCount == null ? 0 : font.width(boxCount) + 8)));
        g.drawString(font, title, textLeft, y + 9, ink, true);
        if (boxCount != null) g.drawString(font, boxCount, textRight - font.width(boxCount), y + 9, ink, true);
        if (body <= 0) return;
        // Rows begin under the title bar, or 7 pixels below the box top when the body is above.
        int ty = below ? y + 26 : boxY + 7;
        int tx = x + 5, inner = w - 10;
        for (Row r : boxRows) {
            switch (r.kind) {
                case Row.TASK -> {
                    // Task rows get a 2 by 2 bullet in the row colour and the count aligned right
                    // in its own colour.
                    g.fill(tx + 1, ty + 3, tx + 3, ty + 5, Colors.scaleAlpha(r.color, alpha));
                    g.drawString(font, r.text, tx + 7, ty, Colors.scaleAlpha(r.color, alpha), false);
                    if (r.right != null) g.drawString(font, r.right, tx + inner - font.width(r.right), ty,
                            Colors.scaleAlpha(r.rightColor, alpha), false);
                }
                case Row.ICONS -> {
                    g.drawString(font, r.text, tx, ty + 3, Colors.scaleAlpha(r.color, alpha), false);
                    // Reward icons start 6 pixels past the label, 12 pixels each on a 13-pixel
                    // pitch. They show only once the card is more than 60% faded in.
                    int ix = tx + font.width(r.text) + 6;
                    if (alpha > 0.6f && r.icons != null) for (QuestIcons.Drawable d : r.icons) {
                        d.draw(g, ix + 6, ty + 7, 12f, van ? 0xFFFFFFFF : t.palette().textMuted());
                        ix += 13;
                    }
                }
                // Rows taller than 9 pixels move their text down one pixel.
                default -> g.drawString(font, r.text, tx, ty + (r.height > 9 ? 1 : 0),
                        Colors.scaleAlpha(r.color, alpha), false);
            }
            ty += r.height;
        }
    }

    /** One body line of the hover card: plain text, a task with its count, or a row of reward icons. */
    private static final class Row {
        /**
         * kind selects the drawing branch in card. height is the row's vertical step in pixels.
         */
        static final int TEXT = 0, TASK = 1, ICONS = 2;
        final int kind;
        final FormattedCharSequence text, right;
        final int color, rightColor;
        final List<QuestIcons.Drawable> icons;
        final int height;

        Row(int kind, FormattedCharSequence text, int color, @Nullable FormattedCharSequence right,
            int rightColor, @Nullable List<QuestIcons.Drawable> icons, int height) {
            this.kind = kind; this.text = text; this.color = color; this.right = right;
            this.rightColor = rightColor; this.icons = icons; this.height = height;
        }
    }

    /** The cached card: rebuilt when the node, the book revision, the theme or the fold state changes. */
    private final List<Row> boxRows = new ArrayList<>();
    private @Nullable NodeView boxNode;
    private int boxRevision = -1, boxWidth, boxBody;
    private boolean boxVanilla, boxUnfolded;
    private FormattedCharSequence boxTitle = FormattedCharSequence.EMPTY;
    private @Nullable FormattedCharSequence boxCount;

    /** Left edge of a pane over the canvas's right side; cards stay left of it while they fit. */
    private int clearRight = Integer.MAX_VALUE;

    /**
     * Set from outside to the left edge of a pane covering the canvas. The starting
     * Integer.MAX_VALUE leaves cards limited only by their bounds.
     */
    void clearRight(int x) { clearRight = x; }

    /** Width offsets tried when balancing a description's lines. */
    private static final int[] SPLIT_OFFSETS = {0, 10, -10, 25, -25};

    /** Adds up to {@code max} wrapped lines as rows and returns the card width widened to fit them;
     *  {@code balanced} tries several wrap widths to land near {@code at}. */
    private int lines(Component text, int color, int max, int at, boolean balanced, int width) {
        Font font = SlateDraw.font();
        // The target width is clamped to 60–186 and each trial width to 40–186. Example: a target
        // of 150 tries 150, 140, 160, 125 and 175.
        int limit = Mth.clamp(at, 60, 186);
        List<FormattedCharSequence> split = null;
        if (balanced) {
            float best = Float.MAX_VALUE;
            for (int offset : SPLIT_OFFSETS) {
                List<FormattedCharSequence> tried =
                        font.split(text, Mth.clamp(limit - offset, 40, 186));
                int widest = 0;
                for (FormattedCharSequence line : tried) widest = Math.max(widest, font.width(line));
                float off = Math.abs(widest - limit);
                if (off <= 10) { split = tried; break; }
                // When no trial lands within 10 pixels, the closest one is kept.
                if (off < best) { best = off; split = tried; }
            }
        }
        if (split == null) split = font.split(text, limit);
        // Lines past max are dropped. Each kept line is a 9-pixel text row and widens the card to
        // its measured width.
        for (int i = 0; i < split.size() && i < max; i++) {
            boxRows.add(new Row(Row.TEXT, split.get(i), color, null, 0, null, 9));
            width = Math.max(width, font.width(split.get(i)));
        }
        return width;
    }

    private void words(View view, NodeView n) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Font font = SlateDraw.font();
        Quest q = n.quest;
        // The cache keys are recorded before the rows are rebuilt, so card's next check matches
        // this build.
        boxNode = n; boxRevision = BookStats.revision();
        boxVanilla = van; boxUnfolded = unfolded(n);
        boxRows.clear();

        // Vanilla uses fixed chat-style colours for subtitles, greys, done and claim. A
        // challenge's subtitle gets its own colour. Other themes map each to a palette role.
        int said = van ? (q.frame == Quest.Frame.CHALLENGE ? 0xFFAA00AA : 0xFF55FF55) : p.textMuted();
        int grey = van ? 0xFFAAAAAA : p.textMuted();
        int dim = van ? 0xFF808080 : p.textDim();
        int good = van ? 0xFF55FF55 : p.success();
        int gold = van ? 0xFFFFAA00 : p.warning();

        /* Title row: the title on the left, the progress count on the right. */
        boolean secret = n.secret();
        Component title = secret ? QuestText.secret()
                : van ? QuestText.title(n.entry) : Fonts.heading(QuestText.title(n.entry));
        QuestState state = QuestsState.state(n.key);
        String count = "";
        // A single task counting above 1 shows that task's formatted count, full for a done node,
        // with spaces removed. Several tasks on an unlocked node show done/total. Every other case
        // has no count.
        if (!secret && q.tasks.size() == 1 && q.tasks.get(0).count > 1) {
            Task task = q.tasks.get(0);
            count = QuestText.count(task, n.done() ? task.count : state.task(0)).getString().replace(" ", "");
        } else if (!secret && q.tasks.size() > 1 && !n.locked()) {
            /* Several tasks: how many are done, out of all of them. */
            int done = 0;
            for (int i = 0; i < q.tasks.size(); i++) {
                if (n.done() || Rules.taskDone(q.tasks.get(i), state.task(i))) done++;
            }
            count = done + "/" + q.tasks.size();
        }
        boxCount = count.isEmpty() ? null : Component.literal(count).getVisualOrderText();
        int countW = boxCount == null ? 0 : font.width(boxCount) + 8;
        // The title may use up to 163 pixels less the count and its 8-pixel gap.
        boxTitle = SlateDraw.truncate(title, 163 - countW);
        // The title bar's natural width: 29 pixels for the node end, plus title and count.
        int bar = 29 + font.width(boxTitle) + countW;
        int width = bar;

        boolean plain = plain(n);
        if (secret) {
            // A secret node shows only the translated secret text, up to 3 lines at least 150
            // pixels wide.
            width = lines(Component.translatable("slate_quests.card.secret"),
                    grey, 3, Math.max(bar, 150), false, width);
        } else {
            // A plain advancement node uses its advancement description, up to 12 lines balanced
            // around the title bar's width. Otherwise the subtitle gets up to 3 lines at 150
            // pixels or more.
            String told = plain ? AdvancementChapters.description(n.key) : "";
            Component about = !told.isEmpty() ? Component.literal(told)
                    : q.subtitle.isBlank() ? null : QuestText.text(q.subtitle);
            if (about != null) width = lines(about, said, plain ? 12 : 3, plain ? bar : Math.max(bar, 150), plain, width);
            if (!plain) {
                /* The state line: the status and the sync source. */
                boxRows.add(new Row(Row.TEXT, SlateDraw.truncate(Component.empty().append(QuestText.status(n.status))
                        .append("  \u00b7  ").append(QuestText.sync(n.entry)), 186),
                        n.status == Rules.Status.COMPLETE ? grey
                        : n.status == Rules.Status.CLAIMABLE ? gold : n.locked() ? dim : van ? 0xFFFFFFFF : view.accent(),
                        null, 0, null, 10));

                /* Tasks, at most four, each with its count on the right. */
                for (int i = 0; i < q.tasks.size() && i < 4; i++) {
                    Task task = q.tasks.get(i);
                    // A done node counts every task as full, whatever its stored progress.
                    long counted = n.done() ? task.count : state.task(i);
                    boolean done = Rules.taskDone(task, counted);
                    String c = QuestText.count(task, counted).getString();
                    FormattedCharSequence right = c.isEmpty() ? null : Component.literal(c).getVisualOrderText();
                    int rightW = right == null ? 0 : font.width(right) + 8;
                    // Labels share the 178-pixel text width with the count plus its gap.
                    FormattedCharSequence label = SlateDraw.truncate(QuestText.label(task), 178 - rightW);
                    boxRows.add(new Row(Row.TASK, label, done ? good : n.locked() ? dim : grey,
                            right, done ? good : dim, null, 9));
                    width = Math.max(width, font.width(label) + 8 + rightW);
                }
                // One extra row counts the tasks past the first four.
                if (q.tasks.size() > 4) {
                    boxRows.add(new Row(Row.TEXT, Component.translatable("slate_quests.card.more", q.tasks.size() - 4)
                            .getVisualOrderText(), dim, null, 0, null, 9));
                }

                /* Rewards: a label and the first seven icons. */
                if (!q.rewards.isEmpty()) {
                    List<QuestIcons.Drawable> icons = new ArrayList<>();
                    for (int i = 0; i < q.rewards.size() && i < 7; i++) icons.add(QuestIcons.of(q.rewards.get(i)));
                    FormattedCharSequence label = Component.translatable("slate_quests.rewards").getVisualOrderText();
                    boxRows.add(new Row(Row.ICONS, label, n.status == Rules.Status.CLAIMABLE ? gold : grey,
                            null, 0, icons, 14));
                    // Reward icons widen the card to fit the label plus 13 pixels per icon.
                    width = Math.max(width, font.width(label) + 6 + icons.size() * 13);
                }

                /* A gateway shows its subtree's done and total counts. */
                if (n.gateway()) {
                    // With no book loaded, no subtree chapter is looked up.
                    Chapter sub = QuestsState.book() == null ? null : QuestsState.book().chapter(q.subtree);
                    BookStats.Stat stat = BookStats.of(sub);
                    width = lines(Component.translatable("slate_quests.card.subtree", stat.done(), stat.total()),
                            van ? 0xFFFFFFFF : view.accent(), 2, 186, false, width);
                }

                /* A locked node says what it needs. */
                if (n.locked()) {
                    Component needs = QuestText.needs(n.entry);
                    // Only needs text that is present adds rows, up to 3 lines.
                    if (needs != null) width = lines(needs, dim, 3, 186, false, width);
                }

                // Every non-secret, non-plain card ends with a hint row from
                // SlateQuestPainter.hintKey.
                FormattedCharSequence hint = SlateDraw.truncate(Component.translatable(SlateQuestPainter.hintKey(n)), 186);
                boxRows.add(new Row(Row.TEXT, hint, dim, null, 0, null, 10));
                width = Math.max(width, font.width(hint));
            }
        }
        // The padded width is clamped to 40–200 for plain cards and 116–200 otherwise. Example: a
        // widest row of 90 becomes 98 and then 116.
        boxWidth = Mth.clamp(width + 8, plain ? 40 : 116, 200);
        int h = 0;
        for (Row r : boxRows) h += r.height;
        boxBody = h;
    }

    /*--- the subtree preview ---*/

    /** A gateway's subtree preview: a connector from the node and a window with the subtree's backdrop, title,
     *  count and hint; a plain plate when too small. */
    public void previewPlate(GuiGraphics g, View view, SubtreePreview preview, int x, int y, int w, int h, float open) {
        Theme t = Theme.current();
        boolean van = t.isVanilla();
        Font font = SlateDraw.font();
        // The preview is fully opaque once open reaches two thirds.
        float fade = Math.min(1f, open * 1.5f);
        /* The connector: out from the node, across at the middle, and into the plate. */
        flushLines(g);
        int side = preview.side();
        // ex is just past the owner's edge on the preview's side. plateX is the plate's near edge.
        // py2 is the owner's height clamped 6 pixels inside the plate.
        int ex = Math.round(preview.ownerX() + side * (preview.ownerRadius() + 1f)),
                plateX = side > 0 ? x : x + w - 1,
                oy = Math.round(preview.ownerY()),
                py2 = Mth.clamp(oy, y + 6, y + h - 6);
        // The connector is skipped when the plate is within a pixel of the node. All three keyline
        // runs go down before the ink, so the ink is not cut at the bends.
        if (Math.abs(plateX - ex) > 1) {
            int mid = (ex + plateX) / 2;
            int black = Colors.scaleAlpha(van ? 0xFF000000 : Colors.withAlpha(slateGround(), 192), fade),
                    white = Colors.scaleAlpha(van ? 0xFFFFFFFF : Colors.brighten(view.accent(), 0.2f), fade);
            cells(g, ex, oy, mid, oy, 1, 1, black); cells(g, mid, oy, mid, py2, 1, 1, black);
            cells(g, mid, py2, plateX, py2, 1, 1, black);
            cells(g, ex, oy, mid, oy, 1, 0, white); cells(g, mid, oy, mid, py2, 1, 0, white);
            cells(g, mid, py2, plateX, py2, 1, 0, white);
        }
        Rect box = preview.box();
        // Plates under 34 by 44 get just a frame and a face.
        if (w < 34 || h < 44) { // too small for a window: a plain framed plate
            int frame = van ? 0xFF000000 : t.palette().borderStrong();
            g.fill(x, y, x + w, y + h, Colors.scaleAlpha(frame, fade));
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Colors.scaleAlpha(van ? 0xFFC6C6C6 : t.palette().bg2(), fade));
            return;
        }
        // The scissor keeps the floor inside the window border. The floor's tile grid is anchored
        // at the preview box's corner at scale 1.
        g.enableScissor(x + 3, y + 3, x + w - 3, y + h - 3);
        ground(g, view.chapter(), new Rect(x, y, w, h), box.x(), box.y(), 1, fade);
        g.disableScissor();
        WindowArt.window(g, x, y, w, h, fade);

        float words = preview.words();
        // Words need the plate at least 60 pixels wide and visible.
        if (words <= 0.02f || w < 60) return;
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        String count = preview.done + " / " + preview.total;
        int countW = font.width(count);
        Component title = van ? preview.title : Fonts.heading(preview.title);
        // The title gets the box width less 16 pixels of margin, the count and a 6-pixel gap.
        g.drawString(font, SlateDraw.truncate(title, box.w() - 16 - countW - 6), box.x() + 8, box.y() + 6,
                Colors.scaleAlpha(WindowArt.titleInk(), words), false);
        g.drawString(font, count, box.x() + box.w() - 8 - countW, box.y() + 6,
                Colors.scaleAlpha(WindowArt.titleInkQuiet(), words), false);

        FormattedCharSequence hint = SlateDraw.truncate(Component.translatable("slate_quests.preview.hint"), box.w() - 24);
        // The hint is centred 20 pixels above the box bottom. A z of 250 keeps it over the
        // preview's content.
        int hw = font.width(hint), hx = box.x() + (box.w() - hw) / 2, hy = box.y() + box.h() - 9 - 11;
        g.pose().pushPose();
        g.pose().translate(0, 0, 250);
        g.fill(hx - 3, hy - 1, hx + hw + 3, hy + 9, Colors.withAlpha(van ? 0xFF000000 : slateGround(), Math.round(144 * words)));
        g.drawString(font, hint, hx, hy, Colors.scaleAlpha(van ? 0xFFFFFFFF : t.palette().textMuted(), words), van);
        g.pose().popPose();
        g.disableScissor();
    }

    /*--- inlaid chapters ---*/

    /** Whether a folding node is set to unfolded. */
    private static boolean unfolded(NodeView n) { return n.folds && n.unfolded.target() >= 1f; }

    /** An inlaid chapter's plate hanging from its anchor: a plain framed plate over the backdrop at small scales,
     *  a titled window otherwise. */
    @Override
    public void inlayPlate(GuiGraphics g, View view, Inlay inlay, int x, int y, int w, int h, float hangX, float hangY, float scale, float open, float words, float alpha) {
        if (alpha <= 0.01f || w < 2 || h < 2) return;
        Theme t = Theme.current();
        boolean van = t.isVanilla();
        Font font = SlateDraw.font();
        flushLines(g);
        float unit = unit() * scale;
        Rect a = view.area();
        // ox and oy are the inlay's world position on screen. The floor's tiles are anchored
        // there, so they move with the map as it pans and zooms.
        float ox = a.x() + a.w() / 2f + (inlay.x - view.camX()) * unit;
        float oy = a.y() + a.h() / 2f + (inlay.y - view.camY()) * unit;
        // The header's height follows the zoom.
        int head = Math.round(0.75f * unit);
        int hx = Math.round(hangX), from = Math.round(hangY);
        int black = Colors.scaleAlpha(van ? 0xFF000000 : Colors.withAlpha(slateGround(), 192), alpha),
                white = Colors.scaleAlpha(van ? 0xFFFFFFFF : Colors.brighten(view.accent(), 0.2f), alpha);
        // The leash from the anchor down to the plate.
        if (y - 1 > from) { cells(g, hx, from, hx, y - 1, 1, 1, black); cells(g, hx, from, hx, y - 1, 1, 0, white); }

        // A titled window needs scale 0.86 or more and at least 34 by 44 pixels. Anything less
        // gets the plain plate.
        boolean window = scale >= 0.86f && w >= 34 && h >= 44;
        if (!window) {
            g.fill(x, y, x + w, y + h, Colors.scaleAlpha(van ? 0xFF000000 : t.palette().borderStrong(), alpha));
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Colors.scaleAlpha(van ? 0xFFC6C6C6 : t.palette().bg2(), alpha));
            if (w > 6 && h > 6) {
                /* The backdrop, clipped to the plate but placed from the same world origin as the nodes. */
                g.fill(x + 2, y + 2, x + w - 2, y + h - 2, Colors.scaleAlpha(0xFF000000, alpha));
                g.enableScissor(x + 2, y + 2, x + w - 2, y + h - 2);
                ground(g, view.chapter(), new Rect(x, y, w, h), ox, oy, Mth.clamp(scale, 0.5f, 2f), alpha);
                g.disableScissor();
            }
            // Continues the leash down into the header, when the header is over 3 pixels and the
            // plate taller than it.
            if (head > 3 && h > head + 2) { cells(g, hx, y + 2, hx, y + head, 1, 1, black); cells(g, hx, y + 2, hx, y + head, 1, 0, white); }
            if (words <= 0.02f || w < 60 || head < 11 || h <= head) return;
            BookStats.Stat stat = BookStats.of(inlay.chapter);
            String count = stat.total() > 0 ? stat.done() + " / " + stat.total() : "";
            int countW = count.isEmpty() ? 0 : font.width(count) + 6;
            // Centres the 8-pixel text line in the header below the 2-pixel border, at least one
            // pixel down.
            int ty = y + 2 + Math.max(1, (head - 2 - 8) / 2);
            // With 40 pixels or more to the right of the leash, the title starts 4 pixels past it.
            // Otherwise it runs from x + 5 to 3 pixels before the leash. Under 24 pixels no title
            // is drawn.
            int room = x + w - 5 - countW - (hx + 4), tx = room >= 40 ? hx + 4 : x + 5, tw = room >= 40 ? room : (hx - 3 - tx);
            Component title = van ? inlay.title : Fonts.heading(inlay.title);
            if (tw >= 24) g.drawString(font, SlateDraw.truncate(title, tw), tx, ty,
                    Colors.scaleAlpha(van ? 0xFFFFFFFF : t.palette().text(), words * alpha), true);
            // The count needs the plate to be at least 110 pixels wide.
            if (!count.isEmpty() && w >= 110) g.drawString(font, count, x + w - 5 - font.width(count), ty,
                    Colors.scaleAlpha(stat.complete() ? van ? 0xFF55FF55 : t.palette().success() : van ? 0xFFAAAAAA : t.palette().textDim(), words * alpha), true);
            return;
        }
        // A black underlay first, so the floor's translucent tiles show over black.
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, Colors.scaleAlpha(0xFF000000, alpha));
        g.enableScissor(x + 3, y + 3, x + w - 3, y + h - 3);
        ground(g, view.chapter(), new Rect(x, y, w, h), ox, oy, Mth.clamp(scale, 0.5f, 2f), alpha);
        g.disableScissor();
        WindowArt.window(g, x, y, w, h, alpha);
        // The leash continues below the window's title strip from y + 18, only when the header is
        // taller than 18 pixels.
        if (y + head > y + 18 && h > head) { cells(g, hx, y + 18, hx, y + head, 1, 1, black); cells(g, hx, y + 18, hx, y + head, 1, 0, white); }
        if (words <= 0.02f || w < 60) return;
        BookStats.Stat stat = BookStats.of(inlay.chapter);
        String count = stat.total() > 0 ? stat.done() + " / " + stat.total() : "";
        int countW = count.isEmpty() ? 0 : font.width(count) + 6;
        Component title = van ? inlay.title : Fonts.heading(inlay.title);
        g.drawString(font, SlateDraw.truncate(title, w - 16 - countW), x + 8, y + 6,
                Colors.scaleAlpha(WindowArt.titleInk(), words * alpha), false);
        // The count needs at least 40 pixels left for the title.
        if (!count.isEmpty() && w - 16 - countW >= 40) g.drawString(font, count, x + w - 8 - font.width(count), y + 6,
                Colors.scaleAlpha(stat.complete() ? van ? 0xFF2E6B2E : t.palette().success() : WindowArt.titleInkQuiet(), words * alpha), false);
    }

    /*--- stems ---*/

    /** A gateway's stem: a chain of straight runs, keylined and grown like a link. */
    @Override
    public void stem(GuiGraphics g, View view, LinkView stem, float[] xs, float[] ys, int points,
                     float scale, float alpha, float grown) {
        if (alpha <= 0.01f || grown <= 0.01f || points < 2) return;
        Theme t = Theme.current();
        boolean van = t.isVanilla();
        float lit = stem.lit();
        int width = scale >= 1.75f ? 2 : 1;
        // Stems use white in Vanilla or the accent brightened by hover. Unlit stems mix 60% toward
        // black or 70% toward the ground.
        int ink = van ? 0xFFFFFFFF
                : Colors.lerp(Colors.mix(view.accent(), slateGround(), 0.15f), view.accent(), stem.hover() * 0.85f);
        ink = Colors.lerp(Colors.mix(ink, van ? 0xFF000000 : slateGround(), van ? 0.6f : 0.7f), ink, lit);
        int black = Colors.scaleAlpha(van ? 0xFF000000 : Colors.withAlpha(slateGround(), 192), alpha);
        int white = Colors.scaleAlpha(ink, alpha);

        /* The whole length first, so the grown part can be measured along it. */
        int total = 0;
        for (int i = 1; i < points; i++) {
            total += Math.abs(Math.round(xs[i]) - Math.round(xs[i - 1]))
                    + Math.abs(Math.round(ys[i]) - Math.round(ys[i - 1]));
        }
        // Unlike link, a run here does not count its end pixel, so a fully grown stem adds one for
        // the final point. A cut run's end moves left steps from its start.
        int left = grown >= 0.999f ? total + 1 : Math.max(1, Math.round(total * grown));
        for (int i = 1; i < points && left > 0; i++) {
            int sx = Math.round(xs[i - 1]), sy = Math.round(ys[i - 1]);
            int ex = Math.round(xs[i]), ey = Math.round(ys[i]);
            int run = Math.abs(ex - sx) + Math.abs(ey - sy);
            if (run > left) {
                ex = sx + Integer.signum(ex - sx) * left;
                ey = sy + Integer.signum(ey - sy) * left;
            }
            left -= run;
            cells(g, sx, sy, ex, ey, width, 1, black);
            // Stem ink goes into the same queue as link ink and appears at the next flush.
            lines = queue(lines, lineCount++, sx, sy, ex, ey, width, white);
        }
    }

    /*--- status marks ---*/

    private static final String[] BANG = {".X.", ".X.", ".X.", ".X.", "...", ".X."};
    private static final String[] LOCK = {".XXX.", "X...X", "XXXXX", "XX.XX", "XXXXX"};
    private static final String[] PIN = {".XXX.", ".XXX.", "XXXXX", "..X..", "..X.."};
    private static final String[] LOOP = {".XXX.X", "X...XX", "X..XXX", "X.....", ".XXXX."};
    private static final String[] PLUS = {"..X..", "..X..", "XXXXX", "..X..", "..X.."};
    private static final String[] MINUS = {".....", ".....", "XXXXX", ".....", "....."};

    /** A small pixel glyph ('X' cells) over a black backing one pixel larger on every side. */
    private static void mark(GuiGraphics g, String[] rows, int x, int y, int color, float alpha) {
        // The black backing covers the glyph plus one pixel on every side.
        g.fill(x - 1, y - 1, x + rows[0].length() + 1, y + rows.length + 1, Colors.scaleAlpha(0xFF000000, alpha));
        int ink = Colors.scaleAlpha(color, alpha);
        for (int row = 0; row < rows.length; row++) {
            String s = rows[row];
            int from = -1;
            // The loop goes one past the row's end so a run that reaches the edge is closed. Each
            // run of X cells becomes one fill; ".XXX." gives a single fill from 1 to 4.
            for (int i = 0; i <= s.length(); i++) {
                boolean on = i < s.length() && s.charAt(i) == 'X';
                if (on && from < 0) from = i;
                else if (!on && from >= 0) {
                    g.fill(x + from, y + row, x + i, y + row + 1, ink);
                    from = -1;
                }
            }
        }
    }

    private static final int BOX_MIN = 116, BOX_MAX = 200, TEXT_MAX = 186;

    /** An empty chapter in Vanilla: a dimmed area with the message centred; other themes use the default. */
    @Override
    public void empty(GuiGraphics g, View view, Component text) {
        Theme t = Theme.current();
        Rect a = view.area();
        if (!t.isVanilla()) { QuestPainter.super.empty(g, view, text); return; }
        // Vanilla dims the whole area with half-opaque black and centres the message 4 pixels
        // above the middle.
        g.fill(a.x(), a.y(), a.right(), a.bottom(), 0x80000000);
        SlateDraw.textCentered(g, text, a.centerX(), a.centerY() - 4, 0xFFFFFFFF, true);
        // The second line shows only when the area is at least 60 pixels tall, 14 pixels above its
        // bottom.
        if (a.h() >= 60) {
            SlateDraw.textCentered(g, Component.translatable("advancements.sad_label"), a.centerX(), a.bottom() - 14,
                    0xFFFFFFFF, true);
        }
    }
}
