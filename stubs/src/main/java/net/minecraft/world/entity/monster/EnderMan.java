// Stand-in for Minecraft's EnderMan: a hostile mob that picks up and sets down blocks.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

/**
 * Extends Mob here; the game's EnderMan is a Monster.
 */
public class EnderMan extends Mob implements Enemy {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    /** The enderman setting down the block it carries; the stand-in enderman carries none, so it never starts. */
    static class EndermanLeaveBlockGoal extends Goal {
        private final EnderMan enderman;

        public EndermanLeaveBlockGoal(EnderMan enderman) {
            this.enderman = enderman;
        }

        @Override
        public boolean canUse() {
            return false;
        }
    }

    /** The enderman picking up a block near it; the stand-in world has none it may hold, so it never starts. */
    static class EndermanTakeBlockGoal extends Goal {
        private final EnderMan enderman;

        public EndermanTakeBlockGoal(EnderMan enderman) {
            this.enderman = enderman;
        }

        @Override
        public boolean canUse() {
            return false;
        }
    }
}
