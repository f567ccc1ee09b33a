/*
 * Builds the fixed-height row widget for one shop offer and wires its buttons to trades, stock
 * changes and the offer menu. row() picks the buttons for the viewer's mode and lays them out from
 * the right edge inward, keeping a running edge. It passes the width left over to paint() as the
 * text room. Presses go to trade(), take() and menu(), which either call ShopsActions directly or
 * open a dialog. Button enablement is fixed when the row is built, while paint() reads the offer's
 * fields again on every frame.
 */
package dev.galvimex.slate.shops.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.dialog.Confirm;
import dev.galvimex.slate.shops.client.ui.dialog.OfferDialog;
import dev.galvimex.slate.shops.client.ui.dialog.Prompt;
import dev.galvimex.slate.shops.client.ui.dialog.TradeDialog;
import dev.galvimex.slate.shops.client.ui.kit.PaintedCard;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

/**
 * The offer row: one painted field that shows the item and its market line,
 * and carries whatever actions the viewer's {@link Mode mode} entitles them
 * to. Customers get buy and sell buttons; owners and admins get a menu
 * button, a right-click menu and, for owners, stock buttons.
 */
final class OfferRows {

    /** Height of one row, every mode. */
    static final int ROW_H = 34;

    /** Width under which the stock buttons shrink to icons. */
    private static final int COMPACT_BELOW = 380;

    /**
     * Beyond choosing buttons, the mode also changes the second text line: non-customer modes get
     * price, pay and traded chips, while customers may get a lot-size caption.
     */
    enum Mode { CUSTOMER, OWNER, ADMIN }

    /**
     * A full offer row. The painter fills from the left and stops short of
     * the buttons, so a long name clips instead of sliding under them.
     */
    static PaintedCard row(Shop shop, Offer offer, int w, Mode mode) {
        // An empty stack stands for an unknown item: it disables both trade buttons, and the name
        // falls back to "offer.unknown".
        class_1799 stack = ShopsState.stack(offer);
        List<class_339> buttons = new ArrayList<>();
        // Holds the x offset of each button, matched to buttons by index. The card is only created
        // once every width is known.
        List<Integer> at = new ArrayList<>();
        // Starts 7 px inside the right edge. Each button subtracts its own width and the gap after
        // it, so buttons fill leftwards in the order they are added.
        int right = w - 7;

        if (mode == Mode.CUSTOMER) {
            if (offer.sells()) {
                // The server-shop check skips the stock test. Otherwise stock must cover one full
                // lot: a count of 16 needs stock of at least 16. Math.max keeps the minimum at 1
                // when the count is 0.
                boolean can = shop.open && (shop.server || offer.stock >= Math.max(1, stack.method_7947()));
                SlateButton buy = new SlateButton(0, 0, 60, Txt.t("offer.buy", ShopsState.money(offer.price)),
                        () -> trade(shop, offer, true))
                        .variant(SlateButton.Variant.PRIMARY);
                // The button is resized before its width is read, so the width subtracted below is
                // the padded one.
                buy.method_25358(buy.preferredWidth() + 12);
                buy.field_22763 = can && !stack.method_7960();
                buy.tip(Txt.t(can ? "offer.buy.tip" : "offer.out.tip"));
                right -= buy.method_25368();
                buttons.add(buy);
                at.add(right);
                right -= 4;
            }
            // The sell button sits left of buy when both exist. It gets no trailing gap because
            // nothing is placed after it.
            if (offer.buys()) {
                SlateButton sell = new SlateButton(0, 0, 60, Txt.t("offer.sell", ShopsState.money(offer.sellPrice)),
                        () -> trade(shop, offer, false))
                        .variant(SlateButton.Variant.SECONDARY);
                sell.method_25358(sell.preferredWidth() + 12);
                sell.field_22763 = shop.open && !stack.method_7960();
                sell.tip(Txt.t("offer.sell.tip"));
                right -= sell.method_25368();
                buttons.add(sell);
                at.add(right);
            }
        } else {
            SlateIconButton more = new SlateIconButton(0, 0, 18, Icon.DOTS, Txt.t("more"), null);
            // The menu opens 120 px left of the button and 19 px below its top, just under the
            // 18-px button. The position is read at press time, once the card has placed it.
            more.onPress(() -> menu(shop, offer, more.method_46426() - 120, more.method_46427() + 19));
            right -= 18;
            buttons.add(more);
            at.add(right);

            if (mode == Mode.OWNER) {
                // Below 380 px of row width, both stock buttons become 18-px icons.
                boolean compact = w < COMPACT_BELOW;
                Runnable takeOut = () -> take(shop, offer);
                Runnable putIn = () -> ShopsActions.stockAdd(shop.id, offer.id, ShopPage.told("stock_add"));
                class_339 take = compact
                        ? new SlateIconButton(0, 0, 18, Icon.MINUS, Txt.t("stock.take"), takeOut)
                        : new SlateButton(0, 0, 50, Txt.t("stock.take"), takeOut)
                                .variant(SlateButton.Variant.SECONDARY);
                class_339 add = compact
                        ? new SlateIconButton(0, 0, 18, Icon.PLUS, Txt.t("stock.add"), putIn)
                        : new SlateButton(0, 0, 50, Txt.t("stock.add"), putIn)
                                .variant(SlateButton.Variant.SECONDARY).icon(Icon.PLUS);
                if (!compact) {
                    ((SlateButton) take).method_25358(((SlateButton) take).preferredWidth() + 12);
                    ((SlateButton) add).method_25358(((SlateButton) add).preferredWidth() + 12);
                }
                ((SlateButton) take).field_22763 = offer.stock > 0;
                ((SlateButton) take).tip(List.of(Txt.t("stock.take"), Txt.t("stock.take.tip")));
                ((SlateButton) add).tip(List.of(Txt.t("stock.add"), Txt.t("stock.add.tip")));
                // Take lands next to the menu button and add lands left of take, each with a 4-px
                // gap before it.
                right -= 4 + ((SlateButton) take).method_25368();
                buttons.add(take);
                at.add(right);
                right -= 4 + ((SlateButton) add).method_25368();
                buttons.add(add);
                at.add(right);
            }
        }

        // Room is measured from the card's left edge. Example: w=300 with a buy button 70 wide and
        // a sell button 60 wide gives right = 293-70-4-60 = 159, so room = 153. The floor of 40
        // keeps some text on very narrow rows.
        int room = Math.max(40, right - 6);
        PaintedCard card = new PaintedCard(w, ROW_H, (g, f) -> paint(g, f, shop, offer, stack, mode, room))
                .flat().narrate(stack.method_7960() ? Txt.t("offer.unknown") : stack.method_7964());
        for (int i = 0; i < buttons.size(); i++) {
            class_339 b = buttons.get(i);
            // Centres each button vertically: an 18-px button in the 34-px row gets y = 8.
            card.add(b, at.get(i), (ROW_H - b.method_25364()) / 2);
        }
        // Opens the same menu as the dots button, but at the pointer.
        if (mode != Mode.CUSTOMER) card.onRightClick(() -> menu(shop, offer, Ui.mouseX(), Ui.mouseY()));
        return card;
    }

    private static void paint(class_332 g, PaintedCard.Frame f, Shop shop, Offer offer, class_1799 stack, Mode mode, int room) {
        Palette p = Theme.current().palette();
        float a = f.alpha();
        // A 22-px well sits 6 px in and centred vertically, which is y + 6 in a 34-px row.
        int ix = f.x() + 6, iy = f.y() + (f.h() - 22) / 2;
        Ui.well(g, ix, iy, 22, 22, a);
        if (!stack.method_7960()) {
            Ui.item(g, stack, ix + 3, iy + 3, 16, a);
            // The count is drawn only for lots above 1 and only once the fade passes 0.3. The pose
            // push and pop must stay paired.
            if (stack.method_7947() > 1 && a > 0.3f) {
                g.method_51448().method_22903();
                // Raises z by 200 so the number draws over the item.
                g.method_51448().method_46416(0, 0, 200);
                String n = Integer.toString(stack.method_7947());
                // Right-aligns the number 1 px inside the well's right edge.
                g.method_51433(SlateDraw.font(), n, ix + 21 - SlateDraw.width(n), iy + 13, -1, true);
                g.method_51448().method_22909();
            }
            class_310 mc = class_310.method_1551();
            // The tooltip area is given relative to the frame and covers the well.
            f.tip(ix - f.x(), iy - f.y(), 22, 22,
                    class_437.method_25408(mc, stack));
        }
        // Text starts after the 6-px margin, the 22-px well and an 8-px gap.
        int tx = f.x() + 36;
        int end = f.x() + room;
        class_2561 name = stack.method_7960() ? Txt.t("offer.unknown") : stack.method_7964();
        Ui.textFit(g, name, tx, f.y() + 7, end - tx, Ui.strong(), a);
        int cx = tx;
        if (!shop.server) {
            // Out-of-stock uses the same one-lot rule as the buy button. It is shown as danger
            // only when the offer sells, since held stock does not limit selling to the shop.
            boolean out = offer.stock < Math.max(1, stack.method_7947());
            class_2561 held = offer.stock == 0 ? Txt.t("offer.none_held")
                    : Txt.t("offer.held", offer.stock);
            cx = chip(g, held, cx, f.y() + 18, out && offer.sells() ? p.danger() : p.textMuted(), a, end);
        }
        if (mode != Mode.CUSTOMER) {
            if (offer.sells()) cx = chip(g, Txt.t("offer.price", ShopsState.money(offer.price)),
                    cx, f.y() + 18, p.success(), a, end);
            if (offer.buys()) cx = chip(g, Txt.t("offer.pays", ShopsState.money(offer.sellPrice)),
                    cx, f.y() + 18, p.warning(), a, end);
            // Trade totals appear only when more than 50 px remain after the chips.
            if (end - cx > 50) Ui.textFit(g, Txt.t("offer.traded", offer.sold, offer.bought),
                    cx, f.y() + 20, end - cx, Ui.caption(), a);
        } else if (stack.method_7947() > 1 && end - cx > 40) {
            // Customers instead see the lot size, when more than 40 px remain.
            Ui.textFit(g, Txt.t("offer.lot", stack.method_7947()), cx, f.y() + 20, end - cx, Ui.caption(), a);
        }
    }

    /** A chip if it fits the room left before the buttons; otherwise stop. */
    private static int chip(class_332 g, class_2561 label, int x, int y, int color, float alpha, int end) {
        // A chip that would cross end is skipped and x is returned unchanged, so a shorter later
        // chip can still fit.
        if (x + Ui.chipWidth(label) > end) return x;
        return x + Ui.chip(g, label, x, y, color, alpha) + 4;
    }

    /** Shift-click trades a single unit at once; a plain click opens the trade dialog. */
    private static void trade(Shop shop, Offer offer, boolean buy) {
        // Holding shift trades exactly one unit with no dialog; other amounts go through the
        // dialog.
        if (class_437.method_25442()) {
            if (buy) ShopsActions.buy(shop.id, offer.id, 1, ShopPage.told("buy"));
            else ShopsActions.sell(shop.id, offer.id, 1, ShopPage.told("sell"));
        } else new TradeDialog(shop, offer, buy).show();
    }

    private static void take(Shop shop, Offer offer) {
        // The prompt is prefilled with the whole stock. The check accepts only 1 to 10 digits with
        // a value above zero, and ten digits always fit a long, so both parses succeed.
        new Prompt(Txt.t("stock.take.title"), Icon.PACK,
                Txt.t("stock.take.caption", offer.stock), Long.toString(offer.stock), 10,
                Txt.t("stock.take"), v -> v.matches("\\d{1,10}") && Long.parseLong(v) > 0,
                (v, then) -> ShopsActions.stockTake(shop.id, offer.id, Long.parseLong(v), then))
                .done("stock_take").show();
    }

    private static void menu(Shop shop, Offer offer, int x, int y) {
        List<MenuPopup.Item> items = new ArrayList<>();
        items.add(MenuPopup.Item.of(Txt.t("offer.edit"), Icon.EDIT, () -> new OfferDialog(shop, offer).show()));
        items.add(MenuPopup.Item.sep());
        // While stock is held, removal shows as a disabled item, so stock must be taken out first.
        // Otherwise removal still needs a Confirm before offerRemove is sent.
        if (offer.stock > 0)
            items.add(MenuPopup.Item.disabled(Txt.t("offer.remove.held"), Icon.TRASH));
        else
            items.add(MenuPopup.Item.danger(Txt.t("offer.remove"), Icon.TRASH, () ->
                    new Confirm(Txt.t("offer.remove.title"), Txt.t("offer.remove.body"), Txt.t("offer.remove"),
                            then -> ShopsActions.offerRemove(shop.id, offer.id, then)).show()));
        SlateContextMenu.open(x, y, items);
    }

    /**
     * Static helpers only; never instantiated.
     */
    private OfferRows() {}
}
