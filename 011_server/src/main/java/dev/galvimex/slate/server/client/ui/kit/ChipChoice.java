/*
 * Lays out a list of options as labelled chips that wrap into rows, and lets the user select at
 * most one by click or by keys 262 and 263. Setting the width through method_25358 rebuilds the
 * boxes list, and both hit testing in at and drawing in draw read that list. The selection is an
 * index into a copy of the options, with -1 meaning none. pick is the path input uses to change it
 * and to report the new value to onPick.
 */
package dev.galvimex.slate.server.client.ui.kit;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

/**
 * A row of chips that picks at most one value from a list. The chips wrap to
 * new lines when the width runs out, and the selected chip stays highlighted.
 */
public final class ChipChoice<T> extends SlateWidget {

    private static final int H = 16;
    private static final int GAP = 4;

    private final List<T> options;
    private final Function<T, class_2561> labeler;
    private final Consumer<T> onPick;
    /**
     * One entry per option, in option order: {x offset, y offset, width}, rebuilt by rewrap.
     */
    private final List<int[]> boxes = new ArrayList<>();
    /**
     * Index into options, or -1 when nothing is selected; indexOf also gives -1 for a value that
     * is not an option.
     */
    private int selected;

    public ChipChoice(int width, List<T> options, @Nullable T value,
                      Function<T, class_2561> labeler, Consumer<T> onPick) {
        super(0, 0, width, H, class_2561.method_43473());
        // List.copyOf rejects null elements and keeps later changes to the caller's list from
        // shifting the stored indices.
        this.options = List.copyOf(options);
        this.labeler = labeler;
        this.onPick = onPick;
        this.selected = value == null ? -1 : this.options.indexOf(value);
        method_25358(width);
    }

    @Override
    public void method_25358(int width) {
        super.method_25358(width);
        // called by the super constructor before the options are set
        if (options == null) return;
        rewrap(width);
    }

    private void rewrap(int width) {
        boxes.clear();
        int x = 0, y = 0;
        for (T option : options) {
            // Chip width is the label's drawn width plus 12, leaving 6 on each side because the
            // label is drawn at x + 6.
            int w = SlateDraw.width(labeler.apply(option)) + 12;
            // A chip starts a new row only when it would overflow and is not first in its row, so
            // a chip wider than the widget still gets a row of its own. E.g. width 100 with chip
            // widths 42, 52, 42 gives [0,0,42] and [46,0,52]; then 102 + 42 > 100 wraps the third
            // to [0,20,42], and the height is 36.
            if (x > 0 && x + w > width) {
                x = 0;
                y += H + GAP;
            }
            boxes.add(new int[]{x, y, w});
            x += w + GAP;
        }
        // Height is the last row's top plus one chip height; with no options it is H.
        method_53533(y + H);
    }

    @Nullable
    public T value() {
        return selected < 0 ? null : options.get(selected);
    }

    /** Drops the selection. */
    public void clear() {
        selected = -1;
    }

    /** Selects the given value, or nothing if it is null or not among the options. */
    public void select(@Nullable T value) {
        selected = value == null ? -1 : options.indexOf(value);
    }

    /**
     * Returns the index of the chip under the point, or -1. Box offsets are added to
     * method_46426() and method_46427(), and the right and bottom edges are exclusive.
     */
    private int at(double mx, double my) {
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = boxes.get(i);
            if (mx >= method_46426() + b[0] && mx < method_46426() + b[0] + b[2]
                    && my >= method_46427() + b[1] && my < method_46427() + b[1] + H) return i;
        }
        return -1;
    }

    private void pick(int i) {
        // Out-of-range indices and the current selection are ignored, so a repeat click or a key
        // press at either end plays no sound and does not call onPick.
        if (i < 0 || i >= options.size() || i == selected) return;
        selected = i;
        SlateSounds.tick();
        onPick.accept(options.get(i));
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        super.method_25348(mouseX, mouseY);
        pick(at(mouseX, mouseY));
    }

    public void method_25354(class_1144 handler) {
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Moves one step without wrapping; from no selection (-1) both keys land on the first
        // option. The key counts as handled even when nothing changes, and with no options the
        // resulting -1 is ignored by pick.
        if (keyCode == 262) { pick(Math.min(options.size() - 1, selected + 1)); return true; }
        if (keyCode == 263) { pick(Math.max(0, selected - 1)); return true; }
        return false;
    }

    private void draw(class_332 g, int mouseX, int mouseY) {
        Theme t = Theme.current();
        Palette p = t.palette();
        float a = effectiveAlpha();
        // A nearly invisible widget draws nothing, the focus ring included.
        if (a <= 0.004f) return;
        // Hover highlighting applies only when method_49606() and field_22763 are both true.
        int hot = method_49606() && field_22763 ? at(mouseX, mouseY) : -1;

        for (int i = 0; i < boxes.size(); i++) {
            int[] b = boxes.get(i);
            int x = method_46426() + b[0];
            int y = method_46427() + b[1];
            boolean sel = i == selected;
            boolean hov = i == hot;
            class_2561 label = labeler.apply(options.get(i));
            // renderDark and renderVanilla both end up here, so the theme check picks between the
            // vanilla button look and palette-coloured rounded chips.
            if (t.isVanilla()) {
                SlateDraw.vanillaButton(g, x, y, b[2], H, hov ? 1f : 0f, field_22763, a);
                if (sel) SlateDraw.outline(g, x, y, b[2], H, Colors.scaleAlpha(0xFFFFFFFF, a), 0);
                g.method_51439(SlateDraw.font(), label, x + 6, y + 4,
                        Colors.scaleAlpha(sel ? 0xFFFFFFA0 : field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, a), true);
            } else {
                int fill = sel ? Colors.withAlpha(p.accent(), 0x60)
                        : hov ? p.surfaceActive() : p.surfaceHover();
                SlateDraw.pixelRound(g, x, y, b[2], H, Colors.scaleAlpha(fill, a), 3);
                SlateDraw.outline(g, x, y, b[2], H,
                        Colors.scaleAlpha(sel ? p.accent() : hov ? p.borderStrong() : p.border(), a), 3);
                g.method_51439(SlateDraw.font(), label, x + 6, y + 4,
                        Colors.scaleAlpha(sel ? p.text() : hov ? p.text() : p.textMuted(),
                                a * (field_22763 ? 1f : 0.5f)), false);
            }
        }

        // The focus ring surrounds the selected chip, so a focused widget with no selection shows
        // no ring.
        if (method_25370() && selected >= 0) {
            int[] b = boxes.get(selected);
            SlateDraw.focusRing(g, method_46426() + b[0], method_46427() + b[1], b[2], H, focus() * a);
        }
    }

    protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY);
    }

    protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY);
    }

    protected void method_47399(class_6382 out) {
        // Narrates the selected option's label; nothing is added when there is no selection.
        if (selected >= 0) out.method_37034(class_6381.field_33788, labeler.apply(options.get(selected)));
    }
}
