// Stand-in for Minecraft's AbstractHorse: a rideable horse-like animal, keeping whether it is tamed and its owner.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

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
        return owner;
    }

    public void setOwnerUUID(@Nullable UUID owner) {
        this.owner = owner;
    }
}
