// Stand-in for Minecraft's AbstractHorse: a rideable horse-like animal, keeping whether it is tamed and its owner.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Extends Mob here; the game's AbstractHorse is an Animal.
 */
public abstract class AbstractHorse extends Mob implements OwnableEntity {
    private boolean tamed;
    @Nullable private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        // Always null here, as nothing sets the owner.
        return owner;
    }

    /** The saddle slot's number, as the game counts a horse's slots. */
    public static final int SADDLE_SLOT = 400;
    private net.minecraft.world.item.ItemStack saddle = net.minecraft.world.item.ItemStack.EMPTY;

    /** A slot of the horse; the saddle's is {@link #SADDLE_SLOT}, any other holds nothing and takes nothing. */
    public net.minecraft.world.SlotAccess getSlot(int slot) {
        return new net.minecraft.world.SlotAccess() {
            @Override
            public net.minecraft.world.item.ItemStack get() {
                return slot == SADDLE_SLOT ? saddle : net.minecraft.world.item.ItemStack.EMPTY;
            }

            @Override
            public boolean set(net.minecraft.world.item.ItemStack stack) {
                if (slot != SADDLE_SLOT) return false;
                saddle = stack;
                return true;
            }
        };
    }

    public boolean isSaddled() {
        return !saddle.isEmpty();
    }
}
