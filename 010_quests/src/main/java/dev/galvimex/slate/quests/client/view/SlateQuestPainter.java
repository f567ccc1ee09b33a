package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Slate's default quest drawing: rounded plates, pixel marks, borders, and badges. */
public class SlateQuestPainter implements QuestPainter {

    /** Node plate radius in unscaled pixels. */
    protected static final int R = 11;

    private static final QuestIcons.Drawable QUESTION = QuestIcons.glyph(Icon.QUESTION);

    /* The current node's resolved tones, refreshed by {@link #tones}. */
    protected int fill, rim, tint;
    protected float dim;
    protected int ground = 0xFF101010;

    /**
     * Forces the alpha byte to full, so a colour passed without alpha (for example 0x202020) still
     * paints an opaque ground.
     */
    public SlateQuestPainter on(int groundColor) {
        this.ground = groundColor | 0xFF000000;
        return this;
    }

    /** Below this on-screen radius a node is a single status dot. */
    private static final float DOT_BELOW = 2.6F;

    /** Below this on-screen radius a node draws as a small shape without its picture. */
    private static final float PICTURE_FROM = 5.2F;

    /** Whether {@link #beginNodes} opened a round, so {@link #endNodes} closes a real one. */
    private boolean deferring;

    /** The ground to paint under this node: its inlay's colour when it sits in one. */
    protected int groundOf(NodeView n) {
        Inlay inlay = n.inlay;
        // An inlay ground of 0 counts as unset. Any node outside an inlay, or inside one whose
        // plate has not been drawn yet, falls back to the painter's ground.
        return inlay != null && inlay.ground != 0 ? inlay.ground : ground;
    }

    /** Resolves the current node's fill, rim, and glyph tones from its status and the theme. */
    protected void tones(View view, NodeView n) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        float h = n.hover.get();
        dim = 0;
        if (t.isVanilla()) {
            // The rim brightens toward white with hover or selection; the fill carries the status.
            rim = Colors.lerp(0xFF000000, 0xFFFFFFFF, Math.max(h, n.selected.get()));
            tint = 0xFFFFFFFF;
            fill = switch (n.status) {
                case LOCKED, HIDDEN -> { tint = 0xFF8B8B8B; dim = 0.55F; yield 0xFF3C3C3C; }
                case COMPLETE -> 0xFF4E8A4E;
                case CLAIMABLE -> 0xFFB08A2E;
                default -> Colors.lerp(0xFF6F6F6F, 0xFF8A93B0, h);
            };
            return;
        }

        int accent = view.accent();
        tint = p.text();
        switch (n.status) {
            case LOCKED, HIDDEN -> {
                fill = p.bg2();
                rim = Colors.lerp(p.border(), p.borderStrong(), h);
                tint = p.textDim();
                dim = 0.62F;
            }
            case COMPLETE -> {
                fill = Colors.mix(p.surface(), p.success(), 0.18F);
                rim = Colors.lerp(p.success(), Colors.brighten(p.success(), 0.25F), h);
            }
            case CLAIMABLE -> {
                fill = Colors.mix(p.surface(), p.warning(), 0.22F);
                rim = Colors.lerp(p.warning(), Colors.brighten(p.warning(), 0.25F), h);
            }
            case IN_PROGRESS -> {
                fill = Colors.lerp(p.surface(), p.surfaceHover(), h);
                rim = Colors.lerp(p.borderStrong(), Colors.mix(p.borderStrong(), accent, 0.5F), h);
            }
            default -> {
                fill = Colors.lerp(p.surface(), p.surfaceHover(), h);
                // Available quests carry the accent on their rim.
                rim = Colors.lerp(Colors.mix(p.borderStrong(), accent, 0.7F), accent, h);
            }
        }
    }

    /** The status colour used for dots, cards and captions; vanilla tones when in vanilla. */
    protected int statusColor(View view, Rules.Status status) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        boolean van = t.isVanilla();
        return switch (status) {
            case COMPLETE -> van ? 0xFF55FF55 : p.success();
            case CLAIMABLE -> van ? 0xFFFFAA00 : p.warning();
            case LOCKED, HIDDEN -> van ? 0xFFA0A0A0 : p.textDim();
            default -> van ? 0xFFFFFFFF : view.accent();
        };
    }

    // Drawing

    @Override public void backdrop(GuiGraphics g, View view) {
        ground = dev.galvimex.slate.core.theme.Theme.current().isVanilla()
                ? 0xFF222222
                : Backdrops.ground(view);
        Backdrops.draw(g, view, unit() * view.zoom());
    }

    @Override public void veil(GuiGraphics g, View view, float alpha) {
        Backdrops.veil(g, view, unit() * view.zoom(), alpha);
    }

    @Override public void frame(GuiGraphics g, View view) {
        if (dev.galvimex.slate.core.theme.Theme.current().isVanilla()) return;
        var area = view.area();
        int edge = 0x50000000;
        int h = Math.max(8, area.h() / 7);
        g.fillGradient(area.x(), area.y(), area.right(), area.y() + h, edge, 0);
        g.fillGradient(area.x(), area.bottom() - h, area.right(), area.bottom(), 0, edge);
    }

    @Override public void decoration(GuiGraphics g, View view, Chapter.Decoration d, float sx, float sy, float scale) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        if ("image".equals(d.type)) {
            var id = net.minecraft.resources.ResourceLocation.tryParse(d.image);
            if (id == null) return;
            float w = d.w * unit() * scale, h = d.h * unit() * scale;
            g.pose().pushPose();
            g.pose().translate(sx - w / 2, sy - h / 2, 0);
            // The blit below always covers a 16×16 area. This scale stretches it to w×h in screen
            // pixels, for example w = 48 gives a factor of 3.
            g.pose().scale(w / 16F, h / 16F, 1);
            // Draws whatever fills are still batched, so the textured blit lands above them and
            // not underneath.
            g.flush();
            SlateDraw.blit(g, id, 0, 0, 16, 16, 0, 0, 16, 16, 16, 16,
                    Mth.clamp(d.alpha, 0, 1));
            g.pose().popPose();
            return;
        }
        if (d.text.isBlank()) return;
        // Text size follows the zoom but is held between a floor (0.75 for headings, 0.6
        // otherwise) and 1.5, then multiplied by the decoration's own scale. The floor keeps text
        // readable down to the cutoff below.
        float s = Math.max(d.heading ? 0.75F : 0.6F, Math.min(1.5F, scale)) * d.scale;
        // Below this zoom the text is skipped entirely. Headings stay visible further out (0.22)
        // than body text (0.5).
        if (scale < (d.heading ? 0.22F : 0.5F)) return;

        var font = SlateDraw.font();
        var shown = d.heading ? dev.galvimex.slate.core.gfx.Fonts.heading(QuestText.text(d.text))
                : QuestText.text(d.text);
        // An empty colour string uses the theme's muted text colour. A string that does not parse
        // falls back to the same colour.
        int c = d.color.isEmpty() ? (t.isVanilla() ? 0xFFE0E0E0 : t.palette().textMuted())
                : Colors.fromHex(d.color, t.palette().textMuted());
        g.pose().pushPose();
        g.pose().translate(Math.round(sx), Math.round(sy), 0);
        g.pose().scale(s, s, 1);
        // Centred horizontally on the anchor. The -4 puts the middle of a 9-pixel line on sy.
        g.drawString(font, shown, -font.width(shown) / 2, -4,
                Colors.scaleAlpha(c | 0xFF000000, Mth.clamp(d.alpha, 0, 1) * (d.heading ? 1F : 0.9F)), t.isVanilla());
        g.pose().popPose();
    }

    @Override
    public void link(GuiGraphics g, View view, LinkView link,
                     float x1, float y1, float x2, float y2, float scale, float alpha, float grown) {
        // Nearly invisible or barely started links are skipped outright.
        if (alpha <= 0.01F || grown <= 0.01F) return;
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        // The drawn end point follows the growth fraction along the link. grown = 0.5 stops
        // halfway.
        float hx = Mth.lerp(grown, x1, x2), hy = Mth.lerp(grown, y1, y2);
        float h = link.hover();
        boolean far = scale < 0.5F;
        // Line width steps with zoom: 1 px below 0.5, 1.5 px below 0.85, 2 px from there on.
        float w = far ? 1F : scale < 0.85F ? 1.5F : 2F;
        // The flowing current and the arrowhead wait until the link is fully grown, so neither
        // runs ahead of a line that is still extending.
        boolean flowing = grown >= 0.999F;
        if (t.isVanilla()) {
            // A dark outline under the line; the line turns white once satisfied.
            int stem = link.satisfied() ? 0xFFFFFFFF : Colors.lerp(0xFF6F6F6F, 0xFFC0C0C0, h);
            // The outline is 2 px wider than the line and is drawn first, so it leaves a 1 px dark
            // border on each side.
            if (!far) CanvasDraw.line(g, x1, y1, hx, hy, w + 2F, Colors.scaleAlpha(0xFF000000, alpha));
            CanvasDraw.line(g, x1, y1, hx, hy, w, Colors.scaleAlpha(stem, alpha));
            // Marching dashes along a fully grown leading link.
            if (flowing && link.leading() && !far && QuestsConfig.get().flowingLines) {
                CanvasDraw.dashes(g, x1, y1, x2, y2, w, 4F, 10F, view.seconds() * 18F + link.seed(),
                        Colors.scaleAlpha(0xFFFFFF55, alpha));
            }
            return;
        }

        int accent = view.accent();
        int bg = groundOf(link.to());
        // The first matching state wins, in this order: complete, then leading, then satisfied,
        // then unmet. Each state's colour is mixed toward the target node's ground by a different
        // amount.
        int color = link.complete() ? Colors.mix(p.success(), bg, 0.42F)
                : link.leading() ? Colors.mix(accent, bg, 0.3F)
                : link.satisfied() ? Colors.mix(accent, bg, 0.58F)
                : Colors.mix(p.borderStrong(), bg, 0.25F);
        // Hover pulls the colour up to 85% of the way toward its state's full tone.
        if (h > 0.01F) {
            color = Colors.lerp(color, link.complete() ? p.success()
                    : link.satisfied() ? accent : p.textMuted(), h * 0.85F);
        }
        float width = (link.satisfied() || h > 0.5F) ? w : Math.max(1F, w - 1F);
        // Unmet links draw a pixel thinner unless hovered.
        CanvasDraw.line(g, x1, y1, hx, hy, width, Colors.scaleAlpha(color, alpha));
        // Far zooms skip the current and the arrowhead; only a fully grown link gets them.
        if (flowing && !far) {
            // A bright current runs along leading links.
            if (link.leading() && QuestsConfig.get().flowingLines) {
                // The current's dash length and gap grow with zoom up to 1.4. At scale 1 that
                // gives a length of 12 and a gap of 42.
                float s = Math.min(1.4F, scale); // capped so the current stays tight when zoomed in
                CanvasDraw.current(g, x1, y1, x2, y2,
                        width, 9F * s + 3F, 34F * s + 8F,
                        view.seconds() * 30F + link.seed() * 7F,
                        Colors.scaleAlpha(Colors.brighten(accent, 0.45F), alpha));
            }
            if (!link.complete() && scale >= 0.7F) {
                // The arrowhead sits at the target end and points along the link direction (x2-x1,
                // y2-y1).
                CanvasDraw.arrow(g, x2, y2, x2 - x1, y2 - y1,
                        3F * Math.min(1.3F, scale), 0.9F, Colors.scaleAlpha(color, alpha));
            }
        }
    }

    // Nodes whose pictures and overlays wait for endNodes; parallel arrays grown on demand,
    // four floats per node.
    private NodeView[] putOff = new NodeView[64];
    private View[] putOffView = new View[64];
    private float[] putOffAt = new float[256];
    private int putOffCount;

    /** Zoom past a node's size from which its title is shown beneath it. */
    protected static final float NAMES_FROM = 1.3F;

    @Override
    public void beginNodes(GuiGraphics g, View view) {
        deferring = true;
        putOffCount = 0;
    }

    @Override
    public void endNodes(GuiGraphics g, View view) {
        // If no round was opened, the call does nothing. A second endNodes for the same round also
        // does nothing, so deferred nodes are never drawn twice.
        if (!deferring) return;
        deferring = false;
        // All pictures go above every node plate, then all overlays above the pictures.
        int count = putOffCount;
        for (int i = 0; i < count; i++) {
            picture(g, putOffView[i], putOff[i],
                    putOffAt[i * 4], putOffAt[i * 4 + 1], putOffAt[i * 4 + 2], putOffAt[i * 4 + 3]);
        }
        for (int i = 0; i < count; i++) {
            over(g, putOffView[i], putOff[i],
                    putOffAt[i * 4], putOffAt[i * 4 + 1], putOffAt[i * 4 + 2], putOffAt[i * 4 + 3]);
        }
        // Clears the used slots so the finished round keeps no node or view alive. The arrays
        // themselves are kept for reuse.
        java.util.Arrays.fill(putOff, 0, count, null);
        java.util.Arrays.fill(putOffView, 0, count, null);
        putOffCount = 0;
    }

    @Override public void node(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        if (alpha <= 0.01F || scale0 <= 0.01F) return;
        float px = radius() * scale0;
        // Small on-screen nodes draw as a plain shape or a dot.
        if (px < PICTURE_FROM) { small(g, view, n, sx, sy, scale0, alpha); return; }
        under(g, view, n, sx, sy, scale0, alpha);
        // Inside a round, the picture and overlay wait so they sit above every node's plate.
        if (deferring) {
            if (putOffCount == putOff.length) {
                // All three arrays grow together so that index i always refers to the same node in
                // each of them.
                putOff = java.util.Arrays.copyOf(putOff, putOffCount * 2);
                putOffView = java.util.Arrays.copyOf(putOffView, putOffCount * 2);
                // The coordinate array holds four floats per node, so doubling the node capacity
                // means eight times the old count. With 64 nodes it grows from 256 to 512 floats,
                // matching the 128 node slots.
                putOffAt = java.util.Arrays.copyOf(putOffAt, putOffCount * 8);
            }
            putOff[putOffCount] = n;
            putOffView[putOffCount] = view;
            putOffAt[putOffCount * 4] = sx;
            putOffAt[putOffCount * 4 + 1] = sy;
            putOffAt[putOffCount * 4 + 2] = scale0;
            putOffAt[putOffCount * 4 + 3] = alpha;
            putOffCount++;
            return;
        }
        picture(g, view, n, sx, sy, scale0, alpha);
        over(g, view, n, sx, sy, scale0, alpha);
    }

    /** Nodes below {@link #PICTURE_FROM}: a status dot, or a small tinted shape. */
    private void small(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        boolean van = dev.galvimex.slate.core.theme.Theme.current().isVanilla();
        tones(view, n);
        float px = radius() * scale0;
        int cx = Math.round(sx), cy = Math.round(sy);
        if (px < DOT_BELOW) {
            // A one- or three-pixel dot; locked dots sink toward the ground colour.
            int d = px < 1.5F ? 0 : 1;
            g.fill(cx - d, cy - d, cx + d + 1, cy + d + 1,
                    Colors.scaleAlpha(n.locked() ? Colors.mix(rim, groundOf(n), 0.3F) : statusColor(view, n.status), alpha));
            return;
        }
        var shape = n.advancement() ? Quest.Shape.ROUNDED : n.shape();
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        // Never smaller than radius 2, so the shape stays recognisable.
        int r = Math.max(2, Math.round(px));
        if (n.selected.get() > 0.01F) {
            CanvasDraw.shape(g, shape, r + 2, Colors.scaleAlpha(van ? 0xFFFFFFFF : view.accent(), alpha * n.selected.get()));
        }
        // Locked shapes keep their plain fill. All others take 45% of their status colour, so the
        // status reads even at this size.
        int body = n.locked() ? fill : Colors.mix(fill, statusColor(view, n.status), 0.45F);
        CanvasDraw.shape(g, shape, r, Colors.scaleAlpha(body, alpha), Colors.scaleAlpha(rim, alpha));
        g.pose().popPose();
    }

    /** Everything under the art: halos, gateway ring, selection, shadow, plate, top sheen and progress. */
    private void under(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        boolean van = t.isVanilla();
        tones(view, n);
        int cx = Math.round(sx), cy = Math.round(sy);
        var shape = n.advancement() ? Quest.Shape.ROUNDED : n.shape();
        float h = n.hover.get(), sel = n.selected.get();
        // Hover enlarges the node by up to 8%. picture and over apply the same factor, so all
        // three layers line up.
        float scale = scale0 * (1F + 0.08F * h);
        int accent = van ? 0xFFFFFFFF : view.accent();
        float time = view.seconds();

        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().scale(scale, scale, 1);

        if (!van) {
            // Focus halo: available quests breathe in the accent, claimable ones pulse in warning.
            if (n.status == Rules.Status.AVAILABLE && h < 0.99F) {
                // The phase is offset by the node index so neighbouring nodes do not pulse
                // together. The alpha swings between 18 and 48.
                float breath = 0.5F + 0.5F * Mth.sin(time * 2.1F + n.index * 0.9F);
                CanvasDraw.shape(g, shape, R + 3, Colors.scaleAlpha(
                        Colors.withAlpha(accent, Math.round(18 + 30 * breath)), alpha * (1F - h)));
            } else if (n.status == Rules.Status.CLAIMABLE) {
                float breath = 0.5F + 0.5F * Mth.sin(time * 3.2F + n.index);
                CanvasDraw.shape(g, shape, R + 3, Colors.scaleAlpha(
                        Colors.withAlpha(p.warning(), Math.round(28 + 48 * breath)), alpha));
            }
            // Hover glow: a soft two-ring bloom in the node's own colour.
            if (h > 0.01F) {
                int glow = n.locked() ? p.textDim() : n.done() ? rim : accent;
                CanvasDraw.shape(g, shape, R + 5, Colors.scaleAlpha(Colors.withAlpha(glow, 28), alpha * h));
                CanvasDraw.shape(g, shape, R + 3, Colors.scaleAlpha(Colors.withAlpha(glow, 56), alpha * h));
            }
        }

        // Gateway ring: a dashed rim marking a node that opens a branch.
        if (n.gateway()) {
            // Folding gateways slow their dashes and warm toward the subtree's accent as they unfold.
            float unfolded = n.folds ? n.unfolded.get() : 0;
            int ring = van ? 0xFFFFFFFF : n.locked() ? p.borderStrong()
                    : Colors.mix(rim, accent, 0.5F);
            if (unfolded > 0.01F && !van) ring = Colors.lerp(ring, n.treeAccent(), unfolded);
            // Gear and star shapes get a circular dashed ring one pixel further out, not one that
            // follows their outline.
            boolean ornate = shape == Quest.Shape.GEAR || shape == Quest.Shape.STAR;
            CanvasDraw.rimDashes(g, ornate ? Quest.Shape.CIRCLE : shape, ornate ? R + 4 : R + 3,
                    6, unfolded > 0.5F ? 6 : 4,
                    n.locked() ? 0F : time * 7F * (1F - unfolded),
                    Colors.scaleAlpha(Colors.withAlpha(ring, van ? 192 : 208), alpha));
        }

        // Selection brackets: four pixel corners pulsing in the accent colour.
        if (sel > 0.01F) {
            // The bracket distance wobbles by about ±1 pixel around R + 5.
            brackets(g, R + 5 + Math.round(1.2F * Mth.sin(time * 3F)), Colors.scaleAlpha(accent, alpha * sel));
        }

        // Floating drop shadow under the plate.
        g.pose().pushPose();
        // The shadow drops one pixel further while hovered, so the plate seems to lift.
        g.pose().translate(1, 2 + h, 0);
        CanvasDraw.shape(g, shape, R, Colors.scaleAlpha(van ? 0x70000000 : p.shadow(), alpha));
        g.pose().popPose();

        // Advancement nodes draw their frame in place of a plate. Hidden nodes get a translucent
        // fill with a dashed rim.
        if (n.advancement()) {
            advancementFrame(g, n, alpha);
        } else if (n.status == Rules.Status.HIDDEN) {
            CanvasDraw.shape(g, shape, R - 1, Colors.scaleAlpha(Colors.withAlpha(fill, 176), alpha));
            CanvasDraw.rimDashes(g, shape, R, 4, 2, 0, Colors.scaleAlpha(rim, alpha));
        } else {
            CanvasDraw.shape(g, shape, R, Colors.scaleAlpha(fill, alpha), Colors.scaleAlpha(rim, alpha));
            // Top sheen: a lighter upper part of the plate; vanilla keeps it to a thin sliver.
            if (!van) CanvasDraw.shapeTop(g, shape, R - 1, R - 2, Colors.scaleAlpha(0x0CFFFFFF, alpha));
            else CanvasDraw.shapeTop(g, shape, R - 1, 2, Colors.scaleAlpha(0x30FFFFFF, alpha));
        }

        // Progress ring: an arc over the rim showing partial task progress.
        float progress = n.shownProgress.get();
        // The arc only shows on nodes that are neither done nor locked and have some progress.
        if (!n.done() && !n.locked() && progress > 0.01F) {
            int lit = van ? 0xFF7FD67F : Colors.brighten(accent, 0.15F);
            CanvasDraw.rim(g, shape, R, progress, Colors.scaleAlpha(lit, alpha));
            CanvasDraw.rim(g, shape, R + 1, progress, Colors.scaleAlpha(Colors.withAlpha(lit, 112), alpha));
        }

        g.pose().popPose();
    }

    /** The node's icon, or a question mark for secret quests. */
    private void picture(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        tones(view, n);
        float scale = scale0 * (1F + 0.08F * n.hover.get());
        // Advancement frames take a dark glyph.
        int ink = n.advancement() ? 0xFF2B2622 : tint;
        if (n.secret()) {
            // Secret nodes always show the question mark at 12 px, never the quest's own icon.
            QUESTION.draw(g, Math.round(sx), Math.round(sy), 12F * scale, Colors.scaleAlpha(ink, alpha));
        } else {
            // The quest's own icon scale applies on top of the node scale.
            n.icon().draw(g, Math.round(sx), Math.round(sy),
                    16F * scale * n.quest.iconScale, Colors.scaleAlpha(ink, alpha));
        }
    }

    /** Everything over the picture: the veil, badges, and the zoom caption. */
    private void over(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale0, float alpha) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        boolean van = t.isVanilla();
        tones(view, n);
        int cx = Math.round(sx), cy = Math.round(sy);
        var shape = n.advancement() ? Quest.Shape.ROUNDED : n.shape();
        float scale = scale0 * (1F + 0.08F * n.hover.get());
        float time = view.seconds();
        // The node's own ground, not the board's: a node inside an inlay dims into the
        // inlay's colour.
        int ground = groundOf(n);

        g.pose().pushPose();
        // A depth of 200 keeps the overlays above pictures that were drawn at lower depth.
        g.pose().translate(cx, cy, 200);
        g.pose().scale(scale, scale, 1);

        // Veil: locked nodes darken, and fading nodes fade into the ground.
        float veil = Math.max(n.secret() ? 0F : dim, 1F - alpha);
        if (veil > 0.01F) {
            if (n.advancement()) {
                CanvasDraw.shape(g, Quest.Shape.ROUNDED, R - 3,
                        Colors.withAlpha(alpha < 0.999F ? ground : 0xFF000000, Math.round(255 * veil * 0.45F)));
            } else {
                CanvasDraw.shape(g, shape, R - 1, Colors.withAlpha(
                        alpha < 0.999F ? Colors.lerp(fill, ground, 1F - alpha) : fill,
                        Math.round(255 * veil)));
            }
        }

        // Corner badges: a round sticker with its mark drawn dark on top.
        if (n.status == Rules.Status.COMPLETE) {
            badge(g, 8, -8, van ? 0xFF55FF55 : p.success(), CHECK, alpha);
        } else if (n.status == Rules.Status.CLAIMABLE) {
            // The claimable star bobs.
            badge(g, 8, -8 - Math.round(Math.abs(Mth.sin(time * 3.2F)) * 2F),
                    van ? 0xFFFFAA00 : p.warning(), STAR, alpha);
        } else if (n.locked() && !n.secret()) {
            // Locked nodes show a padlock.
            pixels(g, LOCK, 4, 3, Colors.scaleAlpha(van ? 0xFFC0C0C0 : p.textMuted(), alpha));
        }
        if (n.pinned) badge(g, -8, -8, van ? 0xFFFFFFFF : view.accent(), PIN, alpha);
        if (n.quest.repeatable && !n.locked()) {
            pixels(g, LOOP, -10, 4, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.textMuted(), alpha));
        }
        // The fold mark: a sticker whose plus turns into a minus as the branch unfolds.
        if (n.folds) {
            foldMark(g, 0, 12, van ? (n.locked() ? 0xFFA0A0A0 : 0xFFFFFFFF)
                            : n.locked() ? p.textDim() : n.treeAccent(),
                    n.unfolded.get(), alpha);
        }
        g.pose().popPose();

        // Zoomed in far enough, nodes show their title beneath them on a translucent plate
        // in the ground colour.
        float near = scale0 / n.size; // how far past the node's own size this view is zoomed
        // Folding nodes fade their caption out as they unfold.
        float named = n.folds ? 1F - n.unfolded.get() : 1F;
        if (near >= NAMES_FROM && !n.secret() && alpha > 0.5F && named > 0.02F) {
            // The caption ramps in over 0.2 of zoom past the threshold. For example, near = 1.4
            // gives half strength before alpha and unfolding are applied.
            float shown = Mth.clamp((near - NAMES_FROM) / 0.2F, 0F, 1F) * alpha * named;
            // Captions get the node's spacing in screen pixels less 8. They are dropped below 24
            // px and capped at 110 px.
            int room = Math.round(n.room * unit() * near) - 8;
            if (room >= 24) {
                var shown2 = n.caption(Math.min(room, 110));
                int w = n.captionWidth(), tx = cx - w / 2;
                int ty = cy + Math.round(radius() * scale) + 5
                        + (n.folds ? Math.round(6 * scale) - 2 : 0); // clear the fold mark
                int col = n.locked() ? (van ? 0xFFA0A0A0 : p.textDim())
                        : n.done() ? Colors.mix(statusColor(view, n.status), van ? 0xFFFFFFFF : p.text(), 0.45F)
                        : (van ? 0xFFFFFFFF : p.text());
                g.pose().pushPose();
                // Another 200 in depth, since the pose pushed earlier was already popped.
                g.pose().translate(0, 0, 200);
                g.fill(tx - 2, ty - 1, tx + w + 2, ty + 9,
                        Colors.withAlpha(ground, Math.round((van ? 176 : 144) * shown)));
                g.drawString(SlateDraw.font(), shown2, tx, ty,
                        Colors.scaleAlpha(col, Math.max(0.03F, shown)), van);
                g.pose().popPose();
            }
        }
    }

    /** Draws the advancement frame behind an advancement node. */
    private static void advancementFrame(GuiGraphics g, NodeView n, float alpha) {
        CanvasDraw.advancementFrame(g, n.quest.frame, n.done(), n.locked() ? 0.72F : 1F, alpha);
    }

    /** Four pixel corner brackets around the node: the selection read. */
    private static void brackets(GuiGraphics g, int d, int color) {
        int arm = 4;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                int x = sx * d, y = sy * d;
                // Each corner draws two 1-pixel arms of 4, running from the corner point toward
                // the centre.
                g.fill(Math.min(x, x - sx * arm), y, Math.max(x, x - sx * arm) + 1, y + 1, color);
                g.fill(x, Math.min(y, y - sy * arm), x + 1, Math.max(y, y - sy * arm) + 1, color);
            }
        }
    }

    /** Pixel marks: a checkmark, a star, a padlock, a pin, and a repeat loop. */
    private static final String[] CHECK = {
            "......X", ".....XX", "X...XX.", "XX.XX..", ".XXX...", "..X...."};
    private static final String[] STAR = {
            "...X...", "...X...", "XXXXXXX", ".XXXXX.", "..XXX..", ".XX.XX.", ".X...X."};
    private static final String[] LOCK = {
            ".XXX.", "X...X", "XXXXX", "XX.XX", "XX.XX", "XXXXX"};
    private static final String[] PIN = {
            ".XXX.", ".XXX.", "XXXXX", "..X..", "..X..", "..X.."};
    private static final String[] LOOP = {
            ".XXX.X", "X...XX", "X..XXX", "X.....", "X...X.", ".XXX.."};

    /** A quest card's size bounds; wrapped copy fills between them. */
    private static final int CARD_PAD = 7, CARD_MAX = 190, CARD_MIN = 118;

    private static void pixels(GuiGraphics g, String[] art, int x, int y, int color) {
        // Nothing to draw when fully transparent.
        if (color >>> 24 == 0) return;
        for (int r = 0; r < art.length; r++) {
            String s = art[r];
            int start = -1;
            // The loop runs one step past the end of the row, so a run of X's that reaches the
            // last character still gets drawn.
            for (int c = 0; c <= s.length(); c++) {
                boolean on = c < s.length() && s.charAt(c) == 'X';
                if (on && start < 0) start = c;
                else if (!on && start >= 0) {
                    // Consecutive X's are merged into a single fill per run instead of one fill
                    // per pixel.
                    g.fill(x + start, y + r, x + c, y + r + 1, color);
                    start = -1;
                }
            }
        }
    }

    /** A round sticker in the given colour with a dark pixel mark on top. */
    private static void badge(GuiGraphics g, int x, int y, int color, String[] art, float alpha) {
        // A dark disc behind the sticker so it stands clear of whatever rim or link runs behind it.
        SlateDraw.pixelCircle(g, x, y, 5, Colors.scaleAlpha(0xFF101010, alpha));
        SlateDraw.pixelCircle(g, x, y, 4, Colors.scaleAlpha(color, alpha));
        // The mark is centred on the sticker using the width of its first row and its row count.
        pixels(g, art, x - art[0].length() / 2, y - art.length / 2, Colors.scaleAlpha(0xFF101010, alpha));
    }

    /**
     * The branch marker: a sticker showing a plus while the subtree is closed, its vertical
     * bar shrinking away to leave a minus as it opens.
     */
    private static void foldMark(GuiGraphics g, int x, int y, int color, float unfolded, float alpha) {
        int ink = Colors.scaleAlpha(0xFF101010, alpha);
        // A disc of radius 5 under a disc of radius 4 leaves a 1-pixel dark ring.
        SlateDraw.pixelCircle(g, x, y, 5, ink);
        SlateDraw.pixelCircle(g, x, y, 4, Colors.scaleAlpha(color, alpha));
        // The horizontal bar always stays.
        g.fill(x - 2, y, x + 3, y + 1, ink);
        // The vertical bar shrinks toward the centre as the branch unfolds.
        int half = Math.round(2F * (1F - Mth.clamp(unfolded, 0, 1)));
        if (half > 0) g.fill(x, y - half, x + 1, y + half + 1, ink);
    }

    @Override public void opened(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale, float t) {
        float r = radius() * scale;
        if (r < 4) return;
        int color = dev.galvimex.slate.core.theme.Theme.current().isVanilla() ? 0xFFFFFFFF : view.accent();
        for (int k = 0; k < 2; k++) {
            // The second ring starts at t = 0.22 and is stretched so it still ends at t = 1. Rings
            // outside (0,1) are skipped.
            float tk = (t - k * 0.22F) / (1F - k * 0.22F);
            if (tk <= 0 || tk >= 1) continue;
            // The ease-out makes each ring expand quickly at first and slow down. It reaches 2.6
            // radii beyond the plate while its alpha fades quadratically.
            float e = 1F - (1F - tk) * (1F - tk);
            CanvasDraw.ring(g, sx, sy, r + 2 + e * r * 2.6F,
                    Colors.withAlpha(color, Math.round(208 * (1F - tk) * (1F - tk))));
        }
    }

    @Override public void celebrated(GuiGraphics g, View view, NodeView n, float sx, float sy, float scale, float t) {
        float r = radius() * scale;
        if (r < 4) return;
        var th = dev.galvimex.slate.core.theme.Theme.current();
        var p = th.palette();
        boolean van = th.isVanilla();
        var frame = n.quest.frame;
        // Spark count and reach grow with the frame: 15/2.7 for a task, 28/3.8 for a goal, 46/5.2
        // for a challenge.
        int sparks = frame == Quest.Frame.CHALLENGE ? 46 : frame == Quest.Frame.GOAL ? 28 : 15;
        float reach = r * (frame == Quest.Frame.CHALLENGE ? 5.2F : frame == Quest.Frame.GOAL ? 3.8F : 2.7F);
        int[] colors = van
                ? new int[]{0xFFFFFF55, 0xFFFFFFFF, 0xFF55FF55}
                : new int[]{p.success(), p.warning(), 0xFFFFFFFF, view.accent()};

        // A brief white flash over the node.
        if (t < 0.25F) {
            g.pose().pushPose();
            g.pose().translate(Math.round(sx), Math.round(sy), 0);
            g.pose().scale(scale, scale, 1);
            var shape = n.advancement() ? Quest.Shape.ROUNDED : n.shape();
            CanvasDraw.shape(g, shape, R + 1,
                    Colors.withAlpha(0xFFFFFFFF, Math.round(176 * (1F - t / 0.25F))));
            g.pose().popPose();
        }

        // Expanding rings: one for a task, two for goals and challenges.
        int rings = frame == Quest.Frame.TASK ? 1 : 2;
        for (int k = 0; k < rings; k++) {
            // Each ring runs for 0.55 of the animation. The second ring starts 0.12 later. The
            // clamp plus the strict bounds mean a ring shows only while actually in flight.
            float tk = Mth.clamp((t - k * 0.12F) / 0.55F, 0F, 1F);
            if (tk <= 0 || tk >= 1) continue;
            float e = 1F - (1F - tk) * (1F - tk) * (1F - tk);
            CanvasDraw.ring(g, sx, sy, r + e * reach * 0.8F,
                    Colors.withAlpha(colors[k % colors.length], Math.round(224 * (1F - tk))));
        }

        // Challenges add ten slowly turning rays that snap out and recede.
        if (frame == Quest.Frame.CHALLENGE && t < 0.7F) {
            float tk = t / 0.7F;
            float len = reach * (0.5F + 0.5F * tk);
            for (int i = 0; i < 10; i++) {
                float a = i * Mth.TWO_PI / 10 + t * 1.4F;
                CanvasDraw.line(g, sx + Mth.cos(a) * (r + 3), sy + Mth.sin(a) * (r + 3),
                        sx + Mth.cos(a) * len, sy + Mth.sin(a) * len, 1F,
                        Colors.withAlpha(van ? 0xFFFFFF55 : p.warning(), Math.round(144 * (1F - tk))));
            }
        }

        // The sparks: pixels scatter along seeded angles, fall under gravity, and fade out.
        // Seeded per node, so every frame agrees.
        float e = 1F - (1F - t) * (1F - t) * (1F - t);
        for (int i = 0; i < sparks; i++) {
            // Each spark takes three independent values from different salts: angle, distance and
            // lifetime. Re-rendering the same t therefore gives the same picture.
            float a = spark(n.index, i, 1) * Mth.TWO_PI;
            float far = reach * (0.45F + 0.75F * spark(n.index, i, 2));
            float life = 0.6F + 0.4F * spark(n.index, i, 3);
            // A spark lives between 0.6 and 1.0 of the animation and disappears once t passes its
            // lifetime.
            float tk = t / life;
            if (tk >= 1) continue;
            float x = sx + Mth.cos(a) * (r * 0.6F + far * e);
            // The downward drift grows with t², pulling sparks below the node as they fade.
            float y = sy + Mth.sin(a) * (r * 0.6F + far * e) + r * 1.6F * t * t; // gravity
            int size = tk < 0.5F && scale > 0.8F ? 2 : 1;
            int ix = Math.round(x), iy = Math.round(y);
            g.fill(ix, iy, ix + size, iy + size, Colors.withAlpha(colors[i % colors.length],
                    Math.round(255 * (1F - tk * tk))));
        }
    }

    /** A deterministic [0,1) value for one node and one spark — hashed, never random. */
    private static float spark(int node, int i, int salt) {
        // An integer hash with wrapping multiplication, so overflow is intended. Its low 16 bits
        // divided by 65536 give a value between 0 and 65535/65536.
        int h = node * 31 + i;
        h = h * 0x9E3779B1 + salt * 0x85EBCA6B;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
        return (h & 0xFFFF) / 65536F;
    }

    /* Card layout. The card is rebuilt only when the node, the stats revision, the theme or
    the fold state changes, so wrapped text layouts never run every frame. */

    /** One card line: everything measured and wrapped ahead of time. */
    private record Row(int kind, @Nullable FormattedCharSequence text, int color,
                       @Nullable FormattedCharSequence right, float bar,
                       @Nullable java.util.List<QuestIcons.Drawable> icons, int height) {
        static final int TEXT = 0, TASK = 1, ICONS = 2, RULE = 3;
    }

    private final java.util.List<Row> cardRows = new java.util.ArrayList<>();
    private @Nullable NodeView cardNode;
    /**
     * Starting at -1 (together with a null cardNode) guarantees that the first card call builds
     * the card.
     */
    private int cardRevision = -1, cardWidth, cardHeight, cardStatusColor;
    private boolean cardVanilla, cardUnfolded;
    private FormattedCharSequence cardTitle = FormattedCharSequence.EMPTY, cardStatus = FormattedCharSequence.EMPTY;

    /** Measures and wraps every line the node's card will show, once per content change. */
    private void buildCard(View view, NodeView n) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        boolean van = t.isVanilla();
        var font = SlateDraw.font();
        var q = n.quest;
        cardNode = n;
        cardRevision = BookStats.revision();
        cardVanilla = van;
        cardUnfolded = unfolded(n);
        cardRows.clear();
        int muted = van ? 0xFFA0A0A0 : p.textMuted(), dim = van ? 0xFF808080 : p.textDim();
        int text = van ? 0xFFFFFFFF : p.text();
        // The usable text width is 190 - 2×7 = 176 px.
        int inner = CARD_MAX - CARD_PAD * 2;

        var title = n.secret() ? QuestText.secret() : dev.galvimex.slate.core.gfx.Fonts.heading(QuestText.title(n.entry));
        // Pinned cards reserve 10 px for the pin mark drawn at the title's right edge.
        cardTitle = SlateDraw.truncate(title, inner - (n.pinned ? 10 : 0));
        var status = QuestText.status(n.status);
        if (!n.secret()) {
            status = Component.empty().append(status).append(Component.literal("  ·  ").append(QuestText.sync(n.entry))
                    .withStyle(s -> s.withColor(muted & 0xFFFFFF)));
        }
        cardStatus = SlateDraw.truncate(status, inner - 8);
        cardStatusColor = statusColor(view, n.status);
        // The status line is offset 8 px to leave room for its dot.
        int width = Math.max(font.width(cardTitle) + (n.pinned ? 10 : 0), font.width(cardStatus) + 8);

        if (n.secret()) {
            for (var line : font.split(Component.translatable("slate_quests.card.secret"), inner)) {
                cardRows.add(new Row(Row.TEXT, line, muted, null, 0, null, 10));
                width = Math.max(width, font.width(line));
            }
        } else {
            if (!q.subtitle.isBlank()) {
                var lines = font.split(QuestText.text(q.subtitle), inner);
                for (int i = 0; i < lines.size() && i < 2; i++) {
                    cardRows.add(new Row(Row.TEXT, lines.get(i), muted, null, 0, null, 10));
                    width = Math.max(width, font.width(lines.get(i)));
                }
            }
            var state = QuestsState.state(n.key);
            // Tasks, at most four: a slim progress bar under any partly done line.
            if (!q.tasks.isEmpty()) cardRows.add(new Row(Row.RULE, null, 0, null, 0, null, 7));
            for (int i = 0; i < q.tasks.size() && i < 4; i++) {
                var task = q.tasks.get(i);
                // Done quests report each task's full count, whatever the stored state says.
                long cnt = n.done() ? task.count : state.task(i);
                boolean done = Rules.taskDone(task, cnt);
                String progress = QuestText.count(task, cnt).getString();
                var right = progress.isEmpty() ? null : Component.literal(progress).getVisualOrderText();
                int rightW = right == null ? 0 : font.width(right) + 8;
                // 9 px are reserved for the check or bullet, plus the right-hand count and its 8
                // px gap.
                var line = SlateDraw.truncate(QuestText.label(task), inner - 9 - rightW);
                float frac = Rules.taskFraction(task, cnt);
                cardRows.add(new Row(Row.TASK, line, done ? (van ? 0xFF55FF55 : p.success()) : text,
                        right, done ? 1F : frac, null, frac > 0 && !done ? 13 : 10));
                width = Math.max(width, font.width(line) + 9 + rightW);
            }
            if (q.tasks.size() > 4) {
                cardRows.add(new Row(Row.TEXT, Component.translatable("slate_quests.card.more",
                        q.tasks.size() - 4).getVisualOrderText(), dim, null, 0, null, 10));
            }
            // Rewards as a row of up to seven icons.
            if (!q.rewards.isEmpty()) {
                var icons = new java.util.ArrayList<QuestIcons.Drawable>();
                for (int i = 0; i < q.rewards.size() && i < 7; i++) icons.add(QuestIcons.of(q.rewards.get(i)));
                var label = Component.translatable("slate_quests.rewards").getVisualOrderText();
                cardRows.add(new Row(Row.RULE, null, 0, null, 0, null, 7));
                cardRows.add(new Row(Row.ICONS, label, n.status == Rules.Status.CLAIMABLE
                        ? (van ? 0xFFFFAA00 : p.warning()) : muted, null, 0, icons, 14));
                // Each icon takes 14 px after the label and a 6 px gap.
                width = Math.max(width, font.width(label) + 6 + icons.size() * 14);
            }
            if (n.gateway()) {
                // A missing book is passed to BookStats.of as a null chapter.
                var sub = QuestsState.book() == null ? null : QuestsState.book().chapter(q.subtree);
                var stat = BookStats.of(sub);
                var line = SlateDraw.truncate(Component.translatable("slate_quests.card.subtree",
                        stat.done(), stat.total()), inner);
                cardRows.add(new Row(Row.TEXT, line, van ? 0xFFFFFFFF : view.accent(), null, 0, null, 11));
                width = Math.max(width, font.width(line));
            }
            if (n.locked()) {
                var needs = QuestText.needs(n.entry);
                if (needs != null) {
                    var lines = font.split(needs, inner);
                    for (int i = 0; i < lines.size() && i < 3; i++) {
                        cardRows.add(new Row(Row.TEXT, lines.get(i), dim, null, 0, null, 10));
                        width = Math.max(width, font.width(lines.get(i)));
                    }
                }
            }
        }
        // The hint line: what a click does.
        var hint = SlateDraw.truncate(Component.translatable(hintKey(n)), inner);
        cardRows.add(new Row(Row.TEXT, hint, dim, null, 0, null, 12));
        width = Math.max(width, font.width(hint));

        // The width is clamped to the text area, then the padding is added back. For example, a
        // natural width of 100 becomes 104 + 14 = 118, the minimum card width.
        cardWidth = Mth.clamp(width, CARD_MIN - CARD_PAD * 2, CARD_MAX - CARD_PAD * 2) + CARD_PAD * 2;
        // 29 = the 7 px top padding plus the 11 px title line and 11 px status line. After the
        // rows, another 4 px are added for the bottom.
        int h = 29;
        for (var row : cardRows) h += row.height();
        cardHeight = h + CARD_PAD - 3;
    }

    /** True once a folding node's subtree is set to be fully unfolded. */
    private static boolean unfolded(NodeView n) {
        // Uses the target, not the animated value, so the hint and card swap as soon as unfolding
        // starts.
        return n.folds && n.unfolded.target() >= 1F;
    }

    /** A node's hint line key: fold/unfold for folding nodes, tree for open gateways. */
    public static String hintKey(NodeView n) {
        if (n.folds) return unfolded(n) ? "slate_quests.card.hint.fold" : "slate_quests.card.hint.unfold";
        return n.gateway() && !n.locked() ? "slate_quests.card.hint.tree" : "slate_quests.card.hint";
    }

    @Override public void card(GuiGraphics g, View view, NodeView n,
                               float nx, float ny, float nr, int side, float alpha, Rect bounds) {
        if (alpha <= 0.01F) return;
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var p = t.palette();
        boolean van = t.isVanilla();
        // Any change in node, book stats revision, theme mode or fold target triggers a rebuild.
        // Otherwise the cached rows are drawn as they are.
        if (cardNode != n || cardRevision != BookStats.revision() || cardVanilla != van
                || cardUnfolded != unfolded(n)) buildCard(view, n);
        var font = SlateDraw.font();
        int w = cardWidth, h = cardHeight;
        // Cards that do not fit with a 4 px margin on each side are not drawn at all.
        if (w + 8 > bounds.w() || h + 8 > bounds.h()) return; // view too small to hold the card

        // Prefer the requested side, falling back to whichever side fits.
        int gap = Math.round(nr * 1.1F) + 12;
        boolean fitsRight = nx + gap + w <= bounds.right() - 4;
        boolean fitsLeft = nx - gap - w >= bounds.x() + 4;
        // side > 0 or 0 prefers the right and goes left only when the right does not fit but the
        // left does. side < 0 prefers the left and goes right only when the left does not fit but
        // the right does.
        boolean right = side > 0 ? fitsRight || !fitsLeft
                : side < 0 ? !fitsLeft && fitsRight
                : fitsRight || !fitsLeft;
        int x = right ? Math.round(nx) + gap : Math.round(nx) - gap - w;
        // Math.max keeps the clamp range valid when the bounds are narrower than expected. The
        // card is then pinned to the left margin.
        x = Mth.clamp(x, bounds.x() + 4, Math.max(bounds.x() + 4, bounds.right() - 4 - w));
        int y = Mth.clamp(Math.round(ny - 14), bounds.y() + 4, Math.max(bounds.y() + 4, bounds.bottom() - 4 - h));
        // Slide out from the node: a few pixels toward it while appearing.
        int slide = Math.round((1F - alpha) * 4) * (right ? -1 : 1);
        int cx = x + slide;

        // The plate: the shared popup plate with a status stripe on its left edge. Vanilla
        // keeps a flat dark plate with a purple frame.
        if (van) {
            g.fill(cx - 1, y - 1, cx + w + 1, y + h + 1, Colors.scaleAlpha(0xFF000000, alpha));
            g.fill(cx, y, cx + w, y + h, Colors.scaleAlpha(0xF0100010, alpha));
            SlateDraw.outline(g, cx, y, w, h, Colors.scaleAlpha(0xFF2D0A63, alpha), 0);
        } else {
            SlateDraw.popupPlate(g, cx, y, w, h, p.surface(), p.borderStrong(), 0.6F, alpha);
            g.fill(cx, y + 3, cx + 2, y + h - 3, Colors.scaleAlpha(cardStatusColor, alpha));
        }
        int tx = cx + CARD_PAD;
        int ty = y + CARD_PAD;
        g.drawString(font, cardTitle, tx, ty, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), alpha), van);
        if (n.pinned) pixels(g, PIN, cx + w - CARD_PAD - 5, ty, Colors.scaleAlpha(van ? 0xFFFFFFFF : view.accent(), alpha));
        ty += 11;
        // Status line with a status-coloured dot.
        g.fill(tx, ty + 2, tx + 4, ty + 6, Colors.scaleAlpha(cardStatusColor, alpha));
        g.drawString(font, cardStatus, tx + 8, ty, Colors.scaleAlpha(cardStatusColor, alpha), van);
        ty += 11;

        int inner = w - CARD_PAD * 2;
        for (var row : cardRows) {
            switch (row.kind()) {
                case Row.TASK -> {
                    boolean done = row.bar() >= 1;
                    if (done) pixels(g, CHECK, tx - 1, ty + 1, Colors.scaleAlpha(row.color(), alpha));
                    else g.fill(tx + 2, ty + 3, tx + 5, ty + 6, Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), alpha));
                    g.drawString(font, row.text(), tx + 9, ty, Colors.scaleAlpha(row.color(), alpha), van);
                    if (row.right() != null) g.drawString(font, row.right(), tx + inner - font.width(row.right()), ty,
                            Colors.scaleAlpha(done ? row.color() : van ? 0xFFA0A0A0 : p.textMuted(), alpha), van);
                    // Only rows built with a partial bar are taller than 10 px.
                    if (row.height() > 10) {
                        g.fill(tx + 9, ty + 10, tx + inner, ty + 11, Colors.scaleAlpha(van ? 0xFF000000 : p.surfaceActive(), alpha));
                        g.fill(tx + 9, ty + 10, tx + 9 + Math.round((inner - 9) * row.bar()), ty + 11,
                                Colors.scaleAlpha(van ? 0xFF7FD67F : view.accent(), alpha));
                    }
                }
                case Row.ICONS -> {
                    g.drawString(font, row.text(), tx, ty + 3, Colors.scaleAlpha(row.color(), alpha), van);
                    int ix = tx + font.width(row.text()) + 6;
                    // Reward icons wait until the card has mostly faded in.
                    if (alpha > 0.6F && row.icons() != null) for (var d : row.icons()) {
                        d.draw(g, ix + 6, ty + 7, 12F, van ? 0xFFFFFFFF : p.textMuted());
                        ix += 14;
                    }
                }
                case Row.RULE -> g.fill(tx, ty + 3, tx + inner, ty + 4, Colors.scaleAlpha(van ? 0xFF3A2A5A : p.border(), alpha));
                // Text rows taller than 10 px sit at the bottom of their slot, for example the 12
                // px hint row drops 2 px.
                default -> g.drawString(font, row.text(), tx, ty + (row.height() > 10 ? row.height() - 10 : 0),
                        Colors.scaleAlpha(row.color(), alpha), van);
            }
            ty += row.height();
        }
    }

    // The subtree preview: a floating plate showing a branch before it is entered.

    @Override public void previewPlate(GuiGraphics g, View view, SubtreePreview preview,
                                       int x, int y, int w, int h, float open) {
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var pal = t.palette();
        boolean van = t.isVanilla();
        var font = SlateDraw.font();
        int accent = van ? 0xFFFFFFFF : view.accent();
        // The plate fades in faster than it opens.
        float fade = Math.min(1F, open * 1.5F);
        float ocx = preview.ownerX(), ocy = preview.ownerY();

        // A connector from the owner node to the plate's near edge.
        int side = preview.side();
        float ex = ocx + side * (preview.ownerRadius() + 2F), ey = ocy;
        // The connector meets the plate's near edge, with its height held at least 5 px inside the
        // plate.
        float ecx = side > 0 ? x : x + w, ecy = Mth.clamp(ey, y + 5F, y + h - 5F);
        if (Math.abs(ecx - ex) > 1) {
            CanvasDraw.line(g, ex, ey, ecx, ecy, 2F, Colors.scaleAlpha(Colors.withAlpha(accent, 208), fade));
            if (!van) {
                CanvasDraw.current(g, ex, ey, ecx, ecy, 2F, 5F, 12F,
                        view.seconds() * 26F, Colors.scaleAlpha(Colors.brighten(accent, 0.4F), fade));
            }
            int lx = side > 0 ? x - 2 : x + w, ly = Math.round(ecy);
            g.fill(lx, ly - 3, lx + 2, ly + 3, Colors.scaleAlpha(accent, fade));
        }
        if (van) {
            // A flat dark plate with a gray frame.
            ground = 0xFF141414;
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Colors.scaleAlpha(0xFF000000, fade));
            g.fill(x, y, x + w, y + h, Colors.scaleAlpha(0xF4141414, fade));
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFF8B8B8B, fade), 0);
        } else {
            // A real plate in the subtree's own atmosphere, not a flat slab.
            ground = Colors.mix(Backdrops.ground(view), 0xFF000000, 0.18F) | 0xFF000000;
            // Translucent themes get an underlay behind the plate.
            if (t.panelAlpha() < 255) SlateDraw.underlay(g, x, y, w, h, t.radius(), fade);
            SlateDraw.shadow(g, x, y, w, h, 0.7F * fade);
            SlateDraw.pixelRound(g, x, y, w, h,
                    Colors.scaleAlpha(Colors.withAlpha(ground, t.panelAlpha() < 255 ? 216 : 255), fade), t.radius());
            SlateDraw.outline(g, x, y, w, h,
                    Colors.scaleAlpha(Colors.mix(pal.borderStrong(), accent, 0.55F), fade), t.radius());
        }

        // The contents wait for their own fade, and need a plate big enough to hold them.
        float fade2 = preview.words();
        // Contents are skipped on plates smaller than 40×24.
        if (fade2 <= 0.02F || w < 40 || h < 24) return;
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);

        var box = preview.box();
        int bx = box.x(), by = box.y(), bw = box.w(), bh = box.h();
        if (open >= 0.6F) {
            float sky = Mth.clamp((open - 0.6F) / 0.3F, 0F, 1F);
            // The backdrop stays between the head and the foot.
            g.enableScissor(x + 2, y + 24 - 2, x + w - 2, y + h - 12 - 1);
            Backdrops.draw(g, new View(new Rect(bx, by, bw, bh), 0.5F, 0, 0, view.seconds(),
                    -1, -1, view.chapter(), accent), unit() * 0.5F, ground);
            // As the plate finishes opening, the cover over the backdrop drops from opaque to
            // alpha 153.
            g.fill(bx, by, bx + bw, by + bh, Colors.withAlpha(ground, Math.round(255 - 102 * sky)));
            g.disableScissor();
            g.fillGradient(bx + 1, by + 1, bx + bw - 1, by + 24 - 1,
                    Colors.scaleAlpha(Colors.withAlpha(accent, 48), fade2), 0);
        }

        // The head: chapter icon, title, and done/total count.
        String counter = preview.done + " / " + preview.total;
        int counterW = font.width(counter), right = bw - 16;
        QuestIcons.of(preview.chapter.icon).draw(g, bx + 8 + 5, by + 11, 10F,
                Colors.scaleAlpha(accent, fade2));
        g.drawString(font, SlateDraw.truncate(dev.galvimex.slate.core.gfx.Fonts.heading(preview.title),
                right - counterW - 20), bx + 8 + 13, by + 7,
                Colors.scaleAlpha(van ? 0xFFFFFFFF : pal.text(), fade2), van);
        g.drawString(font, counter, bx + bw - 8 - counterW, by + 7,
                Colors.scaleAlpha(van ? 0xFFA0A0A0 : accent, fade2), van);
        // The progress track: one pixel rail under the head, filling in the accent.
        int trackX = bx + 8, trackW = bw - 16, trackY = by + 19;
        g.fill(trackX, trackY, trackX + trackW, trackY + 1, Colors.scaleAlpha(van ? 0xFF000000 : pal.surfaceActive(), fade2));
        // A zero total gives an empty track instead of dividing by zero.
        float frac = preview.total <= 0 ? 0 : (float) preview.done / preview.total;
        g.fill(trackX, trackY, trackX + Math.round(trackW * frac * fade2), trackY + 1,
                Colors.scaleAlpha(van ? 0xFF7FD67F : accent, fade2));

        // Foot: the hint on the left, the owner's status on the right when it fits.
        var hint = Component.translatable("slate_quests.preview.hint");
        g.drawString(font, SlateDraw.truncate(hint, bw - 16), bx + 8, by + bh - 13 + 1,
                Colors.scaleAlpha(van ? 0xFF808080 : pal.textDim(), fade2), van);
        var stands = QuestText.status(preview.owner.status);
        int standsW = font.width(stands);
        // The owner's status is shown only when it fits beside the hint with 14 px to spare.
        if (font.width(hint) + standsW + 14 <= bw - 16) {
            g.drawString(font, stands, bx + bw - 8 - standsW, by + bh - 13 + 1,
                    Colors.scaleAlpha(statusColor(view, preview.owner.status), fade2), van);
        }
        g.disableScissor();
    }

    // The sub-chapter plaque: a standing chapter seen flat from the chapter above it.

    @Override public void inlayPlate(GuiGraphics g, View view, Inlay inlay,
                                     int x, int y, int w, int h, float hangX, float hangY,
                                     float scale, float open, float words, float alpha) {
        if (alpha <= 0.01F || w < 2 || h < 2) return;
        var t = dev.galvimex.slate.core.theme.Theme.current();
        var pal = t.palette();
        boolean van = t.isVanilla();
        var font = SlateDraw.font();
        int accent = van ? 0xFFFFFFFF : view.accent();
        float unit = unit() * scale;

        // The plate; its ground is recorded on the inlay so nodes inside dim into it.
        int sub;
        if (van) {
            sub = 0xFF141414;
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Colors.scaleAlpha(0xFF000000, alpha));
            g.fill(x, y, x + w, y + h, Colors.scaleAlpha(sub, alpha));
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFF8B8B8B, alpha), 0);
        } else {
            sub = Colors.mix(Backdrops.ground(view), 0xFF000000, 0.18F) | 0xFF000000;
            SlateDraw.shadow(g, x, y, w, h, 0.55F * alpha);
            SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(sub, alpha), t.radius());
            SlateDraw.outline(g, x, y, w, h,
                    Colors.scaleAlpha(Colors.mix(pal.borderStrong(), accent, 0.55F), alpha), t.radius());
        }
        // This is recorded before any node inside the inlay is drawn, so groundOf returns this
        // plate's colour for them.
        inlay.ground = sub;

        // Header band height and the column the plaque hangs from.
        int headH = Math.round(0.75F * unit); // three quarters of a scaled unit
        int hx = Math.round(hangX);
        // Once mostly open, the chapter's own backdrop shows through the plate.
        if (open >= 0.6F && w > 12 && h > 12 && scale >= 0.3F) {
            float sky = Mth.clamp((open - 0.6F) / 0.3F, 0F, 1F);
            var area = view.area();
            // The inlay's origin on screen. The sub-view's camera is derived from it so the
            // backdrop lines up with the board around it.
            float ox = area.x() + area.w() / 2F + (inlay.x - view.camX()) * unit;
            float oy = area.y() + area.h() / 2F + (inlay.y - view.camY()) * unit;
            var on = new View(new Rect(x, y, w, h), scale,
                    (x + w / 2F - ox) / unit, (y + h / 2F - oy) / unit,
                    view.seconds(), -1, -1, view.chapter(), accent);
            boolean tiled = van || Backdrops.kind(view.chapter()) == Backdrops.Kind.TEXTURE;
            g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
            if (tiled) Backdrops.veil(g, on, unit, sky * alpha);
            Backdrops.draw(g, on, unit, sub);
            // Tiled backdrops get a light cover. Other backdrops fade from opaque to alpha 139 as
            // sky rises.
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                    Colors.withAlpha(sub, Math.round((tiled ? 88F : 255F - 116F * sky) * alpha)));
            g.disableScissor();
        }
        if (h > headH) {
            g.fillGradient(x + 1, y + 1, x + w - 1, y + headH,
                    Colors.scaleAlpha(Colors.withAlpha(accent, van ? 32 : 52), alpha), 0);
        }
        // The stem the plaque hangs by, from the hang point down into the header.
        int line = Colors.scaleAlpha(Colors.withAlpha(accent, 224), alpha);
        int thick = scale < 0.85F ? 1 : 2;
        // A 2 px stem starts one pixel left of the hang column. A 1 px stem sits exactly on it.
        int stemX = hx - thick / 2; // even-width stems centered on column boundaries
        g.fill(stemX, Math.round(hangY), stemX + thick, Math.min(y + h, y + headH), line);
        // The pin bar is drawn only when the hang point is more than 2 px above the plate.
        if (y - hangY > 2F) g.fill(stemX - 2, y - 1, stemX + thick + 2, y + 1, line); // pin

        if (words <= 0.02F || scale < 0.5F || h < headH || w < 40) return;
        float fade2 = words * alpha;
        float ts = Mth.clamp(scale, 0.75F, 1.2F);
        var stat = BookStats.of(inlay.chapter);
        String count = stat.done() + " / " + stat.total();
        int pad = Math.round(6 * ts);
        int countW = Math.round(font.width(count) * ts);
        // The title sits on whichever side of the stem has more room; the count only
        // shows when there is room left for it.
        int leftRoom = hx - 5 - (x + pad), rightRoom = x + w - pad - (hx + 6);
        boolean left = leftRoom >= rightRoom;
        int from = left ? x + pad : hx + 6;
        int room = left ? leftRoom : rightRoom;
        // The count needs room on the far side when the title is on the left. When both share the
        // right side, it needs an extra 44 px.
        boolean counted = stat.total() > 0
                && (left ? rightRoom >= countW + 4 : room >= countW + 44);
        // 13 px are reserved for the chapter icon. When the title and count share the right side,
        // the count's width plus 8 is subtracted as well.
        int nameRoom = room - 13 - (counted && !left ? countW + 8 : 0);
        if (nameRoom >= 20) {
            g.pose().pushPose();
            g.pose().translate(from, y + (headH - 9F * ts) / 2F, 0);
            g.pose().scale(ts, ts, 1);
            QuestIcons.of(inlay.chapter.icon).draw(g, 5F, 4F, 10F, Colors.scaleAlpha(accent, fade2));
            g.drawString(font, SlateDraw.truncate(dev.galvimex.slate.core.gfx.Fonts.heading(inlay.title),
                            Math.round(nameRoom / ts)), 13, 1,
                    Colors.scaleAlpha(van ? 0xFFFFFFFF : pal.text(), fade2), van);
            g.pose().popPose();
        }
        if (counted) {
            g.pose().pushPose();
            g.pose().translate(x + w - pad - countW, y + (headH - 9F * ts) / 2F, 0);
            g.pose().scale(ts, ts, 1);
            g.drawString(font, count, 0, 1, Colors.scaleAlpha(stat.complete()
                            ? (van ? 0xFF55FF55 : pal.success()) : (van ? 0xFFA0A0A0 : accent),
                    fade2), van);
            g.pose().popPose();
        }
        // The progress rail is the last pixel row of the header band.
        int trackX = x + pad, trackW = w - pad * 2, trackY = y + headH - 1;
        g.fill(trackX, trackY, trackX + trackW, trackY + 1, Colors.scaleAlpha(van ? 0xFF000000 : pal.surfaceActive(), fade2));
        g.fill(trackX, trackY, trackX + Math.round(trackW * stat.fraction() * words), trackY + 1,
                Colors.scaleAlpha(stat.complete() ? (van ? 0xFF55FF55 : pal.success())
                        : (van ? 0xFF7FD67F : accent), fade2));
    }

    // Branch stems: right-angle rails drawn as filled rectangles.

    @Override public void stem(GuiGraphics g, View view, LinkView stem,
                               float[] xs, float[] ys, int points, float scale, float alpha, float grown) {
        if (alpha <= 0.01F || grown <= 0.01F || points < 2) return;
        boolean van = dev.galvimex.slate.core.theme.Theme.current().isVanilla();
        var to = stem.to();
        float hover = stem.hover();
        int width = scale < 0.85F ? 1 : 2;
        // The accent mixed into the target's ground, dimmer when the target is locked.
        int accent = van ? 0xFFFFFFFF : view.accent();
        int cStem = Colors.mix(accent, groundOf(to), to.locked() ? 0.62F : 0.22F);
        if (hover > 0.01F) cStem = Colors.lerp(cStem, accent, hover * 0.85F);
        // Unlit stems still show at 30% alpha.
        cStem = Colors.scaleAlpha(cStem, alpha * (0.3F + 0.7F * stem.lit()));
        float total = 0;
        // The rails are right-angled, so the length of each segment is |dx| + |dy|.
        for (int i = 1; i < points; i++) total += Math.abs(xs[i] - xs[i - 1]) + Math.abs(ys[i] - ys[i - 1]);
        int half = width / 2;
        // Vanilla draws a black outline pass first.
        for (int pass = van ? 0 : 1; pass < 2; pass++) {
            int grow = pass == 0 ? 1 : 0; // the outline is a pixel wider on each side
            int ink = pass == 0 ? Colors.scaleAlpha(0xFF000000, alpha) : cStem;
            // A growing rail draws only the first part of its total length.
            float left = total * Math.min(1F, grown);
            int i = 1;
            while (i < points && left > 0) {
                float len = Math.abs(xs[i] - xs[i - 1]) + Math.abs(ys[i] - ys[i - 1]);
                // A zero-length segment counts as fully drawn, which avoids dividing by zero.
                float k = len <= 0 ? 1F : Math.min(1F, left / len);
                int x0 = Math.round(xs[i - 1]), y0 = Math.round(ys[i - 1]);
                int ax = Math.round(xs[i - 1] + (xs[i] - xs[i - 1]) * k);
                int ay = Math.round(ys[i - 1] + (ys[i] - ys[i - 1]) * k);
                // Each segment becomes a rectangle covering the stem width around its axis. In the
                // outline pass it is one pixel larger on every side.
                g.fill(Math.min(x0, ax) - half - grow, Math.min(y0, ay) - half - grow,
                        Math.max(x0, ax) - half + width + grow, Math.max(y0, ay) - half + width + grow, ink);
                left -= len;
                i++;
            }
        }
    }
}
