package dev.galvimex.slate.server.permission;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.RoleBook;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.platform.ServerPlatform;
import dev.galvimex.slate.server.service.Actor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * The permission authority: answers "may this player do this?" out of the roles.
 *
 * <p>For each player it keeps a cached <em>resolved set</em> — every role the player holds,
 * inherited ones included, ordered best first — together with the answers already given per node.
 * The cache entry is rebuilt when the player's vanilla level changes, when the grants lapse, or
 * after {@link #changed()}.
 */
public final class RolePerms implements Perms.Resolver {

    /**
     * Rank of an owner, operator or the console, so it outranks every role priority.
     */
    public static final int TOP = Integer.MAX_VALUE;
    /**
     * Rank of a player who holds no role, below every role priority.
     */
    public static final int NONE = Integer.MIN_VALUE;

    /** Everything this reads. */
    public interface Source {
        RoleBook roles();

        ServerRules rules();

        List<String> grants(UUID player);

        /** Until when the player's cached resolution stays valid, in {@link #now()}'s clock. */
        long validUntil(UUID player);

        long now();
    }

    private static final class Cached {
        final int level;
        final long until;
        final List<Role> held;
        final List<Role> order;
        /**
         * Each node is resolved once per cache entry; the entry is dropped as a whole, so answers
         * never outlive the roles they came from.
         */
        final Map<String, Byte> answers = new ConcurrentHashMap<>(); // node -> -1 unknown, 0 deny, 1 allow

        Cached(final int level, final long until, final List<Role> held, final List<Role> order) {
            this.level = level;
            this.until = until;
            this.held = held;
            this.order = order;
        }
    }

    /**
     * Read for every rebuild, so changes in the book or grants show only once the entry is
     * invalidated or lapses.
     */
    private final Source source;
    private final boolean external;
    private final Map<UUID, Cached> cache = new ConcurrentHashMap<>();

    public RolePerms(final Source source, final boolean external) {
        this.source = source;
        this.external = external;
    }

    /** Drops everything. Call on any change to the book that can affect membership. */
    public void changed() {
        this.cache.clear();
    }

    public void changed(final UUID player) {
        this.cache.remove(player);
    }

    // ---- online players ----

    /** Does this player hold the node — online, resolving a foreign plugin first if asked to. */
    public @Nullable Boolean has(final class_3222 player, final String node) {
        // A foreign plugin's answer wins outright; only when it says nothing do the roles decide.
        if (this.external) {
            final Boolean foreign = ServerPlatform.get().externalPermission(player, node);
            if (foreign != null) return foreign;
        }
        return this.decide(player.method_5667(), level(player),
                player.field_13995.method_19466(player.method_7334()), node);
    }

    public @Nullable Integer number(final class_3222 player, final String node) {
        return this.number(player.method_5667(), level(player), node);
    }

    /** Offline holder. The vanilla level is unknown, so it is taken as 0. */
    public @Nullable Boolean hasOffline(final UUID player, final String node) {
        // Not an owner and level 0, so the operator fallback and any node with a positive default
        // level deny.
        return this.hasOffline(player, 0, false, node);
    }

    public @Nullable Boolean hasOffline(final UUID player, final int level, final boolean owner, final String node) {
        final Boolean decided = this.decide(player, level, owner, node);
        if (decided != null) return decided;

        final Perms.Node declared = Perms.node(node);
        // Undeclared and numeric nodes have no yes/no default, so the answer stays unsettled.
        if (declared == null || declared.number()) return null;
        // A default level of 0 or less means the node is granted to everyone.
        if (declared.defaultLevel() <= 0) return true;
        return level >= declared.defaultLevel();
    }

    private static int level(final class_3222 player) {
        return player.field_13995.method_3835(player.method_7334());
    }

    // ---- actors ----

    public boolean may(final Actor actor, final String node, final int fallbackLevel) {
        // The console passes every check before any role or plugin is consulted.
        if (actor.console()) return true;

        Boolean answer = null;
        if (this.external && actor.player() != null) {
            answer = ServerPlatform.get().externalPermission(actor.player(), node);
        }
        if (answer == null) {
            answer = this.decide(actor.id(), actor.level(), actor.owner(), node);
        }
        if (answer != null) return answer;

        // Nothing settled it, so the caller's level decides; a fallback of 0 or less lets everyone
        // through.
        return fallbackLevel <= 0 || actor.level() >= fallbackLevel;
    }

    public boolean may(final Actor actor, final Perms.Node node) {
        return this.may(actor, node.id(), node.defaultLevel());
    }

    public int number(final Actor actor, final Perms.Node node, final int fallback) {
        final Integer n = this.number(actor.id(), actor.level(), node.id());
        return n == null ? fallback : n;
    }

    // ---- resolution ----

    /**
     * Walks the cached rank order and returns the answer of the first role that
     * {@linkplain Role#says says} anything, or falls through to operators-have-everything.
     */
    public @Nullable Boolean decide(final UUID player, final int level, final boolean owner, final String node) {
        final Cached c = this.cached(player, level);
        Byte known = c.answers.get(node);
        if (known == null) {
            // -1 is also stored, so a node no role mentions is not walked again for this entry.
            byte answer = -1;
            for (final Role role : c.order) {
                final Boolean says = role.says(node);
                if (says != null) {
                    answer = (byte) (says ? 1 : 0);
                    break;
                }
            }
            // Races between threads only repeat the same walk over an immutable order, so the last
            // put stores the same value.
            c.answers.put(node, known = answer);
        }
        if (known >= 0) return known == 1;
        // A role's explicit deny has already returned above, so operators-have-everything never
        // overrides a role's answer.
        if (!(owner || level >= 4) || !this.source.rules().operatorsHaveEverything) return null;
        return true;
    }

    public @Nullable Integer number(final UUID player, final int level, final String node) {
        // Best-first order means the highest-priority role, or one it inherits, sets the number.
        for (final Role role : this.cached(player, level).order) {
            final Integer n = role.numbers.get(node);
            if (n != null) return n;
        }
        return null;
    }

    /** The roles the player actually holds — inherited ones do not show. */
    public List<Role> held(final UUID player, final int level) {
        return new ArrayList<>(this.cached(player, level).held);
    }

    /** Best priority held, or {@link #TOP} for an owner / op, {@link #NONE} for nobody. */
    public int rank(final UUID player, final int level, final boolean owner) {
        // Level 4 counts as the top rank even without holding any role.
        if (owner || level >= 4) return TOP;
        final List<Role> held = this.cached(player, level).held;
        // held is sorted best first, so index 0 carries the highest priority.
        return held.isEmpty() ? NONE : held.get(0).priority;
    }

    public int rank(final Actor actor) {
        return actor.console() ? TOP : this.rank(actor.id(), actor.level(), actor.owner());
    }

    /** Is {@code actor} strictly above rank {@code other}? The console always is. */
    public boolean outranks(final Actor actor, final int other) {
        return actor.console() || this.rank(actor) > other;
    }

    private Cached cached(final UUID player, final int level) {
        final long now = this.source.now();
        Cached c = this.cache.get(player);
        // The level is part of the key, so an op or deop rebuilds the entry even before it
        // expires.
        if (c != null && c.level == level && now < c.until) return c;

        final RoleBook book = this.source.roles();
        final List<String> grants = this.source.grants(player);

        final List<Role> held = new ArrayList<>();
        for (final Role role : book.roles) {
            // Level 2 and above receives roles marked for operators, matching Actor.operator().
            if (role.everyone || (role.operators && level >= 2) || grants.contains(role.id)) {
                held.add(role);
            }
        }
        // Highest priority first; the sort is stable, so equal priorities keep the book's order.
        held.sort(Comparator.comparingInt((Role r) -> r.priority).reversed());

        // Two extra slots leave room for a few inherited roles beyond the held ones.
        final List<Role> order = new ArrayList<>(held.size() + 2);
        final Set<String> seen = new HashSet<>();
        for (final Role role : held) visit(book, role, order, seen);

        // Copies are immutable, so readers can walk them while other threads rebuild.
        c = new Cached(level, this.source.validUntil(player), List.copyOf(held), List.copyOf(order));
        this.cache.put(player, c);
        return c;
    }

    /** Depth-first through {@code inherits} — a role not held can still contribute. */
    private static void visit(final RoleBook book, final Role role, final List<Role> order, final Set<String> seen) {
        // The seen set stops inheritance cycles and keeps each role at its first, best position.
        if (!seen.add(role.id)) return;
        order.add(role);
        for (final String id : role.inherits) {
            final Role inherited = book.get(id);
            // Ids with no matching role in the book are skipped.
            if (inherited != null) visit(book, inherited, order, seen);
        }
    }

    /** {@code role} followed by every role it inherits, depth-first. */
    public static List<Role> withInherited(final RoleBook book, final Role role) {
        final List<Role> order = new ArrayList<>();
        visit(book, role, order, new HashSet<>());
        return order;
    }
}
