// Stand-in for JourneyMap's EntityDTO: one entity its radar shows.
package journeymap.client.model.entity;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.Entity;

/** An entity on JourneyMap's radar. */
public class EntityDTO {
    public final WeakReference<Entity> entityRef;

    public EntityDTO(Entity entity) {
        this.entityRef = new WeakReference<>(entity);
    }
}
