package dev.galvimex.slate.core.layout;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of {@link ElementType}s, by id.
 */
public final class ElementTypes {
    /**
     * A concurrent map, so register and get may run on different threads without extra locking.
     */
    private static final Map<String, ElementType> TYPES = new ConcurrentHashMap<>();

    /** Adds a type; a later type with the same id replaces the earlier one. */
    public static void register(ElementType type) {
        TYPES.put(type.id(), type);
    }

    /** The type with this id, if one is registered. */
    public static Optional<ElementType> get(String id) {
        // ConcurrentHashMap rejects a null key, so a null id is answered here as unknown.
        return id == null ? Optional.empty() : Optional.ofNullable(TYPES.get(id));
    }

    private ElementTypes() {
    }
}
