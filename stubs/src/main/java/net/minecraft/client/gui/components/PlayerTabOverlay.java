// Stand-in for Minecraft's PlayerTabOverlay: the player list shown while the list key is held. The stand-in
// game draws no list of its own; it keeps the header, footer and shown state the game sets.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class PlayerTabOverlay {
    private final Minecraft minecraft;
    @Nullable private Component header;
    @Nullable private Component footer;
    private boolean visible;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A player's name as the list shows it: the server's list name, else the profile's name. */
    public Component getNameForDisplay(PlayerInfo info) {
        return info.getTabListDisplayName() != null ? info.getTabListDisplayName()
                : Component.literal(info.getProfile().getName());
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
