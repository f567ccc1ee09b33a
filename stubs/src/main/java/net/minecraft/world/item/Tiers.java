// Stand-in for Minecraft's Tiers: the vanilla tool materials the project's tools are made of.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public enum Tiers implements Tier {
    /**
     * Only iron here; the game also has wood, stone, gold, diamond and netherite.
     */
    IRON(BlockTags.INCORRECT_FOR_IRON_TOOL, 250);

    private final TagKey<Block> incorrectBlocksForDrops;
    private final int uses;

    Tiers(TagKey<Block> incorrectBlocksForDrops, int uses) {
        this.incorrectBlocksForDrops = incorrectBlocksForDrops;
        this.uses = uses;
    }

    @Override
    public int getUses() {
        return this.uses;
    }

    @Override
    public float getAttackDamageBonus() {
        return switch (this) {
            case IRON -> 2.0F;
        };
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return this.incorrectBlocksForDrops;
    }
}
