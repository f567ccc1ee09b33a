package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A player's record as the server knows it, beyond who is online.
 *
 * <p>Play time is carried in ticks; converting it is the client's business.
 */
public final class PlayerCard {

    public UUID id = new UUID(0, 0);

    /** The vanilla name. */
    public String name = "";

    /** The nick a player answers to, empty when they have none. */
    public String nick = "";

    /** The roles they carry. */
    public List<Role.Tag> roles = new ArrayList<>();

    /** Whether the player is online. */
    public boolean online;

    /** Whether the player is away. */
    public boolean afk;

    /** When the account first met this server. */
    public long firstSeen;

    /** When the account was last seen. */
    public long lastSeen;

    /** How many sessions this account has had. */
    public long sessions;

    /** In-game ticks spent here. */
    public long playTicks;

    /** The part of that time they spent away. */
    public long afkTicks;

    /** Whether this player's statistics are hidden. */
    public boolean statsHidden;

    /** Repairs a card from the wire. Never throws on missing fields. */
    public PlayerCard sanitize() {
        if (id == null) id = new UUID(0, 0);
        if (name == null) name = "";
        if (nick == null) nick = "";
        if (roles == null) roles = new ArrayList<>();
        // Null tags are dropped and the rest repaired.
        roles.removeIf(r -> r == null);
        for (Role.Tag t : roles) t.sanitize();
        return this;
    }
}
