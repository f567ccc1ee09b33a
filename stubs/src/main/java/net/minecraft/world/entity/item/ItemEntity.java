// Stand-in for Minecraft's ItemEntity: a stack of items lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    /** Ticks (the game's 10 for a fresh drop) before a player may pick the item up. */
    private static final int DEFAULT_PICKUP_DELAY = 10;

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /** A dropped stack at the position. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        this.setPos(x, y, z);
        this.setItem(item);
    }

    public void setDefaultPickUpDelay() {
        // Nothing counts this down here; the game lowers it each tick.
        this.pickupDelay = DEFAULT_PICKUP_DELAY;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public ItemStack getItem() {
        return this.item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    // The only player who may pick the item up, when set.
    private java.util.UUID target;

    public void setTarget(java.util.UUID target) {
        this.target = target;
    }
}
