// Stand-in for Simple Voice Chat's SelectSpeakerScreen: the speaker choice screen, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.audiodevice;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The speaker choice screen. */
public class SelectSpeakerScreen extends Screen {
    private final Screen parent;

    public SelectSpeakerScreen(Screen parent) {
        super(Component.literal("Select Speaker"));
        this.parent = parent;
    }
}
