// Stand-in for Minecraft's Mob: a living entity with a mind of its own (goals), such as animals and monsters.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
