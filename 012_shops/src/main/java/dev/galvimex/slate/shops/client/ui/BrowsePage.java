/*
 * Shows every shop as a card grid narrowed by a kind filter and a search query, or, once a card is
 * clicked, that shop's header and offer rows. The scroll panel is kept in a field, so filter
 * changes, typing and state updates refill it in place through refillPanel and fill, while opening
 * or leaving a shop asks the host for a full rebuild. A shop can be queued with openOn; the next
 * buildPage moves that id into open. A queued or open id whose shop has vanished is dropped and
 * the grid shown.
 */
package dev.galvimex.slate.shops.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.kit.PaintedCard;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1799;

import org.jetbrains.annotations.Nullable;

/**
 * An index of every shop, filtered by kind and search text, and a shop's offers once one is opened.
 */
final class BrowsePage extends ShopPage {
    /**
     * The segmented control labels each value with "browse.filter." plus its lowercased name, for
     * example browse.filter.players.
     */
    private enum Filter {
        ALL, SERVER, PLAYERS
    }

    /** Shop to open on the next build, consumed by {@link #buildPage}. */
    @Nullable
    private static String pending;

    /**
     * Stored already trimmed and lowercased by the search callback, so shown compares it as is;
     * empty lets every shop through.
     */
    private String query = "";
    /**
     * An instance field, so the segmented control starts on the last choice after a rebuild.
     */
    private Filter filter = Filter.ALL;
    /** When set, the panel shows this shop's offers instead of the index. */
    @Nullable
    private String open;

    /**
     * Panel created by the latest buildPage; fill and refillPanel do nothing while it is null.
     */
    @Nullable
    private SlateScrollPanel panel;

    BrowsePage(SidebarScreen host) {
        super(host, "browse", Txt.t("page.browse"), Icon.TAG);
    }

    /** Queues a shop to be opened the next time the page is built. */
    static void openOn(String shop) {
        // The field is static, so the request waits for the next build of a page; a second call
        // before then replaces the first.
        pending = shop;
    }

    @Override
    protected String needs() {
        return "use";
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // The pending id is taken first so the stale-id check below also catches a queued shop
        // that no longer exists.
        if (pending != null) {
            open = pending;
            pending = null;
        }
        Shop shop = ShopsState.shop(open);
        if (open != null && shop == null) {
            open = null;
        }

        Bar bar = new Bar(s, area);
        if (shop != null) {
            SlateButton back = new SlateButton(
                    0,
                    0,
                    80,
                    Txt.t("browse.back"),
                    () -> {
                        // Clearing open and rebuilding brings the filter bar back in place of the
                        // back button.
                        open = null;
                        host.refreshPage();
                    }).variant(SlateButton.Variant.GHOST)
                            .icon(Icon.ARROW_LEFT);
            back.method_25358(back.preferredWidth() + 14);
            bar.left(back);
        } else {
            SlateSegmented<Filter> kinds = new SlateSegmented<>(
                    0,
                    0,
                    180,
                    List.of(Filter.values()),
                    filter,
                    f -> Txt.t("browse.filter." + f.name().toLowerCase(Locale.ROOT)),
                    f -> {
                        // A filter change refills only the panel and leaves the bar and its search
                        // field as they are.
                        filter = f;
                        refillPanel();
                    });
            bar.right(kinds);

            SlateSearchField search = new SlateSearchField(
                    0,
                    0,
                    200,
                    v -> {
                        // Normalized once here, so "  Iron " is stored and matched as "iron".
                        query = v.trim().toLowerCase(Locale.ROOT);
                        refillPanel();
                    });
            // The bar is created anew on each build, so the field is seeded with the stored query.
            search.method_1852(query);
            bar.fill(search, 260);
        }

        Rect r = under(area);
        // Kept in the field for later refills; fill fills it at once for this build.
        panel = s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        fill();
    }

    @Override
    protected void stateChanged() {
        // If the open shop vanished in a state update, a full rebuild is needed to replace the
        // back button with the filter bar; otherwise refilling the panel is enough.
        if (open != null && ShopsState.shop(open) == null) {
            open = null;
            host.refreshPage();
            return;
        }
        refillPanel();
    }

    /** Rebuilds the panel's contents in place. */
    private void refillPanel() {
        if (panel != null) {
            // Hands fill to the base class's refill for the current panel.
            refill(panel, this::fill);
        }
    }

    private void fill() {
        // Copied to a local so the null check and the later uses read the same panel.
        SlateScrollPanel p = panel;
        if (p == null) {
            return;
        }
        int w = p.innerWidth();

        Shop shop = ShopsState.shop(open);
        if (shop != null) {
            fillShop(p, shop, w);
            return;
        }

        // The kind filter and the query are both applied through shown.
        List<Shop> shops = ShopCards.sorted(this::shown);
        if (shops.isEmpty()) {
            // The placeholder is at least 96 tall, else the panel's method_25364() minus 4; 250
            // gives 246.
            int h = Math.max(96, p.method_25364() - 4);
            // Tells apart no shops at all from shops hidden by the filter or query, which choose
            // the none or the no_match texts.
            boolean none = ShopsState.shops().isEmpty();
            p.add(
                    new PaintedCard(
                            w,
                            h,
                            (g, f) -> Ui.empty(
                                    g,
                                    new Rect(f.x(), f.y(), f.w(), f.h()),
                                    Icon.TAG,
                                    Txt.t(none ? "browse.none.title" : "browse.no_match.title"),
                                    Txt.t(none ? "browse.none" : "browse.no_match"),
                                    f.alpha())).bare(),
                    0,
                    0);
            p.setContentHeight(h);
            return;
        }

        // A card click rebuilds the whole page rather than refilling, since the bar changes too.
        int y = grid(p, 0, w, shops.size(), 190, 50, (i, cw) -> ShopCards.card(shops.get(i), cw, s -> {
            open = s.id;
            host.refreshPage();
        }));
        p.setContentHeight(y + 2);
    }

    private void fillShop(SlateScrollPanel p, Shop shop, int w) {
        int y = ShopCards.head(p, shop, w);
        // Ownership by ShopsState.me() decides both the empty text and whether rows use OWNER or
        // CUSTOMER mode.
        boolean mine = shop.ownedBy(ShopsState.me());
        if (shop.offers.isEmpty()) {
            // As on the other pages: method_25364() at 300 with y at 120 gives 176, and anything
            // under 80 is raised to 80.
            int h = Math.max(80, p.method_25364() - y - 4);
            p.add(
                    new PaintedCard(
                            w,
                            h,
                            (g, f) -> Ui.empty(
                                    g,
                                    new Rect(f.x(), f.y(), f.w(), f.h()),
                                    Icon.TAG,
                                    Txt.t("shop.empty.title"),
                                    Txt.t(mine ? "shop.empty.mine" : "shop.empty"),
                                    f.alpha())).bare(),
                    0,
                    y);
            p.setContentHeight(y + h);
            return;
        }
        OfferRows.Mode mode = mine ? OfferRows.Mode.OWNER : OfferRows.Mode.CUSTOMER;
        // Rows take a fixed 38 each; two offers after y = 100 end at 176, so the content height is
        // 178.
        for (Offer o : shop.offers) {
            p.add(OfferRows.row(shop, o, w, mode), 0, y);
            y += 38;
        }
        p.setContentHeight(y + 2);
    }

    private boolean shown(Shop s) {
        // && binds tighter than ||, so this reads (SERVER and not a server shop) or (PLAYERS and a
        // server shop); ALL never rejects here.
        if (filter == Filter.SERVER && !s.server || filter == Filter.PLAYERS && s.server) {
            return false;
        }
        if (query.isEmpty()) {
            return true;
        }
        // The query "iron" lets a shop named "Ironworks" through here, before any offer is
        // checked.
        if (s.name.toLowerCase(Locale.ROOT).contains(query) || s.ownerName.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        for (Offer o : s.offers) {
            // Offers whose stack returns true from method_7960() are skipped; for the rest, the
            // string of method_7964() is lowercased and searched.
            class_1799 stack = ShopsState.stack(o);
            if (!stack.method_7960() && stack.method_7964().getString().toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }
}
