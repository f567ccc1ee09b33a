// Stand-in for Simple Voice Chat's VoiceChatSettingsScreen: the voice chat settings screen, drawing nothing of its own.
package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The voice chat settings screen. */
public class VoiceChatSettingsScreen extends Screen {
    private final Screen parent;

    public VoiceChatSettingsScreen(Screen parent) {
        super(Component.literal("Voice Chat Settings"));
        this.parent = parent;
    }
}
