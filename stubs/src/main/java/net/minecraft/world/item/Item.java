// Stand-in for Minecraft's Item: a kind of item, with its stack size, known in the item registry.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    /** The item that places each block, filled as block items are made. */
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final int maxStackSize;
    private final int maxDamage;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    /** What is left in the grid after crafting with this item (an emptied bucket), or null. */
    private final Item craftingRemainingItem;

    public Item getCraftingRemainingItem() {
        return this.craftingRemainingItem;
    }

    public boolean hasCraftingRemainingItem() {
        return this.craftingRemainingItem != null;
    }

    /** The item that places the block, or air when it has none. */
    public static Item byBlock(Block block) {
        // Reading Items first makes the block items, which Items makes as it loads.
        Item air = Items.AIR;
        return BY_BLOCK.getOrDefault(block, air);
    }

    /** How many uses a stack of this item lasts; 0 for items that do not wear. */
    public int getMaxDamage() {
        return this.maxDamage;
    }

    /** Whether a tool of this kind takes drops from the block; plain items take none from blocks that need a tool. */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return false;
    }

    /** Called after the stack broke a block; tools wear by it. */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        return false;
    }

    /** Using the item on a block; plain items do nothing with it. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return this.maxStackSize;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).getPath();
    }

    /** What a tooltip is built against (the level's registries, in the game); the stand-in's tooltips need none of it. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    /** How an item is set up. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainingItem;

        /** The item left behind when this one is used up in crafting. */
        public Properties craftRemainder(Item remainder) {
            this.craftingRemainingItem = remainder;
            return this;
        }

        /** A tool or armour that lasts this many uses; such items do not stack. */
        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }
    }

    /** The item's translation key, {@code item.<namespace>.<path>}. */
    public String getDescriptionId() {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    /** The item's name, as a stack of it is called when nothing renames it. */
    public Component getName(ItemStack stack) {
        return Component.translatable(this.getDescriptionId());
    }

    public Component getDescription() {
        return Component.translatable(this.getDescriptionId());
    }

    /** The item's default components; the stand-in's items carry none of their own. */
    private final net.minecraft.core.component.DataComponentMap components = new net.minecraft.core.component.DataComponentMap();

    public net.minecraft.core.component.DataComponentMap components() {
        return this.components;
    }
}
