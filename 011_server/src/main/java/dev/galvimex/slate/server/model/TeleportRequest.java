package dev.galvimex.slate.server.model;

import java.util.UUID;

/** A request to teleport, waiting on an answer. */
public final class TeleportRequest {
    public UUID player = new UUID(0, 0);
    public String name = "";
    /** True for a request received, false for one sent. */
    public boolean incoming;
    /**
     * A flag on the request; nothing in this class reads it.
     */
    public boolean here;
    /** Ms since the epoch. */
    public long expiresAt;

    public TeleportRequest sanitize() {
        // Only nulls are repaired; an expiresAt in the past is left for the caller to handle.
        if (player == null) player = new UUID(0, 0);
        if (name == null) name = "";
        return this;
    }
}
