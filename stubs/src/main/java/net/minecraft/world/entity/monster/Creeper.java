// Stand-in for Minecraft's Creeper: a hostile mob that explodes.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends Mob here; the game's Creeper is a Monster.
 */
public class Creeper extends Mob implements Enemy {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }
}
