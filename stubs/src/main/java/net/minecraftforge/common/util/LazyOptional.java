// Stand-in for Forge's LazyOptional: a capability answer that may be absent.
package net.minecraftforge.common.util;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);

    private final T value;

    private LazyOptional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /**
     * Takes the value itself, unlike Forge, which takes a supplier.
     */
    public static <T> LazyOptional<T> of(T value) {
        return new LazyOptional<>(value);
    }

    public T orElse(T other) {
        return this.value != null ? this.value : other;
    }
}
