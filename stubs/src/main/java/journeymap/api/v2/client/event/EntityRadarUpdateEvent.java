// Stand-in for JourneyMap's EntityRadarUpdateEvent: the radar is about to draw an entity; a plugin may hide it.
package journeymap.api.v2.client.event;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.Entity;

/** One entity on JourneyMap's radar. */
public class EntityRadarUpdateEvent {
    /** The kind of entity the radar shows. */
    public enum EntityType { PLAYER, HOSTILE, PASSIVE, VILLAGER, PET }

    /** The radar's hold on the entity, and whether it is drawn. */
    public static class WrappedEntity {
        private final WeakReference<Entity> entityRef;
        private boolean disable;

        public WrappedEntity(Entity entity) {
            this.entityRef = new WeakReference<>(entity);
        }

        public WeakReference<Entity> getEntityRef() {
            return entityRef;
        }

        public void setDisable(boolean disable) {
            this.disable = disable;
        }

        public boolean isDisabled() {
            return disable;
        }
    }

    private final EntityType type;
    private final WrappedEntity wrappedEntity;

    public EntityRadarUpdateEvent(EntityType type, WrappedEntity wrappedEntity) {
        this.type = type;
        this.wrappedEntity = wrappedEntity;
    }

    public EntityType getType() {
        return type;
    }

    public WrappedEntity getWrappedEntity() {
        return wrappedEntity;
    }
}
