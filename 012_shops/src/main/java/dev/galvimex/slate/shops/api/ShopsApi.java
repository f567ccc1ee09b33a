package dev.galvimex.slate.shops.api;

import dev.galvimex.slate.shops.model.Wallet;
import dev.galvimex.slate.shops.service.ShopService;
import dev.galvimex.slate.shops.service.ShopsRuntime;

import java.util.UUID;

/**
 * The shops wallet, for the other Slate modules.
 *
 * <p>Every call returns something harmless when the shops service is not
 * running, so a module that uses this class runs the same way with or
 * without it.
 */
public final class ShopsApi {

    /** Whether the shops wallet exists on this server. */
    public static boolean available() {
        ShopService s = ShopsRuntime.service();
        return s != null && !s.store().unavailable();
    }

    /** A player's balance, as a plain number. 0 when the service is absent. */
    public static long balance(UUID player) {
        ShopService s = ShopsRuntime.service();
        return s == null ? 0 : s.balance(player);
    }

    /**
     * Pay a player, straight into their wallet. Returns false when the wallet
     * is unavailable, the player has no wallet, or the balance would exceed
     * the limit.
     */
    public static boolean give(UUID player, long amount, String reason) {
        // Zero and negative amounts are refused here, so take cannot be used to give and give
        // cannot take.
        return amount >= 1 && change(player, amount, reason);
    }

    /**
     * Take a price off a player. Fails, having taken nothing, when they cannot
     * pay.
     */
    public static boolean take(UUID player, long amount, String reason) {
        return amount >= 1 && change(player, -amount, reason);
    }

    /** {@code amount} the way the shops wallet writes money. */
    public static String format(long amount) {
        ShopService s = ShopsRuntime.service();
        return s == null ? Long.toString(amount) : s.rules().format(amount);
    }

    private static boolean change(UUID player, long amount, String reason) {
        ShopService s = ShopsRuntime.service();
        // A service whose store is unavailable is treated like no service: nothing changes and
        // false is returned.
        if (s == null || s.store().unavailable()) {
            return false;
        }
        Wallet w = s.store().wallet(player);
        if (w == null) {
            return false;
        }
        // Range 0 to 1000000000000 inclusive; e.g. a balance of 50 with -80 gives -30 and is
        // refused, leaving the wallet untouched.
        long after = w.balance + amount;
        if (after < 0 || after > 1000000000000L) {
            return false;
        }
        w.balance = after;
        w.note("other", amount, "", reason == null ? "" : reason, System.currentTimeMillis());
        // The store is marked changed only after the balance and note are set, and only on
        // success.
        s.store().touch();
        ShopsRuntime.walletChanged(player);
        return true;
    }

    private ShopsApi() {
    }
}
