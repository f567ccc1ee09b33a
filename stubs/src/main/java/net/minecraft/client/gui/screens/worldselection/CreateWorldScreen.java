// Stand-in for Minecraft's CreateWorldScreen: only its tab header texture, which other tabbed screens borrow.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.resources.ResourceLocation;

public final class CreateWorldScreen {
    public static final ResourceLocation TAB_HEADER_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/tab_header_background.png");

    private CreateWorldScreen() {
    }
}
