// Stand-in for Minecraft's Team: a group a name is shown with.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Team {
    public abstract MutableComponent getFormattedName(Component name);
}
