// Stand-in for Minecraft's Blocks: the vanilla blocks the project names, registered in the block
// registry under their vanilla ids, with the block tags bound once they are all in.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", plain(MapColor.DIRT));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            BlockBehaviour.Properties.of().mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).lightLevel(state -> 15)));
    public static final Block SAND = register("sand", plain(MapColor.SAND));
    public static final Block GRAVEL = register("gravel", plain(MapColor.STONE));
    public static final Block OAK_LEAVES = register("oak_leaves", leaves());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", leaves());
    public static final Block BIRCH_LEAVES = register("birch_leaves", leaves());
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", leaves());
    public static final Block ACACIA_LEAVES = register("acacia_leaves", leaves());
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", leaves());
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", leaves());
    public static final Block SANDSTONE = register("sandstone", plain(MapColor.SAND));
    public static final Block SHORT_GRASS = register("short_grass", plant());
    public static final Block FERN = register("fern", plant());
    public static final Block SPAWNER = register("spawner", new SpawnerBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).noOcclusion()));
    public static final Block FARMLAND = register("farmland", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.6F)));
    public static final Block SNOW_BLOCK = register("snow_block", plain(MapColor.SNOW));
    /** The thin snow layer that lies on the ground. */
    public static final Block SNOW = register("snow", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).noOcclusion()));
    public static final Block CLAY = register("clay", plain(MapColor.CLAY));
    public static final Block VINE = register("vine", new VineBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noOcclusion()));
    public static final Block LILY_PAD = register("lily_pad", plant());
    public static final Block WATER_CAULDRON = register("water_cauldron", plain(MapColor.STONE));
    public static final Block TERRACOTTA = register("terracotta", plain(MapColor.COLOR_ORANGE));
    public static final Block PACKED_ICE = register("packed_ice", plain(MapColor.ICE));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noOcclusion()));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noOcclusion()));
    public static final Block DIRT_PATH = register("dirt_path", plain(MapColor.DIRT));
    public static final Block STRUCTURE_BLOCK = register("structure_block", plain(MapColor.COLOR_LIGHT_GRAY));
    public static final Block JIGSAW = register("jigsaw", plain(MapColor.COLOR_LIGHT_GRAY));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(
            BlockBehaviour.Properties.of().noOcclusion()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(BlockBehaviour.Properties.of().air()));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(BlockBehaviour.Properties.of().air()));
    public static final Block CALCITE = register("calcite", plain(MapColor.TERRACOTTA_WHITE));
    public static final Block POWDER_SNOW = register("powder_snow", plain(MapColor.SNOW));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F)));
    public static final Block COAL_ORE = register("coal_ore", ore(3.0F));
    public static final Block IRON_ORE = register("iron_ore", ore(3.0F));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", ore(4.5F));
    public static final Block OAK_LOG = register("oak_log", wood());
    public static final Block BIRCH_LOG = register("birch_log", wood());
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", wood());
    public static final Block OAK_WOOD = register("oak_wood", wood());
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block POPPY = register("poppy", plant());
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.of()
            .noCollission().instabreak().lightLevel(state -> 14)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.5F).noOcclusion()));
    public static final Block WHEAT = register("wheat", new CropBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak()));
    public static final Block CARROTS = register("carrots", new CarrotBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.PLANT).noCollission().instabreak()));
    // Blocks that hurt whoever stands in or on them (and the portals that carry them off).
    public static final Block CACTUS = register("cactus", plain(MapColor.PLANT));
    public static final Block MAGMA_BLOCK = register("magma_block", plain(MapColor.FIRE));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", plain(MapColor.STONE));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", plant());
    public static final Block WITHER_ROSE = register("wither_rose", plant());
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(BlockBehaviour.Properties.of()
            .noCollission().strength(-1.0F)));
    public static final Block END_PORTAL = register("end_portal", new Block(BlockBehaviour.Properties.of()
            .noCollission().strength(-1.0F, 3600000.0F)));
    public static final Block END_GATEWAY = register("end_gateway", new Block(BlockBehaviour.Properties.of()
            .noCollission().strength(-1.0F, 3600000.0F)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.0F).noOcclusion()));

    static {
        TagLoader.loadAndBind(BuiltInRegistries.BLOCK, "block", BlockTags.ALL);
    }

    private Blocks() {
    }

    private static Block plain(MapColor color) {
        return new Block(BlockBehaviour.Properties.of().mapColor(color));
    }

    /** A small plant: passable, broken at once, standing on the ground. */
    private static Block plant() {
        return new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noOcclusion().noCollission()
                .instabreak());
    }

    private static Block leaves() {
        return new LeavesBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noOcclusion().strength(0.2F));
    }

    /** An ore: hard, and dropping only for a tool strong enough. */
    private static Block ore(float strength) {
        return new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(strength, 3.0F)
                .requiresCorrectToolForDrops());
    }

    private static Block wood() {
        return new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
