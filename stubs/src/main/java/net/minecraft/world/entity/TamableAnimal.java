// Stand-in for Minecraft's TamableAnimal: an animal a player can tame, keeping whether it is tame and its owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class TamableAnimal extends Mob implements OwnableEntity {
    /**
     * Nothing here sets this or the owner, unlike the game, where taming sets both.
     */
    private boolean tame;
    @Nullable private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return owner;
    }
}
