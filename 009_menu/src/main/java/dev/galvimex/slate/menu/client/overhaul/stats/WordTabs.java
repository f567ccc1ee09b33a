package dev.galvimex.slate.menu.client.overhaul.stats;

import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.menu.client.stats.StatsTab;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The tab bar: each tab is an icon and its word, the open tab is lit, and a bar slides under
 * whatever is open. When the words don't all fit in the bar's width, only the open tab keeps
 * its word; the others show just their icon, brighten on hover and name themselves in a
 * tooltip. Left, Right, Home and End walk the tabs */
final class WordTabs extends SlateWidget {

    static final int HEIGHT = 16;
    private static final int GAP = 12;
    private static final int ICON = 10;

    private final List<StatsTab> tabs;
    private final List<net.minecraft.class_2561> words = new ArrayList<>();
    /** One hover ease per tab, blending its colour from rest to lit */
    private final List<dev.galvimex.slate.core.gfx.Anim> lifts = new ArrayList<>();
    private final StatsTab open;
    private final Consumer<StatsTab> onPick;
    /** The bar's slide position: the open tab's index, eased between neighbours */
    private final dev.galvimex.slate.core.gfx.Anim slide;
    private final boolean spelt;

    WordTabs(int x, int y, int w, List<StatsTab> tabs, StatsTab open,
             dev.galvimex.slate.core.gfx.Anim slide, Consumer<StatsTab> onPick) {
        super(x, y, w, HEIGHT, net.minecraft.class_2561.method_43471("slate_menu.stats.tabs"));
        // The list is copied so that indices into words and lifts stay matched to tabs.
        this.tabs = List.copyOf(tabs);
        this.open = open;
        this.slide = slide;
        this.onPick = onPick;
        int all = 0;
        for (StatsTab t : tabs) {
            net.minecraft.class_2561 word = dev.galvimex.slate.core.gfx.Fonts.heading(t.title());
            words.add(word);
            lifts.add(new dev.galvimex.slate.core.gfx.Anim(
                    0f, 140, dev.galvimex.slate.core.gfx.Ease.OUT_CUBIC));
            all += ICON + 4 + dev.galvimex.slate.core.gfx.SlateDraw.width(word) + GAP;
        }
        // The trailing GAP is taken off because the last tab has none after it. For example, three
        // words of width 30 make 3 × (10 + 4 + 30 + 12) − 12 = 156, which fits only if w is at
        // least 156.
        this.spelt = (all - GAP) <= w;
        // If open is not in the list, indexOf gives −1 and the bar parks under the first tab.
        slide.set(Math.max(0, tabs.indexOf(open)));
    }

    /** A tab's word shows when the bar can spell them all, or always for the open tab, which
     * is the tab you are in */
    private boolean worded(int i) {
        return spelt || tabs.get(i) == open;
    }

    private int tabW(int i) {
        return ICON + (worded(i) ? 4 + dev.galvimex.slate.core.gfx.SlateDraw.width(words.get(i)) : 0);
    }

    private int tabX(int i) {
        int x = method_46426();
        for (int k = 0; k < i; k++) x += tabW(k) + GAP;
        return x;
    }

    private int tabAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) return -1;
        for (int i = 0; i < tabs.size(); i++) {
            int tx = tabX(i);
            // The hit area reaches 6 px past each side of the tab, inside the 12 px gap.
            // Neighbouring areas meet at the midpoint of the gap and do not overlap.
            if (mouseX >= tx - 6 && mouseX < tx + tabW(i) + 6) return i;
        }
        return -1;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        int i = tabAt(mouseX, mouseY);
        if (i < 0) return;
        // The super call runs only for a hit on a tab, so clicks in the gaps do nothing.
        super.method_25348(mouseX, mouseY);
        pick(i);
    }

    private void pick(int i) {
        // Picking the tab that is already open plays no sound and fires no callback.
        if (i < 0 || i >= tabs.size() || tabs.get(i) == open) return;
        dev.galvimex.slate.core.widget.SlateSounds.tick();
        onPick.accept(tabs.get(i));
    }

    @Override
    public void method_25354(net.minecraft.class_1144 handler) {
        // Silent: pick() plays its own tick, and only when the tab actually changes
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys are ignored unless the widget is active and visible and has at least one tab.
        if (!(field_22763 && field_22764 && !tabs.isEmpty())) return false;
        // The move starts from the open tab. At either end the min/max clamp lands back on the
        // open tab, so pick ignores it and the key is still consumed.
        int at = Math.max(0, tabs.indexOf(open));
        switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> pick(Math.min(tabs.size() - 1, at + 1));
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> pick(Math.max(0, at - 1));
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> pick(0);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> pick(tabs.size() - 1);
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void renderDark(net.minecraft.class_332 g, int mouseX, int mouseY, float partialTick) {
        dev.galvimex.slate.core.theme.Palette p = dev.galvimex.slate.core.theme.Theme.current().palette();
        draw(g, mouseX, mouseY, p.accentInk(), p.accentInk(), p.text(), p.textMuted());
    }

    @Override
    protected void renderVanilla(net.minecraft.class_332 g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFC8C8C8);
    }

    private void draw(net.minecraft.class_332 g, int mouseX, int mouseY,
                      int bar, int mark, int lit, int rest) {
        float a = effectiveAlpha();
        if (a <= 0.004f) return;
        int y = method_46427() + enterOffset();
        int over = method_49606() ? tabAt(mouseX, mouseY) : -1;
        for (int i = 0; i < tabs.size(); i++) {
            StatsTab t = tabs.get(i);
            boolean isOpen = t == open;
            dev.galvimex.slate.core.gfx.Anim lift = lifts.get(i);
            // The open tab never eases, because it is already drawn lit.
            lift.set(i == over && !isOpen);
            float up = lift.get();
            int tx = tabX(i);
            int ink = dev.galvimex.slate.core.theme.Colors.scaleAlpha(
                    isOpen ? lit : dev.galvimex.slate.core.theme.Colors.lerp(rest, lit, up), a);
            dev.galvimex.slate.core.gfx.Icons.draw(g, t.icon, tx, y + 1, ICON,
                    dev.galvimex.slate.core.theme.Colors.scaleAlpha(
                            isOpen ? mark : dev.galvimex.slate.core.theme.Colors.lerp(rest, lit, up), a));
            if (worded(i)) {
                g.method_51439(dev.galvimex.slate.core.gfx.SlateDraw.font(), words.get(i),
                        tx + ICON + 4, y + 2, ink, true);
            } else if (i == over) {
                // The tooltip is requested only for iconic tabs, since worded tabs already name
                // themselves.
                dev.galvimex.slate.core.widget.SlateTooltips.request(t.title(), this);
            }
        }
        // The bar under the open tab, riding between neighbours by its own ease
        float s = Math.max(0f, Math.min(tabs.size() - 1, slide.get()));
        int i0 = (int) Math.floor(s);
        int i1 = Math.min(tabs.size() - 1, i0 + 1);
        // f is the fraction between neighbours. For example, s = 1.25 puts the bar a quarter of
        // the way from tab 1 to tab 2, in both x and width.
        float f = s - i0;
        int bx = Math.round(tabX(i0) + (tabX(i1) - tabX(i0)) * f);
        int bw = Math.round(tabW(i0) + (tabW(i1) - tabW(i0)) * f);
        dev.galvimex.slate.core.gfx.SlateDraw.rect(g, bx, y + HEIGHT - 3, bw, 2,
                dev.galvimex.slate.core.theme.Colors.scaleAlpha(bar, a));
        // Keyboard focus ring around the open tab
        int at = Math.max(0, tabs.indexOf(open));
        dev.galvimex.slate.core.gfx.SlateDraw.focusRing(g,
                tabX(at) - 2, y - 1, tabW(at) + 4, HEIGHT, focus() * a);
    }

    @Override
    protected void method_47399(net.minecraft.class_6382 out) {
        out.method_37034(net.minecraft.class_6381.field_33788,
                net.minecraft.class_2561.method_43469("gui.narrate.tab", open.title()));
        out.method_37034(net.minecraft.class_6381.field_33789,
                net.minecraft.class_2561.method_43469("narrator.position.tab",
                        Math.max(0, tabs.indexOf(open)) + 1, tabs.size()));
    }
}
