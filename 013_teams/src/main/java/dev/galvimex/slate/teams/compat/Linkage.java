package dev.galvimex.slate.teams.compat;

/**
 * Delegates to the core linkage check in
 * {@link dev.galvimex.slate.core.compat.maps.Linkage}.
 */
public final class Linkage {
    public static boolean complete(Class<?> type) {
        // Answers exactly as the core check does.
        return dev.galvimex.slate.core.compat.maps.Linkage.complete(type);
    }

    private Linkage() {}
}
