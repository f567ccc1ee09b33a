/*
 * Builds the viewer's own shop page from ShopsState.mine(): with no shop it shows a lock notice
 * when hello().playerShops is false, or otherwise a prompt with a button to open a shop. With a
 * shop it shows a bar of actions (close or reopen, add stock for all offers, new offer and an
 * overflow menu) above the shop's header and its offer rows in OWNER mode. Each build reads the
 * shop afresh, so labels such as close or reopen follow its current open flag. The static menu
 * matches the admin one but always passes false to ShopForm.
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

/**
 * The viewer's own shop: its offers, stock and open/closed switch, or a prompt to open one when
 * there is none yet.
 */
final class MyShopPage extends ShopPage {
    MyShopPage(SidebarScreen host) {
        super(host, "mine", Txt.t("page.mine"), Icon.HOME);
    }

    @Override
    protected String needs() {
        return "create";
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        Shop shop = ShopsState.mine();
        // No shop yet: the page is a single empty-state widget, and no bar or panel is built.
        if (shop == null) {
            if (!ShopsState.hello().playerShops) {
                s.addPageWidget(empty(area, Icon.LOCK, Txt.t("mine.off.title"), Txt.t("mine.off")));
                return;
            }
            // ShopForm gets null for the shop and false as its second argument, the value the
            // admin menu passes for a player shop.
            SlateButton make = new SlateButton(0, 0, 120, Txt.t("mine.open"), () -> new ShopForm(null, false).show())
                    .variant(SlateButton.Variant.PRIMARY)
                    .icon(Icon.PLUS);
            make.method_25358(make.preferredWidth() + 14);
            s.addPageWidget(empty(area, Icon.HOME, Txt.t("mine.none.title"), Txt.t("mine.none"), make));
            return;
        }

        Bar bar = new Bar(s, area);
        SlateIconButton more = new SlateIconButton(0, 0, 20, Icon.DOTS, Txt.t("more"), null);
        // The same offsets as on the admin page: 130 left and 21 below the button's position, read
        // when pressed.
        more.onPress(() -> menu(shop, more.method_46426() - 130, more.method_46427() + 21));
        bar.right(more);

        SlateButton add = new SlateButton(
                0, 0, 100, Txt.t("offer.new"), () -> new OfferDialog(shop, null).show())
                .variant(SlateButton.Variant.PRIMARY)
                .icon(Icon.PLUS);
        add.method_25358(add.preferredWidth() + 14);
        // field_22763 is true only while the offer count is below hello().maxOffers: with a limit
        // of 8 and 8 offers it turns false, and the tip below switches to the full message
        // carrying the limit.
        add.field_22763 = shop.offers.size() < ShopsState.hello().maxOffers;
        add.tip(add.field_22763
                ? Txt.t("offer.new.tip")
                : Txt.t("offer.new.full", ShopsState.hello().maxOffers));
        bar.right(add);

        // Adds stock for all of the shop's offers at once.
        SlateButton stockAll = new SlateButton(
                0,
                0,
                100,
                Txt.t("stock.add_all"),
                () -> ShopsActions.stockAdd(shop.id, 0, told("stock_add")))
                .variant(SlateButton.Variant.SECONDARY)
                .icon(Icon.PACK);
        stockAll.method_25358(stockAll.preferredWidth() + 14);
        // field_22763 follows whether the shop has any offers, so it is false for an empty shop.
        stockAll.field_22763 = !shop.offers.isEmpty();
        stockAll.tip(Txt.t("stock.add_all.tip"));
        bar.right(stockAll);

        // Closes or reopens the shop; the label says which it will do.
        SlateButton openClose = new SlateButton(
                0,
                0,
                80,
                Txt.t(shop.open ? "mine.close" : "mine.reopen"),
                () -> ShopsActions.edit(shop.id, null, null, !shop.open, after(() -> {})))
                .variant(SlateButton.Variant.GHOST)
                .icon(shop.open ? Icon.LOCK : Icon.UNLOCK);
        openClose.method_25358(openClose.preferredWidth() + 14);
        // The tip key follows the same open flag as the label and icon, as read when the page was
        // built.
        openClose.tip(Txt.t(shop.open ? "mine.close.tip" : "mine.reopen.tip"));
        bar.left(openClose);

        Rect r = under(area);
        SlateScrollPanel panel = list(s, r);
        int w = panel.innerWidth();
        // ShopCards.head returns the y below the header, where the rows or the placeholder begin.
        int y = ShopCards.head(panel, shop, w);
        if (shop.offers.isEmpty()) {
            // The placeholder fills the remaining height with a floor of 80: method_25364() at 260
            // and y at 110 give 146.
            int h = Math.max(80, panel.method_25364() - y - 4);
            panel.add(
                    new PaintedCard(
                                    w,
                                    h,
                                    (g, f) -> Ui.empty(
                                            g,
                                            new Rect(f.x(), f.y(), f.w(), f.h()),
                                            Icon.TAG,
                                            Txt.t("mine.no_offers.title"),
                                            Txt.t("mine.no_offers"),
                                            f.alpha()))
                            .bare(),
                    0,
                    y);
            panel.setContentHeight(y + h);
            return;
        }
        // Each OWNER row takes 38 of height, and 2 is added after the last one.
        for (Offer o : shop.offers) {
            panel.add(OfferRows.row(shop, o, w, OfferRows.Mode.OWNER), 0, y);
            y += 38;
        }
        panel.setContentHeight(y + 2);
        settle();
    }

    /** An edit/close/delete menu for the shop. */
    static void menu(Shop shop, int x, int y) {
        List<MenuPopup.Item> items = new ArrayList<>();
        // Always opens ShopForm with false, unlike the admin menu, which passes shop.server.
        items.add(MenuPopup.Item.of(Txt.t("shop.edit"), Icon.EDIT, () -> new ShopForm(shop, false).show()));
        // The toggle sends the opposite of the open flag captured when the menu was built.
        items.add(MenuPopup.Item.of(
                Txt.t(shop.open ? "mine.close" : "mine.reopen"),
                shop.open ? Icon.LOCK : Icon.UNLOCK,
                () -> ShopsActions.edit(shop.id, null, null, !shop.open, after(() -> {}))));
        items.add(MenuPopup.Item.sep());
        // Delete is offered only when stockTotal is zero; with stock held, a disabled entry is
        // shown instead.
        if (shop.stockTotal() > 0) {
            items.add(MenuPopup.Item.disabled(Txt.t("shop.delete.held"), Icon.TRASH));
        } else {
            // Deletion waits for Confirm, whose callback gives its continuation to
            // ShopsActions.delete.
            items.add(MenuPopup.Item.danger(
                    Txt.t("shop.delete"),
                    Icon.TRASH,
                    () -> new Confirm(
                                    Txt.t("shop.delete.title", shop.name),
                                    Txt.t("shop.delete.body"),
                                    Txt.t("shop.delete"),
                                    then -> ShopsActions.delete(shop.id, then))
                            .show()));
        }
        SlateContextMenu.open(x, y, items);
    }
}
