/*
 * Draws a strip of equal segments, one per option, after an optional caption, and lets a click or
 * the Left and Right keys choose one. `segmentAt` turns a pointer x into a segment index, and both
 * click handling and hover drawing use it, so they always agree. The listener runs only when the
 * user moves the choice to a different option; `select` and `setValue` change it silently. The
 * caption's width, from `labelWidth`, is taken off the left before the segments are laid out.
 */
package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A row of equal segments, one per option; clicking one chooses it and tells the listener. */
public class SlateSegmented<T> extends SlateWidget {

    private final List<T> options;
    private final Function<T, Component> labeler;
    private final Consumer<T> onPick;
    @Nullable private Component label;
    private T selected;

    public SlateSegmented(int x, int y, int width, List<T> options, T selected, Function<T, Component> labeler,
                          Consumer<T> onPick) {
        super(x, y, width, 20, Component.empty());
        // `List.copyOf` takes a fixed snapshot, so later changes to the caller's list do not show
        // here, and a null option is rejected.
        this.options = List.copyOf(options);
        // The starting choice need not be among the options; if it is not, no segment is drawn as
        // chosen.
        this.selected = selected;
        this.labeler = labeler;
        this.onPick = onPick;
    }

    public T selected() {
        return selected;
    }

    /** Sets the chosen option without telling the listener. */
    public void select(T value) {
        this.selected = value;
    }

    /** The chosen option (the same as {@link #selected()}). */
    public T value() {
        return selected;
    }

    /** Sets the chosen option without telling the listener (the same as {@link #select}). */
    public void setValue(T value) {
        select(value);
    }

    @Nullable private Function<T, Component> optionTip;

    /** A tooltip per option, shown while the pointer is over that option's segment. */
    public SlateSegmented<T> optionTip(Function<T, Component> optionTip) {
        this.optionTip = optionTip;
        return this;
    }

    /** A caption drawn before the segments. */
    public SlateSegmented<T> label(Component label) {
        this.label = label;
        return this;
    }

    @Override
    public SlateSegmented<T> tip(@Nullable Component tip) {
        super.tip(tip);
        return this;
    }

    private int labelWidth() {
        // The 6 pixels are the gap between the caption and the first segment.
        return label == null ? 0 : SlateDraw.width(label) + 6;
    }

    private int segmentAt(double mouseX) {
        int left = getX() + labelWidth();
        int w = getWidth() - labelWidth();
        if (options.isEmpty() || mouseX < left || w <= 0) return -1;
        // Scaling the offset by the option count over the strip width gives the index: with width
        // 120, three options and an offset of 85, 85 * 3 / 120 = 2.125, so segment 2.
        int i = (int) ((mouseX - left) * options.size() / w);
        // Only a pointer at or past the right edge gives an index of `options.size()` or more,
        // which counts as no segment.
        return i < options.size() ? i : -1;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int i = segmentAt(mouseX);
        // A click outside the segments, or on the option already chosen, leaves the choice alone
        // and does not call the listener.
        if (i < 0 || options.get(i).equals(selected)) return;
        selected = options.get(i);
        onPick.accept(selected);
    }

    /** Right and Left choose the next and the previous segment. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || (keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT && keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT)) {
            return false;
        }
        // With a choice not among the options, `indexOf` gives -1: Right then picks the first
        // option, and Left gives -2, so nothing changes.
        int at = options.indexOf(selected) + (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT ? 1 : -1);
        if (at >= 0 && at < options.size()) {
            selected = options.get(at);
            onPick.accept(selected);
        }
        // Arrow keys are consumed even when the choice is already at an end and does not move.
        return true;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Palette p = Theme.current().palette();
        draw(g, mouseX, mouseY, p.surface(), p.accent(), p.text(), p.textMuted(), false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, 0xFF2B2B2B, 0xFF6B6B6B, 0xFFFFFFFF, 0xFFA0A0A0, true);
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, int face, int chosen, int ink, int dim, boolean shadow) {
        float a = effectiveAlpha();
        if (a <= 0.004f || options.isEmpty()) return;
        int y = getY() + enterOffset();
        int h = getHeight();
        if (label != null) SlateDraw.text(g, label, getX(), SlateDraw.textY(y, h), Colors.scaleAlpha(dim, a), shadow);
        int left = getX() + labelWidth();
        int w = getWidth() - labelWidth();
        SlateDraw.rect(g, left, y, w, h, Colors.scaleAlpha(face, a));
        // The tooltip is requested again on each frame while the pointer stays over a segment that
        // has one.
        int hovered = isHovered() ? segmentAt(mouseX) : -1;
        if (hovered >= 0 && optionTip != null) {
            Component t = optionTip.apply(options.get(hovered));
            if (t != null && !t.getString().isEmpty()) SlateTooltips.request(List.of(t), this);
        }
        for (int i = 0; i < options.size(); i++) {
            // Each edge comes from the running product, so the widths always add up to `w`: with
            // 100 pixels and three options the edges fall at 0, 33, 66 and 100, giving widths of
            // 33, 33 and 34.
            int sx = left + w * i / options.size();
            int sw = left + w * (i + 1) / options.size() - sx;
            boolean on = options.get(i).equals(selected);
            // The chosen segment is filled 1 pixel in from its edges; a hovered segment that is
            // not chosen gets the same colour at 30% of the alpha.
            if (on) SlateDraw.rect(g, sx + 1, y + 1, sw - 2, h - 2, Colors.scaleAlpha(chosen, a));
            else if (i == hovered) SlateDraw.rect(g, sx + 1, y + 1, sw - 2, h - 2, Colors.scaleAlpha(chosen, a * 0.3f));
            SlateDraw.drawScrollingTextCentered(g, labeler.apply(options.get(i)), sx + 2, SlateDraw.textY(y, h), sw - 4,
                    Colors.scaleAlpha(on ? ink : dim, a), shadow);
        }
    }
}
