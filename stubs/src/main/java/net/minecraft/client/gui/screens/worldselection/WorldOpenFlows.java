// Stand-in for Minecraft's WorldOpenFlows: opens a world of the saves folder.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Opens the world with that folder name. The stand-in game runs the one world its launcher
     * started and loads no other: the opening is given up, as when loading fails, and
     * {@code onCancel} runs.
     */
    public void openWorld(String levelId, Runnable onCancel) {
        onCancel.run();
    }
}
