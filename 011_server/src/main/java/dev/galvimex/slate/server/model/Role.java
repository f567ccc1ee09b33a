package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One rank someone can wear: a name, a colour, a prefix, the permission nodes
 * it allows and denies, and the numbers it sets.
 */
public final class Role {

    public static final int ID_MAX = 24;
    public static final int NAME_MAX = 24;
    public static final int PREFIX_MAX = 16;

    /** What every player is until something says otherwise. */
    public static final String DEFAULT = "default";
    public static final String MODERATOR = "moderator";
    public static final String ADMIN = "admin";

    public String id = "";
    public String name = "";
    /** The role's colour, as rgb. */
    public int color = 0xAAAAAA;
    /** A short tag shown before the name, if any. */
    public String prefix = "";
    /** Higher comes first; the role book is sorted by it. */
    public int priority = 0;

    /** Roles this one inherits from. */
    public List<String> inherits = new ArrayList<>();

    /** Nodes this role grants: {@code a.b.c}, {@code a.b.*} or {@code *}. */
    public List<String> allow = new ArrayList<>();
    /** Nodes this role denies; checked before {@link #allow}. */
    public List<String> deny = new ArrayList<>();

    /** Numeric entitlements, such as homes allowed or warmup and cooldown seconds. */
    public Map<String, Integer> numbers = new LinkedHashMap<>();

    /** The rank everyone holds whether granted or not. */
    public boolean everyone = false;

    /**
     * Not read by anything in this file.
     */
    public boolean operators = false;

    /** One grant of a role to a player. */
    public static final class Grant {
        public String role = "";
        /** When it lapses, ms since the epoch. Zero is forever. */
        public long expiresAt;
        public UUID by = new UUID(0, 0);
        public String byName = "";
        public long at;

        public boolean expired(long now) {
            // Zero never expires; otherwise the grant lapses at exactly expiresAt, not after it.
            return expiresAt > 0 && now >= expiresAt;
        }

        public Grant sanitize() {
            if (role == null) role = "";
            if (by == null) by = new UUID(0, 0);
            if (byName == null) byName = "";
            return this;
        }
    }

    /** A role's look on its own, without its permissions. */
    public static final class Tag {
        public String id = "";
        public String name = "";
        public int color = 0xAAAAAA;
        public String prefix = "";

        public Tag() {}

        public Tag(Role role) {
            this.id = role.id;
            this.name = role.name;
            this.color = role.color;
            this.prefix = role.prefix;
        }

        public Tag sanitize() {
            if (id == null) id = "";
            if (name == null) name = "";
            if (prefix == null) prefix = "";
            // Drops any alpha or higher bits so only 24-bit rgb is kept; 0xFF55C8E8 becomes
            // 0x55C8E8.
            color &= 0xFFFFFF;
            return this;
        }
    }

    public Role() {}

    /** A node pattern: exact, a whole branch (ends in {@code .*}) or everything ({@code *}). */
    public static boolean matches(String pattern, String node) {
        // An empty or null pattern matches nothing, so a blank entry can never grant or deny
        // everything.
        if (pattern == null || pattern.isEmpty()) return false;
        if (pattern.equals("*") || pattern.equals(node)) return true;
        if (pattern.endsWith(".*")) {
            // Keeps the trailing dot: "a.b.*" gives "a.b.", so it matches "a.b.c" but not "a.bc"
            // or "a.b" itself.
            String branch = pattern.substring(0, pattern.length() - 1);
            return node.startsWith(branch);
        }
        return false;
    }

    /** What this role says about a node: denied, granted, or not mentioned. */
    public @Nullable Boolean says(String node) {
        // Deny is checked first, so a node both denied and allowed in one role is denied.
        for (String p : deny) if (matches(p, node)) return false;
        for (String p : allow) if (matches(p, node)) return true;
        return null;
    }

    /** A safe id from a human name: lowercase words joined by underscores. */
    public static String idOf(String name) {
        // Runs of any other character become a single underscore and edge underscores are cut: "
        // Senior Mod! " gives "senior_mod".
        String s = name == null ? "" : name.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        // Cut to ID_MAX after cleaning, so a long name can end in an underscore.
        return s.length() > ID_MAX ? s.substring(0, ID_MAX) : s;
    }

    public Role sanitize() {
        if (id == null) id = "";
        // A blank display name falls back to the id so the role always shows something.
        if (name == null || name.isBlank()) name = id;
        if (prefix == null) prefix = "";
        if (inherits == null) inherits = new ArrayList<>();
        if (allow == null) allow = new ArrayList<>();
        if (deny == null) deny = new ArrayList<>();
        if (numbers == null) numbers = new LinkedHashMap<>();
        // Drops a role naming itself as a parent; longer loops through other roles are not caught
        // here.
        inherits.removeIf(s -> s == null || s.isBlank() || s.equals(id));
        allow.removeIf(s -> s == null || s.isBlank());
        deny.removeIf(s -> s == null || s.isBlank());
        numbers.values().removeIf(v -> v == null);
        color &= 0xFFFFFF;
        return this;
    }
}
