/*
 * Builds the wallet page each time build runs. First comes an action bar; its buttons depend on
 * permissions and on the server's exchange item. Below it is a scroll panel holding a balance
 * card, a history heading and one card per history line. The balance and the history list are read
 * once here. The card painters read the palette, the alpha and the player's shop on every frame.
 * The buttons only open dialogs or call ShopsActions.exchange, and results come back through the
 * callbacks handed to them.
 */
package dev.galvimex.slate.shops.client.ui;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.dialog.MoneyForm;
import dev.galvimex.slate.shops.client.ui.dialog.Prompt;
import dev.galvimex.slate.shops.client.ui.kit.PaintedCard;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;
import dev.galvimex.slate.shops.model.Hello;
import dev.galvimex.slate.shops.model.Wallet;
import dev.galvimex.slate.shops.service.Stacks;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;

/**
 * The wallet: your balance, what you can do with it, and your history of movements.
 *
 * <p>Paying needs the {@code pay} permission and adjusting balances the {@code money} permission.
 * Deposit and withdraw appear only when the server names an exchange item.</p>
 */
final class WalletPage extends ShopPage {
    /**
     * Height of the balance card. The history section starts at 60, which leaves 8 pixels below
     * the card.
     */
    private static final int FIGURE_H = 52;
    /**
     * Height of one history row. Rows are stacked LINE_H + 3 apart, so ten rows take 270 pixels.
     */
    private static final int LINE_H = 24;

    WalletPage(SidebarScreen host) {
        super(host, "wallet", Txt.t("page.wallet"), Icon.GPU);
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // Read once, so the deposit tooltip, the withdraw caption and the exchange stack all use
        // the same exchangeValue and exchangeItem.
        Hello hello = ShopsState.hello();

        Bar bar = new Bar(s, area);
        if (ShopsState.may("pay")) {
            SlateButton pay = new SlateButton(0, 0, 80, Txt.t("wallet.pay"),
                () -> new MoneyForm(false).show())
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.SEND);
            // The 80 given to the constructor is only a starting width; each button is resized to
            // its preferred width plus 14.
            pay.method_25358(pay.preferredWidth() + 14);
            bar.right(pay);
        }
        if (ShopsState.may("money")) {
            SlateButton set = new SlateButton(0, 0, 80, Txt.t("wallet.admin"),
                () -> new MoneyForm(true).show())
                .variant(SlateButton.Variant.SECONDARY).icon(Icon.WRENCH);
            set.method_25358(set.preferredWidth() + 14);
            set.tip(Txt.t("wallet.admin.tip"));
            bar.right(set);
        }
        // Both exchange buttons are added only when method_7960 on this plain stack returns false.
        class_1799 exchange = Stacks.plain(hello.exchangeItem);
        if (!exchange.method_7960()) {
            var item = exchange.method_7964();
            SlateButton deposit = new SlateButton(0, 0, 80, Txt.t("wallet.deposit"),
                () -> ShopsActions.exchange("deposit", 0L, told("deposit")))
                .variant(SlateButton.Variant.SECONDARY).icon(Icon.DOWNLOAD);
            deposit.method_25358(deposit.preferredWidth() + 14);
            deposit.tip(Txt.t("wallet.deposit.tip", item, ShopsState.money(hello.exchangeValue)));
            bar.left(deposit);

            SlateButton withdraw = new SlateButton(0, 0, 80, Txt.t("wallet.withdraw"),
                () -> new Prompt(Txt.t("wallet.withdraw.title", item), Icon.UPLOAD,
                        Txt.t("wallet.withdraw.caption", ShopsState.money(hello.exchangeValue)),
                        "1", 6, Txt.t("wallet.withdraw"), v -> v.matches("\\d{1,6}") && Long.parseLong(v) > 0,
                        (v, then) -> ShopsActions.exchange("withdraw", Long.parseLong(v), then))
                    .done("withdraw").show())
                .variant(SlateButton.Variant.SECONDARY).icon(Icon.UPLOAD);
            withdraw.method_25358(withdraw.preferredWidth() + 14);
            withdraw.tip(Txt.t("wallet.withdraw.tip", item));
            bar.left(withdraw);
        }

        Rect r = under(area);
        SlateScrollPanel panel = list(s, r);
        int w = panel.innerWidth();
        // Captured at build time, so a new balance shows only after the page is built again.
        long balance = ShopsState.balance();

        panel.add(new PaintedCard(w, FIGURE_H, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            Ui.text(g, Txt.t("wallet.balance"), f.x() + 12, f.y() + 10, Ui.caption(), a);
            // The figure counts up as the card grows in.
            long shown = Math.round(balance * (double) f.grow());
            Ui.textFit(g, Fonts.heading(class_2561.method_43470(ShopsState.money(shown))),
                f.x() + 12, f.y() + 24, f.w() - 24, p.success(), a);
            // Read at paint time, so the shop line follows state changes without a rebuild. It
            // needs a non-empty shop id and a non-null mine().
            String shop = ShopsState.self().shop;
            if (!shop.isEmpty() && ShopsState.mine() != null)
                Ui.textRight(g, Txt.t("wallet.shop", ShopsState.mine().name), f.x() + f.w() - 12, f.y() + 10, Ui.caption(), a);
        }).flat().narrate(Txt.t("wallet.balance")), 0, 0);

        int y = section(panel, 60, w, Txt.t("wallet.history"));
        List<Wallet.Line> history = ShopsState.self().history;
        if (history.isEmpty()) {
            // The empty-state card fills the rest of the panel but is at least 70 high: a 200-high
            // panel with y at 80 gives 116.
            int h = Math.max(70, panel.method_25364() - y - 4);
            panel.add(new PaintedCard(w, h, (g, f) -> Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()),
                Icon.HISTORY, Txt.t("wallet.history.none.title"), Txt.t("wallet.history.none"), f.alpha())).bare(),
                0, y);
            panel.setContentHeight(y + h);
            return;
        }

        // Amounts get one column, as wide as the widest of them; the description takes the rest.
        int widest = 40;
        // widest starts at 40, so the amount column is at least 52 wide once the 12-pixel gap is
        // added.
        for (Wallet.Line line : history) widest = Math.max(widest, SlateDraw.width(class_2561.method_43470(amount(line))));
        int aw = widest + 12;
        for (Wallet.Line line : history) {
            // Each row captures its own line and the shared aw. It draws the amount at the left,
            // the age at the right and the description between them.
            panel.add(new PaintedCard(w, LINE_H, (g, f) -> {
                Palette p = Theme.current().palette();
                float a = f.alpha();
                Ui.textFit(g, class_2561.method_43470(amount(line)), f.x() + 8, f.y() + 8, aw,
                    line.amount >= 0 ? p.success() : p.danger(), a);
                var when = Txt.ago(line.at);
                Ui.textRight(g, when, f.x() + f.w() - 8, f.y() + 8, Ui.caption(), a);
                // The translation key is built from line.kind, with what and who as its two
                // arguments.
                var what = class_2561.method_43469("slate_shops.history." + line.kind, new Object[]{ line.what, line.who });
                // Example width for the description: w 300, aw 60 and an age 40 wide leave 300 -
                // 60 - 24 - 40 = 176.
                Ui.textFit(g, what, f.x() + 8 + aw, f.y() + 8, f.w() - aw - 24 - SlateDraw.width(when), Ui.soft(), a);
            }).flat(), 0, y);
            y += LINE_H + 3;
        }
        // After the loop, y already includes the 3-pixel gap below the last row.
        panel.setContentHeight(y + 2);
        settle();
    }

    /**
     * Only positive amounts get a "+" prefix: 150 becomes "+" plus money(150), while 0 and
     * negatives get no added prefix.
     */
    private static String amount(Wallet.Line line) {
        return (line.amount > 0 ? "+" : "") + ShopsState.money(line.amount);
    }
}
