/*
 * Declares the module's permission nodes as static constants, each named by joining P with a
 * dotted path. Flag nodes go through Perms.declare with a level, which the nodes here set between
 * 0 and 4. Numeric nodes go through Perms.declareNumber with a fallback value. All declarations
 * run during class initialization, which init triggers; SlateServer.init calls it right after
 * Slate.init and before the network and runtime are set up.
 */
package dev.galvimex.slate.server;

import dev.galvimex.slate.core.perm.Perms;

/**
 * Permission nodes owned by Slate Server, all keyed under {@code slate_server.}.
 */
public final class Nodes {
    /**
     * A compile-time constant, so it is filled into every name below whatever the declaration
     * order; changing it renames every node at once.
     */
    private static final String P = "slate_server.";

    /**
     * Used for on/off nodes; level is passed straight to Perms.declare, so flag("home.set", 0)
     * declares slate_server.home.set at level 0.
     */
    private static Perms.Node flag(String path, int level) {
        return Perms.declare(P + path, level);
    }

    /**
     * Used for value nodes; fallback is passed straight to Perms.declareNumber alongside the
     * prefixed path.
     */
    private static Perms.Node number(String path, int fallback) {
        return Perms.declareNumber(P + path, fallback);
    }

    // home
    public static final Perms.Node HOME_USE = flag("home.use", 0);
    public static final Perms.Node HOME_SET = flag("home.set", 0);
    public static final Perms.Node HOME_OTHERS = flag("home.others", 2);
    /**
     * A number node, not a flag: its fallback is 3 and it is declared under homes., not home.
     */
    public static final Perms.Node HOMES_MAX = number("homes.max", 3);

    // back
    public static final Perms.Node BACK_USE = flag("back.use", 0);
    public static final Perms.Node BACK_DEATH = flag("back.death", 0);

    // spawn
    public static final Perms.Node SPAWN_USE = flag("spawn.use", 0);
    public static final Perms.Node SPAWN_SET = flag("spawn.set", 3);

    // warp
    public static final Perms.Node WARP_USE = flag("warp.use", 0);
    public static final Perms.Node WARP_SET = flag("warp.set", 2);

    // teleport
    public static final Perms.Node TPA_USE = flag("tpa.use", 0);
    public static final Perms.Node TPA_HERE = flag("tpa.here", 0);

    // rtp
    public static final Perms.Node RTP_USE = flag("rtp.use", 0);
    /**
     * Number node with fallback 300, declared separately from the shared tp.cooldown node below,
     * whose fallback is 5.
     */
    public static final Perms.Node RTP_COOLDOWN = number("rtp.cooldown", 300);

    // shared travel
    public static final Perms.Node TP_WARMUP = number("tp.warmup", 3);
    public static final Perms.Node TP_COOLDOWN = number("tp.cooldown", 5);
    public static final Perms.Node TP_POSITION = flag("tp.position", 2);
    public static final Perms.Node TP_ANYWHERE = flag("tp.anywhere", 2);

    // life & discovery
    public static final Perms.Node AFK_USE = flag("afk.use", 0);
    public static final Perms.Node AFK_EXEMPT = flag("afk.exempt", 2);
    public static final Perms.Node SEEN_USE = flag("seen.use", 0);
    public static final Perms.Node PLAYTIME_USE = flag("playtime.use", 0);

    // stats, leaderboards & mail
    public static final Perms.Node STATS_OTHERS = flag("stats.others", 0);
    public static final Perms.Node STATS_HIDE = flag("stats.hide", 0);
    /**
     * STATS_HIDE (level 0) and STATS_HIDDEN (level 2) are separate nodes with separate paths.
     */
    public static final Perms.Node STATS_HIDDEN = flag("stats.hidden", 2);
    public static final Perms.Node RANKINGS_USE = flag("rankings.use", 0);
    public static final Perms.Node MAIL_USE = flag("mail.use", 0);

    // perks (kit + nick)
    public static final Perms.Node NICK_USE = flag("nick.use", 0);
    public static final Perms.Node NICK_COLOR = flag("nick.color", 2);
    public static final Perms.Node KIT_USE = flag("kit.use", 0);

    // convenience
    public static final Perms.Node TRASH_USE = flag("trash.use", 0);
    public static final Perms.Node ENDERCHEST_USE = flag("enderchest.use", 2);
    public static final Perms.Node WORKBENCH_USE = flag("workbench.use", 2);
    public static final Perms.Node HUB_USE = flag("hub.use", 0);

    // moderation
    public static final Perms.Node MOD_MUTE = flag("mod.mute", 2);
    public static final Perms.Node MOD_KICK = flag("mod.kick", 2);
    public static final Perms.Node MOD_WARN = flag("mod.warn", 2);
    public static final Perms.Node MOD_FREEZE = flag("mod.freeze", 2);
    public static final Perms.Node MOD_BAN = flag("mod.ban", 2);
    /**
     * Declared as its own node at level 3, above mod.ban at level 2; nothing here links the two
     * beyond the shared start of the path.
     */
    public static final Perms.Node MOD_BAN_PERMANENT = flag("mod.ban.permanent", 3);
    public static final Perms.Node MOD_HISTORY = flag("mod.history", 2);
    public static final Perms.Node MOD_VANISH = flag("mod.vanish", 2);
    /**
     * The path is mod.vanish.see, and the staff chat node below uses mod.staffchat, so path
     * strings do not always match the constant names.
     */
    public static final Perms.Node MOD_SEE_VANISHED = flag("mod.vanish.see", 2);
    public static final Perms.Node MOD_INVSEE = flag("mod.invsee", 2);
    public static final Perms.Node MOD_INVSEE_EDIT = flag("mod.invsee.edit", 3);
    public static final Perms.Node MOD_HEAL = flag("mod.heal", 2);
    public static final Perms.Node MOD_FLY = flag("mod.fly", 2);
    public static final Perms.Node MOD_GOD = flag("mod.god", 2);
    public static final Perms.Node MOD_SPEED = flag("mod.speed", 2);
    public static final Perms.Node MOD_GAMEMODE = flag("mod.gamemode", 2);
    public static final Perms.Node MOD_TELEPORT = flag("mod.teleport", 2);
    public static final Perms.Node MOD_BROADCAST = flag("mod.broadcast", 2);
    public static final Perms.Node MOD_STAFF_CHAT = flag("mod.staffchat", 2);
    public static final Perms.Node MOD_EXEMPT = flag("mod.exempt", 3);

    // administration
    public static final Perms.Node ADMIN_MENU = flag("admin.menu", 2);
    public static final Perms.Node ADMIN_DASHBOARD = flag("admin.dashboard", 2);
    public static final Perms.Node ADMIN_PLAYERS = flag("admin.players", 2);
    public static final Perms.Node ADMIN_ROLES = flag("admin.roles", 3);
    public static final Perms.Node ADMIN_KITS = flag("admin.kits", 3);
    public static final Perms.Node ADMIN_AUDIT = flag("admin.audit", 3);
    public static final Perms.Node ADMIN_RULES = flag("admin.rules", 4);
    public static final Perms.Node ADMIN_WORLD = flag("admin.world", 3);
    public static final Perms.Node ADMIN_MAINTENANCE = flag("admin.maintenance", 4);
    /**
     * Sits outside the admin. group and at level 2, below the level 4 set for ADMIN_MAINTENANCE.
     */
    public static final Perms.Node MAINTENANCE_BYPASS = flag("maintenance.bypass", 2);
    public static final Perms.Node ADMIN_SELFTEST = flag("admin.selftest", 4);

    /** No-op that forces class initialization, declaring every node. */
    public static void init() {
    }

    /**
     * Private so the class serves only as a holder of constants.
     */
    private Nodes() {
    }
}
