// Stand-in for Minecraft's EntityType: a kind of entity, its size and how to make one in a level.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Each type pairs a factory with a fixed width and height. Its id, description key and tags all
 * come from its entry in the built-in entity registry, so getKey, getDescriptionId and is rely on
 * the type being registered.
 */
public class EntityType<T extends Entity> {
    /** Players are made by the game when someone joins, never through the type. */
    public static final EntityType<Player> PLAYER = Registry.register(BuiltInRegistries.ENTITY_TYPE, "player",
            new EntityType<>(null, 0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = Registry.register(BuiltInRegistries.ENTITY_TYPE, "item",
            new EntityType<>(ItemEntity::new, 0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            "experience_orb", new EntityType<>(ExperienceOrb::new, 0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "cow", new EntityType<>(net.minecraft.world.entity.animal.Cow::new, 0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "zombie", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, 0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> ENDERMAN = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "enderman", new EntityType<>(net.minecraft.world.entity.monster.EnderMan::new, 0.6F, 2.9F));

    // The mounts of the pause screen's harness.
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> HORSE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "horse", new EntityType<>(net.minecraft.world.entity.animal.horse.Horse::new, 1.3965F, 1.6F));
    public static final EntityType<net.minecraft.world.entity.animal.camel.Camel> CAMEL = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "camel", new EntityType<>(net.minecraft.world.entity.animal.camel.Camel::new, 1.7F, 2.375F));
    public static final EntityType<net.minecraft.world.entity.animal.Pig> PIG = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "pig", new EntityType<>(net.minecraft.world.entity.animal.Pig::new, 0.9F, 0.9F));
    public static final EntityType<net.minecraft.world.entity.monster.Strider> STRIDER = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "strider", new EntityType<>(net.minecraft.world.entity.monster.Strider::new, 0.9F, 1.7F));
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> BOAT = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "boat", new EntityType<>(net.minecraft.world.entity.vehicle.Boat::new, 1.375F, 0.5625F));
    public static final EntityType<net.minecraft.world.entity.vehicle.Minecart> MINECART = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "minecart", new EntityType<>(net.minecraft.world.entity.vehicle.Minecart::new, 0.98F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.Cat> CAT = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, "cat", new EntityType<>(net.minecraft.world.entity.animal.Cat::new, 0.6F, 0.7F));

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    /** A new entity of this type in the level, or null when this type cannot be made that way. */
    public T create(Level level) {
        // The game's version also answers null when the type's feature flags are off in the level;
        // this one only checks for a factory, so PLAYER gives null.
        return this.factory == null ? null : this.factory.create(this, level);
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    @Override
    public String toString() {
        return "EntityType{" + getKey(this) + "}";
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public String getDescriptionId() {
        ResourceLocation id = getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public net.minecraft.network.chat.Component getDescription() {
        return net.minecraft.network.chat.Component.translatable(this.getDescriptionId());
    }

    /** The spawn group: the game's for the types the stand-in registers (monsters, creatures), else MISC. */
    public MobCategory getCategory() {
        // The game stores each type's category; here it is worked out from the registry path. So
        // horse, camel, strider and cat give MISC, where the game files them as CREATURE.
        // Unregistered types and types outside the minecraft namespace also give MISC.
        ResourceLocation id = getKey(this);
        if (id == null || !"minecraft".equals(id.getNamespace())) return MobCategory.MISC;
        return switch (id.getPath()) {
            case "zombie", "enderman", "creeper", "skeleton", "spider" -> MobCategory.MONSTER;
            case "cow", "pig", "sheep", "chicken" -> MobCategory.CREATURE;
            default -> MobCategory.MISC;
        };
    }

    /** Whether the registered type is in the tag. */
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }
}
