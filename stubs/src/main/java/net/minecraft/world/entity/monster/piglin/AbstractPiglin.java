// Stand-in for Minecraft's AbstractPiglin: the base of piglins and piglin brutes.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Extends Mob here; the game's piglins are Monsters.
 */
public abstract class AbstractPiglin extends Mob implements Enemy {
    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }
}
