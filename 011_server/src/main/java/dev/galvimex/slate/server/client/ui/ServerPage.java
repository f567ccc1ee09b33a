package dev.galvimex.slate.server.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSeparator;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * Shared page frame for the server menu: it decides whether a page may be built at all and
 * shows an empty state otherwise, and offers layout helpers for the pages themselves.
 */
public abstract class ServerPage extends SidebarPage {
    /** Height of the page bar at the top of a content page. */
    protected static final int BAR_H = 20;

    /** Gap between the bar and the page below it. */
    protected static final int BAR_GAP = 6;

    protected final ServerScreen screen;

    protected ServerPage(ServerScreen screen, String id, class_2561 title, Icon icon) {
        super(id, title, icon);
        this.screen = screen;
    }

    /** The portable feature this page depends on, for the off-state check; null when always on. */
    protected @Nullable String feature() {
        return null;
    }

    /** The reserved node this page needs, checked before its first fetch; null when always permitted. */
    protected @Nullable Perms.Node node() {
        return null;
    }

    @Override
    public final void build(SidebarScreen s, Rect area) {
        // Empty states in order: no server, newer server, feature off, permission denied.
        boolean inWorld = class_310.method_1551().field_1687 != null;
        if (!ServerState.available()) {
            s.addPageWidget(ServerPage.empty(area, icon(),
                    Txt.t(inWorld ? "state.no_server.title" : "state.no_world.title"),
                    class_2561.method_43471(inWorld ? "slate_server.state.no_server" : "slate_server.state.no_world")));
            return;
        }
        if (ServerState.newerServer()) {
            s.addPageWidget(ServerPage.empty(area, Icon.DOWNLOAD, Txt.t("state.newer.title"),
                    class_2561.method_43471("slate_server.state.newer_server")));
            return;
        }
        String feature = feature();
        // The feature check runs before the permission check, so a page that is off reads as off
        // rather than denied.
        if (feature != null && !ServerState.feature(feature)) {
            s.addPageWidget(ServerPage.empty(area, icon(), Txt.t("state.off.title"), Txt.t("state.off")));
            return;
        }
        Perms.Node node = node();
        // The menu node gates every page; the page's own node is checked only after it.
        if (!ServerState.may(screen.menuNode()) || (node != null && !ServerState.may(node))) {
            s.addPageWidget(
                    ServerPage.empty(area, Icon.LOCK, Txt.t("state.denied.title"), Txt.t("state.denied")));
            return;
        }
        buildPage(s, area);
    }

    /** Build into the painted canvas; add widgets with {@code addPageWidget}. */
    protected abstract void buildPage(SidebarScreen s, Rect area);

    /** Server state changed: rebuilds the page. */
    public void stateChanged() {
        screen.refreshPage();
    }

    /** The dashboard alone changed. Pages that show dashboard values override this; does nothing by default. */
    public void dashboardChanged() {}

    /** A painted empty state filling the given area. */
    protected static PaintedCard empty(Rect area, Icon icon, class_2561 title, @Nullable class_2561 body) {
        PaintedCard card = new PaintedCard(area.w(), area.h(),
                (g, f) -> Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()), icon, title, body, f.alpha()))
                .bare();
        // The card is sized to the area but placed separately, so its origin has to be set here.
        card.method_46421(area.x());
        card.method_46419(area.y());
        card.narrate(title);
        return card;
    }

    /** Empty state with a centred button below its text. */
    protected static PaintedCard empty(Rect area, Icon icon, class_2561 title, @Nullable class_2561 body,
            class_339 button) {
        PaintedCard card = empty(area, icon, title, body);
        card.add(button, (area.w() - button.method_25368()) / 2, Ui.emptyButtonsY(area.h(), body, area.w()));
        return card;
    }

    /** A caption-only section separator in a panel; returns the y after it. */
    protected static int section(SlateScrollPanel panel, int y, int w, class_2561 caption) {
        panel.add(new SlateSeparator(0, 0, w, caption), 0, y);
        // A separator takes 14 pixels of height, the caption row included.
        return y + 14;
    }

    /** Clear a panel and rebuild it, keeping the reader where they were looking. */
    protected static void refill(SlateScrollPanel panel, Runnable fill) {
        // The scroll offset is read before clearing, because clearing the panel may reset it.
        double at = panel.scrollAmount();
        panel.clear();
        fill.run();
        // Snapping rather than a plain set keeps the old offset valid if the refilled content is
        // shorter.
        panel.snapScroll(at);
    }

    /** Makes the grid card for an index at the given width. */
    @FunctionalInterface
    protected interface GridCard {
        class_339 make(int index, int width);
    }

    /** Card grid with as many columns as fit at minWidth and a fixed gap; returns the y after the last row. */
    protected static int grid(SlateScrollPanel panel, int y, int w, int count, int minWidth,
            int cardH, GridCard card) {
        final int g = 6;
        // Columns are what fit at minWidth plus gap, never more than the cards and never fewer
        // than one; w 300, minWidth 90 gives (306)/(96) = 3.
        int cols = Math.max(1, Math.min(Math.max(1, count), (w + g) / (minWidth + g)));
        // Card width shares out the leftover; 3 columns in 300 with gap 6 gives (300 - 12) / 3 =
        // 96.
        int cw = (w - g * (cols - 1)) / cols;
        for (int i = 0; i < count; i++) {
            panel.add(card.make(i, cw), (i % cols) * (cw + g), y + (i / cols) * (cardH + g));
        }
        // Rows round up, and the height includes a trailing gap; 7 cards in 3 columns is 3 rows.
        // With count 0 it returns y unchanged.
        return y + ((count + cols - 1) / cols) * (cardH + g);
    }

    /**
     * The standard page bar: right-side controls placed from the right edge inward, and a left
     * flow that advances to the right, with {@link #fill} sizing a control to the spare width.
     */
    protected static final class Bar {
        private final SidebarScreen s;
        private final int y;
        private int left;
        private int right;

        public Bar(SidebarScreen s, Rect area) {
            this.s = s;
            this.y = area.y();
            this.left = area.x();
            this.right = area.right();
        }

        /** Lay a right-side control: place it, then stop later rights short of it. */
        public <T extends class_339> T right(T w) {
            // Controls stack leftward in call order, so the first right() call sits at the far
            // edge.
            w.method_46421(right - w.method_25368());
            w.method_46419(y + (BAR_H - w.method_25364()) / 2);
            // Leaves a 4-pixel gap before the next right-side control.
            right -= w.method_25368() + 4;
            return s.addPageWidget(w);
        }

        /** Lay a fixed left-side control, advancing the flow. */
        public <T extends class_339> T left(T w) {
            w.method_46421(left);
            w.method_46419(y + (BAR_H - w.method_25364()) / 2);
            left += w.method_25368() + 4;
            return s.addPageWidget(w);
        }

        /** Spare width left between the flow and the first right-side control. */
        public int room() {
            // Never negative, even once the two flows cross.
            return Math.max(0, right - left);
        }

        /** Size the control to the spare width, capped at maxWidth and at least 40, and lay it left. */
        public <T extends class_339> T fill(T w, int maxWidth) {
            // The 40 floor wins over both the cap and the room, so a full bar can still overlap
            // its right-side controls.
            w.method_25358(Math.max(40, Math.min(maxWidth, room())));
            return left(w);
        }

        public int leftX() {
            return left;
        }

        /** The bar's top y. */
        public int y() {
            return y;
        }
    }

    /** A page's working area below the bar. */
    protected static Rect under(Rect area) {
        // The height shrinks by the bar and its gap; a 200-high area leaves 174.
        return new Rect(area.x(), area.y() + BAR_H + BAR_GAP, area.w(), area.h() - BAR_H - BAR_GAP);
    }

    /** Builds a list of n items from make. */
    protected static <T> List<T> each(int n, IntFunction<T> make) {
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(make.apply(i));
        return out;
    }
}
