// Stand-in for Minecraft's OwnableEntity: an entity a player can own (tamed pets, horses).
package net.minecraft.world.entity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();
}
