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
    /**
     * Minecraft's air is also replaceable and drops no loot; only no collision and air are set
     * here.
     */
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().noCollission().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * No snowy property here, which Minecraft's grass block has.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", plain(MapColor.DIRT));
    /**
     * Minecraft's liquids are also replaceable, have no collision, strength 100 and no loot; here
     * only a map colour is set, plus light 15 for lava.
     */
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            BlockBehaviour.Properties.of().mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).lightLevel(state -> 15)));
    /**
     * Sand and gravel are plain blocks here, not of Minecraft's falling-block class.
     */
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
    /**
     * No moisture property here; Minecraft's farmland carries moisture 0 to 7.
     */
    public static final Block FARMLAND = register("farmland", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.DIRT).strength(0.6F)));
    public static final Block SNOW_BLOCK = register("snow_block", plain(MapColor.SNOW));
    /** The thin snow layer that lies on the ground. */
    public static final Block SNOW = register("snow", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).noOcclusion()));
    public static final Block CLAY = register("clay", plain(MapColor.CLAY));
    /**
     * Lacks the no-collision, random-tick and 0.2 strength settings Minecraft gives vines.
     */
    public static final Block VINE = register("vine", new VineBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noOcclusion()));
    public static final Block LILY_PAD = register("lily_pad", plant());
    /**
     * A plain block here, without the water level 1 to 3 of Minecraft's layered cauldron.
     */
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
    public static final Block VOID_AIR = register("void_air", new AirBlock(BlockBehaviour.Properties.of().noCollission().air()));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(BlockBehaviour.Properties.of().noCollission().air()));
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
    /**
     * A plain block with light 14, not Minecraft's torch class.
     */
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
    /**
     * Cactus, magma, dripstone, berry bush and wither rose are plain blocks or bushes here rather
     * than Minecraft's own classes, and magma gives no light where Minecraft's gives 3.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", plain(MapColor.FIRE));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", plain(MapColor.STONE));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", plant());
    public static final Block WITHER_ROSE = register("wither_rose", plant());
    /**
     * No light here; Minecraft's nether portal gives 11.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", new NetherPortalBlock(BlockBehaviour.Properties.of()
            .noCollission().strength(-1.0F)));
    /**
     * End portal and gateway are plain blocks here, without the light 15 Minecraft gives both.
     */
    public static final Block END_PORTAL = register("end_portal", new Block(BlockBehaviour.Properties.of()
            .noCollission().strength(-1.0F, 3600000.0F)));
    public static final Block END_GATEWAY = register("end_gateway", new Block(BlockBehaviour.Properties.of()
            .noCollission().strength(-1.0F, 3600000.0F)));
    /**
     * No light set; a lit campfire gives 15 in Minecraft.
     */
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD).strength(2.0F).noOcclusion()));

    // Blocks the quest book's floating islands are built from.
    public static final Block ALLIUM = register("allium", plant());
    /**
     * Most blocks from here on share MapColor.STONE or the plant or wood look and get no state
     * properties, unlike Minecraft, where for example blue concrete maps blue, obsidian has
     * strength 50, and slabs, walls and fences carry shape properties.
     */
    public static final Block AMETHYST_BLOCK = register("amethyst_block", plain(MapColor.STONE));
    /**
     * Minecraft's cluster gives light 5 and the small, medium and large buds 1, 2 and 4; none of
     * them do here.
     */
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", plain(MapColor.STONE));
    public static final Block ANDESITE = register("andesite", plain(MapColor.STONE));
    public static final Block ANVIL = register("anvil", plain(MapColor.STONE));
    public static final Block AZURE_BLUET = register("azure_bluet", plant());
    public static final Block BARREL = register("barrel", wood());
    public static final Block BASALT = register("basalt", plain(MapColor.STONE));
    public static final Block BEETROOTS = register("beetroots", plant());
    public static final Block BIRCH_PLANKS = register("birch_planks", wood());
    public static final Block BLAST_FURNACE = register("blast_furnace", plain(MapColor.STONE));
    public static final Block BLUE_CONCRETE = register("blue_concrete", plain(MapColor.STONE));
    public static final Block BOOKSHELF = register("bookshelf", wood());
    public static final Block BRAIN_CORAL = register("brain_coral", plant());
    public static final Block BRAIN_CORAL_BLOCK = register("brain_coral_block", plain(MapColor.STONE));
    public static final Block BROWN_CARPET = register("brown_carpet", plain(MapColor.STONE));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", plant());
    public static final Block BUBBLE_CORAL = register("bubble_coral", plant());
    public static final Block BUBBLE_CORAL_BLOCK = register("bubble_coral_block", plain(MapColor.STONE));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", plain(MapColor.STONE));
    public static final Block CANDLE = register("candle", plain(MapColor.STONE));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", wood());
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", plain(MapColor.STONE));
    public static final Block CAULDRON = register("cauldron", plain(MapColor.STONE));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", wood());
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", plain(MapColor.STONE));
    public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone", plain(MapColor.STONE));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", plain(MapColor.STONE));
    public static final Block CHISELED_TUFF = register("chiseled_tuff", plain(MapColor.STONE));
    public static final Block CHISELED_TUFF_BRICKS = register("chiseled_tuff_bricks", plain(MapColor.STONE));
    public static final Block CHORUS_FLOWER = register("chorus_flower", plain(MapColor.STONE));
    public static final Block CHORUS_PLANT = register("chorus_plant", plain(MapColor.STONE));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", plain(MapColor.STONE));
    public static final Block COBBLESTONE = register("cobblestone", plain(MapColor.STONE));
    public static final Block COMPOSTER = register("composter", wood());
    public static final Block COPPER_BLOCK = register("copper_block", plain(MapColor.STONE));
    public static final Block COPPER_ORE = register("copper_ore", plain(MapColor.STONE));
    public static final Block CORNFLOWER = register("cornflower", plant());
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", plain(MapColor.STONE));
    /**
     * Strength 2.0 here; Minecraft's crafting table has 2.5.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F)));
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", plant());
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", plain(MapColor.STONE));
    public static final Block CRIMSON_ROOTS = register("crimson_roots", plant());
    public static final Block CRIMSON_STEM = register("crimson_stem", wood());
    /**
     * No light; Minecraft's crying obsidian gives 10.
     */
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", plain(MapColor.STONE));
    public static final Block CUT_SANDSTONE = register("cut_sandstone", plain(MapColor.STONE));
    public static final Block DANDELION = register("dandelion", plant());
    public static final Block DARK_PRISMARINE = register("dark_prismarine", plain(MapColor.STONE));
    public static final Block DEAD_BUSH = register("dead_bush", plant());
    public static final Block DEEPSLATE = register("deepslate", plain(MapColor.STONE));
    /**
     * Built by plain(), so unlike ore() these deepslate ores need no tool and set no strength,
     * where Minecraft gives them 4.5 and 3.
     */
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", plain(MapColor.STONE));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", plain(MapColor.STONE));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", plain(MapColor.STONE));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", plain(MapColor.STONE));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", plain(MapColor.STONE));
    public static final Block DIORITE_WALL = register("diorite_wall", plain(MapColor.STONE));
    public static final Block END_ROD = register("end_rod", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 14)));
    public static final Block END_STONE = register("end_stone", plain(MapColor.STONE));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", plain(MapColor.STONE));
    public static final Block END_STONE_BRICK_WALL = register("end_stone_brick_wall", plain(MapColor.STONE));
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 15)));
    public static final Block FIRE_CORAL = register("fire_coral", plant());
    public static final Block FIRE_CORAL_BLOCK = register("fire_coral_block", plain(MapColor.STONE));
    public static final Block FLETCHING_TABLE = register("fletching_table", wood());
    public static final Block FURNACE = register("furnace", plain(MapColor.STONE));
    public static final Block GLOWSTONE = register("glowstone", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 15)));
    public static final Block GLOW_LICHEN = register("glow_lichen", plant());
    public static final Block GOLD_BLOCK = register("gold_block", plain(MapColor.STONE));
    public static final Block GRINDSTONE = register("grindstone", plain(MapColor.STONE));
    public static final Block HANGING_ROOTS = register("hanging_roots", plant());
    public static final Block HAY_BLOCK = register("hay_block", plain(MapColor.STONE));
    public static final Block HORN_CORAL = register("horn_coral", plant());
    public static final Block HORN_CORAL_BLOCK = register("horn_coral_block", plain(MapColor.STONE));
    public static final Block KELP = register("kelp", plant());
    public static final Block KELP_PLANT = register("kelp_plant", plant());
    public static final Block LANTERN = register("lantern", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 15)));
    public static final Block LAPIS_BLOCK = register("lapis_block", plain(MapColor.STONE));
    public static final Block LARGE_AMETHYST_BUD = register("large_amethyst_bud", plain(MapColor.STONE));
    public static final Block LECTERN = register("lectern", wood());
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete", plain(MapColor.STONE));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", plain(MapColor.STONE));
    public static final Block LOOM = register("loom", wood());
    public static final Block MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud", plain(MapColor.STONE));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", plain(MapColor.STONE));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", plain(MapColor.STONE));
    public static final Block MOSS_CARPET = register("moss_carpet", plain(MapColor.STONE));
    public static final Block NETHERRACK = register("netherrack", plain(MapColor.STONE));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", plain(MapColor.STONE));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", plain(MapColor.STONE));
    public static final Block NETHER_SPROUTS = register("nether_sprouts", plant());
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", plain(MapColor.STONE));
    public static final Block OAK_FENCE = register("oak_fence", wood());
    public static final Block OBSIDIAN = register("obsidian", plain(MapColor.STONE));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", plant());
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 15)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", plain(MapColor.STONE));
    public static final Block POLISHED_BASALT = register("polished_basalt", plain(MapColor.STONE));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", plain(MapColor.STONE));
    // The portal terrace of the loading scenes.
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", plain(MapColor.STONE));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", plain(MapColor.STONE));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", plain(MapColor.STONE));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", plain(MapColor.STONE));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", plain(MapColor.STONE));
    public static final Block POLISHED_DIORITE = register("polished_diorite", plain(MapColor.STONE));
    public static final Block POLISHED_DIORITE_SLAB = register("polished_diorite_slab", plain(MapColor.STONE));
    public static final Block POLISHED_TUFF = register("polished_tuff", plain(MapColor.STONE));
    public static final Block POLISHED_TUFF_SLAB = register("polished_tuff_slab", plain(MapColor.STONE));
    public static final Block POTATOES = register("potatoes", plant());
    public static final Block PRISMARINE = register("prismarine", plain(MapColor.STONE));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", plain(MapColor.STONE));
    public static final Block PRISMARINE_BRICK_SLAB = register("prismarine_brick_slab", plain(MapColor.STONE));
    public static final Block PRISMARINE_WALL = register("prismarine_wall", plain(MapColor.STONE));
    public static final Block PURPLE_CARPET = register("purple_carpet", plain(MapColor.STONE));
    public static final Block PURPUR_BLOCK = register("purpur_block", plain(MapColor.STONE));
    public static final Block PURPUR_PILLAR = register("purpur_pillar", plain(MapColor.STONE));
    public static final Block PURPUR_SLAB = register("purpur_slab", plain(MapColor.STONE));
    public static final Block QUARTZ_BLOCK = register("quartz_block", plain(MapColor.STONE));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", plain(MapColor.STONE));
    public static final Block QUARTZ_SLAB = register("quartz_slab", plain(MapColor.STONE));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", plain(MapColor.STONE));
    public static final Block RED_CANDLE = register("red_candle", plain(MapColor.STONE));
    public static final Block RED_CARPET = register("red_carpet", plain(MapColor.STONE));
    public static final Block ROOTED_DIRT = register("rooted_dirt", plain(MapColor.STONE));
    public static final Block SANDSTONE_WALL = register("sandstone_wall", plain(MapColor.STONE));
    public static final Block SEAGRASS = register("seagrass", plant());
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 15)));
    public static final Block SEA_PICKLE = register("sea_pickle", plain(MapColor.STONE));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 15)));
    public static final Block SMALL_AMETHYST_BUD = register("small_amethyst_bud", plain(MapColor.STONE));
    public static final Block SMITHING_TABLE = register("smithing_table", wood());
    public static final Block SMOOTH_BASALT = register("smooth_basalt", plain(MapColor.STONE));
    public static final Block SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", plain(MapColor.STONE));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", plain(MapColor.STONE));
    public static final Block SMOOTH_SANDSTONE_SLAB = register("smooth_sandstone_slab", plain(MapColor.STONE));
    public static final Block SMOOTH_STONE = register("smooth_stone", plain(MapColor.STONE));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", plain(MapColor.STONE));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(BlockBehaviour.Properties.of().noOcclusion().lightLevel(state -> 10)));
    public static final Block SOUL_SOIL = register("soul_soil", plain(MapColor.STONE));
    public static final Block SPRUCE_FENCE = register("spruce_fence", wood());
    public static final Block SPRUCE_PLANKS = register("spruce_planks", wood());
    public static final Block SPRUCE_SLAB = register("spruce_slab", wood());
    public static final Block STONECUTTER = register("stonecutter", plain(MapColor.STONE));
    public static final Block STONE_BRICKS = register("stone_bricks", plain(MapColor.STONE));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", plain(MapColor.STONE));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", wood());
    public static final Block SUGAR_CANE = register("sugar_cane", plant());
    public static final Block TUBE_CORAL = register("tube_coral", plant());
    public static final Block TUBE_CORAL_BLOCK = register("tube_coral_block", plain(MapColor.STONE));
    public static final Block TUFF = register("tuff", plain(MapColor.STONE));
    public static final Block TUFF_BRICKS = register("tuff_bricks", plain(MapColor.STONE));
    public static final Block TUFF_BRICK_WALL = register("tuff_brick_wall", plain(MapColor.STONE));
    public static final Block WARPED_FUNGUS = register("warped_fungus", plant());
    public static final Block WARPED_NYLIUM = register("warped_nylium", plain(MapColor.STONE));
    public static final Block WARPED_ROOTS = register("warped_roots", plant());
    public static final Block WARPED_STEM = register("warped_stem", wood());
    public static final Block WARPED_WART_BLOCK = register("warped_wart_block", plain(MapColor.STONE));
    public static final Block WHITE_CANDLE = register("white_candle", plain(MapColor.STONE));
    public static final Block WHITE_CONCRETE = register("white_concrete", plain(MapColor.STONE));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", plain(MapColor.STONE));
    public static final Block YELLOW_CANDLE = register("yellow_candle", plain(MapColor.STONE));

    static {
        // Java runs this after every field initialiser above, so all blocks are registered before
        // tags bind; Minecraft fills block tags from data packs when a world loads.
        TagLoader.loadAndBind(BuiltInRegistries.BLOCK, "block", BlockTags.ALL);
    }

    private Blocks() {
    }

    /**
     * Sets only a map colour, none of the strength, sound or tool requirement Minecraft gives each
     * block.
     */
    private static Block plain(MapColor color) {
        return new Block(BlockBehaviour.Properties.of().mapColor(color));
    }

    /** A small plant: passable, broken at once, standing on the ground. */
    private static Block plant() {
        // Flowers, crops, corals, kelp and sugar cane all become this one bush here, with no age
        // or waterlogged property, where Minecraft gives them their own classes.
        return new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noOcclusion().noCollission()
                .instabreak());
    }

    private static Block leaves() {
        return new LeavesBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noOcclusion().strength(0.2F));
    }

    /** An ore: hard, and dropping only for a tool strong enough. */
    private static Block ore(float strength) {
        // A plain block, not Minecraft's experience-dropping ore class, in which coal ore yields 0
        // to 2 experience.
        return new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(strength, 3.0F)
                .requiresCorrectToolForDrops());
    }

    /**
     * Logs, planks, fences, slabs and work tables all become this plain block, with no axis,
     * facing or shape property, where Minecraft gives each its own class.
     */
    private static Block wood() {
        return new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
