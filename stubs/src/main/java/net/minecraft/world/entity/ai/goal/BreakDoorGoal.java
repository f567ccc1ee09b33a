// Stand-in for Minecraft's BreakDoorGoal: a zombie breaking down the door in its way.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class BreakDoorGoal extends DoorInteractGoal {
    public BreakDoorGoal(Mob mob) {
        super(mob);
    }

    /** The stand-in world has no doors in a mob's way, so there is never a door to go for. */
    @Override
    public boolean canUse() {
        return false;
    }
}
