// Stand-in for Minecraft's Pig: a farm animal that can be ridden.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends Mob here; the game's Pig is an Animal.
 */
public class Pig extends Mob {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }
}
