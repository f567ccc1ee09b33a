// Stand-in for Minecraft's LevelSummary: one world of the saves folder as the world list shows it.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;

public class LevelSummary {
    private final LevelSettings settings;
    private final LevelVersion versionData;
    private final String levelId;
    private final boolean requiresManualConversion;
    private final boolean locked;
    private final boolean experimental;
    private final Path icon;

    public LevelSummary(LevelSettings settings, LevelVersion versionData, String levelId, boolean requiresManualConversion,
                        boolean locked, boolean experimental, Path icon) {
        this.settings = settings;
        this.versionData = versionData;
        this.levelId = levelId;
        this.requiresManualConversion = requiresManualConversion;
        this.locked = locked;
        this.experimental = experimental;
        this.icon = icon;
    }

    public String getLevelName() {
        // An empty name is returned as is in this stub, unlike Minecraft, which then gives the
        // world's folder id.
        return settings.levelName();
    }

    public GameType getGameMode() {
        return settings.gameType();
    }

    public boolean isHardcore() {
        return settings.hardcore();
    }

    public boolean isLocked() {
        return locked;
    }
}
