// Stand-in for Minecraft's ScoreHolder: whoever a score belongs to, known by name.
package net.minecraft.world.scores;

import com.mojang.authlib.GameProfile;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) {
        return () -> name;
    }

    static ScoreHolder fromGameProfile(GameProfile profile) {
        return forNameOnly(profile.getName());
    }
}
