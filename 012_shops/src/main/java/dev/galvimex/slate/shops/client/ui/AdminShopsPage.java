/*
 * Builds an admin page with two views chosen by the nullable open id: a grid of every shop split
 * into server and player sections, or one shop's header above its offer rows. Clicking a card
 * stores the shop's id in open, calls resetList and asks the host to rebuild; the back button
 * clears open the same way. Each build first resolves open through ShopsState.shop and drops the
 * id if that shop is gone, so a deleted shop falls back to the grid. The overflow button opens a
 * static menu to edit, close or reopen, or delete the shown shop.
 */
package dev.galvimex.slate.shops.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.dialog.Confirm;
import dev.galvimex.slate.shops.client.ui.dialog.OfferDialog;
import dev.galvimex.slate.shops.client.ui.dialog.ShopForm;
import dev.galvimex.slate.shops.client.ui.kit.PaintedCard;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Admin page: browse, edit, close and delete any shop, player shops and the server ones. */
public final class AdminShopsPage extends ShopPage {
    /**
     * Id of the shop whose offers are shown, or null for the grid of all shops; set by show and
     * cleared by the back button or when the shop no longer exists.
     */
    @Nullable
    private String open;

    /**
     * The page id comes from the caller; the ShopPage base receives host first and then the id.
     */
    public AdminShopsPage(String id, SidebarScreen host) {
        super(host, id, Txt.t("page.admin"), Icon.CROWN);
    }

    /**
     * The requirement key given to the ShopPage base; BrowsePage asks for "use" and MyShopPage for
     * "create".
     */
    @Override
    protected String needs() {
        return "admin";
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // ShopsState.shop is called even when open is null; a null result for a non-null id marks
        // a stale id, which is cleared so this build and later ones show the grid.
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
                    Txt.t("admin.back"),
                    () -> {
                        // Same steps and order as show, but clearing the id, so the rebuilt page
                        // takes the grid path of buildPage.
                        open = null;
                        resetList();
                        host.refreshPage();
                    }).variant(SlateButton.Variant.GHOST)
                            .icon(Icon.ARROW_LEFT);
            back.method_25358(back.preferredWidth() + 14);
            bar.left(back);

            SlateIconButton more =
                    new SlateIconButton(0, 0, 20, Icon.DOTS, Txt.t("more"), null);
            // The menu position is read from method_46426 and method_46427 when the button is
            // pressed, not when it is built, then shifted 130 left and 21 down.
            more.onPress(() -> menu(shop, more.method_46426() - 130, more.method_46427() + 21));
            bar.right(more);
            // Only server shops get a new-offer button here, which opens OfferDialog with null for
            // the offer.
            if (shop.server) {
                SlateButton add = new SlateButton(
                        0,
                        0,
                        100,
                        Txt.t("offer.new"),
                        () -> new OfferDialog(shop, null).show()).variant(SlateButton.Variant.PRIMARY)
                        .icon(Icon.PLUS);
                add.method_25358(add.preferredWidth() + 14);
                add.tip(Txt.t("offer.new.tip"));
                bar.right(add);
            }
        } else {
            // With no shop open, the bar holds only a create button; ShopForm gets true as its
            // second argument, which the menu also passes for an existing server shop.
            SlateButton make = new SlateButton(
                    0,
                    0,
                    120,
                    Txt.t("admin.new"),
                    () -> new ShopForm(null, true).show()).variant(SlateButton.Variant.PRIMARY)
                    .icon(Icon.PLUS);
            make.method_25358(make.preferredWidth() + 14);
            make.tip(Txt.t("admin.new.tip"));
            bar.right(make);
        }

        // under(area) is the rectangle below the bar; every card and row spans the panel's inner
        // width w.
        Rect r = under(area);
        SlateScrollPanel panel = list(s, r);
        int w = panel.innerWidth();

        if (shop != null) {
            // ShopCards.head adds the shop header and returns the y just below it, where the
            // offers start.
            int y = ShopCards.head(panel, shop, w);
            if (shop.offers.isEmpty()) {
                // The placeholder fills the rest of the panel but is never shorter than 80: with
                // method_25364() at 300 and y at 120 it is 300 - 120 - 4 = 176, while y at 260
                // gives 36, raised to 80.
                int h = Math.max(80, panel.method_25364() - y - 4);
                panel.add(
                        new PaintedCard(
                                w,
                                h,
                                (g, f) -> Ui.empty(
                                        g,
                                        new Rect(f.x(), f.y(), f.w(), f.h()),
                                        Icon.TAG,
                                        Txt.t("shop.empty.title"),
                                        Txt.t(shop.server ? "admin.no_offers" : "shop.empty"),
                                        f.alpha())).bare(),
                        0,
                        y);
                panel.setContentHeight(y + h);
                return;
            }
            // Each ADMIN row takes a fixed 38 of height: three offers after a header ending at y =
            // 100 end at 214, so the content height becomes 216.
            for (Offer o : shop.offers) {
                panel.add(OfferRows.row(shop, o, w, OfferRows.Mode.ADMIN), 0, y);
                y += 38;
            }
            panel.setContentHeight(y + 2);
            settle();
            return;
        }

        // The two predicates are complements, so a shop that matches one never matches the other.
        List<Shop> server = ShopCards.sorted(x -> x.server);
        List<Shop> players = ShopCards.sorted(x -> !x.server);
        // section adds a heading carrying the count and returns the y below it.
        int y = section(panel, 0, w, Txt.t("admin.server_shops", server.size()));
        // The server section is shown even when empty, as a 90-tall placeholder plus a 6 gap (y +=
        // 96); the player section is skipped entirely when there are no player shops.
        if (server.isEmpty()) {
            panel.add(
                    new PaintedCard(
                            w,
                            90,
                            (g, f) -> Ui.empty(
                                    g,
                                    new Rect(f.x(), f.y(), f.w(), f.h()),
                                    Icon.CROWN,
                                    Txt.t("admin.none.title"),
                                    Txt.t("admin.none"),
                                    f.alpha())).bare(),
                    0,
                    y);
            y += 96;
        } else {
            // grid lays out the cards with the arguments 190 and 50 and returns the y after the
            // last one; each card's click goes to show.
            y = grid(
                    panel,
                    y,
                    w,
                    server.size(),
                    190,
                    50,
                    (i, cw) -> ShopCards.card(server.get(i), cw, this::show));
        }
        if (!players.isEmpty()) {
            // The player heading starts 4 below the end of the server block.
            y = section(panel, y + 4, w, Txt.t("admin.player_shops", players.size()));
            y = grid(
                    panel,
                    y,
                    w,
                    players.size(),
                    190,
                    50,
                    (i, cw) -> ShopCards.card(players.get(i), cw, this::show));
        }
        panel.setContentHeight(y + 2);
        settle();
    }

    /**
     * Stores the id, then resetList, then the host rebuild, which runs buildPage again and takes
     * the single-shop path.
     */
    private void show(Shop shop) {
        open = shop.id;
        resetList();
        host.refreshPage();
    }

    /** An edit/close/delete menu for a shop. */
    private static void menu(Shop shop, int x, int y) {
        List<MenuPopup.Item> items = new ArrayList<>();
        items.add(MenuPopup.Item.of(Txt.t("shop.edit"), Icon.EDIT, () -> new ShopForm(shop, shop.server).show()));
        // The toggle sends !shop.open as captured when the menu was built, with null as the second
        // and third arguments of ShopsActions.edit and an empty action wrapped by after.
        items.add(MenuPopup.Item.of(
                Txt.t(shop.open ? "mine.close" : "mine.reopen"),
                shop.open ? Icon.LOCK : Icon.UNLOCK,
                () -> ShopsActions.edit(shop.id, null, null, !shop.open, after(() -> {
                }))));
        items.add(MenuPopup.Item.sep());
        // Delete is offered only when stockTotal is zero; a shop holding any stock gets a disabled
        // entry instead.
        if (shop.stockTotal() > 0) {
            items.add(MenuPopup.Item.disabled(Txt.t("shop.delete.held"), Icon.TRASH));
        } else {
            // Deletion goes through Confirm, whose callback passes its then continuation on to
            // ShopsActions.delete.
            items.add(MenuPopup.Item.danger(
                    Txt.t("shop.delete"),
                    Icon.TRASH,
                    () -> new Confirm(Txt.t("shop.delete.title", shop.name), Txt.t("shop.delete.body"),
                            Txt.t("shop.delete"), then -> ShopsActions.delete(shop.id, then)).show()));
        }
        // x and y are those computed by the caller from the overflow button's position.
        SlateContextMenu.open(x, y, items);
    }
}
