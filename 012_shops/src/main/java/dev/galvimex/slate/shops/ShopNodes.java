package dev.galvimex.slate.shops;

import dev.galvimex.slate.core.perm.Perms;

/** Permission nodes declared by this module. */
public final class ShopNodes {

    /** Use the shops. */
    public static final Perms.Node USE = Perms.declare(SlateShops.MOD_ID + ".use", 0);

    /** Create a shop. */
    public static final Perms.Node CREATE = Perms.declare(SlateShops.MOD_ID + ".create", 0);

    /** Pay other players. */
    public static final Perms.Node PAY = Perms.declare(SlateShops.MOD_ID + ".pay", 0);

    /** Administer shops. */
    public static final Perms.Node ADMIN = Perms.declare(SlateShops.MOD_ID + ".admin", 2);

    /** Give and take money. */
    public static final Perms.Node MONEY = Perms.declare(SlateShops.MOD_ID + ".money", 2);

    /** Run the self-test. */
    public static final Perms.Node SELFTEST = Perms.declare(SlateShops.MOD_ID + ".selftest", 4);

    /** Force registration of the constants above. */
    static void init() {
    }

    /**
     * Only static constants and init; never instantiated. Calling init loads the class, so every
     * node above is declared with Perms before anything checks one.
     */
    private ShopNodes() {
    }
}
