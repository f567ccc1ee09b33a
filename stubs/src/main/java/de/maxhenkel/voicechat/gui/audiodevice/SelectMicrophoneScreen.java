// Stand-in for Simple Voice Chat's SelectMicrophoneScreen: the microphone choice screen, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.audiodevice;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The microphone choice screen. */
public class SelectMicrophoneScreen extends Screen {
    private final Screen parent;

    public SelectMicrophoneScreen(Screen parent) {
        super(Component.literal("Select Microphone"));
        this.parent = parent;
    }
}
