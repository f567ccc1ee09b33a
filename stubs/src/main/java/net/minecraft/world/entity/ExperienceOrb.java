// Stand-in for Minecraft's ExperienceOrb: a ball of experience lying in the world. Nothing in the stand-in world
// spawns one yet.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }
}
