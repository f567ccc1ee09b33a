// Stand-in for Minecraft's ObjectiveCriteria: here only how an objective's scores are shown.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    /** How the scores are shown: as numbers or as hearts. */
    public enum RenderType {
        INTEGER,
        HEARTS
    }
}
