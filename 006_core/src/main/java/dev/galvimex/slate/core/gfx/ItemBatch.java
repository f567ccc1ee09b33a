package dev.galvimex.slate.core.gfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_811;
import net.minecraft.class_918;

/**
 * A run of item icons, drawn in two batches rather than one flush each: the icons whose models
 * are not side lit together, then the side-lit ones, and the overlays after both.
 */
public final class ItemBatch {

    private final List<class_1799> stacks = new ArrayList<>();
    private int[] xs = new int[64];
    private int[] ys = new int[64];
    private class_1087[] models = new class_1087[64];

    /** Queue an icon with its top-left corner at ({@code x}, {@code y}); empty stacks are skipped. */
    public void add(class_1799 stack, int x, int y) {
        if (stack.method_7960()) return;
        int i = stacks.size();
        // The three arrays grow together, doubling, so each index matches the stack list.
        if (i == xs.length) {
            xs = Arrays.copyOf(xs, i * 2);
            ys = Arrays.copyOf(ys, i * 2);
            models = Arrays.copyOf(models, i * 2);
        }
        stacks.add(stack);
        xs[i] = x;
        ys[i] = y;
    }

    /** Draw what was queued, then empty the queue for the next. */
    public void draw(class_332 g, class_327 font) {
        int n = stacks.size();
        if (n == 0) return;
        class_310 mc = class_310.method_1551();
        class_918 renderer = mc.method_1480();
        try {
            // Flush what was drawn before, so the icons go on top of it.
            g.method_51452();

            // Every model first; the passes pick icons by their model.
            for (int i = 0; i < n; i++) {
                // The models are resolved once and stored beside the stacks, because both passes
                // and the flat test read them.
                models[i] = renderer.method_4019(stacks.get(i), mc.field_1687, mc.field_1724, 0);
            }

            pass(g, renderer, n, true);
            pass(g, renderer, n, false);

            // The counts and bars after the icons they annotate.
            g.method_51741(() -> {
                for (int i = 0; i < n; i++) {
                    g.method_51431(font, stacks.get(i), xs[i], ys[i]);
                }
            });
        } finally {
            stacks.clear();
            // The models are cleared so the stacks held by the array can be collected. This runs
            // even when drawing throws.
            Arrays.fill(models, 0, n, null);
        }
    }

    /** Draws every icon of one kind and flushes them at once; the flat ones (not side lit) are
     *  flushed with the GUI depth lighting turned off. */
    private void pass(class_332 g, class_918 renderer, int n, boolean flat) {
        class_4587 pose = g.method_51448();
        boolean any = false;
        for (int i = 0; i < n; i++) {
            if (models[i].method_24304() == flat) continue;
            // Centre the icon in its 16x16 cell, scaled to it and flipped upright.
            pose.method_22903();
            try {
                pose.method_46416(xs[i] + 8, ys[i] + 8, 150);
                // The y scale is negative because model space points up and the screen points
                // down. The z of 150 lifts the icon above what was drawn before.
                pose.method_22905(16, -16, 16);
                renderer.method_23179(stacks.get(i), class_811.field_4317, false, pose,
                        g.method_51450(), 15728880, class_4608.field_21444, models[i]);
            } finally {
                pose.method_22909();
            }
            any = true;
        }
        if (!any) return;
        // Lighting is changed only around the flush, since vertices are lit when they are drawn,
        // not when they are queued.
        if (flat) class_308.method_24210();
        g.method_51452();
        if (flat) class_308.method_24211();
    }
}
