// Stand-in for NeoForge's EntityMobGriefingEvent: asks whether a mob may change blocks; listeners lower or raise canGrief.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class EntityMobGriefingEvent extends Event {
    private final Entity entity;
    private boolean canGrief;

    public EntityMobGriefingEvent(Entity entity, boolean canGrief) {
        this.entity = entity;
        this.canGrief = canGrief;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean canGrief() {
        return canGrief;
    }

    public void setCanGrief(boolean canGrief) {
        this.canGrief = canGrief;
    }
}
