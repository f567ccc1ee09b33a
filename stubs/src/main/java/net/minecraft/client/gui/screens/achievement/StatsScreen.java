// Stand-in for Minecraft's StatsScreen: the statistics screen over a player's counters.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;

public class StatsScreen extends Screen {
    private final Screen lastScreen;
    private final StatsCounter stats;

    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.translatable("gui.stats"));
        this.lastScreen = lastScreen;
        this.stats = stats;
    }

    public StatsCounter stats() {
        return stats;
    }
}
