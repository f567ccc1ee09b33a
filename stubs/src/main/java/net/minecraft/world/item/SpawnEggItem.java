// Stand-in for Minecraft's SpawnEggItem: an item that spawns an entity type; each egg is found again by the
// type it spawns.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();

    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.type = type;
        BY_ID.put(type, this);
    }

    /** The egg of {@code type}, or null when it has none. */
    @Nullable
    public static SpawnEggItem byId(@Nullable EntityType<?> type) {
        return BY_ID.get(type);
    }

    /**
     * Ignores the stack's entity data, which the game checks.
     */
    public EntityType<?> getType(ItemStack stack) {
        return type;
    }
}
