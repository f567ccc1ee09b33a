// Stand-in for Simple Voice Chat's CreateGroupScreen: the screen that creates a group, drawing nothing of its own.
package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The screen that creates a group. */
public class CreateGroupScreen extends Screen {
    public CreateGroupScreen() {
        super(Component.literal("Create Group"));
    }
}
