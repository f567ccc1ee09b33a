// Stand-in for authlib's MinecraftSessionService: looks up a player's profile (with skin) on the session server.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface MinecraftSessionService {
    /** The profile for the id, or null when the session server knows none. */
    @Nullable
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
