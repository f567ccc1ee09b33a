// Stand-in for Minecraft's StatsScreen: the statistics screen over a player's counters.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;

public class StatsScreen extends Screen {
    protected final Screen lastScreen;
    private final StatsCounter stats;

    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.translatable("gui.stats"));
        this.lastScreen = lastScreen;
        this.stats = stats;
    }

    public StatsCounter stats() {
        return stats;
    }

    /** The server's statistics arrived (the game calls this when they do). */
    public void onStatsUpdated() {
    }

    /**
     * Empty here; the game builds the general, item and mob lists.
     */
    public void initLists() {
    }

    public void initButtons() {
    }

    /** Shows one of the screen's lists (general, items, mobs); null shows none. */
    public void setActiveList(@org.jetbrains.annotations.Nullable net.minecraft.client.gui.components.ObjectSelectionList<?> list) {
    }
}
