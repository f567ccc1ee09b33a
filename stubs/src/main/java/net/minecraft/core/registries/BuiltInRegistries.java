// Stand-in for Minecraft's BuiltInRegistries: the game's built-in registries. Each one loads the
// class that registers its vanilla entries (Blocks, Items, ...) before it is first read.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final WritableRegistry<WritableRegistry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<? extends Registry<?>> REGISTRY = (Registry) WRITABLE_REGISTRY;

    public static final DefaultedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "empty", () -> touch(Fluids.EMPTY));
    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air", () -> touch(Blocks.AIR));
    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "air", () -> touch(Items.AIR));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE, () -> touch(BlockEntityType.MOB_SPAWNER));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig", () -> touch(EntityType.PLAYER));
    public static final Registry<net.minecraft.resources.ResourceLocation> CUSTOM_STAT = simple(Registries.CUSTOM_STAT, () -> touch(net.minecraft.stats.Stats.CUSTOM));
    public static final Registry<net.minecraft.stats.StatType<?>> STAT_TYPE = simple(Registries.STAT_TYPE, () -> touch(net.minecraft.stats.Stats.CUSTOM));
    public static final Registry<net.minecraft.advancements.CriterionTrigger<?>> TRIGGER_TYPES = simple(Registries.TRIGGER_TYPE, () -> touch(net.minecraft.advancements.CriteriaTriggers.IMPOSSIBLE));

    public static final DefaultedRegistry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSION = defaulted(Registries.VILLAGER_PROFESSION, "none", () -> touch(net.minecraft.world.entity.npc.VillagerProfession.NONE));
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = simple(Registries.ATTRIBUTE, () -> touch(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH));

    public static final Registry<net.minecraft.world.entity.animal.CatVariant> CAT_VARIANT = simple(Registries.CAT_VARIANT, () -> touch(net.minecraft.world.entity.animal.CatVariant.TABBY));
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB, () -> touch(net.minecraft.world.item.CreativeModeTabs.BUILDING_BLOCKS));

    private BuiltInRegistries() {
    }

    /**
     * The filler runs from the registry's beforeRead hook and only reads a static field, which
     * loads the class that registers the entries; Minecraft instead fills its built-in registries
     * during game bootstrap and then freezes them.
     */
    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultKey, Runnable filler) {
        DefaultedMappedRegistry<T> registry = new DefaultedMappedRegistry<>(defaultKey, key) {
            @Override
            protected void beforeRead() {
                filler.run();
            }
        };
        add(registry);
        return registry;
    }

    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key, Runnable filler) {
        MappedRegistry<T> registry = new MappedRegistry<>(key) {
            @Override
            protected void beforeRead() {
                filler.run();
            }
        };
        add(registry);
        return registry;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void add(WritableRegistry<?> registry) {
        Registry.register((Registry) WRITABLE_REGISTRY, (ResourceKey) registry.key(), registry);
    }

    /**
     * Reading a static field of the class that registers the entries makes sure it has run (a no-op once
     * it has, or while it runs).
     */
    private static void touch(Object field) {
    }
}
