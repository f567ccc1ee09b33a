package dev.galvimex.slate.core.platform;

import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

/**
 * Finds the implementation of a loader-specific interface through {@code META-INF/services}.
 * One jar serves every loader and so lists one implementation per loader: the {@link SlatePlatform}
 * whose loader is {@linkplain SlatePlatform#running running}, and for any other interface the
 * implementation in a package named after that loader ({@code fabric}, {@code forge},
 * {@code neoforge}). Where no implementation is picked that way, the first listed is.
 */
public final class Services {

    private Services() {}

    /**
     * The implementation of {@code type} for the running loader.
     *
     * @throws IllegalStateException when none is listed
     */
    public static <T> T load(Class<T> type) {
        // Every listed provider, in listing order. Streaming providers does not make any instance
        // yet.
        List<ServiceLoader.Provider<T>> listed = ServiceLoader.load(type, type.getClassLoader()).stream().toList();
        if (listed.isEmpty()) {
            throw new IllegalStateException("No implementation of " + type.getName() + " is listed in META-INF/services");
        }
        if (listed.size() > 1) {
            // SlatePlatform cannot use the package rule: that rule calls SlatePlatform.get(),
            // which depends on this very lookup. So each candidate is made and asked running().
            if (type == SlatePlatform.class) {
                for (ServiceLoader.Provider<T> provider : listed) {
                    T found = provider.get();
                    if (((SlatePlatform) found).running()) return found;
                }
            } else {
                // Only the chosen class is made, so another loader's implementation never runs.
                String loader = SlatePlatform.get().loader().name().toLowerCase(Locale.ROOT);
                for (ServiceLoader.Provider<T> provider : listed) {
                    if (List.of(provider.type().getPackageName().split("\\.")).contains(loader)) return provider.get();
                }
            }
        }
        // Used when only one is listed, no platform says it is running, or no package matches.
        return listed.get(0).get();
    }
}
