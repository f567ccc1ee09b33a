// Stand-in for Minecraft's Leashable: an entity that can be held on a lead.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

public interface Leashable {
    @Nullable
    Entity getLeashHolder();

    void setLeashedTo(Entity holder, boolean broadcastPacket);
}
