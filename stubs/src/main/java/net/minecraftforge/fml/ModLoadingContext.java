// Stand-in for Forge's ModLoadingContext: the extension points (config screen, ...) mods register, kept by type.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        this.extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        Supplier<?> extension = this.extensionPoints.get(point);
        return extension == null ? Optional.empty() : Optional.of((T) extension.get());
    }
}
