// Stand-in for Minecraft's PotionBrewing: the brewing-stand recipes; EMPTY has none.
package net.minecraft.world.item.alchemy;

public class PotionBrewing {
    public static final PotionBrewing EMPTY = new PotionBrewing();

    private PotionBrewing() {
    }
}
