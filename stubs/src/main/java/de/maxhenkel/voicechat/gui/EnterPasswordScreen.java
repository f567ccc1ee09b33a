// Stand-in for Simple Voice Chat's EnterPasswordScreen: the screen that asks for a group's password, drawing nothing of its own.
package de.maxhenkel.voicechat.gui;

import de.maxhenkel.voicechat.voice.common.ClientGroup;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The screen that asks for a group's password. */
public class EnterPasswordScreen extends Screen {
    private final ClientGroup group;

    public EnterPasswordScreen(ClientGroup group) {
        super(Component.literal("Enter Password"));
        this.group = group;
    }
}
