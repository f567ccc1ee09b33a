// Stand-in for EMI's ConfigScreen: the viewer's settings screen, returning to its parent.
package dev.emi.emi.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Holds no settings, unlike EMI's screen.
 */
public class ConfigScreen extends Screen {
    private final Screen last;

    public ConfigScreen(Screen last) {
        super(Component.translatable("screen.emi.config"));
        this.last = last;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(last);
    }
}
