// Stand-in for Simple Voice Chat's GroupScreen: the screen of the group the player is in, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.group;

import de.maxhenkel.voicechat.voice.common.ClientGroup;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The screen of the group the player is in. */
public class GroupScreen extends Screen {
    private final ClientGroup group;

    public GroupScreen(ClientGroup group) {
        super(Component.literal("Group"));
        this.group = group;
    }
}
