// Stand-in for Minecraft's ItemStack: a count of one item.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.Map;
import java.util.HashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    /** The uses a wearing item has had. */
    private int damage;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    /** A stack of the item carrying the given data. */
    public ItemStack(net.minecraft.core.Holder<Item> item, int count, net.minecraft.core.component.DataComponentPatch patch) {
        this(item.value(), count);
        net.minecraft.nbt.CompoundTag components = patch.values();
        if (components.contains("minecraft:damage")) this.setDamageValue(components.getInt("minecraft:damage"));
        if (components.contains("minecraft:custom_name")) {
            this.set(DataComponents.CUSTOM_NAME, Component.literal(components.getString("minecraft:custom_name")));
        }
    }

    /** Forge's capability lookup: the stand-in's items offer none. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> capability) {
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    /** NeoForge's capability lookup: the stand-in's items offer none. */
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) {
        return null;
    }

    public net.minecraft.core.Holder<Item> getItemHolder() {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(this.getItem());
    }

    /** The data this stack carries, as a saved stack writes it. */
    public net.minecraft.core.component.DataComponentPatch getComponentsPatch() {
        net.minecraft.nbt.CompoundTag components = new net.minecraft.nbt.CompoundTag();
        if (this.damage > 0) components.putInt("minecraft:damage", this.damage);
        Component name = this.get(DataComponents.CUSTOM_NAME);
        if (name != null) components.putString("minecraft:custom_name", name.getString());
        return new net.minecraft.core.component.DataComponentPatch(components);
    }

    /** A hash of the item and its data, equal for stacks that {@link #isSameItemSameComponents} matches. */
    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.getComponentsPatch().hashCode();
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return this.isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(Item item) {
        return this.getItem() == item;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        this.setCount(this.getCount() + amount);
    }

    public void shrink(int amount) {
        this.grow(-amount);
    }

    /**
     * Reads the item's default only; the game reads the stack's own max stack size component,
     * which can differ per stack.
     */
    public int getMaxStackSize() {
        return this.getItem().getDefaultMaxStackSize();
    }

    /** Takes up to count items off this stack into a new one. */
    public ItemStack split(int count) {
        int taken = Math.min(count, this.getCount());
        ItemStack out = this.copyWithCount(taken);
        this.shrink(taken);
        return out;
    }

    public ItemStack copyWithCount(int count) {
        if (this.isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = new ItemStack(this.item, count);
        copy.damage = this.damage;
        copy.components.putAll(this.components);
        return copy;
    }

    public ItemStack copy() {
        return this.copyWithCount(this.count);
    }

    public boolean isDamageableItem() {
        return !this.isEmpty() && this.getItem().getMaxDamage() > 0;
    }

    public int getMaxDamage() {
        return this.getItem().getMaxDamage();
    }

    public int getDamageValue() {
        return this.damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, this.getMaxDamage()));
    }

    /**
     * Wears the stack by {@code amount} uses; a wearing item that reaches its last use breaks (the stack
     * shrinks by one). Players with instant building (creative) wear nothing.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The slot is ignored here: no Unbreaking, break sound or break event, all of which the
        // game's version applies.
        if (!this.isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player player && player.getAbilities().instabuild) return;
        int worn = this.damage + amount;
        if (worn >= this.getMaxDamage()) {
            this.shrink(1);
            this.damage = 0;
        } else {
            this.damage = worn;
        }
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return this.getItem().isCorrectToolForDrops(this, state);
    }

    /** Tells the item the stack broke a block. */
    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        this.getItem().mineBlock(this, level, state, pos, player);
    }

    public InteractionResult useOn(UseOnContext context) {
        return this.getItem().useOn(context);
    }

    @Override
    public String toString() {
        return this.getCount() + " " + this.getItem();
    }

    // -- components ---------------------------------------------------------------------------------

    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public boolean has(DataComponentType<?> type) {
        return this.components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) this.components.get(type);
    }

    /** Sets a component; answers the value it had. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? this.components.remove(type) : this.components.put(type, value));
    }

    /**
     * The tooltip: the name and, for a tool, the attack figures its attribute modifiers give in the main
     * hand, as the game writes them (an empty line, "When in Main Hand:", then each figure).
     */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, @org.jetbrains.annotations.Nullable Player player, TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(this.getHoverName());
        if (this.getItem() instanceof DiggerItem tool) {
            java.text.DecimalFormat figure = new java.text.DecimalFormat("#.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
            lines.add(Component.empty());
            lines.add(Component.translatable("item.modifiers.mainhand").withStyle(net.minecraft.ChatFormatting.GRAY));
            lines.add(Component.literal(" ").append(Component.translatable("attribute.modifier.equals.0",
                    figure.format(tool.attackDamage()), Component.translatable("attribute.name.generic.attack_damage")))
                    .withStyle(net.minecraft.ChatFormatting.DARK_GREEN));
            lines.add(Component.literal(" ").append(Component.translatable("attribute.modifier.equals.0",
                    figure.format(tool.attackSpeed()), Component.translatable("attribute.name.generic.attack_speed")))
                    .withStyle(net.minecraft.ChatFormatting.DARK_GREEN));
        }
        return lines;
    }

    /** The custom name when the stack has one, else the item's name. */
    public Component getHoverName() {
        Component name = this.get(DataComponents.CUSTOM_NAME);
        return name != null ? name : this.getItem().getName(this);
    }

    /** Forge 1.20's form of {@code has(DataComponents.CUSTOM_NAME)}. */
    public boolean hasCustomHoverName() {
        return this.has(DataComponents.CUSTOM_NAME);
    }

    public Rarity getRarity() {
        // Enchantment does not raise the rarity here, unlike the game, where an enchanted stack
        // shows a rarer colour.
        Rarity rarity = this.get(DataComponents.RARITY);
        return rarity != null ? rarity : Rarity.COMMON;
    }

    /** Forge/NeoForge: the name shown when the stack is selected; items may add to it, plain ones do not. */
    public Component getHighlightTip(Component displayName) {
        return displayName;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty()
                || a.damage == b.damage && Objects.equals(a.components, b.components));
    }

    // == Saving as NBT: the item's id, count, and its wear and custom name ==========

    /** The stack as NBT: {id:"namespace:path",count:n}, plus components:{...} for wear and a custom name. */
    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries) {
        if (this.isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("id", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this.getItem()).toString());
        tag.putInt("count", this.getCount());
        net.minecraft.nbt.CompoundTag components = new net.minecraft.nbt.CompoundTag();
        if (this.damage > 0) components.putInt("minecraft:damage", this.damage);
        Component name = this.get(DataComponents.CUSTOM_NAME);
        if (name != null) components.putString("minecraft:custom_name", name.getString());
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    /** The stack saved by {@link #save}; empty when the id names no item or the count is not positive. */
    public static java.util.Optional<ItemStack> parse(net.minecraft.core.HolderLookup.Provider registries,
                                                      net.minecraft.nbt.Tag tag) {
        if (!(tag instanceof net.minecraft.nbt.CompoundTag compound)) return java.util.Optional.empty();
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)) return java.util.Optional.empty();
        int count = compound.contains("count") ? compound.getInt("count") : 1;
        if (count <= 0) return java.util.Optional.empty();
        ItemStack stack = new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id), count);
        net.minecraft.nbt.CompoundTag components = compound.getCompound("components");
        if (components.contains("minecraft:damage")) stack.setDamageValue(components.getInt("minecraft:damage"));
        if (components.contains("minecraft:custom_name")) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(components.getString("minecraft:custom_name")));
        }
        return java.util.Optional.of(stack);
    }
}
