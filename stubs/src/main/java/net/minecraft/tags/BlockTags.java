// Stand-in for Minecraft's BlockTags: the block tags the project names. Their contents are read
// from data/minecraft/tags/block/*.json when the block registry is set up.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Holds only some of the game's block tags, and records each in ALL, a list the game's BlockTags
 * does not have; ALL must stay declared above the tag fields, since create adds to it while they
 * are initialised.
 */
public final class BlockTags {
    /** Every tag declared here, for the loader. */
    public static final List<TagKey<Block>> ALL = new ArrayList<>();

    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<Block> IRON_ORES = create("iron_ores");
    public static final TagKey<Block> COAL_ORES = create("coal_ores");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable/hoe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> CAMPFIRES = create("campfires");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        TagKey<Block> key = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
        ALL.add(key);
        return key;
    }
}
