package dev.galvimex.slate.shops.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSeparator;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.kit.PaintedCard;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;
import dev.galvimex.slate.shops.net.ShopsNet;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * Base for a sidebar page over live shop state. Rebuilds itself when the
 * state changes, and shows an empty state with a reason instead of the page
 * when it cannot be used.
 */
public abstract class ShopPage extends SidebarPage {

    /** Height of a top bar's controls. */
    protected static final int BAR_H = 20;
    /** Gap between the top bar and the content under it. */
    protected static final int BAR_GAP = 6;

    protected final SidebarScreen host;

    /**
     * The state listener only flags the page as changed; the rebuild itself happens on the next
     * tick.
     */
    private final Runnable changed = () -> dirty = true;
    private boolean listening;
    private boolean dirty;

    /**
     * The shared scroll body last built on this page. Kept so a rebuild
     * triggered by state change can place the new one where the old one was.
     */
    @Nullable private SlateScrollPanel list;
    private double listAt;

    protected ShopPage(SidebarScreen host, String id, class_2561 title, Icon icon) {
        super(id, title, icon);
        this.host = host;
    }

    /** Permission the page needs, or {@code null} when every client may. */
    @Nullable
    protected String needs() { return null; }

    public final void build(SidebarScreen s, Rect area) {
        // Registers at most once until onHide, so repeated builds do not stack duplicate
        // listeners.
        if (!listening) {
            listening = true;
            ShopsState.CHANGED.register(changed);
        }
        // Any change that arrived before this build is already reflected, so the flag is cleared
        // before building.
        dirty = false;

        // The gates run in order: no state, then a newer server, then a missing permission. Each
        // gate shows its own empty state and stops the build.
        if (!ShopsState.available()) {
            // Without a loaded world the message says so; otherwise the server lacks shops.
            boolean inWorld = class_310.method_1551().field_1687 != null;
            s.addPageWidget(empty(area, Icon.TAG, Txt.t(inWorld ? "state.no_server.title" : "state.no_world.title"),
                    Txt.t(inWorld ? "state.no_server" : "state.no_world")));
            return;
        }
        if (ShopsState.newerServer()) {
            s.addPageWidget(empty(area, Icon.DOWNLOAD, Txt.t("state.newer.title"),
                    Txt.t("state.newer")));
            return;
        }
        String needs = needs();
        if (needs != null && !ShopsState.may(needs)) {
            s.addPageWidget(empty(area, Icon.LOCK, Txt.t("state.denied.title"),
                    Txt.t("state.denied")));
            return;
        }
        buildPage(s, area);
    }

    /** Build the page's widgets once the gates are open. */
    protected abstract void buildPage(SidebarScreen s, Rect area);

    /** Add the page's scroll body, remembering where the previous one was scrolled. */
    protected SlateScrollPanel list(SidebarScreen s, Rect r) {
        // Captures the old body's scroll amount before replacing it. The first build, or the first
        // after resetList, starts at 0.
        listAt = list == null ? 0 : list.scrollAmount();
        return list = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
    }

    /** Land the body where {@link #list} put it, after its content changes. */
    protected void settle() {
        if (list != null) list.snapScroll(listAt);
    }

    /** Drop the remembered body. */
    protected void resetList() {
        list = null;
    }

    public void tick() {
        if (!dirty) return;
        // Cleared before stateChanged, so a change raised during the refresh is picked up on the
        // next tick.
        dirty = false;
        stateChanged();
    }

    /** Refresh whatever the page holds. Default rebuilds it. */
    protected void stateChanged() {
        host.refreshPage();
    }

    @Override
    public void onHide() {
        // Unregisters so a hidden page stops receiving changes. The next build registers again.
        if (listening) {
            listening = false;
            ShopsState.CHANGED.unregister(changed);
        }
    }

    /** A reply hook that runs {@code then} on success and toasts a failure. */
    public static Consumer<ShopsNet.Result> after(Runnable then) {
        return r -> {
            if (r.ok()) then.run();
            else SlateToasts.show(Txt.t("failed"), ShopsActions.describe(r), Icon.WARNING);
        };
    }

    /** A reply that is its own confirmation: toast success, too. */
    public static Consumer<ShopsNet.Result> told(String op) {
        return r -> {
            if (r.ok())
                SlateToasts.show(Txt.t("done"), class_2561.method_43469("slate_shops.done." + op, r.args().toArray()), Icon.CHECK);
            else SlateToasts.show(Txt.t("failed"), ShopsActions.describe(r), Icon.WARNING);
        };
    }

    /** A painted empty state covering the given area. */
    protected static PaintedCard empty(Rect area, Icon icon, class_2561 title, @Nullable class_2561 body) {
        PaintedCard card = new PaintedCard(area.w(), area.h(),
                (g, f) -> Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()), icon, title, body, f.alpha()))
                .bare();
        card.method_46421(area.x());
        card.method_46419(area.y());
        card.narrate(title);
        return card;
    }

    /**
     * The same empty state with a button, centred horizontally at the height
     * {@link Ui#emptyButtonsY} gives.
     */
    protected static PaintedCard empty(Rect area, Icon icon, class_2561 title, @Nullable class_2561 body,
                                       class_339 button) {
        PaintedCard card = empty(area, icon, title, body);
        card.add(button, (area.w() - button.method_25368()) / 2, Ui.emptyButtonsY(area.h(), body, area.w()));
        return card;
    }

    /**
     * A labelled divider in a scroll body.
     * @return the y under the divider.
     */
    protected static int section(SlateScrollPanel panel, int y, int w, class_2561 caption) {
        panel.add(new SlateSeparator(0, 0, w, caption), 0, y);
        return y + 14;
    }

    /** Empty a scroll body and refill it, keeping its place. */
    protected static void refill(SlateScrollPanel panel, Runnable fill) {
        // Scroll position is read before clear(), since clearing may reset it.
        double at = panel.scrollAmount();
        panel.clear();
        fill.run();
        panel.snapScroll(at);
    }

    /**
     * Lay out the widgets of a grid: as many columns as {@code minWidth} fits,
     * one widget per gap-spaced cell, then on to the next row.
     *
     * @param make builds the widget occupying an {@code (index, width)} cell
     * @return the y under the last row
     */
    protected static int grid(SlateScrollPanel panel, int y, int w, int count, int minWidth, int cardHeight, GridCard make) {
        int gap = 6;
        // Column count is how many minWidth cells plus gaps fit, capped at count and at least 1.
        // For example, w = 400 and minWidth = 190 give (406) / (196) = 2 columns, each (400 - 6) /
        // 2 = 197 wide.
        int cols = Math.max(1, Math.min(Math.max(1, count), (w + gap) / (minWidth + gap)));
        int cw = (w - gap * (cols - 1)) / cols;
        for (int i = 0; i < count; i++) {
            panel.add(make.make(i, cw), (i % cols) * (cw + gap), y + (i / cols) * (cardHeight + gap));
        }
        // Rounds the row count up. Five cards in 2 columns take 3 rows, each row's height
        // including its gap.
        return y + ((count + cols - 1) / cols) * (cardHeight + gap);
    }

    /** Builds one cell of a {@link #grid}. */
    @FunctionalInterface
    protected interface GridCard {
        class_339 make(int index, int width);
    }

    /**
     * Lays out a top bar's widgets, placing them from the area's left and
     * right edges inward.
     */
    protected static final class Bar {
        private final SidebarScreen s;
        private final int y;
        private int left;
        private int right;

        public Bar(SidebarScreen s, Rect area) {
            this.s = s;
            y = area.y();
            left = area.x();
            right = area.right();
        }

        /** A widget pinned to the right edge. */
        public <T extends class_339> T right(T w) {
            w.method_46421(right - w.method_25368());
            w.method_46419(y + (BAR_H - w.method_25364()) / 2);
            // Each widget takes its width plus a 4 gap off the free span; left() mirrors this from
            // the other side.
            right -= w.method_25368() + 4;
            return (T) s.addPageWidget(w);
        }

        /** A widget pinned to the left edge. */
        public <T extends class_339> T left(T w) {
            w.method_46421(left);
            w.method_46419(y + (BAR_H - w.method_25364()) / 2);
            left += w.method_25368() + 4;
            return (T) s.addPageWidget(w);
        }

        /** Room left between the two sides. Never negative. */
        public int room() {
            return Math.max(0, right - left);
        }

        /**
         * A widget sized to the room left, at least 40 wide and at most
         * {@code maxWidth}, placed on the left.
         */
        public <T extends class_339> T fill(T w, int maxWidth) {
            // The 40 minimum applies even when room() is smaller, so the widget can overlap the
            // right-pinned widgets.
            w.method_25358(Math.max(40, Math.min(maxWidth, room())));
            return left(w);
        }
    }

    /** The content area under a top bar. */
    protected static Rect under(Rect area) {
        return new Rect(area.x(), area.y() + BAR_H + BAR_GAP, area.w(), area.h() - BAR_H - BAR_GAP);
    }
}
