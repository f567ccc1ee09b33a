// Stand-in for Minecraft's DefaultedMappedRegistry: a mapped registry whose lookups fall back to
// the entry registered under the default key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return this.defaultKey;
    }

    private T defaultValue() {
        return super.get(this.defaultKey);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation key = super.getKey(value);
        return key == null ? this.defaultKey : key;
    }

    @Override
    public T get(ResourceLocation location) {
        T value = super.get(location);
        return value == null ? this.defaultValue() : value;
    }

    @Override
    public T get(ResourceKey<T> key) {
        T value = super.get(key);
        return value == null ? this.defaultValue() : value;
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value == null ? this.defaultValue() : value;
    }

    @Override
    public int getId(T value) {
        int id = super.getId(value);
        return id == -1 ? super.getId(this.defaultValue()) : id;
    }

    @Override
    public Optional<T> getOptional(ResourceLocation location) {
        return Optional.ofNullable(super.get(location));
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(super.get(key));
    }
}
