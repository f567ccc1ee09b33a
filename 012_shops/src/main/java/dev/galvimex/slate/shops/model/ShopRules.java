package dev.galvimex.slate.shops.model;

import java.util.Locale;

/**
 * The handful of rules a client has to agree with the server on.
 */
public final class ShopRules {

    /** Largest balance anything can hold. */
    public static final long MAX_BALANCE = 1_000_000_000_000L;

    /** Largest price a single offer may carry. */
    public static final long MAX_PRICE = 1_000_000_000L;

    /**
     * Singular currency name, used for an amount of exactly 1 or -1.
     */
    public String currencyName = "Coin";
    /**
     * Plural currency name; a blank value falls back to the singular.
     */
    public String currencyPlural = "Coins";
    /** Prefix shown before the number, e.g. "§" or "$". Empty means the name is used after. */
    public String currencySymbol = "";

    /** What a player starts with. */
    public long startingBalance = 100;

    /** Whether ordinary players may open shops of their own. */
    public boolean playerShops = true;

    /** Most offers one shop may carry. */
    public int maxOffers = 27;

    /** A block or item id that may be used as currency alongside coins, or "" for none. */
    public String exchangeItem = "";

    /** Coins each of {@link #exchangeItem} is worth. */
    public long exchangeValue = 1;

    /** Force every field into a range the rest of the code can trust. */
    public void sanitize() {
        if (currencyName == null || currencyName.isBlank()) currencyName = "Coin";
        // The plural falls back to the already-fixed name, so this line must run after the one
        // above it.
        if (currencyPlural == null || currencyPlural.isBlank()) currencyPlural = currencyName;
        if (currencySymbol == null) currencySymbol = "";
        // Strip first, then cut to 24 characters.
        currencyName = cut(currencyName.strip(), 24);
        currencyPlural = cut(currencyPlural.strip(), 24);
        currencySymbol = cut(currencySymbol.strip(), 4);

        // Starting balance lies between 0 and MAX_BALANCE.
        startingBalance = Math.max(0, Math.min(MAX_BALANCE, startingBalance));
        // Limits a shop to between 1 and 54 offers.
        maxOffers = Math.max(1, Math.min(54, maxOffers));

        if (exchangeItem == null) exchangeItem = "";
        exchangeItem = exchangeItem.strip();
        // Exchange value is at least 1 and at most MAX_PRICE.
        exchangeValue = Math.max(1, Math.min(MAX_PRICE, exchangeValue));
    }

    /** "5 Coins", or "$5" when a symbol is set. */
    public String format(long amount) {
        return format(amount, currencySymbol, currencyName, currencyPlural);
    }

    /** The formatting itself, usable without a {@link ShopRules} in hand. */
    public static String format(long amount, String symbol, String name, String plural) {
        // The root locale keeps the grouping separator a comma on every system: 12345 gives
        // "12,345".
        String n = String.format(Locale.ROOT, "%,d", Math.abs(amount));
        String sign = amount < 0 ? "-" : "";
        // With a symbol the name is dropped: -5 with "$" gives "-$5".
        if (symbol != null && !symbol.isEmpty()) return sign + symbol + n;
        // Without a symbol: 1 gives "1 Coin", and -2 gives "-2 Coins".
        return sign + n + " " + (Math.abs(amount) == 1 ? name : plural);
    }

    /**
     * Truncates by UTF-16 char count, so a cut can split a surrogate pair.
     */
    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
