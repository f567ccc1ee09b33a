// Stand-in for Simple Voice Chat's ClientGroupManager: the groups the client knows, by id (the project fills the map by reflection).
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.voice.common.ClientGroup;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The client's groups. */
public class ClientGroupManager {
    private final Map<UUID, ClientGroup> groups = new ConcurrentHashMap<>();
}
