// Stand-in for Minecraft's Items: the vanilla items the project names, registered in the item
// registry, the item of every other block, under the block's id, and the game's other items from its list of ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item CARROT = register("carrot", new BlockItem(Blocks.CARROTS, new Item.Properties()));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(Tiers.IRON, new Item.Properties()));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON, new Item.Properties()));
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(Tiers.IRON, new Item.Properties()));
    /**
     * Both swords are plain items with only a durability, not the game's SwordItem, so they carry
     * none of a sword's attack or block-breaking behaviour here.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    /**
     * Cobblestone is a plain item here and places no block, unlike in the game; because its id is
     * already taken, the loop below also gives the block no item of its own.
     */
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties()));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().craftRemainder(BUCKET)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().craftRemainder(BUCKET)));
    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties()));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    /**
     * Like cobblestone, this is a plain item here, not the game's block item, so it places
     * nothing.
     */
    public static final Item HEAVY_WEIGHTED_PRESSURE_PLATE = register("heavy_weighted_pressure_plate", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item SMOOTH_STONE = register("smooth_stone", new BlockItem(Blocks.SMOOTH_STONE, new Item.Properties()));
    public static final Item FURNACE = register("furnace", new BlockItem(Blocks.FURNACE, new Item.Properties()));
    public static final Item BIRCH_PLANKS = register("birch_planks", new BlockItem(Blocks.BIRCH_PLANKS, new Item.Properties()));
    /**
     * These boots, the turtle helmet and the elytra are plain items with a durability, not the
     * game's armour or elytra items, so nothing equips them.
     */
    public static final Item IRON_BOOTS = register("iron_boots", new Item(new Item.Properties().durability(195)));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new Item(new Item.Properties().durability(91)));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item(new Item.Properties().durability(65)));
    public static final Item TURTLE_HELMET = register("turtle_helmet", new Item(new Item.Properties().durability(275)));
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432)));
    public static final Item COD = register("cod", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item OAK_BOAT = register("oak_boat", new Item(new Item.Properties()));
    public static final Item MINECART = register("minecart", new Item(new Item.Properties()));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties()));
    public static final Item CARROT_ON_A_STICK = register("carrot_on_a_stick", new Item(new Item.Properties().durability(25)));
    public static final Item WARPED_FUNGUS_ON_A_STICK = register("warped_fungus_on_a_stick", new Item(new Item.Properties().durability(100)));
    public static final Item LILY_PAD = register("lily_pad", new BlockItem(Blocks.LILY_PAD, new Item.Properties()));
    /**
     * The ladder is a plain item here and places no block, unlike the game's block item.
     */
    public static final Item LADDER = register("ladder", new Item(new Item.Properties()));
    public static final Item ANVIL = register("anvil", new BlockItem(Blocks.ANVIL, new Item.Properties()));

    static {
        // Every block that no item above places gets its own item, named as the block.
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // The game declares each block item one by one; here any block is skipped when it is
            // air, a liquid, already placed by an item, or has an id some item already uses.
            if (block.defaultBlockState().isAir() || block instanceof LiquidBlock || Item.BY_BLOCK.containsKey(block)
                    || BuiltInRegistries.ITEM.containsKey(id)) {
                continue;
            }
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        }
        // Then the rest of the game's items, from its list of ids (items.txt beside this class): plain items
        // with the game's stack size, and the uses a tool or armour piece lasts.
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                Items.class.getResourceAsStream("items.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split(" ");
                if (line.startsWith("#") || f.length < 2 || BuiltInRegistries.ITEM.containsKey(ResourceLocation.withDefaultNamespace(f[0]))) {
                    continue;
                }
                Item.Properties properties = new Item.Properties();
                // The stack size is set straight on the properties from the second field, and a
                // third field, when present, becomes the durability.
                properties.maxStackSize = Integer.parseInt(f[1]);
                register(f[0], new Item(f.length > 2 ? properties.durability(Integer.parseInt(f[2])) : properties));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, name, item);
    }
}
