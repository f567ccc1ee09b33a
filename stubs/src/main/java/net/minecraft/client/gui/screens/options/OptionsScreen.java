// Stand-in for Minecraft's OptionsScreen: the options screen, which goes back to the screen it was opened from.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    protected final Screen lastScreen;

    public OptionsScreen(Screen lastScreen) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(lastScreen);
    }
}
