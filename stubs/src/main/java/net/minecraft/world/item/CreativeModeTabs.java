// Stand-in for Minecraft's CreativeModeTabs: the game's creative tabs, registered in the creative tab registry.
// The category tabs split the items by kind: blocks, items that wear out (tools, weapons, armour), and the rest.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final CreativeModeTab BUILDING_BLOCKS = register("building_blocks", CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.buildingBlocks")).icon(() -> new ItemStack(Items.STONE))
            .displayItems(out -> items(out, 0)).build());
    public static final CreativeModeTab HOTBAR = register("hotbar", CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.hotbar")).icon(() -> new ItemStack(item("bookshelf")))
            .type(CreativeModeTab.Type.HOTBAR).build());
    public static final CreativeModeTab SEARCH = register("search", CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.search")).icon(() -> new ItemStack(item("compass")))
            .type(CreativeModeTab.Type.SEARCH).displayItems(out -> items(out, -1)).build());
    public static final CreativeModeTab TOOLS_AND_UTILITIES = register("tools_and_utilities", CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.tools")).icon(() -> new ItemStack(Items.IRON_PICKAXE))
            .displayItems(out -> items(out, 1)).build());
    public static final CreativeModeTab INGREDIENTS = register("ingredients", CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.ingredients")).icon(() -> new ItemStack(Items.IRON_INGOT))
            .displayItems(out -> items(out, 2)).build());
    public static final CreativeModeTab INVENTORY = register("inventory", CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.inventory")).icon(() -> new ItemStack(Items.CHEST))
            .type(CreativeModeTab.Type.INVENTORY).build());

    private CreativeModeTabs() {
    }

    /** Every registered tab that shows, in registry order. */
    public static List<CreativeModeTab> tabs() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.stream().filter(CreativeModeTab::shouldDisplay).toList();
    }

    public static CreativeModeTab searchTab() {
        return SEARCH;
    }

    /** The tab the creative screen opens on first. */
    public static CreativeModeTab getDefaultTab() {
        return BUILDING_BLOCKS;
    }

    /** The registered items of one kind (0 blocks, 1 items that wear out, 2 the rest; -1 all), one of each. */
    private static void items(List<ItemStack> out, int kind) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            int is = item instanceof BlockItem ? 0 : item.getMaxDamage() > 0 ? 1 : 2;
            if (kind < 0 || kind == is) out.add(new ItemStack(item));
        }
    }

    private static Item item(String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(name));
    }

    private static CreativeModeTab register(String name, CreativeModeTab tab) {
        return Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, name, tab);
    }
}
