// Stand-in for Simple Voice Chat's ClientGroup: a group as the client knows it.
package de.maxhenkel.voicechat.voice.common;

import de.maxhenkel.voicechat.api.Group;

import java.util.UUID;

/** A group on the client. */
public class ClientGroup {
    private final UUID id;
    private final String name;
    private final boolean hasPassword;
    private final boolean persistent;
    private final boolean hidden;
    private final Group.Type type;

    public ClientGroup(UUID id, String name, boolean hasPassword, boolean persistent, boolean hidden, Group.Type type) {
        this.id = id;
        this.name = name;
        this.hasPassword = hasPassword;
        this.persistent = persistent;
        this.hidden = hidden;
        this.type = type;
    }

    public UUID getId() {
        return id;
    }
}
