/*
 * Plain data types for the administration hub: the dashboard, paged player, punishment and audit
 * lists, player detail, roles and world settings. Container types have a sanitize method that
 * replaces null strings, UUIDs and lists with defaults, drops null elements, then calls each
 * element's own sanitize. It returns this, so a decoded object can be repaired in one chained
 * call. Leaf types such as Dimension, PunishmentRow, DimensionTime and GameRule have no sanitize;
 * their parent drops entries that lack required fields. PAGE bounds the rows a page carries.
 */
package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Everything the administration hub reads. */
public final class AdminData {

    /** The most rows a page carries. */
    public static final int PAGE = 50;

    public static final class Dashboard {
        /**
         * Both tick rates start at 20.0, so a dashboard that was never filled reads as full speed
         * rather than zero.
         */
        public double tps = 20.0;
        public double tpsMinute = 20.0;
        public double mspt;
        public double msptWorst;
        /** Recent tick times, in milliseconds each. */
        public float[] msptHistory = new float[0];
        public int players;
        public int maxPlayers;
        public long memoryUsed;
        public long memoryTotal;
        public long memoryMax;
        public long uptimeMs;
        public List<Dimension> dimensions = new ArrayList<>();
        public boolean maintenance;
        /** What a permission mod says, or nothing. */
        public String externalPermissions = "";

        /**
         * Each list is replaced before removeIf runs on it, because removeIf on a null list would
         * throw. Dimensions with a null id are dropped. The numeric fields need no repair because
         * primitives cannot be null.
         */
        public Dashboard sanitize() {
            if (msptHistory == null) msptHistory = new float[0];
            if (dimensions == null) dimensions = new ArrayList<>();
            dimensions.removeIf(d -> d == null || d.id == null);
            if (externalPermissions == null) externalPermissions = "";
            return this;
        }
    }

    /**
     * Has no sanitize of its own: Dashboard.sanitize drops any entry whose id is null and keeps
     * the counts as sent.
     */
    public static final class Dimension {
        public String id = "minecraft:overworld";
        public int players;
        public int entities;
        public int chunks;
        public int blockEntities;
    }

    public static final class PlayerRow {
        /**
         * sanitize puts a null id back to this same default.
         */
        public UUID id = new UUID(0, 0);
        public String name = "";
        public String nick = "";
        /** The name decoration of a role, or none. */
        public @Nullable Role.Tag role;
        public boolean online;
        public boolean afk;
        public boolean vanished;
        public boolean muted;
        public boolean banned;
        public boolean frozen;
        /** Wall time the player was last seen. */
        public long lastSeen;
        /** Where they are now, or where they were last seen. */
        public String dimension = "";

        /**
         * Only role is nullable here, and it is repaired through Role.Tag.sanitize only when
         * present.
         */
        public PlayerRow sanitize() {
            if (id == null) id = new UUID(0, 0);
            if (name == null) name = "";
            if (nick == null) nick = "";
            if (dimension == null) dimension = "";
            if (role != null) role.sanitize();
            return this;
        }
    }

    public static final class PlayerPage {
        public List<PlayerRow> rows = new ArrayList<>();
        public int page;
        public int total;

        /**
         * Nulls are removed before the loop, which would otherwise throw when calling sanitize on
         * a null row; page and total are kept as sent.
         */
        public PlayerPage sanitize() {
            if (rows == null) rows = new ArrayList<>();
            rows.removeIf(r -> r == null);
            for (PlayerRow r : rows) r.sanitize();
            return this;
        }
    }

    public static final class PlayerDetail {
        public PlayerRow row = new PlayerRow();
        public long firstSeen;
        public long sessions;
        public long playTicks;
        public long afkTicks;
        /** Where they are now, or where they were last seen. */
        public @Nullable Place place;
        public @Nullable Place death;
        public List<Home> homes = new ArrayList<>();
        public List<Role.Grant> roles = new ArrayList<>();
        public List<Punishment> punishments = new ArrayList<>();
        public List<PlayerRecord.Note> notes = new ArrayList<>();
        public float health;
        public float maxHealth;
        public int food;
        public int level;
        public int ping;
        public String gameMode = "";
        public boolean god;
        public boolean fly;
        public boolean operator;
        /** Whether the admin may act on this player. */
        public boolean mayActOn;

        /**
         * Repairs the nested row first, then place and death only when present, then each list.
         * Nulls are removed and every remaining element is sanitized by its own type. For example,
         * a home whose color is 0x7FFFFFFF comes out as 0xFFFFFF through Home.sanitize.
         */
        public PlayerDetail sanitize() {
            if (row == null) row = new PlayerRow();
            row.sanitize();
            if (place != null) place.sanitize();
            if (death != null) death.sanitize();
            if (homes == null) homes = new ArrayList<>();
            homes.removeIf(h -> h == null);
            for (Home h : homes) h.sanitize();
            if (roles == null) roles = new ArrayList<>();
            roles.removeIf(g -> g == null);
            for (Role.Grant g : roles) g.sanitize();
            if (punishments == null) punishments = new ArrayList<>();
            punishments.removeIf(p -> p == null);
            for (Punishment p : punishments) p.sanitize();
            if (notes == null) notes = new ArrayList<>();
            notes.removeIf(n -> n == null);
            for (PlayerRecord.Note n : notes) n.sanitize();
            if (gameMode == null) gameMode = "";
            return this;
        }
    }

    /** One permission node as the role editor shows it. */
    public static final class NodeInfo {
        public String id = "";
        public int level;
        public boolean number;
        public int defaultNumber;
        public String description = "";
    }

    // ---------- roles ----------

    /** The roles, and the nodes a role can be given. */
    public static final class RoleSet {
        public List<Role> roles = new ArrayList<>();
        public List<NodeInfo> nodes = new ArrayList<>();
        /** How many players hold each role. */
        public List<Integer> holders = new ArrayList<>();
        /** Every role below this level is editable by this admin. */
        public int editableBelow = Integer.MAX_VALUE;
        /** What a permission mod says, or nothing. */
        public String externalPermissions = "";

        /**
         * Nodes with a null id are dropped and a null description becomes empty. holders is only
         * replaced when null, and its elements are kept as sent.
         */
        public RoleSet sanitize() {
            if (roles == null) roles = new ArrayList<>();
            roles.removeIf(r -> r == null);
            for (Role r : roles) r.sanitize();
            if (nodes == null) nodes = new ArrayList<>();
            nodes.removeIf(n -> n == null || n.id == null);
            for (NodeInfo n : nodes) if (n.description == null) n.description = "";
            if (holders == null) holders = new ArrayList<>();
            if (externalPermissions == null) externalPermissions = "";
            return this;
        }
    }

    // ---------- punishments ----------

    public static final class PunishmentRow {
        /**
         * Has no sanitize: PunishmentPage.sanitize fills its player and name and repairs its
         * punishment.
         */
        public UUID player = new UUID(0, 0);
        public String playerName = "";
        public Punishment punishment = new Punishment();
    }

    /** One page of punishments. */
    public static final class PunishmentPage {
        public List<PunishmentRow> rows = new ArrayList<>();
        public int page;
        public int total;

        /**
         * A row without a punishment is dropped rather than given a blank one, while a null player
         * or name is filled in. Every row that survives therefore has a punishment to sanitize.
         */
        public PunishmentPage sanitize() {
            if (rows == null) rows = new ArrayList<>();
            rows.removeIf(r -> r == null || r.punishment == null);
            for (PunishmentRow r : rows) {
                if (r.player == null) r.player = new UUID(0, 0);
                if (r.playerName == null) r.playerName = "";
                r.punishment.sanitize();
            }
            return this;
        }
    }

    // ---------- audit ----------

    /** One administrative action, as the audit log remembers it. */
    public static final class AuditEntry {
        public long at;
        public UUID actor = new UUID(0, 0);
        public String actorName = "";
        public String action = "";
        /**
         * The only field sanitize leaves null; targetName is still filled with empty text when
         * null.
         */
        public @Nullable UUID target;
        public String targetName = "";
        public String detail = "";

        public AuditEntry sanitize() {
            if (actor == null) actor = new UUID(0, 0);
            if (actorName == null) actorName = "";
            if (action == null) action = "";
            if (targetName == null) targetName = "";
            if (detail == null) detail = "";
            return this;
        }
    }

    /** One page of the log. */
    public static final class AuditPage {
        public List<AuditEntry> rows = new ArrayList<>();
        public int page;
        public int total;

        /**
         * Same order as the other pages: nulls are removed before each entry is sanitized.
         */
        public AuditPage sanitize() {
            if (rows == null) rows = new ArrayList<>();
            rows.removeIf(r -> r == null);
            for (AuditEntry e : rows) e.sanitize();
            return this;
        }
    }

    // ---------- world ----------

    /** Day, weather and the rules of a world. */
    public static final class WorldInfo {
        /** One of peaceful, easy, normal or hard. */
        public String difficulty = "normal";
        public boolean difficultyLocked;
        public boolean hardcore;
        public List<DimensionTime> dimensions = new ArrayList<>();
        public List<GameRule> gameRules = new ArrayList<>();

        /**
         * A null difficulty falls back to normal, and nothing checks it against the four named
         * values. Dimensions with a null id are dropped.
         */
        public WorldInfo sanitize() {
            if (difficulty == null) difficulty = "normal";
            if (dimensions == null) dimensions = new ArrayList<>();
            dimensions.removeIf(d -> d == null || d.id == null);
            if (gameRules == null) gameRules = new ArrayList<>();
            gameRules.removeIf(g -> g == null || g.id == null || g.value == null);
            return this;
        }
    }

    /**
     * Has no sanitize: WorldInfo.sanitize drops entries whose id is null; dayTime and the weather
     * flags are primitives and need none.
     */
    public static final class DimensionTime {
        public String id = "minecraft:overworld";
        /** The dimension's time of day. */
        public long dayTime;
        public boolean raining;
        public boolean thundering;
    }

    /**
     * Has no sanitize: WorldInfo.sanitize drops a rule whose id or value is null and leaves
     * nameKey, categoryKey and bool unchecked.
     */
    public static final class GameRule {
        public String id = "";
        /** The translation key of the rule's name. */
        public String nameKey = "";
        public String categoryKey = "";
        public boolean bool;
        /** "true"/"false" for a toggle, a plain number for the rest. */
        public String value = "";
    }

    /**
     * Private constructor: AdminData only groups the nested types and PAGE.
     */
    private AdminData() {
    }
}
