package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A row of tabs, one chosen, with an underline under the chosen one. When the tabs are wider than
 * the strip it scrolls sideways (wheel, or following the chosen tab); {@link #overflows()} tells a
 * caller to try shorter tabs. A click, or Left and Right while focused, picks a tab and tells the
 * callback its index.
 */
public class SlateTabStrip extends SlateWidget {

    /** One tab: its words and an optional glyph before them. */
    public record Tab(Component title, @Nullable Icon icon) {
        public Tab(Component title) {
            this(title, null);
        }
    }

    public static final int HEIGHT = 22;
    private static final int PAD = 8;
    private static final int ICON = 10;
    private static final int GAP = 2;

    private final List<Tab> tabs;
    private final IntConsumer onPick;
    private final int[] left;
    private final int[] widths;
    private final int total;
    private int selected;
    private double scroll;
    /** Where the underline sits, as a tab index eased toward the chosen one. */
    private final Anim underline;

    /**
     * An empty tab list is allowed; it leaves nothing chosen (-1) and nothing to scroll.
     */
    public SlateTabStrip(int x, int y, int width, List<Tab> tabs, int selected, IntConsumer onPick) {
        super(x, y, width, HEIGHT, Component.empty());
        this.tabs = List.copyOf(tabs);
        this.onPick = onPick;
        this.left = new int[this.tabs.size()];
        this.widths = new int[this.tabs.size()];
        int at = 0;
        for (int i = 0; i < this.tabs.size(); i++) {
            Tab t = this.tabs.get(i);
            // A tab is its title plus 8 px padding on each side, plus 14 px for a glyph. For
            // example, a 40 px title is 56 px wide, or 70 px with a glyph.
            widths[i] = SlateDraw.width(t.title()) + PAD * 2 + (t.icon() != null ? ICON + 4 : 0);
            left[i] = at;
            at += widths[i] + GAP;
        }
        // The gap added after the last tab is taken back; with no tabs, 0 - 2 is clamped to 0.
        this.total = Math.max(0, at - GAP);
        // An out-of-range starting index is pulled to the nearest tab rather than rejected.
        this.selected = this.tabs.isEmpty() ? -1 : Mth.clamp(selected, 0, this.tabs.size() - 1);
        // The underline needs a real index even with no tabs, so -1 starts it at 0.
        this.underline = new Anim(Math.max(0, this.selected), 180, Ease.OUT_CUBIC);
        // Runs after the widths are known, so a chosen tab beyond the right edge starts in view.
        reveal();
    }

    /** Whether the tabs are wider than the strip. */
    public boolean overflows() {
        return total > getWidth();
    }

    /** Pixels scrolled sideways. */
    public double scrollOffset() {
        return scroll;
    }

    /** The chosen tab's index (-1 with no tabs). */
    public int selected() {
        return selected;
    }

    /** Slides the underline in from tab {@code from}; the old strip's scroll {@code fromScroll} is kept when it still shows the chosen tab. */
    public void animateFrom(int from, double fromScroll) {
        // An index the new strip does not have leaves the underline where it is.
        if (from < 0 || from >= tabs.size()) return;
        // Snapping to the old tab and then setting the chosen one makes the underline ease across
        // from there.
        underline.snap(from);
        underline.set(selected);
        // The old strip's scroll is kept while the chosen tab is still wholly in view there.
        double kept = Mth.clamp(fromScroll, 0, maxScroll());
        // The test uses the new strip's tab positions; if it fails, the scroll set by reveal()
        // stays.
        if (selected >= 0 && left[selected] >= kept && left[selected] + widths[selected] <= kept + getWidth()) {
            scroll = kept;
        }
    }

    /**
     * For example, 300 px of tabs in a 200 px strip can scroll up to 100 px.
     */
    private double maxScroll() {
        return Math.max(0, total - getWidth());
    }

    /** Scrolls the chosen tab into view. */
    private void reveal() {
        if (selected < 0) return;
        int l = left[selected];
        int r = l + widths[selected];
        // Scrolls just enough to show the tab. For example, a tab at 250–310 in a 200 px strip
        // moves scroll from 0 to 110, then the clamp caps it at maxScroll.
        if (l < scroll) scroll = l;
        else if (r > scroll + getWidth()) scroll = r - getWidth();
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private void pick(int index) {
        // Ignores -1 from a click that lands between tabs or past the last one.
        if (index < 0 || index >= tabs.size()) return;
        // Re-picking the chosen tab still scrolls it into view, but does not notify the callback.
        boolean changed = index != selected;
        selected = index;
        underline.set(index);
        reveal();
        if (changed) onPick.accept(index);
    }

    private int tabAt(double mouseX) {
        // Converts the point to strip content coordinates; the 2 px gaps belong to no tab.
        double cx = mouseX - getX() + scroll;
        for (int i = 0; i < tabs.size(); i++) {
            if (cx >= left[i] && cx < left[i] + widths[i]) return i;
        }
        return -1;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        pick(tabAt(mouseX));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || tabs.isEmpty()) return false;
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            // At either end the key re-picks the same tab, so nothing is reported, but the key is
            // still consumed.
            pick(Math.max(0, selected - 1));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            pick(Math.min(tabs.size() - 1, selected + 1));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returns false when there is nothing to scroll, so the wheel event can reach an enclosing
        // widget.
        if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) return false;
        // Both axes count, at 24 px per notch; a positive (upward) wheel moves toward the first
        // tab.
        scroll = Mth.clamp(scroll - (scrollY + scrollX) * 24, 0, maxScroll());
        return true;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Palette p = Theme.current().palette();
        draw(g, mouseX, mouseY, p.text(), p.textMuted(), p.accent(), p.border(), false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, 0xFFFFFFFF, 0xFFA0A0A0, 0xFFFFFFFF, 0x40FFFFFF, true);
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, int ink, int muted, int accent, int rule, boolean shadow) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        int x = getX();
        int y = getY() + enterOffset();
        int w = getWidth();
        int h = getHeight();
        // The bottom rule is drawn before the scissor, so it spans the whole width however far the
        // strip scrolls.
        SlateDraw.hline(g, x, y + h - 1, w, Colors.scaleAlpha(rule, a));
        int hovered = isHovered() ? tabAt(mouseX) : -1;
        // Clips the tabs and the underline to the strip while scrolled.
        g.enableScissor(x, y, x + w, y + h);
        int sx = (int) Math.round(scroll);
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            int tx = x + left[i] - sx;
            // Tabs lying wholly outside the strip are skipped; the scissor trims tabs that are
            // only partly in view.
            if (tx > x + w || tx + widths[i] < x) continue;
            int color = Colors.scaleAlpha(i == selected || i == hovered ? ink : muted, a);
            int cx = tx + PAD;
            if (t.icon() != null) {
                Icons.draw(g, t.icon(), cx, y + (h - ICON) / 2, ICON, color);
                cx += ICON + 4;
            }
            // Centres the 8 px text line vertically: (22 - 8) / 2 = 7 px down.
            g.drawString(SlateDraw.font(), t.title(), cx, y + (h - 8) / 2, color, shadow);
        }
        if (selected >= 0) {
            // The underline eases between tabs: its ends follow the two tabs it lies between.
            float u = Mth.clamp(underline.get(), 0, tabs.size() - 1);
            // For example, u = 1.25 places the underline a quarter of the way from tab 1 toward
            // tab 2, in both position and width. The clamp above keeps both indices valid, and i1
            // stops at the last tab.
            int i0 = (int) Math.floor(u);
            int i1 = Math.min(tabs.size() - 1, i0 + 1);
            float f = u - i0;
            float ux = Mth.lerp(f, left[i0], left[i1]);
            float uw = Mth.lerp(f, widths[i0], widths[i1]);
            // Inset 2 px at each end, so the underline is 4 px shorter than the tab.
            SlateDraw.rect(g, x + Math.round(ux) - sx + 2, y + h - 2, Math.round(uw) - 4, 2, Colors.scaleAlpha(accent, a));
        }
        g.disableScissor();
    }
}
