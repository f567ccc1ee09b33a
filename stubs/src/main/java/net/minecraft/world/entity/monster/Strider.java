// Stand-in for Minecraft's Strider: the lava walker that can be ridden.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends Mob here; the game's Strider is an Animal.
 */
public class Strider extends Mob {
    public Strider(EntityType<? extends Strider> type, Level level) {
        super(type, level);
    }
}
