package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A region that holds widgets placed on a taller content area and scrolls it with the wheel.
 * The widgets are cut at the region's edges; a bar at the right shows where the view is.
 */
public class SlateScrollPanel extends AbstractContainerWidget {

    /** Pixels one wheel notch scrolls. */
    private static final int STEP = 12;
    /**
     * Width in pixels of the scroll bar along the right edge.
     */
    private static final int BAR = 4;
    /** The shortest the bar's thumb gets. */
    private static final int MIN_THUMB = 8;

    /** A widget and its place on the content area, from the content's top-left. */
    private record Placed(AbstractWidget widget, int dx, int dy) {}

    /**
     * In the order added; children holds the same widgets for the container's event handling.
     */
    private final List<Placed> placed = new ArrayList<>();
    private final List<AbstractWidget> children = new ArrayList<>();
    private double scroll;

    public SlateScrollPanel(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    /** Puts {@code widget} at ({@code dx}, {@code dy}) on the content area. */
    public <T extends AbstractWidget> T add(T widget, int dx, int dy) {
        placed.add(new Placed(widget, dx, dy));
        children.add(widget);
        // Placed at once, so the widget has its on-screen position before the next frame.
        place();
        return widget;
    }

    /** Scrolls to {@code amount} pixels down, held within the content's range. */
    public void scrollTo(double amount) {
        scroll = Mth.clamp(amount, 0.0, maxScroll());
        place();
    }

    /** The content area's height: down to the lowest widget's foot. */
    public int contentHeight() {
        int bottom = 0;
        for (Placed p : placed) {
            bottom = Math.max(bottom, p.dy() + p.widget().getHeight());
        }
        // The declared height wins when it is taller than the widgets reach.
        return Math.max(bottom, declaredHeight);
    }

    public double maxScroll() {
        // 0 when the content fits, which hides the bar and the fades.
        return Math.max(0, contentHeight() - getHeight());
    }

    /** Moves every widget to its place on the content, as scrolled now. */
    private void place() {
        // Rounded to whole pixels: a scroll of 12.6 moves the content 13 px up.
        int top = getY() - (int) Math.round(scroll);
        for (Placed p : placed) {
            p.widget().setPosition(getX() + p.dx(), top + p.dy());
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The content may have grown or shrunk since the last frame.
        scroll = Mth.clamp(scroll, 0.0, maxScroll());
        place();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // The pointer only reaches the widgets through the visible region.
        boolean inside = isMouseOver(mouseX, mouseY);
        int mx = inside ? mouseX : -1;
        int my = inside ? mouseY : -1;
        if (background) SlateDraw.rect(g, x, y, w, h, Theme.current().palette().bg2());
        // Children drawn past the region's edges are cut off.
        g.enableScissor(x, y, x + w, y + h);
        for (AbstractWidget child : children) {
            child.render(g, mx, my, partialTick);
        }
        g.disableScissor();

        double max = maxScroll();
        if (edgeFades && max > 0) {
            // A short fade at each edge the content runs on past, into the panel's ground.
            int ground = Theme.current().isVanilla() ? 0xFF000000 : Theme.current().palette().bg2();
            // The same colour with alpha 0, so the fade changes only opacity.
            int clear = ground & 0x00FFFFFF;
            // 8 px, or a quarter of the height when that is less: a 20 px panel gets 5.
            int fade = Math.min(FADE, h / 4);
            // Stops short of the bar so the fade never covers it.
            if (scroll > 0) SlateDraw.vgradient(g, x, y, w - BAR, fade, ground, clear);
            if (scroll < max) SlateDraw.vgradient(g, x, y + h - fade, w - BAR, fade, clear, ground);
        }
        if (max <= 0) return;
        int bx = x + w - BAR;
        // Thumb to track as view to content: h 100 with max 300 (content 400) gives 25, never
        // under 8.
        int thumb = Math.max(MIN_THUMB, Math.round(h * (float) h / (h + (float) max)));
        // With that thumb, a scroll of 150 (half of max) puts its top (100 - 25) * 0.5 = 37.5,
        // rounded to 38, below y.
        int ty = y + (int) Math.round((h - thumb) * (scroll / max));
        if (Theme.current().isVanilla()) {
            SlateDraw.rect(g, bx, y, BAR, h, 0xFF000000);
            SlateDraw.rect(g, bx, ty, BAR, thumb, 0xFF808080);
        } else {
            ReskinDraw.scrollTrack(g, bx, y, BAR, h);
            ReskinDraw.scrollThumb(g, bx, ty, BAR, thumb);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets scrolled out of view must not take clicks below or above the region.
        return isMouseOver(mouseX, mouseY) && super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // A child that uses the wheel keeps it; only otherwise does the panel scroll.
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        // A wheel notch up (scrollY 1) lowers the scroll by step, 12 px unless set.
        scrollTo(scroll - scrollY * step);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // The widgets inside narrate themselves when focused.
    }

    /** A content height set by the owner; the content is at least this tall. */
    private int declaredHeight;
    /** Whether a ground is drawn behind the content. */
    private boolean background;

    /** Pixels one wheel notch scrolls here. */
    private int step = STEP;
    /** Whether the content fades out at an edge it runs on past. */
    private boolean edgeFades;
    /** How tall an edge fade is. */
    private static final int FADE = 8;

    /** Sets how many pixels one wheel notch scrolls. */
    public SlateScrollPanel scrollStep(int pixels) {
        // At least 1 px per notch.
        this.step = Math.max(1, pixels);
        return this;
    }

    /** Fades the content out at the top and bottom edges while there is more of it beyond them. */
    public SlateScrollPanel edgeFades(boolean on) {
        this.edgeFades = on;
        return this;
    }

    public SlateScrollPanel background(boolean on) {
        this.background = on;
        return this;
    }

    /** Takes every widget out. */
    public void clear() {
        placed.clear();
        children.clear();
        // The declared content height stays as set.
        scroll = 0;
    }

    /** The width the content has beside the scroll bar. */
    public int innerWidth() {
        // The width less the bar and a 2 px gap: 200 gives 194.
        return getWidth() - BAR - 2;
    }

    public void setContentHeight(int height) {
        this.declaredHeight = height;
    }

    /** Jumps to {@code amount} pixels down at once. */
    public void snapScroll(double amount) {
        scrollTo(amount);
    }

    public double scrollAmount() {
        return scroll;
    }

    /** Scrolls just far enough that {@code widget}, one of the panel's, is wholly in view. */
    public void ensureVisible(AbstractWidget widget) {
        for (Placed p : placed) {
            if (p.widget() != widget) continue;
            // Above the view, its top goes to the top; below, its foot to the bottom. Height 100,
            // scroll 0, dy 120, widget 20 tall: scrollTo(40). A widget not in the panel changes
            // nothing.
            if (p.dy() < scroll) scrollTo(p.dy());
            else if (p.dy() + widget.getHeight() > scroll + getHeight()) scrollTo(p.dy() + widget.getHeight() - getHeight());
            return;
        }
    }
}
