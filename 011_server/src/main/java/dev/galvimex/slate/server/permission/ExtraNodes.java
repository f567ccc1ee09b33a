package dev.galvimex.slate.server.permission;

import dev.galvimex.slate.core.perm.Perms;

/**
 * Permission nodes slate_server declares on its own.
 */
public final class ExtraNodes {

    /** You will also teleport players who tag along behind you. */
    public static final Perms.Node TP_COMPANIONS = Perms.declare("slate_server.tp.companions", 0);

    /**
     * Referencing this class is what runs the Perms.declare calls above, so it must be called
     * before any of its nodes are looked up.
     */
    public static void init() {} // nodes register through static initialisation

    /**
     * Not instantiable; holds constants only.
     */
    private ExtraNodes() {}
}
