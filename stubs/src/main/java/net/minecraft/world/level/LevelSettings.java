// Stand-in for Minecraft's LevelSettings: a world's name, game mode, difficulty, cheats and rules.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
