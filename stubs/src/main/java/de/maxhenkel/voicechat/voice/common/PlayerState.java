// Stand-in for Simple Voice Chat's PlayerState: a player's voice chat state as the client knows it.
package de.maxhenkel.voicechat.voice.common;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** One player's voice chat state. */
public class PlayerState {
    private final UUID uuid;
    private final String name;
    private final boolean disabled;
    private final boolean disconnected;
    private @Nullable UUID group;

    public PlayerState(UUID uuid, String name, boolean disabled, boolean disconnected) {
        this.uuid = uuid;
        this.name = name;
        this.disabled = disabled;
        this.disconnected = disconnected;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** The group the player is in, or null for none. */
    public void setGroup(@Nullable UUID group) {
        this.group = group;
    }
}
