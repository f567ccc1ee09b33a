package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything slate_server was told to do here. Every field carries its
 * default inline.
 */
public final class ServerRules {

    // Homes.
    public boolean homes = true;
    /**
     * Clamped to at least zero in sanitize.
     */
    public int maxHomes = 3;

    // Warps & spawn.
    public boolean warps = true;
    public boolean spawn = true;

    // Back & death.
    public boolean back = true;
    /** Whether a death counts as a place you can go back to. */
    public boolean backToDeath = true;

    // Teleport requests.
    public boolean requests = true;
    /** Seconds a sent request waits on an answer before it lapses. */
    public int requestSeconds = 60;

    // Random teleport.
    public boolean randomTeleport = true;
    public int randomMinDistance = 500;
    /**
     * Sanitize keeps this at least 16 above the minimum; a minimum of 500 with a maximum of 400
     * becomes 516.
     */
    public int randomMaxDistance = 5_000;
    /** Dimensions you can be sent to at random. */
    public List<String> randomDimensions = new ArrayList<>(List.of("minecraft:overworld"));
    public int randomCooldownSeconds = 300;

    // How every teleport moves, wherever it is going.
    /** Seconds of waiting before a teleport. */
    public int warmupSeconds = 3;
    /** Seconds before teleporting again. */
    public int cooldownSeconds = 5;
    public boolean safeLanding = true;
    /** Dimensions nobody teleports to. */
    public List<String> noTeleportDimensions = new ArrayList<>();
    /** Dimensions where homes may not be set. */
    public List<String> noHomeDimensions = new ArrayList<>();
    /** Whether teleports may cross dimensions. */
    public boolean crossDimension = true;

    // afk.
    public boolean afk = true;
    public int afkSeconds = 300;
    /** Announce when somebody goes afk and comes back. */
    public boolean afkAnnounce = true;
    /** Minutes idle before a kick; zero never kicks. */
    public int afkKickMinutes = 0;
    /** afk players do not hold up a night's sleep. */
    public boolean afkSkipsSleep = true;

    // Offline mail.
    public boolean mail = true;
    /** Letters kept per player. */
    public int mailBoxSize = 50;

    // Nicknames.
    public boolean nicknames = true;

    // Kits.
    public boolean kits = true;

    // Death place.
    public boolean deathPlace = true;

    /** Lines shown to a player on join. */
    public List<String> joinMessage = new ArrayList<>();

    // The rules.
    public List<String> rules = new ArrayList<>();

    // Community links.
    public List<Link> links = new ArrayList<>();

    /** A named link. */
    public static final class Link {
        public String name = "";
        public String url = "";
    }

    /** The names of the features that are switched on. */
    public List<String> features() {
        List<String> out = new ArrayList<>();
        if (homes) out.add("homes");
        if (warps) out.add("warps");
        if (spawn) out.add("spawn");
        if (back) out.add("back");
        if (requests) out.add("requests");
        if (randomTeleport) out.add("random_teleport");
        if (afk) out.add("afk");
        if (mail) out.add("mail");
        if (nicknames) out.add("nicknames");
        if (kits) out.add("kits");
        if (stats) out.add("stats");
        if (rankings) out.add("rankings");
        if (staffChat) out.add("staff_chat");
        return out;
    }

    // ── Stats and rankings. ──────────────────────────────────────────────────
    public boolean stats = true;
    public boolean rankings = true;
    /** The ranking stats worth showing, as "stat type|stat". */
    public List<String> featuredRankings = new ArrayList<>(List.of(
            "minecraft:custom|minecraft:play_time",
            "minecraft:custom|minecraft:mob_kills",
            "minecraft:custom|minecraft:deaths",
            "minecraft:custom|minecraft:walk_one_cm",
            "minecraft:custom|minecraft:player_kills",
            "minecraft:custom|minecraft:jump"));
    /** How often stats are refreshed, in minutes. */
    public int statsRefreshMinutes = 10;

    // Moderation.
    /** Operators hold every permission. */
    public boolean operatorsHaveEverything = true;
    /** Put the rank's prefix before the name in chat. */
    public boolean prefixInChat = true;
    /** Put the rank's prefix before the name in the tab list. */
    public boolean prefixInTabList = true;
    /** The staffers' own chat channel. */
    public boolean staffChat = true;
    /** Maintenance mode. */
    public boolean maintenance = false;
    public String maintenanceMessage = "";
    /** Messages announced every {@link #announcementMinutes}. */
    public List<String> announcements = new ArrayList<>();
    public int announcementMinutes = 15;
    /** Days of audit history kept. */
    public int auditDays = 90;

    public ServerRules sanitize() {
        if (randomDimensions == null) randomDimensions = new ArrayList<>();
        if (noTeleportDimensions == null) noTeleportDimensions = new ArrayList<>();
        if (noHomeDimensions == null) noHomeDimensions = new ArrayList<>();
        if (joinMessage == null) joinMessage = new ArrayList<>();
        if (rules == null) rules = new ArrayList<>();
        if (links == null) links = new ArrayList<>();
        // A link missing either name or url is dropped outright, not defaulted.
        links.removeIf(l -> l == null || l.name == null || l.url == null);
        if (featuredRankings == null) featuredRankings = new ArrayList<>();
        if (announcements == null) announcements = new ArrayList<>();
        if (maintenanceMessage == null) maintenanceMessage = "";

        // Every clamp below only raises a value to its floor and never lowers one.
        maxHomes = Math.max(0, maxHomes);
        // At least 5 seconds, so a request can still be answered.
        requestSeconds = Math.max(5, requestSeconds);
        randomMinDistance = Math.max(0, randomMinDistance);
        // Computed after the minimum is clamped, so the minimum is never negative when this runs.
        randomMaxDistance = Math.max(randomMinDistance + 16, randomMaxDistance);
        randomCooldownSeconds = Math.max(0, randomCooldownSeconds);
        warmupSeconds = Math.max(0, warmupSeconds);
        cooldownSeconds = Math.max(0, cooldownSeconds);
        // At least 30 seconds, so a small or zero setting cannot mark players afk almost at once.
        afkSeconds = Math.max(30, afkSeconds);
        afkKickMinutes = Math.max(0, afkKickMinutes);
        // At least one letter so the mailbox can never be zero-sized.
        mailBoxSize = Math.max(1, mailBoxSize);
        // Minimum of one minute, so a zero setting cannot make the timer run without pause.
        statsRefreshMinutes = Math.max(1, statsRefreshMinutes);
        announcementMinutes = Math.max(1, announcementMinutes);
        auditDays = Math.max(0, auditDays);
        return this;
    }
}
