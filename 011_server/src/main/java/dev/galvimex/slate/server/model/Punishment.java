package dev.galvimex.slate.server.model;

import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One punishment given to a player: what kind, why, by whom, until when, and
 * whether it was lifted.
 */
public final class Punishment {

    /**
     * Stored and parsed by name, so renaming a constant breaks saved punishments.
     */
    public enum Kind {
        MUTE, BAN, WARN, KICK, FREEZE;

        /** Mutes, bans and freezes last; warnings and kicks are over the moment they land. */
        public boolean lasts() {
            // Only these three can be active; see active(), which returns false for any other
            // kind.
            return this == MUTE || this == BAN || this == FREEZE;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Case-insensitive and trims, so " ban " parses as BAN; any unknown text gives null rather
         * than throwing.
         */
        public static @Nullable Kind parse(@Nullable String s) {
            if (s == null) return null;
            try {
                return valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public static final int REASON_MAX = 160;

    public String id = "";
    public Kind kind = Kind.WARN;
    public String reason = "";
    /** Who gave it. */
    public UUID by = new UUID(0, 0);
    public String byName = "";
    public long at;
    /** Zero is forever. */
    public long expiresAt;
    /** Set when the punishment is lifted; a lifted punishment is no longer active. */
    public long liftedAt;
    public String liftedByName = "";

    public boolean active(long now) {
        // A null kind is inactive here even though sanitize would turn it into WARN.
        return kind != null && kind.lasts() && liftedAt == 0 && (expiresAt == 0 || now < expiresAt);
    }

    public Punishment sanitize() {
        if (id == null) id = "";
        // A missing kind falls back to WARN, which never lasts, so a damaged record cannot leave a
        // player banned.
        if (kind == null) kind = Kind.WARN;
        if (reason == null) reason = "";
        if (by == null) by = new UUID(0, 0);
        if (byName == null) byName = "";
        if (liftedByName == null) liftedByName = "";
        return this;
    }
}
