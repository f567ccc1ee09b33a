// Stand-in for Minecraft's DataComponentMap: the components an item (or stack) carries, by type.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    /**
     * The game's DataComponentMap has no set; it is immutable.
     */
    public <T> void set(DataComponentType<T> type, T value) {
        values.put(type, value);
    }
}
