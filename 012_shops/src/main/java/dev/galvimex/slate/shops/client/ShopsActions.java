package dev.galvimex.slate.shops.client;

import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.shops.net.ShopsNet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2487;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Sending actions to the server and remembering whose is whose.
 *
 * <p>Every action carries a request number; the result comes back with the same
 * number and is delivered to the callback that sent it.
 */
public final class ShopsActions {

    /** The next request number to hand out. */
    private static int next = 1;

    /** Request number to callback. Entries are removed as they complete. */
    private static final Map<Integer, Consumer<ShopsNet.Result>> WAITING = new HashMap<>();

    /**
     * Send an action.
     *
     * <p>Does nothing when the shops are unavailable; the callback is then told
     * so at once.
     */
    public static void send(String op, class_2487 args, @Nullable Consumer<ShopsNet.Result> then) {
        if (!ShopsState.available()) {
            if (then != null) {
                // Called at once, before returning, with request 0 and code "unavailable"; nothing
                // is sent.
                then.accept(new ShopsNet.Result(0, false, "unavailable", List.of()));
            }
            return;
        }
        // Ids start at 1 and only grow; a result with request 0 (as sent below when unavailable)
        // never matches a waiting entry.
        int id = next++;
        // Without a callback nothing is stored, so the result is dropped by onResult.
        if (then != null) {
            WAITING.put(id, then);
        }
        SlateNetwork.get().sendToServer(new ShopsNet.Action(id, op, args));
    }

    /** Called by the network registry when a result arrives. */
    public static void onResult(ShopsNet.Result r) {
        // Removed, not read, so a repeated result for the same id is ignored and the map does not
        // grow.
        Consumer<ShopsNet.Result> then = WAITING.remove(r.request());
        if (then != null) {
            then.accept(r);
        }
    }

    /** Forget waiting callbacks after a disconnect. */
    public static void clear() {
        // Results for requests sent before the disconnect no longer reach their callbacks, and
        // those callbacks are never called.
        WAITING.clear();
    }

    /** The result as text, for showing to the player. */
    public static class_2561 describe(ShopsNet.Result r) {
        // The key is "slate_shops.result." plus the code, e.g. "slate_shops.result.unavailable",
        // with the result's args filled in.
        return class_2561.method_43469("slate_shops.result." + r.code(), r.args().toArray());
    }

    // ---------------------------------------------------------------- shopping

    /** Buy from an offer. */
    public static void buy(String shop, int offer, int lots, Consumer<ShopsNet.Result> then) {
        send("buy", trade(shop, offer, lots), then);
    }

    /** Sell into an offer. */
    public static void sell(String shop, int offer, int lots, Consumer<ShopsNet.Result> then) {
        send("sell", trade(shop, offer, lots), then);
    }

    private static class_2487 trade(String shop, int offer, int lots) {
        class_2487 args = shopArgs(shop, offer);
        args.method_10569("lots", lots);
        return args;
    }

    // ------------------------------------------------------------------ shops

    /** Create a shop; {@code server} creates it as an admin shop. */
    public static void create(String name, boolean server, Consumer<ShopsNet.Result> then) {
        class_2487 args = new class_2487();
        args.method_10582("name", name);
        send(server ? "admin_create" : "create", args, then);
    }

    /** Edit a shop's name, description or open state. Null leaves a field unchanged. */
    public static void edit(String shop, @Nullable String name, @Nullable String description,
                            @Nullable Boolean open, Consumer<ShopsNet.Result> then) {
        // 0 here means no offer field; only the fields given are sent.
        class_2487 args = shopArgs(shop, 0);
        if (name != null) {
            args.method_10582("name", name);
        }
        if (description != null) {
            args.method_10582("description", description);
        }
        if (open != null) {
            args.method_10556("open", open);
        }
        send("edit", args, then);
    }

    /** Delete a shop. */
    public static void delete(String shop, Consumer<ShopsNet.Result> then) {
        send("delete", shopArgs(shop, 0), then);
    }

    /** Add an offer for the item in an inventory slot. */
    public static void offerAdd(String shop, int slot, long price, long sellPrice,
                                Consumer<ShopsNet.Result> then) {
        class_2487 args = shopArgs(shop, 0);
        args.method_10569("slot", slot);
        args.method_10544("price", price);
        args.method_10544("sell_price", sellPrice);
        send("offer_add", args, then);
    }

    public static void offerEdit(String shop, int offer, long price, long sellPrice,
                                 Consumer<ShopsNet.Result> then) {
        class_2487 args = shopArgs(shop, offer);
        args.method_10544("price", price);
        args.method_10544("sell_price", sellPrice);
        send("offer_edit", args, then);
    }

    public static void offerRemove(String shop, int offer, Consumer<ShopsNet.Result> then) {
        send("offer_remove", shopArgs(shop, offer), then);
    }

    /** Add stock to an offer. */
    public static void stockAdd(String shop, int offer, Consumer<ShopsNet.Result> then) {
        send("stock_add", shopArgs(shop, offer), then);
    }

    /** Take stock back out of an offer. */
    public static void stockTake(String shop, int offer, long count, Consumer<ShopsNet.Result> then) {
        class_2487 args = shopArgs(shop, offer);
        args.method_10544("count", count);
        send("stock_take", args, then);
    }

    // ---------------------------------------------------------------- players

    /** Pay another player. */
    public static void pay(String player, long amount, Consumer<ShopsNet.Result> then) {
        class_2487 args = new class_2487();
        args.method_10582("player", player);
        args.method_10544("amount", amount);
        send("pay", args, then);
    }

    /** Change a player's money (admin). */
    public static void money(String player, String what, long amount, Consumer<ShopsNet.Result> then) {
        class_2487 args = new class_2487();
        args.method_10582("player", player);
        args.method_10582("what", what);
        args.method_10544("amount", amount);
        send("money", args, then);
    }

    /** Exchange currency. */
    public static void exchange(String what, long count, Consumer<ShopsNet.Result> then) {
        class_2487 args = new class_2487();
        args.method_10582("what", what);
        args.method_10544("count", count);
        send("exchange", args, then);
    }

    /** Ask the server for fresh state. */
    public static void sync() {
        // No callback: the answer arrives as state updates, not as a result.
        send("sync", new class_2487(), null);
    }

    private static class_2487 shopArgs(String shop, int offer) {
        class_2487 args = new class_2487();
        args.method_10582("shop", shop);
        // Offer 0 or less is left out of the args, so shop-level calls pass 0 to send only the
        // shop.
        if (offer > 0) {
            args.method_10569("offer", offer);
        }
        return args;
    }

    private ShopsActions() {
    }
}
