package dev.galvimex.slate.shops.client.ui;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.client.ui.kit.PaintedCard;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.client.ui.kit.Ui;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * Shop cards: the clickable list card for a shop, and the head card a shop
 * page opens with. Each shows a mark, the name and a line of chips.
 */
final class ShopCards {

    /** Height of a list card. */
    static final int CARD_H = 50;

    /** Narrowest a card gets in a grid. */
    static final int CARD_MIN_W = 190;

    /** Server shops first, then A-Z. */
    static final Comparator<Shop> ORDER = Comparator
            .comparingInt((Shop s) -> s.server ? 0 : 1)
            .thenComparing(s -> s.name.toLowerCase(Locale.ROOT));

    /** A list card: tile, name, one line of chips, the offer count; a click opens the shop. */
    static PaintedCard card(Shop shop, int w, Consumer<Shop> open) {
        class_1799 mark = mark(shop);
        return new PaintedCard(w, CARD_H, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            tile(g, shop, mark, f.x() + 8, f.y() + 8, a);
            Ui.textFit(g, Fonts.heading(class_2561.method_43470(shop.name)),
                    f.x() + 42, f.y() + 9, f.w() - 50, Ui.strong(), a);
            int cx = f.x() + 42;
            // Each chip advances cx by its own width plus a 4 gap, so the chips after it line up
            // in sequence.
            if (shop.server) cx += Ui.chip(g, Txt.t("shop.server"), cx, f.y() + 21, p.accentInk(), a) + 4;
            else cx += Ui.chip(g, Txt.t("shop.by", shop.ownerName), cx, f.y() + 21, p.textMuted(), a) + 4;
            if (!shop.open) cx += Ui.chip(g, Txt.t("shop.closed"), cx, f.y() + 21, p.danger(), a) + 4;
            Ui.textFit(g, Txt.t(shop.offers.size() == 1 ? "shop.offers.one" : "shop.offers",
                            shop.offers.size()),
                    f.x() + 42, f.y() + 36, f.w() - 50, Ui.caption(), a);
        }).onClick(() -> open.accept(shop))
                .narrate(class_2561.method_43470(shop.name));
    }

    /** The head card a shop page opens with. Returns the height it took. */
    static int head(SlateScrollPanel panel, Shop shop, int w) {
        class_1799 mark = mark(shop);
        boolean described = !shop.description.isEmpty();
        // A description adds an 8 gap plus up to three wrapped lines to the 42 base height. The
        // text is wrapped at w - 50, the same width it is painted with.
        int h = described ? 42 + 8 + Ui.wrappedHeight(class_2561.method_43470(shop.description), w - 50, 3) : 42;
        panel.add(new PaintedCard(w, h, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            tile(g, shop, mark, f.x() + 8, f.y() + 8, a);
            Ui.textFit(g, Fonts.heading(class_2561.method_43470(shop.name)),
                    f.x() + 42, f.y() + 9, f.w() - 50, Ui.strong(), a);
            int cx = f.x() + 42;
            if (shop.server) cx += Ui.chip(g, Txt.t("shop.server"), cx, f.y() + 21, p.accentInk(), a) + 4;
            else cx += Ui.chip(g, Txt.t("shop.by", shop.ownerName), cx, f.y() + 21, p.textMuted(), a) + 4;
            cx += Ui.chip(g, shop.open ? Txt.t("shop.open") : Txt.t("shop.closed"), cx,
                    f.y() + 21, shop.open ? p.success() : p.danger(), a) + 4;
            if (!shop.server) Ui.chip(g, Txt.t("shop.holds", shop.stockTotal()), cx, f.y() + 21, p.textMuted(), a);
            if (described) Ui.wrapped(g, class_2561.method_43470(shop.description), f.x() + 42, f.y() + 38,
                    f.w() - 50, 3, p.textMuted(), a);
        }).flat().narrate(class_2561.method_43470(shop.name)), 0, 0);
        // The extra 6 is spacing below the card before the next content.
        return h + 6;
    }

    /** The shops that pass the filter, ordered. */
    static List<Shop> sorted(Predicate<Shop> keep) {
        List<Shop> out = new ArrayList<>();
        for (Shop s : ShopsState.shops()) if (keep.test(s)) out.add(s);
        out.sort(ORDER);
        return out;
    }

    /** The item of the shop's first offer that has one, or an empty stack. */
    private static class_1799 mark(Shop shop) {
        for (Offer o : shop.offers) {
            class_1799 s = ShopsState.stack(o);
            if (!s.method_7960()) return s;
        }
        // Returns the shared empty stack, which leads tile() to fall back to a crown or tag icon.
        return class_1799.field_8037;
    }

    /**
     * The shop's mark, set on its tile: the item, else a crown for a server
     * shop or a tag for a player's.
     */
    private static void tile(class_332 g, Shop shop, class_1799 mark, int x, int y, float a) {
        Theme t = Theme.current();
        int c = shop.server ? t.palette().accentInk() : t.palette().textMuted();
        if (t.isVanilla()) {
            // The vanilla theme gets a square dark fill. Other themes get a rounded, tinted fill
            // and outline.
            SlateDraw.rect(g, x, y, 26, 26, Colors.scaleAlpha(-1610612736, a));
            SlateDraw.outline(g, x, y, 26, 26, Colors.scaleAlpha(Colors.withAlpha(c, 192), a), 0);
        } else {
            SlateDraw.pixelRound(g, x, y, 26, 26, Colors.scaleAlpha(Colors.withAlpha(c, 48), a), 2);
            SlateDraw.outline(g, x, y, 26, 26, Colors.scaleAlpha(Colors.withAlpha(c, 144), a), 2);
        }
        if (!mark.method_7960()) Ui.item(g, mark, x + 5, y + 5, 16, a);
        else Icons.draw(g, shop.server ? Icon.CROWN : Icon.TAG, x + 7, y + 7, 12,
                Colors.scaleAlpha(Ui.ink(c & 0xFFFFFF), a));
    }

    private ShopCards() {}
}
