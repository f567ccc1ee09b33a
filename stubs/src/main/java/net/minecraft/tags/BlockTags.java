// Stand-in for Minecraft's BlockTags: the block tags the project names. Their contents are read
// from data/minecraft/tags/block/*.json when the block registry is set up.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** Every tag declared here, for the loader. */
    public static final List<TagKey<Block>> ALL = new ArrayList<>();

    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> LEAVES = create("leaves");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        TagKey<Block> key = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
        ALL.add(key);
        return key;
    }
}
