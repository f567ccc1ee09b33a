package dev.galvimex.slate.shops.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules a client needs: what to call the money, how to format it, and what it may do.
 */
public final class Hello {

    /** Version of the shops protocol. */
    public static final int PROTOCOL = 1;

    /**
     * Capability string that may appear in may.
     */
    public static final String USE = "use";
    /** Creating a shop. */
    public static final String CREATE = "create";
    /** Paying another player. */
    public static final String PAY = "pay";
    /**
     * Capability string for admin actions.
     */
    public static final String ADMIN = "admin";
    /**
     * Capability string for money operations.
     */
    public static final String MONEY = "money";

    public int protocol = PROTOCOL;

    /**
     * The currency fields mirror ShopRules so a client can format amounts the same way the server
     * does.
     */
    public String currencyName = "Coin";
    public String currencyPlural = "Coins";
    public String currencySymbol = "";

    public boolean playerShops = true;
    /**
     * Most offers a shop may carry; ShopRules keeps this between 1 and 54.
     */
    public int maxOffers = 27;

    /** A block or item id usable as the shop currency, or "" if items cannot be exchanged. */
    public String exchangeItem = "";
    /** Coins per single exchange item. */
    public long exchangeValue = 1;

    /** Capability strings. */
    public List<String> may = new ArrayList<>();

    /**
     * Same formatting as ShopRules, so client and server text match.
     */
    public String format(long amount) {
        return ShopRules.format(amount, currencySymbol, currencyName, currencyPlural);
    }
}
