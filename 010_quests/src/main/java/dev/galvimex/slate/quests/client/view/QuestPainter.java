package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.quests.model.Chapter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * How a quest graph is drawn.
 *
 * <p>{@link #node} and {@link #link} draw one node and one link; {@link #backdrop} draws
 * what lies behind the graph.
 */
public interface QuestPainter {

    /** Everything a paint call needs that is not the node or the link being drawn. */
    record View(Rect area, float zoom, float camX, float camY, float seconds, int mouseX, int mouseY,
                @Nullable Chapter chapter, int accent) {
        /** This view for another chapter, with that chapter's accent. */
        public View of(@Nullable Chapter other) {
            // The accent is recomputed for the new chapter rather than copied, so switching
            // chapters also switches colours.
            return new View(area, zoom, camX, camY, seconds, mouseX, mouseY, other, accentOf(other));
        }

        public @Nullable Chapter chapter() { return chapter; }
    }

    /** The size of one tree unit in pixels at the baseline zoom. */
    default float unit() { return 30f; }

    /** A node's radius at the baseline zoom. */
    default float radius() { return 11f; }

    /** A quest's accent: its chapter's, else the theme's. */
    static int accentOf(@Nullable Chapter chapter) {
        int theme = dev.galvimex.slate.core.theme.Theme.current().accent();
        // A chapter accent that fails to parse falls back to the theme accent, and the result is
        // forced fully opaque.
        return chapter == null || chapter.accent.isEmpty() ? theme
            : dev.galvimex.slate.core.theme.Colors.fromHex(chapter.accent, theme) | 0xff000000;
    }

    /** Behind everything in the canvas. */
    void backdrop(GuiGraphics g, View view);

    /** A cosmetic decoration inside the graph, at screen point {@code (sx, sy)}. */
    default void decoration(GuiGraphics g, View view, Chapter.Decoration d, float sx, float sy, float scale) {}

    /** A link between two nodes. */
    void link(GuiGraphics g, View view, LinkView link, float fromX, float fromY, float toX, float toY,
              float scale, float alpha, float reveal);

    /** A quest, drawn around screen point {@code (sx, sy)}. */
    void node(GuiGraphics g, View view, NodeView node, float sx, float sy, float scale, float alpha);

    /** Called before the nodes are drawn. */
    default void beginNodes(GuiGraphics g, View view) {}

    /** An effect for a node that was opened; {@code t} is the animation progress. */
    default void opened(GuiGraphics g, View view, NodeView node, float sx, float sy, float scale, float t) {}

    /** An effect for a node being celebrated; {@code t} is the animation progress. */
    default void celebrated(GuiGraphics g, View view, NodeView node, float sx, float sy, float scale, float t) {}

    /** Called once per frame. */
    default void frame(GuiGraphics g, View view) {}

    /** Called after the nodes are drawn. */
    default void endNodes(GuiGraphics g, View view) {}

    /** The card shown for a quest node. */
    void card(GuiGraphics g, View view, NodeView node, float sx, float sy, float scale, int accent, float fade, Rect viewport);

    /** The plate behind a subtree preview. */
    void previewPlate(GuiGraphics g, View view, SubtreePreview preview, int x, int y, int w, int h, float alpha);

    /**
     * Buttons drawn by control(); each value maps to one glyph there.
     */
    enum Control { ZOOM_IN, ZOOM_OUT, FIT }

    /**
     * The plate of an inlay, with an accent stripe hanging from {@code (hangX, hangY)} and the
     * inlay's title beside it once {@code words} has faded in.
     */
    default void inlayPlate(GuiGraphics g, View view, Inlay inlay, int x, int y, int w, int h,
                            float hangX, float hangY, float scale, float open, float words, float alpha) {
        // Nothing to draw when almost transparent or too small to hold a border.
        if (alpha <= 0.01f || w < 2 || h < 2) return;
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        boolean van = t.isVanilla();
        // -1 is opaque white, used as the stripe colour in the vanilla theme.
        int accent = van ? -1 : view.accent();
        int fill = van ? 0xff141414 : dev.galvimex.slate.core.theme.Colors.mix(p.bg(), 0xff000000, 0.2f) | 0xff000000;
        // The chosen fill is stored on the inlay before any drawing, so it is set even on frames
        // where only the plate is drawn.
        inlay.ground = fill;
        if (van) {
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, dev.galvimex.slate.core.theme.Colors.scaleAlpha(0xff000000, alpha));
            g.fill(x, y, x + w, y + h, dev.galvimex.slate.core.theme.Colors.scaleAlpha(fill, alpha));
            dev.galvimex.slate.core.gfx.SlateDraw.outline(g, x, y, w, h,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(0xff8b8b8b, alpha), 0);
        } else {
            dev.galvimex.slate.core.gfx.SlateDraw.pixelRound(g, x, y, w, h,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(fill, alpha), t.radius());
            dev.galvimex.slate.core.gfx.SlateDraw.outline(g, x, y, w, h,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(
                    dev.galvimex.slate.core.theme.Colors.mix(p.borderStrong(), accent, 0.55f), alpha),
                t.radius());
        }
        // The stripe reaches 0.75 tree units at the current scale; at scale 1 that is 0.75 * 30 =
        // 22.5, rounded to 23 pixels, but never below the plate's bottom edge.
        int hang = Math.round(0.75f * unit() * scale);
        int stripX = Math.round(hangX);
        // A 2-pixel-wide stripe centred on hangX, running from the hang point down.
        g.fill(stripX - 1, Math.round(hangY), stripX + 1, Math.min(y + h, y + hang),
            dev.galvimex.slate.core.theme.Colors.scaleAlpha(accent, alpha));
        // The title needs the fade under way, a readable scale and a plate at least as tall as the
        // stripe.
        if (words <= 0.02f || scale < 0.55f || h < hang) return;
        // Free width on each side of the stripe, keeping 6 pixels of padding at the plate edges
        // and a gap of 4 or 5 pixels from the stripe.
        int left = stripX - 4 - (x + 6), right = x + w - 6 - (stripX + 5);
        int room = Math.max(left, right);
        // Below 30 pixels even a truncated title would be too short to be useful.
        if (room < 30) return;
        g.drawString(dev.galvimex.slate.core.gfx.SlateDraw.font(),
            dev.galvimex.slate.core.gfx.SlateDraw.truncate(inlay.title, room),
            left >= right ? x + 6 : stripX + 5, y + Math.max(2, (hang - 8) / 2),
            dev.galvimex.slate.core.theme.Colors.scaleAlpha(van ? -1 : p.text(), words * alpha), van);
    }

    /**
     * A link drawn partially: the segments through {@code n} points, stroked up to the
     * {@code progress} fraction of their total length. Screen space.
     */
    default void stem(GuiGraphics g, View view, LinkView link, float[] xs, float[] ys, int n,
                      float scale, float alpha, float progress) {
        if (alpha <= 0.01f || progress <= 0.01f) return;
        boolean van = dev.galvimex.slate.core.theme.Theme.current().isVanilla();
        int color = dev.galvimex.slate.core.theme.Colors.scaleAlpha(van ? 0xffffffff : view.accent(),
            alpha * (0.45f + 0.55f * link.lit()));
        float length = 0f;
        // Lengths are Manhattan distances, which match the true length only for axis-aligned
        // segments; the budget is measured in the same units.
        for (int i = 1; i < n; i++) length += Math.abs(xs[i] - xs[i - 1]) + Math.abs(ys[i] - ys[i - 1]);
        // A progress above 1 is capped, so the whole link is drawn at most once.
        float budget = length * Math.min(1f, progress);
        for (int i = 1; i < n && budget > 0f; i++) {
            float seg = Math.abs(xs[i] - xs[i - 1]) + Math.abs(ys[i] - ys[i - 1]);
            // Zero-length segments count as fully drawn. For a 40-pixel segment with 10 pixels of
            // budget left, k is 0.25 and a quarter of it is drawn.
            float k = seg <= 0f ? 1f : Math.min(1f, budget / seg);
            CanvasDraw.line(g, xs[i - 1], ys[i - 1],
                xs[i - 1] + (xs[i] - xs[i - 1]) * k, ys[i - 1] + (ys[i] - ys[i - 1]) * k,
                scale < 0.85f ? 1f : 2f, color);
            // The budget can go negative here, which ends the loop after the partly drawn segment.
            budget -= seg;
        }
    }

    /** Darkens the canvas area by {@code alpha}. */
    default void veil(GuiGraphics g, View view, float alpha) {
        if (alpha <= 0.004f) return;
        Rect a = view.area;
        var t = dev.galvimex.slate.core.theme.Theme.current();
        g.fill(a.x(), a.y(), a.right(), a.bottom(),
            dev.galvimex.slate.core.theme.Colors.scaleAlpha(
                t.isVanilla() ? 0xff101010 : dev.galvimex.slate.core.theme.Colors.mix(t.bg(), 0xff000000, 0.25f), alpha));
    }

    /** A zoom or fit button. */
    default void control(GuiGraphics g, View view, Control control, int x, int y, int size, float hover, boolean enabled) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        Icon symbol = switch (control) {
            case ZOOM_IN  -> Icon.PLUS;
            case ZOOM_OUT -> Icon.MINUS;
            case FIT      -> Icon.FULLSCREEN;
        };
        // Pending draws are flushed before the glyph so it lands above the button fill in both
        // theme branches.
        g.flush();
        if (t.isVanilla()) {
            dev.galvimex.slate.core.gfx.SlateDraw.vanillaButton(g, x, y, size, size,
                hover, enabled, 1f);
            Icons.draw(g, symbol, x + (size - 8) / 2, y + (size - 8) / 2, 8,
                enabled ? 0xffffffff : 0xffa0a0a0);
            return;
        }
        int fill = dev.galvimex.slate.core.theme.Colors.lerp(p.surface(), p.surfaceHover(), hover);
        int border = dev.galvimex.slate.core.theme.Colors.lerp(p.border(), p.borderStrong(), hover);
        dev.galvimex.slate.core.gfx.SlateDraw.shadow(g, x, y, size, size, 0.4f);
        dev.galvimex.slate.core.gfx.SlateDraw.pixelRound(g, x, y, size, size,
            enabled ? fill : dev.galvimex.slate.core.theme.Colors.withAlpha(p.surface(), 128 + 48), 2);
        dev.galvimex.slate.core.gfx.SlateDraw.outline(g, x, y, size, size, border, 2);
        g.flush();
        Icons.draw(g, symbol, x + (size - 8) / 2, y + (size - 8) / 2, 8,
            enabled ? dev.galvimex.slate.core.theme.Colors.lerp(p.textMuted(), p.text(), hover) : p.textDim());
    }

    /** A small text label, right-aligned at {@code rightX}. */
    default void readout(GuiGraphics g, View view, Component text, int rightX, int y, float alpha) {
        if (alpha <= 0.02f) return;
        var t = dev.galvimex.slate.core.theme.Theme.current();
        // Text width plus 4 pixels of padding on each side; the label grows leftward from rightX.
        int w = dev.galvimex.slate.core.gfx.SlateDraw.width(text) + 8;
        if (t.isVanilla()) {
            g.fill(rightX - w, y, rightX, y + 12,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(0xc0000000, alpha));
        } else {
            dev.galvimex.slate.core.gfx.SlateDraw.pixelRound(g, rightX - w, y, w, 12,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(
                    dev.galvimex.slate.core.theme.Colors.withAlpha(t.palette().bg(), 208), alpha), 2);
        }
        g.drawString(dev.galvimex.slate.core.gfx.SlateDraw.font(), text, rightX - w + 4, y + 2,
            dev.galvimex.slate.core.theme.Colors.scaleAlpha(
                t.isVanilla() ? 0xffffffff : t.palette().textMuted(), alpha), t.isVanilla());
    }

    /** The overview's screen rect, its tree projection and the visible viewport in tree units. */
    record Overview(int x, int y, int w, int h, float scale,
                    float ox, float oy, float vx0, float vy0, float vx1, float vy1) {
        /**
         * Tree coordinates map to overview pixels as offset plus tree value times scale.
         */
        public float sx(float treeX) { return ox + treeX * scale; }
        public float sy(float treeY) { return oy + treeY * scale; }
    }

    /** A small map of the whole graph, with one dot per node and the visible viewport marked. */
    default void overview(GuiGraphics g, View view, GraphModel graph, Overview o, float alpha) {
        if (alpha <= 0.02f || graph.isEmpty()) return;
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        boolean van = t.isVanilla();
        int ox = o.x, oy = o.y, ow = o.w, oh = o.h;

        if (van) {
            g.fill(ox, oy, ox + ow, oy + oh, dev.galvimex.slate.core.theme.Colors.scaleAlpha(0xf8000000, alpha));
            dev.galvimex.slate.core.gfx.SlateDraw.outline(g, ox, oy, ow, oh,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(0xffffffff, alpha * 0.6f), 0);
        } else {
            dev.galvimex.slate.core.gfx.SlateDraw.shadow(g, ox, oy, ow, oh, 0.4f * alpha);
            dev.galvimex.slate.core.gfx.SlateDraw.pixelRound(g, ox, oy, ow, oh,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(
                    dev.galvimex.slate.core.theme.Colors.withAlpha(p.bg(), 248), alpha), 2);
            dev.galvimex.slate.core.gfx.SlateDraw.outline(g, ox, oy, ow, oh,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(p.border(), alpha), 2);
        }

        // Dots grow to 2 pixels once the overview scale reaches 3 pixels per tree unit.
        int size = o.scale >= 3f ? 2 : 1;
        for (var node : graph.nodes) {
            int color = switch (node.status) {
                case COMPLETE    -> van ? 0xff55ff55 : p.success();
                case CLAIMABLE   -> van ? 0xffffaa00 : p.warning();
                case AVAILABLE, IN_PROGRESS -> van ? 0xffffffff : view.accent();
                default          -> van ? 0xff6f6f6f : p.borderStrong();
            };
            int px = Math.round(o.sx(node.x));
            int py = Math.round(o.sy(node.y));
            // Dots that would touch or cross the 1-pixel frame are skipped rather than clipped.
            if (px < ox + 1 || py < oy + 1 || px + size > ox + ow - 1 || py + size > oy + oh - 1) continue;
            g.fill(px, py, px + size, py + size, dev.galvimex.slate.core.theme.Colors.scaleAlpha(color, alpha));
        }

        // The viewport rectangle is clamped inside the frame, so a view larger than the graph
        // still draws within the map.
        int rx0 = Math.max(ox + 1, Math.round(o.sx(o.vx0)));
        int ry0 = Math.max(oy + 1, Math.round(o.sy(o.vy0)));
        int rx1 = Math.min(ox + ow - 1, Math.round(o.sx(o.vx1)));
        int ry1 = Math.min(oy + oh - 1, Math.round(o.sy(o.vy1)));
        // Skipped when the clamped rectangle is under 2 pixels wide or tall, such as when the view
        // lies wholly outside the map.
        if (rx1 - rx0 >= 2 && ry1 - ry0 >= 2) {
            int accent = van ? 0xffffffff : view.accent();
            g.fill(rx0, ry0, rx1, ry1, dev.galvimex.slate.core.theme.Colors.scaleAlpha(
                dev.galvimex.slate.core.theme.Colors.withAlpha(accent, 34), alpha));
            dev.galvimex.slate.core.gfx.SlateDraw.outline(g, rx0, ry0, rx1 - rx0, ry1 - ry0,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(accent, alpha), 0);
        }
    }

    /** What to say when there is nothing to draw. */
    default void empty(GuiGraphics g, View view, Component text) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        Rect a = view.area;
        dev.galvimex.slate.core.gfx.SlateDraw.textCentered(g, text,
            a.centerX(), a.centerY() - 4,
            t.isVanilla() ? 0xffa0a0a0 : t.palette().textDim(), t.isVanilla());
    }
}
