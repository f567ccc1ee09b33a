// Stand-in for Minecraft's KeyboardHandler: records which keys are held and hands key presses, releases
// and typed characters to the open screen, or, with none open, key presses to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The clipboard's text; the stand-in's clipboard is its own, not the desktop's. */
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    /** A key going down ({@code action} 1), repeating (2) or up (0). */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        InputConstants.setHeld(key, action != 0);
        Screen screen = minecraft.screen;
        if (screen == null && minecraft.getOverlay() == null) {
            // In the game, keys go to the key mappings.
            InputConstants.Key pressed = InputConstants.getKey(key, scancode);
            KeyMapping.set(pressed, action != 0);
            if (action == 1) KeyMapping.click(pressed);
        }
        if (screen == null || minecraft.getOverlay() != null) return;
        if (action == 0) {
            screen.keyReleased(key, scancode, modifiers);
        } else {
            screen.keyPressed(key, scancode, modifiers);
        }
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null) return;
        // Code points beyond the basic plane are dropped here; the game hands each of their two
        // surrogate chars to the screen.
        if (Character.charCount(codePoint) == 1) {
            screen.charTyped((char) codePoint, modifiers);
        }
    }
}
