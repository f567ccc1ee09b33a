package dev.galvimex.slate.shops.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.kit.ShopDialog;
import dev.galvimex.slate.shops.client.ui.kit.Txt;

import java.util.List;

/**
 * Move money by hand: pay another player, or — in admin mode — give, take or set a player's
 * balance.
 */
public final class MoneyForm extends ShopDialog {
    private final boolean admin;
    private final SlateTextField player;
    private final SlateTextField amount;
    private final SlateSegmented<String> what;
    private final SlateButton ok;

    public MoneyForm(boolean admin) {
        super(Txt.t(admin ? "money.admin.title" : "money.pay.title"), admin ? Icon.WRENCH : Icon.SEND, 280);
        this.admin = admin;

        player = row(Txt.t("money.player"),
            new SlateTextField(0, 0, 100, Txt.t("money.player")).maxLength(16).placeholder(Txt.t("money.player.hint")));
        // Accepts the empty and partial names while typing; the two-character minimum is checked
        // in update.
        player.method_1890(s -> s.matches("[A-Za-z0-9_]{0,16}"));

        // Only the admin form chooses what to do with the amount.
        what = admin ? row(Txt.t("money.what"), new SlateSegmented<>(0, 0, 100,
            List.of("give", "take", "set"), "give", w -> Txt.t("money.what." + w), w -> {})) : null;

        amount = row(Txt.t("money.amount"), new SlateTextField(0, 0, 100, Txt.t("money.amount")).maxLength(13));
        // Thirteen digits always fit a long, so parsing can only fail on the empty text, which is
        // handled first.
        amount.method_1890(s -> s.matches("\\d{0,13}"));

        // The pay form shows the current balance under the amount field; the cursor then moves
        // past it.
        if (!admin) hint(Txt.t("money.pay.hint", ShopsState.money(ShopsState.balance())), 0, cursor - 7 + 1);
        if (!admin) cursor += 11; // room for the hint under the field

        ok = buttons(Txt.t(admin ? "money.admin.ok" : "money.pay.ok"), SlateButton.Variant.PRIMARY, this::go);
        firstFocus(player);
    }

    private long value() {
        // -1 marks no usable amount so update can reject it.
        try { return amount.method_1882().isEmpty() ? -1 : Long.parseLong(amount.method_1882()); }
        catch (NumberFormatException e) { return -1; }
    }

    @Override
    protected void update() {
        long v = value();
        // A name needs at least two characters; the amount is capped at one trillion.
        boolean good = player.method_1882().length() >= 2 && v >= (admin ? 0 : 1) && v <= 1_000_000_000_000L;
        // Stays disabled while a request is waiting so it cannot be sent twice.
        ok.field_22763 = good && !waiting;
    }

    private void go() {
        String name = player.method_1882();
        long v = value();
        if (admin) send(then -> ShopsActions.money(name, what.value(), v, then));
        else send(then -> ShopsActions.pay(name, v, then));
    }
}
