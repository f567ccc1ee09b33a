// Stand-in for Minecraft's AbstractSelectionList: a scrolling list of same-height entries with one
// selected. It draws the list ground and separators, the visible rows, the selection frame and the
// scroller, and a click selects the row under the pointer.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerWidget {
    private static final ResourceLocation SCROLLER = ResourceLocation.withDefaultNamespace("widget/scroller");
    private static final ResourceLocation SCROLLER_BACKGROUND = ResourceLocation.withDefaultNamespace("widget/scroller_background");
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    @Override
    public final List<E> children() {
        return children;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    /**
     * Unlike the game, no header height is added to row tops.
     */
    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight;
    }

    /**
     * Adds 4 where the game adds the header height, so the maximum scroll here is 4 larger.
     */
    protected int getMaxPosition() {
        return children.size() * itemHeight + 4;
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, getMaxScroll()));
    }

    protected int getScrollbarPosition() {
        return getRowRight() + 6;
    }

    /** Where vanilla puts the scroller: just right of the rows. */
    protected int getDefaultScrollbarPosition() {
        return getRowRight() + 6;
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    /** Fits the list between the layout's header and footer, the given width wide. */
    public void updateSize(int width, net.minecraft.client.gui.layouts.HeaderAndFooterLayout layout) {
        setRectangle(width, layout.getContentHeight(), 0, layout.getHeaderHeight());
        clampScrollAmount();
    }

    /** Keeps the scroll within the list, after its size or its rows changed. */
    public void clampScrollAmount() {
        setScrollAmount(scrollAmount);
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    /** Puts these rows in place of the old ones; the selection is cleared. */
    protected void replaceEntries(java.util.Collection<E> entries) {
        clearEntries();
        children.addAll(entries);
    }

    /** The entry at a point, or none. */
    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        if (mouseX < getRowLeft() || mouseX > getRowRight() || mouseY < getY() || mouseY > getBottom()) return null;
        int index = (int) Math.floor((mouseY - getY() - 4 + scrollAmount) / itemHeight);
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderListBackground(guiGraphics);
        guiGraphics.enableScissor(getX(), getY(), getRight(), getBottom());
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight < getY() || top > getBottom()) continue;
            E entry = children.get(i);
            if (entry == selected) {
                renderSelection(guiGraphics, top, getRowWidth(), itemHeight - 4, isFocused() ? 0xFFFFFFFF : 0xFF808080, 0xFF000000);
            }
            entry.render(guiGraphics, i, top, getRowLeft(), getRowWidth() - 4, itemHeight - 4,
                    mouseX, mouseY, entry == hovered, partialTick);
        }
        guiGraphics.disableScissor();
        renderListSeparators(guiGraphics);
        if (getMaxScroll() > 0) {
            int x = getScrollbarPosition();
            int thumb = Math.max(32, height * height / getMaxPosition());
            int thumbY = getY() + (int) scrollAmount * (height - thumb) / getMaxScroll();
            guiGraphics.blitSprite(SCROLLER_BACKGROUND, x, getY(), 6, height);
            guiGraphics.blitSprite(SCROLLER, x, thumbY, 6, thumb);
        }
    }

    protected void renderListBackground(GuiGraphics guiGraphics) {
        guiGraphics.fill(getX(), getY(), getRight(), getBottom(), 0x80000000);
    }

    protected void renderListSeparators(GuiGraphics guiGraphics) {
        guiGraphics.fill(getX(), getY() - 2, getRight(), getY(), 0xFF404040);
        guiGraphics.fill(getX(), getBottom(), getRight(), getBottom() + 2, 0xFF404040);
    }

    protected void renderSelection(GuiGraphics guiGraphics, int top, int width, int height, int outerColor, int innerColor) {
        int left = getX() + (this.width - width) / 2;
        int right = getX() + (this.width + width) / 2;
        guiGraphics.fill(left, top - 2, right, top + height + 2, outerColor);
        guiGraphics.fill(left + 1, top - 1, right - 1, top + height + 1, innerColor);
    }

    /** A click on a row selects it and passes the click to it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Selects and focuses any row under the pointer before the row sees the click; the game
        // does so only when the row's own mouseClicked returns true, and a press on its scroller
        // starts scrolling.
        if (!isValidClickButton(button) || !isMouseOver(mouseX, mouseY)) return false;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry == null) return false;
        setSelected(entry);
        setFocused(entry);
        entry.mouseClicked(mouseX, mouseY, button);
        setDragging(true);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    /**
     * Narrates nothing, unlike the game's list, which narrates the hovered or selected row.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private boolean focused;

        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        /**
         * Always false here; in the game an entry is over a point when the list's entry at that
         * point is itself.
         */
        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return false;
        }

        /**
         * Keeps its own flag, whereas the game's entry ignores this call and counts as focused
         * when it is the list's focused child.
         */
        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
