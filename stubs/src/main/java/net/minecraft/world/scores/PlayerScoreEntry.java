// Stand-in for Minecraft's PlayerScoreEntry: one holder's score in an objective, and whether it is hidden.
package net.minecraft.world.scores;

public record PlayerScoreEntry(String owner, int value, boolean hidden) {
    public boolean isHidden() {
        return this.hidden;
    }
}
