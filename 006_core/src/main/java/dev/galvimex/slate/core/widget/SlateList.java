package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A scrolling list of rows of one height, each drawn by a {@link RowRenderer}. A click selects a
 * row (and tells {@link #onSelect}); a second click on the selected row, or Enter, activates it.
 * Up and Down move the selection while the list has focus.
 */
public class SlateList<T> extends SlateWidget {

    /** Draws one row in its box. */
    @FunctionalInterface
    public interface RowRenderer<T> {
        /**
         * The box is already moved by the scroll, and drawing is clipped to the list.
         */
        void render(GuiGraphics g, T item, int index, int x, int y, int w, int h, boolean hovered, boolean selected,
                    int mouseX, int mouseY);

        /** A click inside a row, before the list selects it; true when the row took it. */
        default boolean click(T item, int index, int x, int y, int w, int h, double mouseX, double mouseY, int button) {
            // The default takes nothing, so the list goes on to select the row.
            return false;
        }
    }

    private final int rowHeight;
    private final RowRenderer<T> renderer;
    private final List<T> items = new ArrayList<>();
    @Nullable private Consumer<T> onActivate;
    @Nullable private Consumer<T> onSelect;
    private Component emptyText = Component.empty();
    /** Rows drawn without the list's own hover and selection washes. */
    private boolean plainRows;
    /**
     * -1 when nothing is selected.
     */
    private int selected = -1;
    /**
     * Pixels scrolled down, kept within 0..maxScroll().
     */
    private double scroll;

    public SlateList(int x, int y, int width, int height, int rowHeight, RowRenderer<T> renderer) {
        super(x, y, width, height, Component.empty());
        // At least 1, so stride() is never 0 when rowAt divides by it.
        this.rowHeight = Math.max(1, rowHeight);
        this.renderer = renderer;
    }

    /** Replaces the rows; the selection follows its item when it is still there. */
    public SlateList<T> items(List<T> items) {
        // The selection follows its item by equals, landing on the first equal row, or on none
        // when it is gone. onSelect is not told.
        T was = selectedItem();
        this.items.clear();
        this.items.addAll(items);
        selected = was == null ? -1 : this.items.indexOf(was);
        // Fewer rows may lower maxScroll, so the scroll is clamped again.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        return this;
    }

    public List<T> items() {
        return List.copyOf(items);
    }

    public SlateList<T> onActivate(Consumer<T> action) {
        this.onActivate = action;
        return this;
    }

    public SlateList<T> onSelect(Consumer<T> action) {
        this.onSelect = action;
        return this;
    }

    /** What the list says when it has no rows. */
    public SlateList<T> emptyText(Component text) {
        this.emptyText = text;
        return this;
    }

    public SlateList<T> plainRows() {
        this.plainRows = true;
        return this;
    }

    /** Space between rows, in pixels. */
    private int gap;

    public SlateList<T> gap(int gap) {
        // A negative gap is taken as 0.
        this.gap = Math.max(0, gap);
        return this;
    }

    /** From one row's top to the next one's. */
    private int stride() {
        // For example, 20 pixel rows with a 4 pixel gap give 24.
        return rowHeight + gap;
    }

    /** Clears the selection, telling no one. */
    public void clearSelection() {
        selected = -1;
    }

    @Nullable
    public T selectedItem() {
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    /** Selects the row of {@code item} (none when it is not listed) and scrolls it into view, telling no one. */
    public void select(@Nullable T item) {
        selected = item == null ? -1 : items.indexOf(item);
        if (selected >= 0) reveal(selected);
    }

    /** Selects the row at {@code index} (none when out of range) and scrolls it into view, telling no one. */
    public void select(int index) {
        selected = index >= 0 && index < items.size() ? index : -1;
        if (selected >= 0) reveal(selected);
    }

    /** Jumps to {@code amount} pixels down. */
    public void snapScroll(double amount) {
        scroll = Mth.clamp(amount, 0, maxScroll());
    }

    public double maxScroll() {
        // No gap follows the last row. For example, 10 rows of 20 with a 4 pixel gap in a 100 high
        // list give 10 * 24 - 4 - 100 = 136.
        return Math.max(0, items.size() * stride() - gap - getHeight());
    }

    private void reveal(int index) {
        int top = index * stride();
        // The list scrolls as little as it can: a row above the view moves to the top, and a row
        // below it moves to the bottom.
        if (top < scroll) scroll = top;
        else if (top + rowHeight > scroll + getHeight()) scroll = top + rowHeight - getHeight();
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private int rowAt(double mouseY) {
        // The floor makes a point above the first row give -1. A point in a gap belongs to the row
        // above it: with a stride of 24 and rows of 20, an offset of 22 is row 0.
        int i = (int) Math.floor((mouseY - getY() + scroll) / stride());
        return i >= 0 && i < items.size() ? i : -1;
    }

    private void choose(int index, boolean activate) {
        if (index < 0 || index >= items.size()) return;
        // Choosing the selected row again activates it without telling onSelect a second time.
        boolean again = index == selected;
        selected = index;
        reveal(index);
        if (!again && onSelect != null) onSelect.accept(items.get(index));
        if ((again || activate) && onActivate != null) onActivate.accept(items.get(index));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The row renderer gets the click first, with the row box placed as it is drawn.
        if (!active || !visible || !isMouseOver(mouseX, mouseY)) return false;
        int i = rowAt(mouseY);
        if (i >= 0) {
            int ry = getY() + i * stride() - (int) Math.round(scroll);
            if (renderer.click(items.get(i), i, getX(), ry, getWidth(), rowHeight, mouseX, mouseY, button)) return true;
        }
        // The widget's own click handling leads to onClick, which selects the row.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int i = rowAt(mouseY);
        if (i >= 0) choose(i, false);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || items.isEmpty()) return false;
        switch (keyCode) {
            // With nothing selected, both Up and Down go to the first row.
            case GLFW.GLFW_KEY_UP -> choose(Math.max(0, selected - 1), false);
            case GLFW.GLFW_KEY_DOWN -> choose(Math.min(items.size() - 1, selected + 1), false);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (selected >= 0 && onActivate != null) onActivate.accept(items.get(selected));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) return false;
        // One scroll notch moves one row height, without the gap.
        scroll = Mth.clamp(scroll - scrollY * rowHeight, 0, maxScroll());
        return true;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Palette p = Theme.current().palette();
        draw(g, mouseX, mouseY, p.surfaceHover(), p.surfaceActive(), p.textMuted(), false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Vanilla's look uses translucent white for the hover and selection washes.
        draw(g, mouseX, mouseY, 0x30FFFFFF, 0x50FFFFFF, 0xFFA0A0A0, true);
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, int hoverFill, int selectedFill, int muted, boolean shadow) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        int x = getX();
        int y = getY() + enterOffset();
        int w = getWidth();
        int h = getHeight();
        if (items.isEmpty()) {
            if (!emptyText.getString().isEmpty()) {
                // The empty text is centred across the list and placed 4 pixels above its middle.
                SlateDraw.drawScrollingTextCentered(g, emptyText, x, y + h / 2 - 4, w, Colors.scaleAlpha(muted, a), shadow);
            }
            return;
        }
        int hovered = isHovered() ? rowAt(mouseY) : -1;
        // The scissor cuts off rows that are only partly scrolled into view.
        g.enableScissor(x, y, x + w, y + h);
        // Drawing starts at the first row whose top is at or above the view's top, skipping rows
        // scrolled past.
        int first = (int) (scroll / stride());
        for (int i = first; i < items.size(); i++) {
            int ry = y + i * stride() - (int) Math.round(scroll);
            // Drawing stops at the first row that starts below the view.
            if (ry >= y + h) break;
            // The selection wash wins over the hover wash on the same row.
            if (!plainRows && i == selected) SlateDraw.rect(g, x, ry, w, rowHeight, Colors.scaleAlpha(selectedFill, a));
            else if (!plainRows && i == hovered) SlateDraw.rect(g, x, ry, w, rowHeight, Colors.scaleAlpha(hoverFill, a));
            renderer.render(g, items.get(i), i, x, ry, w, rowHeight, i == hovered, i == selected, mouseX, mouseY);
        }
        g.disableScissor();
    }

    /** Pixels scrolled down. */
    public double scrollAmount() {
        return scroll;
    }

    /** The width the rows are drawn at: the whole list (no scroll bar takes room). */
    public int rowsWidth() {
        return getWidth();
    }

    /** Scrolls the row at {@code index} into view, selecting nothing. */
    public void ensureVisible(int index) {
        if (index >= 0 && index < items.size()) reveal(index);
    }
}
