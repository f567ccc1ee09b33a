// Stand-in for Minecraft's DoorInteractGoal: a mob's goal aimed at the door in its way.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

public abstract class DoorInteractGoal extends Goal {
    protected Mob mob;
    protected BlockPos doorPos = BlockPos.ZERO;

    public DoorInteractGoal(Mob mob) {
        this.mob = mob;
    }
}
