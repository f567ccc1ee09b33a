// Stand-in for Simple Voice Chat's AdjustVolumesScreen: the per-player volume screen, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.volume;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The per-player volume screen. */
public class AdjustVolumesScreen extends Screen {
    public AdjustVolumesScreen() {
        super(Component.literal("Adjust Volumes"));
    }
}
