// Stand-in for Minecraft's PlayerScoreEntry: one holder's score in an objective, and whether it is hidden.
package net.minecraft.world.scores;

public record PlayerScoreEntry(String owner, int value, boolean hidden) {
    /** The holder's name as shown. */
    public net.minecraft.network.chat.Component ownerName() {
        return net.minecraft.network.chat.Component.literal(this.owner);
    }

    public boolean isHidden() {
        return this.hidden;
    }
}
