package dev.galvimex.slate.server.model;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** One online player as every client reads it. */
public final class OnlinePlayer {

    public UUID id = new UUID(0, 0);

    /** The vanilla name. */
    public String name = "";

    /** The nick. Empty when none is set. */
    public String nick = "";

    /** The name decoration, when roles are on display. */
    public @Nullable Role.Tag role;

    /** Whether the player is away. */
    public boolean afk;

    public boolean vanished;

    /** Whether teleport requests reach this player right now. */
    public boolean acceptsRequests = true;

    /** When the player joined. */
    public long joinedAt;

    /** What the player calls themselves, the nick first. Presentation only. */
    public String shownName() {
        // An empty nick counts as none, so the vanilla name shows.
        return nick != null && !nick.isEmpty() ? nick : name;
    }

    /** Repairs a row from the wire. Never throws on missing fields. */
    public OnlinePlayer sanitize() {
        if (id == null) id = new UUID(0, 0);
        if (name == null) name = "";
        if (nick == null) nick = "";
        if (role != null) role.sanitize();
        return this;
    }
}
