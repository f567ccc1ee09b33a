// Stand-in for Minecraft's AdvancementsScreen: the advancement tabs, and the screen to go back to.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;
    private final Screen lastScreen;

    /**
     * This stub never builds tabs or listens to the advancements, unlike the game, whose init does
     * both.
     */
    public AdvancementsScreen(ClientAdvancements advancements, Screen lastScreen) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
        this.lastScreen = lastScreen;
    }

    public AdvancementsScreen(ClientAdvancements advancements) {
        this(advancements, null);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.lastScreen);
    }
}
