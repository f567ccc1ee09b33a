// Stand-in for Forge 47's InputEvent: Key is posted on the game bus for each key going down, repeating or up in the
// game window, after the open screen or the key mappings had it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    protected InputEvent() {}

    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        /** The GLFW key code. */
        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        /** GLFW's press (1), repeat (2) or release (0). */
        public int getAction() {
            return action;
        }

        public int getModifiers() {
            return modifiers;
        }
    }
}
