// Stand-in for Minecraft's Property: a named block-state property with a fixed set of values, each
// with a name as written in NBT and block-state strings.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Identity equality here; Minecraft's Property overrides equals and hashCode.
 */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public Class<T> getValueClass() {
        return this.clazz;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    /** The value with the given name, if the property has one. */
    public abstract Optional<T> getValue(String name);

    @Override
    public String toString() {
        return "Property{name=" + this.name + ", clazz=" + this.clazz + ", values=" + this.getPossibleValues() + "}";
    }
}
