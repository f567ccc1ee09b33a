package dev.galvimex.slate.core.platform;

import java.util.ServiceLoader;

/** Finds the one implementation of a loader-specific interface through {@code META-INF/services}. */
public final class Services {

    private Services() {}

    /**
     * The first implementation of {@code type} listed on the class path.
     *
     * @throws IllegalStateException when none is listed
     */
    public static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, type.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName() + " is listed in META-INF/services"));
    }
}
