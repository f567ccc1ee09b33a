// Stand-in for Minecraft's EnumProperty: a block-state property over some constants of an enum,
// named by their lower-case names.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) {
        return new EnumProperty<>(name, clazz, Arrays.stream(clazz.getEnumConstants()).filter(filter).toList());
    }

    @Override
    public Collection<T> getPossibleValues() {
        return this.values;
    }

    @Override
    public String getName(T value) {
        // Names come from the constant's lower-case name here; Minecraft uses each enum's own
        // serialized name.
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> getValue(String name) {
        for (T value : this.values) {
            if (this.getName(value).equals(name)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
