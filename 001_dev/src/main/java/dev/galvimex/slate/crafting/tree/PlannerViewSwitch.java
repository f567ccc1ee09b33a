/*
 * A two-part toggle that picks between the outline and graph views of the planner, each half
 * showing an 11×10 pixel picture and, when words are on, a label. The current view lives in graph
 * and the slide animation; clicks and keys only call onPress and never change graph, so the owner
 * must call show to update the widget. The dark style draws a marker that slides between halves,
 * while the vanilla style draws two button faces and lifts the marked one.
 */
package dev.galvimex.slate.crafting.tree;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateWidget;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/** The outline/graph view switch, one half of it lit for the current view. */
final class PlannerViewSwitch extends SlateWidget {
    /**
     * Each picture has PICTURE_H rows of PICTURE_W characters, which half relies on to centre it.
     */
    private static final String[] OUTLINE = {
            "XX.XXXXXXXX", "...........", ".XX.XXXXXX.", "...........",
            "..XX.XXXXX.", "...........", "..XX.XXXXX.", "...........",
            ".XX.XXXXXX.", "..........."
    };
    private static final String[] GRAPH = {
            "....XXX....", "....XXX....", ".....X.....", ".XXXXXXXXX.",
            ".X...X...X.", ".X...X...X.", "XXX.XXX.XXX", "XXX.XXX.XXX",
            "...........", "..........."
    };
    private static final int PICTURE_W = 11, PICTURE_H = 10;

    /**
     * BARE is the fixed width of one half when no label is shown, so a wordless switch is 40 wide
     * with split at 20.
     */
    private static final int PAD = 5, GAP = 3, BARE = 20;

    private static class_2561 name(boolean graph) {
        return class_2561.method_43471(graph ? "slate_crafting.planner.view.graph.name" : "slate_crafting.planner.view.outline.name");
    }

    // Width of one half: picture, gap and label with padding, or a fixed width for the bare picture.
    private static int half(boolean graph, boolean words) {
        return words ? PAD + PICTURE_W + GAP + SlateDraw.width(name(graph)) + PAD : BARE;
    }

    static int width(boolean words) {
        return half(false, words) + half(true, words);
    }

    private final boolean words;
    private final Runnable onPress;
    /**
     * The x offset where the graph half starts, equal to the outline half's width; the two halves
     * differ in width when their labels differ.
     */
    private final int split;
    private boolean graph;
    private final Anim slide = new Anim(0f, 180, Ease.OUT_CUBIC);

    PlannerViewSwitch(boolean graph, boolean words, Runnable onPress) {
        super(0, 0, width(words), 20, class_2561.method_43471("slate_crafting.planner.view"));
        this.graph = graph;
        this.words = words;
        this.onPress = onPress;
        this.split = half(false, words);
        // Snapping rather than setting makes the marker start in place instead of animating at
        // construction.
        slide.snap(graph ? 1f : 0f);
    }

    void show(boolean graph) {
        // Returning early keeps a repeated call from restarting the slide animation.
        if (this.graph == graph) return;
        this.graph = graph;
        slide.set(graph ? 1f : 0f);
    }

    private boolean overGraph(double mouseX) {
        // Only the horizontal position matters; anything at or right of split counts as the graph
        // half.
        return mouseX >= method_46426() + split;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        super.method_25348(mouseX, mouseY);
        // A press on the half already marked does nothing.
        if (overGraph(mouseX) != graph) onPress.run();
    }

    @Override
    public void method_25354(class_1144 handler) {
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys are ignored unless both inherited flags are set.
        if (!field_22763 || !field_22764) return false;
        // Left, right, enter, keypad enter, space.
        if ((keyCode == 263 && graph) || (keyCode == 262 && !graph)
                || keyCode == 257 || keyCode == 335
                || keyCode == 32) {
            onPress.run();
            return true;
        }
        return false;
    }

    private void say(int mouseX) {
        tip(class_2561.method_43471(overGraph(mouseX) ? "slate_crafting.planner.view.graph" : "slate_crafting.planner.view.outline"));
    }

    @Override
    protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        float alpha = effectiveAlpha();
        // A nearly transparent widget is not drawn at all.
        if (alpha <= 0.004f) return;

        int x = method_46426(), y = method_46427() + enterOffset(), w = method_25368(), h = method_25364();
        boolean hovered = method_49606();
        // The tooltip text follows whichever half the cursor's x falls in.
        say(mouseX);

        SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(p.bg2(), alpha), t.radius());
        SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(p.border(), alpha), t.radius());

        // One pixel less than the outer radius so the inner shapes nest inside the outline.
        int inner = Math.max(0, t.radius() - 1);
        // The unmarked half under the cursor gets a faint fill.
        boolean otherHovered = hovered && overGraph(mouseX) != graph;
        if (otherHovered) {
            int ox = graph ? x : x + split, ow = graph ? split : w - split;
            SlateDraw.pixelRound(g, ox + 2, y + 2, ow - 4, h - 4, Colors.scaleAlpha(p.surfaceHover(), alpha * 0.6f), inner);
        }

        // The animated value is clamped to 0..1 so the marker never leaves the widget.
        float s = Math.max(0f, Math.min(1f, slide.get()));
        // The marker interpolates from the outline half (x, width split) to the graph half (x +
        // split, width w − split); with w = 100, split = 40 and s = 0.5 it starts at x + 20 and is
        // 50 wide.
        int mx = x + Math.round(split * s);
        int mw = Math.round(split + (w - split - split) * s);
        // Inset by 2 on every side to leave the border visible.
        SlateDraw.pixelRound(g, mx + 2, y + 2, mw - 4, h - 4, Colors.scaleAlpha(p.surfaceActive(), alpha), inner);
        SlateDraw.outline(g, mx + 2, y + 2, mw - 4, h - 4, Colors.scaleAlpha(p.borderStrong(), alpha), inner);
        // Accent line along the bottom of the marker.
        SlateDraw.rect(g, mx + 2 + inner, y + h - 3, mw - 4 - inner * 2, 1, Colors.scaleAlpha(p.accent(), alpha));

        for (int i = 0; i < 2; i++) {
            boolean thisGraph = i == 1;
            // The marked half is lit; while the other half is hovered, both are.
            int fg = thisGraph == graph ? p.text() : (otherHovered ? p.text() : p.textMuted());
            half(g, thisGraph ? x + split : x, y, thisGraph ? w - split : split, h, thisGraph, Colors.scaleAlpha(fg, alpha), false);
        }

        // The ring's strength follows the focus animation as well as the widget alpha.
        SlateDraw.focusRing(g, x, y, w, h, focus() * alpha);
    }

    @Override
    protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
        float alpha = effectiveAlpha();
        if (alpha <= 0.004f) return;

        int x = method_46426(), y = method_46427() + enterOffset(), w = method_25368(), h = method_25364();
        boolean hovered = method_49606();
        say(mouseX);
        for (int i = 0; i < 2; i++) {
            boolean thisGraph = i == 1;
            int sx = thisGraph ? x + split : x, sw = thisGraph ? w - split : split;
            // The marked half is drawn fully lifted, a hovered unmarked half partly.
            boolean marked = thisGraph == graph;
            // The marked half is always fully lifted, even while the other half is hovered.
            float lift = marked ? 1f : (hovered && overGraph(mouseX) == thisGraph ? 0.6f : 0f);
            SlateDraw.vanillaButton(g, sx, y, sw, h, lift, true, alpha);
            // A translucent dark overlay further sets the marked half apart.
            if (marked) g.method_25294(sx + 1, y + 1, sx + sw - 1, y + h - 1, Colors.scaleAlpha(0x40000000, alpha));
            half(g, sx, y, sw, h, thisGraph, Colors.scaleAlpha(marked ? 0xFFFFFFA0 : 0xFFE0E0E0, alpha), true);
        }
        if (focus() > 0.5f) {
            // The vanilla style shows focus only past halfway, as a white outline around the
            // marked half.
            SlateDraw.outline(g, graph ? x + split : x, y, graph ? w - split : split, h, Colors.scaleAlpha(0xFFFFFFFF, alpha), 0);
        }
    }

    // Draws a half's picture, followed by its label when words are shown.
    private void half(class_332 g, int x, int y, int w, int h, boolean thisGraph, int fg, boolean shadow) {
        class_2561 wordsFor = name(thisGraph);
        int content = words ? PICTURE_W + GAP + SlateDraw.width(wordsFor) : PICTURE_W;
        // Centres picture plus label in the half; with no words and w = 20, px = x + (20 − 11) / 2
        // = x + 4 by integer division.
        int px = x + (w - content) / 2;
        // Vertical centring works the same way, so a 20-tall half puts the picture 5 below its
        // top.
        TreePaint.pixels(g, thisGraph ? GRAPH : OUTLINE, px, y + (h - PICTURE_H) / 2, fg);
        if (words) {
            g.method_51439(SlateDraw.font(), wordsFor, px + PICTURE_W + GAP, SlateDraw.textY(y, h), fg, shadow);
        }
    }

    @Override
    protected void method_47399(class_6382 out) {
        // Narrates the widget's title followed by ": " and the name of the current view.
        out.method_37034(class_6381.field_33788, class_2561.method_43469("gui.narrate.button",
                new Object[]{class_2561.method_43473().method_10852(method_25369()).method_27693(": ").method_10852(name(graph))}));
        // The usage hint names the other view, the one that activating the switch would lead to.
        out.method_37034(class_6381.field_33791, class_2561.method_43471(graph
                ? "slate_crafting.planner.view.outline" : "slate_crafting.planner.view.graph"));
    }
}
