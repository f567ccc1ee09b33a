// Stand-in for Minecraft's Objective: a named score kept on a scoreboard.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /** The title shown above the objective; the stand-in shows its name. */
    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.literal(this.name);
    }
}
