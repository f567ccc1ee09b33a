/*
 * Holds the plain string constants that client and server share for the shops protocol: operation
 * names that go in an Action's op field and reply codes that go in a Result's code field. Only the
 * string values cross the wire, so a field may be renamed freely, but changing a value requires
 * both sides to change together.
 */
package dev.galvimex.slate.shops.net;

/**
 * Operation names a client may send in a {@link ShopsNet.Action}, and the reply codes.
 */
public final class ShopOps {

    // --- shops ---------------------------------------------------------------

    /** Create a shop for yourself. */
    public static final String CREATE = "create";
    /** Create a server-owned shop. */
    public static final String ADMIN_CREATE = "admin_create";

    /**
     * Op values are sent verbatim in Action.op, so spelling and case matter.
     */
    public static final String EDIT = "edit";
    public static final String DELETE = "delete";

    // --- offers --------------------------------------------------------------

    public static final String OFFER_ADD = "offer_add";
    public static final String OFFER_EDIT = "offer_edit";
    public static final String OFFER_REMOVE = "offer_remove";

    public static final String STOCK_ADD = "stock_add";
    public static final String STOCK_TAKE = "stock_take";

    // --- trade ---------------------------------------------------------------

    /** Buy from a shop's offer. */
    public static final String BUY = "buy";
    /** Sell to a shop's offer. */
    public static final String SELL = "sell";
    /** Send coins to another player. */
    public static final String PAY = "pay";

    /**
     * All op values in this class are distinct; a new op needs a string no other op uses, or the
     * two could not be told apart once received.
     */
    public static final String MONEY = "money";

    public static final String EXCHANGE = "exchange";

    public static final String SYNC = "sync";

    public static final String GIVE = "give";
    public static final String TAKE = "take";
    public static final String SET = "set";

    public static final String DEPOSIT = "deposit";
    public static final String WITHDRAW = "withdraw";

    // --- reply codes ---------------------------------------------------------

    public static final String OK = "ok";
    /**
     * Codes other than OK serve as the refusal reason in a Result whose ok flag is false.
     */
    public static final String UNKNOWN = "unknown";
    public static final String INVALID = "invalid";
    public static final String TOO_FAST = "too_fast";
    public static final String NO_PERMISSION = "no_permission";
    public static final String PLAYER_ONLY = "player_only";
    public static final String UNAVAILABLE = "unavailable";
    public static final String DISABLED = "disabled";

    /**
     * Reply codes are likewise all distinct from one another.
     */
    public static final String NO_SUCH_SHOP = "no_such_shop";
    public static final String NO_SUCH_PLAYER = "no_such_player";
    public static final String NO_SUCH_OFFER = "no_such_offer";
    public static final String NOT_YOURS = "not_yours";
    public static final String CLOSED = "closed";

    /** Buying from, or selling to, a shop you own. */
    public static final String OWN_SHOP = "own_shop";
    public static final String NOT_SOLD = "not_sold";
    public static final String NOT_BOUGHT = "not_bought";

    public static final String HAS_SHOP = "has_shop";
    public static final String NO_SHOP = "no_shop";
    public static final String BAD_NAME = "bad_name";
    public static final String BAD_PRICE = "bad_price";
    public static final String EMPTY_SLOT = "empty_slot";
    /**
     * SELF has the same string "self" as ShopsNet.State.SELF, but one goes in Result.code and the
     * other in State.kind, so they do not collide.
     */
    public static final String SELF = "self";

    public static final String EXCHANGE_OFF = "exchange_off";

    public static final String OUT_OF_STOCK = "out_of_stock";
    public static final String NOT_ENOUGH = "not_enough";
    public static final String TOO_MANY_OFFERS = "too_many_offers";

    /** You cannot afford it. */
    public static final String POOR = "poor";
    /** The shop cannot pay you. */
    public static final String SHOP_POOR = "shop_poor";

    public static final String NO_ROOM = "no_room";
    public static final String HAS_STOCK = "has_stock";

    public static final String TOO_RICH = "too_rich";

    /**
     * Blocks instantiation; the class only holds constants.
     */
    private ShopOps() {}
}
