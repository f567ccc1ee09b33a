// Stand-in for Minecraft's RegistryAccess: the set of registries a world uses, found by their
// registry keys.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess.Frozen EMPTY = new ImmutableRegistryAccess(Map.of()).freeze();

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryAccess.RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return this.registries().map(RegistryEntry::key);
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** Every registry under the root registry, frozen as one access. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static RegistryAccess.Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        // Copies the registries the root holds at this moment into a map, so one registered in the
        // root later is not found; Minecraft's version looks each one up in the root registry when
        // it is asked.
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
        for (Registry<?> registry : root) {
            map.put((ResourceKey) registry.key(), registry);
        }
        return new ImmutableRegistryAccess(map).freeze();
    }

    /** A registry access that cannot change. */
    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }

    /** Registries held in a fixed map. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries;

        @SuppressWarnings({"unchecked", "rawtypes"})
        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
            for (Registry<?> registry : registries) {
                map.put((ResourceKey) registry.key(), registry);
            }
            this.registries = map;
        }

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
            this.registries = Map.copyOf(registries);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public ImmutableRegistryAccess(Stream<RegistryAccess.RegistryEntry<?>> entries) {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
            entries.forEach(e -> map.put((ResourceKey) e.key(), e.value()));
            this.registries = map;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) this.registries.get(key));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Stream<RegistryAccess.RegistryEntry<?>> registries() {
            return this.registries.entrySet().stream()
                    .map(e -> new RegistryAccess.RegistryEntry(e.getKey(), e.getValue()));
        }

        /**
         * Returns a view that forwards every call to this access and leaves each registry as it
         * is, while Minecraft's freeze also freezes each registry it holds.
         */
        public RegistryAccess.Frozen freeze() {
            ImmutableRegistryAccess self = this;
            return new Frozen() {
                @Override
                public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                    return self.registry(key);
                }

                @Override
                public Stream<RegistryAccess.RegistryEntry<?>> registries() {
                    return self.registries();
                }
            };
        }
    }
}
