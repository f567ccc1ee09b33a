// Stand-in for Minecraft's NarratableEntry: a screen element with something to narrate.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    NarrationPriority narrationPriority();

    void updateNarration(NarrationElementOutput output);

    default boolean isActive() {
        return true;
    }

    /** How much an element asks to be narrated. */
    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED
    }
}
