package dev.galvimex.slate.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A list of listeners of one kind, called in the order they registered.
 *
 * <p>A listener may register or unregister listeners while the event runs; the change counts
 * from the next run.
 *
 * @param <T> the listener type
 */
public final class Event<T> {

    private final String name;
    /**
     * Iteration runs over a snapshot of the list, which is why a change made during a run counts
     * from the next one. Each register or unregister copies the list.
     */
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    /** @param name what the event is called, for logs */
    public Event(String name) {
        this.name = name;
    }

    /** Adds a listener. */
    public void register(T listener) {
        // Registering the same listener twice makes it run twice per firing.
        listeners.add(listener);
    }

    /** Removes a listener; one never registered is ignored. */
    public void unregister(T listener) {
        // Removes one registration; a listener registered twice still runs once.
        listeners.remove(listener);
    }

    /** Whether any listener is registered. */
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /** Calls every listener. */
    public void invoke(Consumer<T> call) {
        // A listener that throws ends the run, and the listeners after it are not called.
        for (T listener : listeners) call.accept(listener);
    }

    /**
     * Calls listeners until one answers {@code true}.
     *
     * @return whether a listener took the event
     */
    public boolean invokeUntilConsumed(Predicate<T> call) {
        for (T listener : listeners) {
            // The listeners after the one that took the event are not called.
            if (call.test(listener)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
