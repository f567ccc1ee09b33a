// Stand-in for Minecraft's ChatComponent: the chat box on the HUD, with the size it is drawn at. The stand-in
// game prints chat to standard output, so the box only keeps its size.
package net.minecraft.client.gui.components;

public class ChatComponent {
    /**
     * Fixed; Minecraft's follows the chat options.
     */
    private int width = 320;
    private int height = 180;

    /** The box's width in GUI pixels. */
    public int getWidth() {
        return width;
    }

    /** The box's height in GUI pixels. */
    public int getHeight() {
        return height;
    }
}
