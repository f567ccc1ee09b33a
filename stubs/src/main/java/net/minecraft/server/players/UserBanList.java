// Stand-in for Minecraft's UserBanList: the server's list of banned profiles, by id.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps bans only in memory, unlike the game's list, which also saves them to a file; an expired
 * ban is dropped when it is looked up.
 */
public class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public void add(UserBanListEntry entry) {
        entries.put(entry.getUser().getId(), entry);
    }

    @Nullable
    public UserBanListEntry get(GameProfile profile) {
        UserBanListEntry entry = entries.get(profile.getId());
        if (entry != null && entry.hasExpired()) {
            entries.remove(profile.getId());
            return null;
        }
        return entry;
    }

    public boolean isBanned(GameProfile profile) {
        return get(profile) != null;
    }

    public void remove(GameProfile profile) {
        entries.remove(profile.getId());
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
