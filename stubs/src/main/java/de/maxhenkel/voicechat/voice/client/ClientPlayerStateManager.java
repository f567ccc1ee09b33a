// Stand-in for Simple Voice Chat's ClientPlayerStateManager: players' states by id and the local player's group
// (the project fills them by reflection).
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.voice.common.PlayerState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/** The client's view of players' voice chat states. */
public class ClientPlayerStateManager {
    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();
    /** The local player's group, or null for none. */
    private @Nullable UUID group;
}
