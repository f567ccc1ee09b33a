// Stand-in for Simple Voice Chat's VoiceChatScreen: the voice chat menu, drawing nothing of its own.
package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The voice chat menu. */
public class VoiceChatScreen extends Screen {
    public VoiceChatScreen() {
        super(Component.literal("Voice Chat"));
    }
}
