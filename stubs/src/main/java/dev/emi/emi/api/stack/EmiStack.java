// Stand-in for EMI's EmiStack: an item (or nothing) with an amount. Two stacks are equal when
// they hold the same item, whatever their amounts.
package dev.emi.emi.api.stack;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class EmiStack implements EmiIngredient {
    public static final EmiStack EMPTY = new EmiStack(null, 0);

    private final Item item;
    private long amount;
    private float chance = 1;
    private EmiStack remainder;

    private EmiStack(Item item, long amount) {
        this.item = item == Items.AIR ? null : item;
        this.amount = amount;
    }

    public static EmiStack of(ItemLike item) {
        return of(item, 1);
    }

    public static EmiStack of(ItemLike item, long amount) {
        return item == null || item.asItem() == Items.AIR ? EMPTY : new EmiStack(item.asItem(), amount);
    }

    /**
     * Keeps only the item and count and drops the stack's data components, which EMI keeps as part
     * of the stack.
     */
    public static EmiStack of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : of(stack.getItem(), stack.getCount());
    }

    public static EmiStack of(ItemStack stack, long amount) {
        return stack.isEmpty() ? EMPTY : of(stack.getItem(), amount);
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }

    @Override
    public EmiStack copy() {
        if (this == EMPTY) return EMPTY;
        EmiStack copy = new EmiStack(item, amount);
        copy.chance = chance;
        copy.remainder = remainder;
        return copy;
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public EmiStack setAmount(long amount) {
        if (this != EMPTY) this.amount = amount;
        return this;
    }

    @Override
    public float getChance() {
        return chance;
    }

    @Override
    public EmiStack setChance(float chance) {
        if (this != EMPTY) this.chance = chance;
        return this;
    }

    @Override
    public boolean isEmpty() {
        return item == null || amount == 0;
    }

    /** The item this stack holds. */
    public Object getKey() {
        return item == null ? Items.AIR : item;
    }

    public ResourceLocation getId() {
        return BuiltInRegistries.ITEM.getKey(item == null ? Items.AIR : item);
    }

    public ItemStack getItemStack() {
        return item == null ? ItemStack.EMPTY : new ItemStack(item, (int) Math.min(Integer.MAX_VALUE, amount));
    }

    public Component getName() {
        return item == null ? Component.empty() : getItemStack().getHoverName();
    }

    /**
     * Compares items only. EMI also compares the stacks' component changes, so two stacks of one
     * item with different data are equal here but not in EMI.
     */
    public boolean isEqual(EmiStack other) {
        return other != null && Objects.equals(getKey(), other.getKey());
    }

    @Override
    public void render(GuiGraphics draw, int x, int y, float delta, int flags) {
        // Draws the item whatever the flags say, where EMI draws it only when RENDER_ICON is set.
        if (item != null) draw.renderItem(getItemStack(), x, y);
        if ((flags & RENDER_AMOUNT) != 0 && amount != 1 && item != null) {
            draw.drawString(Minecraft.getInstance().font, String.valueOf(amount), x + 17 - Minecraft.getInstance().font.width(String.valueOf(amount)), y + 9, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmiStack other && isEqual(other);
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getId() + " x" + amount;
    }
}
