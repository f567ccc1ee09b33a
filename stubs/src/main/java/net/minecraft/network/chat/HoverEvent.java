// Stand-in for Minecraft's HoverEvent: what hovering a chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public class HoverEvent {
    /**
     * No SHOW_ITEM, which Minecraft's Action has.
     */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();
        public static final Action<EntityTooltipInfo> SHOW_ENTITY = new Action<>();
    }

    /** What a SHOW_ENTITY hover names: the entity's type, id and name. */
    public static class EntityTooltipInfo {
        public final EntityType<?> type;
        public final UUID id;
        @Nullable public final Component name;

        public EntityTooltipInfo(EntityType<?> type, UUID id, @Nullable Component name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    public Object getValue() {
        return value;
    }

    /** The value when this hover is of that action, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent h && action == h.action && Objects.equals(value, h.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }
}
