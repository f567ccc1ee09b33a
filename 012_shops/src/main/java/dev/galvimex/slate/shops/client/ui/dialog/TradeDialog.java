/*
 * A dialog for buying or selling whole lots of an offer, where one lot is the offer's item stack.
 * The lots field takes up to two digits. The minus and plus buttons step the count within 1 to 64,
 * and the most button fills in the computed maximum. update enables confirm only for 1 to 64 lots,
 * no pending request and a known item. go sends the count through ShopsActions.buy or sell, answer
 * toasts on success, and renderBody draws the item, price per lot, total and resulting balance.
 */
package dev.galvimex.slate.shops.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.kit.ShopDialog;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;
import dev.galvimex.slate.shops.net.ShopsNet;
import dev.galvimex.slate.shops.service.Pocket;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Buy or sell a number of lots of an offer. Shows the price per lot, the
 * total and the balance afterwards, which turns red when it is negative.
 */
public final class TradeDialog extends ShopDialog {
    private final Shop shop;
    private final Offer offer;
    private final boolean buy;
    private final class_1799 stack;

    private final SlateTextField lots;
    private final SlateButton ok;

    private final int totalY;

    public TradeDialog(Shop shop, Offer offer, boolean buy) {
        super(Txt.t(buy ? "trade.buy.title" : "trade.sell.title", shop.name),
                buy ? Icon.DOWNLOAD : Icon.UPLOAD, 270);
        this.shop = shop;
        this.offer = offer;
        this.buy = buy;
        this.stack = ShopsState.stack(offer);

        // Rows are laid out top-down with cursor; starting at 30 leaves room for the item header
        // that renderBody paints.
        cursor = 30;
        caption(Txt.t("trade.lots"), 0, cursor);
        int y = cursor + 11;
        add(new SlateIconButton(0, 0, 20, Icon.MINUS, Txt.t("trade.less"), () -> step(-1)), 0, y);
        lots = add(new SlateTextField(0, 0, 56, Txt.t("trade.lots")).maxLength(2), 24, y);
        // The filter rejects any edit that would leave non-digits or more than two digits, so
        // count() yields 0 to 99.
        lots.method_1890(s -> s.matches("\\d{0,2}"));
        lots.method_1852("1");
        add(new SlateIconButton(0, 0, 20, Icon.PLUS, Txt.t("trade.more"), () -> step(1)), 84, y);
        // most() can return 0; Math.max turns that into 1, so the field never shows 0 from this
        // button.
        SlateButton most = add(new SlateButton(0, 0, 60, Txt.t("trade.most"),
                () -> lots.method_1852(Integer.toString(Math.max(1, most())))), 108, y);
        most.variant(SlateButton.Variant.GHOST);
        most.method_25358(most.preferredWidth() + 12);

        // After the 20-pixel row and a 7-pixel gap, totalY marks where renderBody draws the total
        // and balance lines; the extra 24 reserves their space.
        cursor = y + 20 + 7;
        totalY = cursor;
        cursor += 24;

        ok = buttons(Txt.t(buy ? "trade.buy" : "trade.sell"), SlateButton.Variant.PRIMARY, this::go);
        firstFocus(lots);
    }

    private int count() {
        try {
            // Empty text counts as 0, which update treats as invalid; the catch returns 0 for any
            // text parseInt rejects.
            return lots.method_1882().isEmpty() ? 0 : Integer.parseInt(lots.method_1882());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void step(int by) {
        // Clamped to 1..64: an empty field plus one gives 1, and 64 plus one stays 64.
        lots.method_1852(Integer.toString(Math.max(1, Math.min(64, count() + by))));
    }

    /** The most lots you can carry or hold, and when buying, afford and that are in stock. */
    private int most() {
        // The lot is the stack size, at least 1 so the divisions below never divide by zero.
        int lot = Math.max(1, stack.method_7947());
        class_310 mc = class_310.method_1551();
        long n = 64L; // the most lots a single trade accepts
        if (mc.field_1724 != null && !stack.method_7960()) {
            Pocket pocket = new Pocket(mc.field_1724.method_31548().field_7547, () -> {});
            // Buying counts lots that fit in free inventory room, selling counts whole lots held:
            // 20 items held with a lot of 8 gives 2.
            n = Math.min(n, buy ? pocket.room(stack) / lot : pocket.count(stack) / lot);
        }
        if (buy) {
            // Server shops skip the stock limit; stock is divided by the lot size.
            if (!shop.server) n = Math.min(n, offer.stock / lot);
            // A price of 0 sets no balance limit; balance 250 at price 100 allows 2 lots.
            if (offer.price > 0L) n = Math.min(n, ShopsState.balance() / offer.price);
        }
        // A negative limit, such as from a negative balance, becomes 0.
        return (int) Math.max(0L, n);
    }

    @Override
    protected void update() {
        int n = count();
        lots.setInvalid(n < 1 || n > 64);
        ok.field_22763 = n >= 1 && n <= 64 && !waiting && !stack.method_7960();
    }

    @Override
    protected void answer(ShopsNet.Result result) {
        super.answer(result);
        if (result.ok()) {
            SlateToasts.show(Txt.t("done"),
                    class_2561.method_43469(buy ? "slate_shops.done.buy" : "slate_shops.done.sell",
                            result.args().toArray()), Icon.CHECK);
        }
    }

    private void go() {
        int n = count();
        send(then -> {
            if (buy) ShopsActions.buy(shop.id, offer.id, n, then);
            else ShopsActions.sell(shop.id, offer.id, n, then);
        });
    }

    @Override
    protected void renderBody(class_332 g, int x, int y, int w, float alpha, int mouseX, int mouseY) {
        Palette p = Theme.current().palette();

        // the item you are choosing a number of.
        Ui.well(g, x, y + 1, 24, 24, alpha);
        if (!stack.method_7960()) {
            Ui.item(g, stack, x + 4, y + 5, 16, alpha);
            if (stack.method_7947() > 1) {
                // lift the stack size above the item render.
                g.method_51448().method_22903();
                // The z offset of 200 draws the count above the item; the push and pop keep the
                // offset from reaching later draws.
                g.method_51448().method_46416(0, 0, 200);
                String c = Integer.toString(stack.method_7947());
                // Right-aligned so the text ends at x + 23, inside the 24-wide well.
                g.method_51433(SlateDraw.font(), c, x + 23 - SlateDraw.width(c), y + 15,
                        0xFFFFFFFF, true);
                g.method_51448().method_22909();
            }
        }
        Ui.textFit(g, Fonts.heading(stack.method_7960() ? Txt.t("offer.unknown") : stack.method_7964()),
                x + 30, y + 3, w - 30, Ui.strong(), alpha);

        // price per lot.
        long each = buy ? offer.price : offer.sellPrice;
        // Buying shows price and selling shows sellPrice, both per lot.
        Ui.textFit(g, Txt.t("trade.each", ShopsState.money(each), Math.max(1, stack.method_7947())),
                x + 30, y + 15, w - 30, Ui.caption(), alpha);

        // the total, and the balance afterwards.
        int n = Math.max(0, count());
        // 3 lots at 40 each gives a total of 120, and with a stack of 16 the item count shown is 3
        // × 16 = 48.
        long total = each * n;
        // Buying subtracts the total and selling adds it; a negative result is drawn in the danger
        // colour.
        long after = ShopsState.balance() + (buy ? -total : total);
        int ty = y + totalY;
        Ui.text(g, Txt.t(buy ? "trade.total.buy" : "trade.total.sell",
                (long) n * Math.max(1, stack.method_7947()), ShopsState.money(total)),
                x, ty, Ui.strong(), alpha);
        class_2561 left = Txt.t("trade.after", ShopsState.money(after));
        Ui.text(g, left, x, ty + 11, after < 0 ? p.danger() : Ui.caption(), alpha);
    }
}
