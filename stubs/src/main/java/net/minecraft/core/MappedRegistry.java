// Stand-in for Minecraft's MappedRegistry: keeps entries in registration order with their keys,
// numeric ids and holders, and the tags bound to them.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() {
            return MappedRegistry.this.key;
        }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
            return MappedRegistry.this.getHolder(key);
        }

        @Override
        public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
            return MappedRegistry.this.getTag(tag);
        }

        @Override
        public Stream<Holder.Reference<T>> listElements() {
            return MappedRegistry.this.holders();
        }

        @Override
        public Stream<HolderSet.Named<T>> listTags() {
            MappedRegistry.this.beforeRead();
            return new ArrayList<>(MappedRegistry.this.tags.values()).stream();
        }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Called before every read. The built-in registries use it to load the class that fills them, so
     * a registry is never read half-empty; it does nothing by default.
     */
    protected void beforeRead() {
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return this.key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info) {
        // No frozen state exists in this stub, so register works at any time; Minecraft throws
        // IllegalStateException once the registry is frozen.
        if (this.byKey.containsKey(key)) {
            throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        }
        if (this.byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        this.toId.put(value, this.byId.size());
        this.byId.add(holder);
        this.byKey.put(key, holder);
        this.byLocation.put(key.location(), holder);
        this.byValue.put(value, holder);
        return holder;
    }

    @Override
    public boolean isEmpty() {
        this.beforeRead();
        return this.byKey.isEmpty();
    }

    @Override
    public ResourceLocation getKey(T value) {
        this.beforeRead();
        Holder.Reference<T> holder = this.byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        this.beforeRead();
        return Optional.ofNullable(this.byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        this.beforeRead();
        Integer id = this.toId.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        this.beforeRead();
        return id >= 0 && id < this.byId.size() ? this.byId.get(id).value() : null;
    }

    @Override
    public T get(ResourceKey<T> key) {
        this.beforeRead();
        Holder.Reference<T> holder = key == null ? null : this.byKey.get(key);
        return holder == null ? null : holder.value();
    }

    @Override
    public T get(ResourceLocation location) {
        this.beforeRead();
        Holder.Reference<T> holder = location == null ? null : this.byLocation.get(location);
        return holder == null ? null : holder.value();
    }

    @Override
    public int size() {
        this.beforeRead();
        return this.byKey.size();
    }

    @Override
    public Set<ResourceLocation> keySet() {
        this.beforeRead();
        return Collections.unmodifiableSet(this.byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        this.beforeRead();
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        this.byKey.forEach((k, h) -> out.put(k, h.value()));
        return Collections.unmodifiableSet(out.entrySet());
    }

    @Override
    public boolean containsKey(ResourceLocation location) {
        this.beforeRead();
        return this.byLocation.containsKey(location);
    }

    @Override
    public boolean containsKey(ResourceKey<T> key) {
        this.beforeRead();
        return this.byKey.containsKey(key);
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(int id) {
        this.beforeRead();
        return id >= 0 && id < this.byId.size() ? Optional.of(this.byId.get(id)) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation location) {
        this.beforeRead();
        return Optional.ofNullable(this.byLocation.get(location));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        this.beforeRead();
        return Optional.ofNullable(this.byKey.get(key));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        this.beforeRead();
        Holder.Reference<T> holder = this.byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        this.beforeRead();
        return new ArrayList<>(this.byId).stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        this.beforeRead();
        return Optional.ofNullable(this.tags.get(tag));
    }

    @Override
    public Stream<TagKey<T>> getTagNames() {
        this.beforeRead();
        return new ArrayList<>(this.tags.keySet()).stream();
    }

    @Override
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        this.tags.clear();
        this.byId.forEach(holder -> holder.bindTags(Set.of()));
        Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new IdentityHashMap<>();
        tags.forEach((tag, members) -> {
            this.tags.put(tag, new HolderSet.Named<>(tag, members));
            for (Holder<T> member : members) {
                // A direct holder stays in the tag's list but gets no tag binding here; Minecraft
                // throws IllegalStateException for a direct holder in a tag.
                if (member instanceof Holder.Reference<T> reference) {
                    perHolder.computeIfAbsent(reference, r -> new ArrayList<>()).add(tag);
                }
            }
        });
        perHolder.forEach((holder, list) -> holder.bindTags(list.stream().collect(Collectors.toSet())));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return this.lookup;
    }

    @Override
    public Iterator<T> iterator() {
        this.beforeRead();
        return this.byId.stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + this.key + "]";
    }
}
