// Stand-in for Minecraft's UserBanListEntry: one banned profile, when, by whom, until when and why.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class UserBanListEntry {
    private final GameProfile user;
    private final Date created;
    private final String source;
    @Nullable private final Date expires;
    private final String reason;

    public UserBanListEntry(GameProfile user, Date created, String source, @Nullable Date expires, String reason) {
        this.user = user;
        this.created = created;
        this.source = source;
        this.expires = expires;
        this.reason = reason;
    }

    public GameProfile getUser() {
        return user;
    }

    /** Whether the ban has run out. */
    public boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }
}
