package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.quests.model.Chapter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * A tree drawn small, in its own painter's language, fitted into a box.
 */
public final class TreeThumb {

    /** Draw one thumb.
        @param maxScale a ceiling on how large the tree may be drawn; the
        scale also has a fixed floor. */
    public static void draw(GuiGraphics g, QuestPainter painter, GraphModel graph,
            QuestPainter.View view, int x, int y, int w, int h, float maxScale, float alpha) {
        // A box of 8 px or less on either side draws nothing.
        if (graph.isEmpty() || w <= 8 || h <= 8) return;
        float gw = graph.questWidth() + 1.2f, gh = graph.questHeight() + 1.2f;
        // The scale has a fixed floor of 0.08, so a large tree can overflow a small box. The
        // scissor below handles that.
        float scale = Mth.clamp(Math.min(w / (gw * painter.unit()), h / (gh * painter.unit())),
                0.08f, maxScale);

        float unit = painter.unit() * scale;
        float cx = (graph.questMinX + graph.questMaxX) / 2f, cy = (graph.questMinY + graph.questMaxY) / 2f;
        float ox = x + w / 2f, oy = y + h / 2f;
        float r = painter.radius();

        // The drawing may still be larger than the box at the scale floor;
        // keep it inside.
        g.enableScissor(x, y, x + w, y + h);
        try {
            for (LinkView l : graph.links) {
                float x1 = ox + (l.from().x - cx) * unit, y1 = oy + (l.from().y - cy) * unit;
                float x2 = ox + (l.to().x - cx) * unit, y2 = oy + (l.to().y - cy) * unit;
                float len = Mth.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
                if (len < 1f) continue;
                // Both ends are pulled past the node circles. Each trim is capped at 45% of the
                // link so the ends never cross.
                float a = Math.min(0.45f, r * scale * l.from().size / len);
                float b = Math.min(0.45f, r * scale * l.to().size / len);
                painter.link(g, view, l,
                        Mth.lerp(a, x1, x2), Mth.lerp(a, y1, y2),
                        Mth.lerp(1f - b, x1, x2), Mth.lerp(1f - b, y1, y2),
                        scale, alpha, 1f);
            }
            painter.beginNodes(g, view);
            for (NodeView n : graph.nodes)
                painter.node(g, view, n, ox + (n.x - cx) * unit, oy + (n.y - cy) * unit,
                        scale * n.size, alpha);
            painter.endNodes(g, view);
        } finally {
            // The scissor is popped even if painting throws.
            g.disableScissor();
        }
    }

    /** A fixed view of a chapter whose clock sits at {@code seconds}. */
    public static QuestPainter.View view(Chapter chapter, Rect box, float seconds) {
        // A view at scale 1 with no pan. Both -1 arguments are passed as they stand.
        return new QuestPainter.View(box, 1f, 0f, 0f, seconds, -1, -1, chapter,
                QuestPainter.accentOf(chapter));
    }

    private TreeThumb() {}
}
