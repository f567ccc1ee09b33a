// Stand-in for Minecraft's ConnectScreen: the "connecting to server" screen, made only through its private constructor.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private final Component connectFailedTitle;

    private ConnectScreen(Screen parent, Component connectFailedTitle) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.connectFailedTitle = connectFailedTitle;
    }
}
