package dev.galvimex.slate.server.api;

import dev.galvimex.slate.core.event.Event;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.Warp;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * The read/command point between the server bundle and the other feature surfaces.
 *
 * <p>A {@link Backend} is installed while the server feature runs. Without one every accessor
 * here returns a safe default ({@code false}, empty, {@code null} or 0), so callers can use
 * them freely and simply find nothing.
 */
public final class ServerApi {
    /** Why a teleport happened. */
    public enum Cause { HOME, WARP, SPAWN, BACK, REQUEST, RANDOM, POSITION, STAFF, OTHER }

    /** The server services behind this API. */
    public interface Backend {
        List<Home> homes(UUID player);

        List<Warp> warps();

        @Nullable
        Warp warp(String name);

        Place spawn();

        boolean teleport(class_3222 player, Place place, Cause cause);

        boolean afk(UUID player);

        boolean vanished(UUID player);

        /** The active punishment of {@code kind}, or {@code null}. */
        @Nullable
        Punishment active(UUID player, Punishment.Kind kind);

        /** The staff roles of a player; the first one is taken as the player's role. */
        List<Role.Tag> roles(UUID player);

        /** The nickname a player set, or {@code null} when there is none. */
        @Nullable
        String nick(UUID player);

        /** A number stored against a player under {@code key}. */
        long extra(UUID player, String key);

        /**
         * Append one entry to the staff audit log. {@code actor} and {@code target} may be
         * {@code null}.
         */
        void audit(@Nullable class_3222 actor, String action,
                   @Nullable UUID target, String targetName, String detail);
    }

    /** Someone went afk (or came back). */
    @FunctionalInterface
    public interface AfkListener {
        void changed(class_3222 player, boolean afk);
    }

    /** Someone was teleported. */
    @FunctionalInterface
    public interface TeleportListener {
        void teleported(class_3222 player, Place from, Place to, Cause cause);
    }

    /** A punishment was issued ({@code active = true}) or lifted. */
    @FunctionalInterface
    public interface PunishmentListener {
        void changed(UUID player, Punishment punishment, boolean active);
    }

    public static final Event<AfkListener> AFK_CHANGED = new Event<>("SERVER_AFK_CHANGED");
    public static final Event<TeleportListener> TELEPORTED = new Event<>("SERVER_TELEPORTED");
    public static final Event<PunishmentListener> PUNISHMENT_CHANGED = new Event<>("SERVER_PUNISHMENT_CHANGED");
    /** Roles or assignments of a player changed. */
    public static final Event<Consumer<UUID>> PERMISSIONS_CHANGED = new Event<>("SERVER_PERMISSIONS_CHANGED");

    /** {@code volatile}: installed and read from different threads. */
    @Nullable
    private static volatile Backend backend;

    /**
     * Passing null uninstalls the backend; from then on every accessor falls back to its default.
     */
    public static void install(@Nullable Backend b) { backend = b; }

    /** True while a backend is installed. */
    public static boolean running() { return backend != null; }

    public static List<Home> homes(UUID player) {
        // Read the field once into a local so a concurrent install(null) between the check and the
        // call cannot leave a null backend to dereference.
        Backend b = backend;
        return b == null ? List.of() : b.homes(player);
    }

    public static List<Warp> warps() {
        Backend b = backend;
        return b == null ? List.of() : b.warps();
    }

    @Nullable
    public static Warp warp(String name) {
        Backend b = backend;
        return b == null ? null : b.warp(name);
    }

    @Nullable
    public static Place spawn() {
        Backend b = backend;
        // Unlike the backend's spawn(), this can return null when no backend is installed.
        return b == null ? null : b.spawn();
    }

    public static boolean teleport(class_3222 player, Place place, Cause cause) {
        Backend b = backend;
        // Without a backend no teleport happens and false is returned, just as for a refused
        // teleport.
        return b != null && b.teleport(player, place, cause);
    }

    public static boolean afk(UUID player) {
        Backend b = backend;
        return b != null && b.afk(player);
    }

    public static boolean vanished(UUID player) {
        Backend b = backend;
        return b != null && b.vanished(player);
    }

    public static boolean muted(UUID player) {
        Backend b = backend;
        // Muted means the backend reports an active MUTE punishment; without a backend nobody is
        // muted.
        return b != null && b.active(player, Punishment.Kind.MUTE) != null;
    }

    public static boolean frozen(UUID player) {
        Backend b = backend;
        // Frozen is the same check against the FREEZE kind.
        return b != null && b.active(player, Punishment.Kind.FREEZE) != null;
    }

    /** A player's roles; empty when there are none. */
    public static List<Role.Tag> roles(UUID player) {
        Backend b = backend;
        return b == null ? List.of() : b.roles(player);
    }

    /** The player's first role, or null when they have none. */
    @Nullable
    public static Role.Tag role(UUID player) {
        // Goes through roles() so the no-backend case yields an empty list and so null here.
        List<Role.Tag> list = roles(player);
        return list.isEmpty() ? null : list.get(0);
    }

    @Nullable
    public static String nick(UUID player) {
        Backend b = backend;
        return b == null ? null : b.nick(player);
    }

    public static long extra(UUID player, String key) {
        Backend b = backend;
        // 0 is also what a caller gets with no backend, so it cannot tell an unset value from a
        // missing backend.
        return b == null ? 0 : b.extra(player, key);
    }

    /** Record a staff action in the audit log; does nothing without a backend. */
    public static void audit(@Nullable class_3222 actor, String action,
                             @Nullable UUID target, String targetName, String detail) {
        Backend b = backend;
        if (b != null) b.audit(actor, action, target, targetName, detail);
    }

    private ServerApi() {}
}
