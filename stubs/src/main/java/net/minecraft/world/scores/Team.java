// Stand-in for Minecraft's Team: a group a name is shown with.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Team {
    public abstract MutableComponent getFormattedName(Component name);

    /** Whether the other team is this one. */
    public boolean isAlliedTo(@org.jetbrains.annotations.Nullable Team other) {
        return other == this;
    }

    /** Who sees the name tags of the team's members. */
    public enum Visibility {
        ALWAYS,
        NEVER,
        HIDE_FOR_OTHER_TEAMS,
        HIDE_FOR_OWN_TEAM
    }
}
