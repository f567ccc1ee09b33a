// Stand-in for Simple Voice Chat's JoinGroupScreen: the group list to join from, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.group;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The group list to join from. */
public class JoinGroupScreen extends Screen {
    public JoinGroupScreen() {
        super(Component.literal("Join Group"));
    }
}
