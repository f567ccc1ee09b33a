// Stand-in for Minecraft's CreativeModeTab: one tab of the creative inventory, known by its display name.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;

    public CreativeModeTab(Component displayName) {
        this.displayName = displayName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** Forge 47's (1.20.1) builder of a tab. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builds a tab; the project only asks for one. */
    public static class Builder {
    }
}
