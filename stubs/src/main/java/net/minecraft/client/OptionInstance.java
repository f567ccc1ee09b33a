// Stand-in for Minecraft's OptionInstance: one game option holding its current value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initial) {
        this.caption = caption;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    /**
     * Any value is stored as given; the game's set checks it against the option's allowed values
     * and runs the update callback on a change.
     */
    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption;
    }
}
