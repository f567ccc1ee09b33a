package dev.galvimex.slate.shops.model;

/**
 * One line in a shop: an item, and what it costs - to buy it, to sell it, or both.
 *
 * <p>{@link #price} is what a visitor pays to buy. {@link #sellPrice} is what the shop pays to
 * take one back. Either may be zero to not offer that side of the trade.
 */
public final class Offer {

    /** Offer id, unique within its shop. */
    public int id;

    /** Registry id of the item on offer, e.g. "minecraft:diamond". */
    public String item = "";

    /** What a visitor pays per item. Zero means the shop does not sell this. */
    public long price;

    /** What the shop pays per item when a visitor sells one in. Zero means the shop does not buy this. */
    public long sellPrice;

    /** Items in stock. */
    public long stock;

    /** Running total sold. */
    public long sold;
    /**
     * Running total bought back by the shop.
     */
    public long bought;

    /**
     * A zero price means the shop does not sell this item.
     */
    public boolean sells() { return price > 0; }
    /**
     * A zero sell price means the shop does not buy this item.
     */
    public boolean buys() { return sellPrice > 0; }

    /** Force every field into a range the rest of the code can trust. */
    public void sanitize() {
        if (item == null) item = "";
        // Prices are clamped to 0..MAX_PRICE, so a negative price becomes 0 and the offer stops
        // selling.
        price = Math.max(0, Math.min(ShopRules.MAX_PRICE, price));
        sellPrice = Math.max(0, Math.min(ShopRules.MAX_PRICE, sellPrice));
        // Counters are never negative after sanitizing; there is no upper bound on them.
        stock = Math.max(0, stock);
        sold = Math.max(0, sold);
        bought = Math.max(0, bought);
    }
}
