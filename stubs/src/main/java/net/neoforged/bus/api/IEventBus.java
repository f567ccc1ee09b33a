// Stand-in for NeoForge's IEventBus: listeners kept by event class and priority, called in priority order on post.
package net.neoforged.bus.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                       Consumer<T> listener);

    default <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener) {
        addListener(priority, false, eventType, listener);
    }

    default <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventType, listener);
    }

    /** Calls the listeners of the event's class (and its supertypes), and hands the event back. */
    <T extends Event> T post(T event);

    /** A new, empty bus. */
    static IEventBus create() {
        record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Object> call) {
        }
        List<Listener> listeners = new ArrayList<>();
        return new IEventBus() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                                      Consumer<T> listener) {
                listeners.add(new Listener(priority, receiveCanceled, eventType, (Consumer<Object>) (Consumer<?>) listener));
                listeners.sort(Comparator.comparing(Listener::priority));
            }

            @Override
            public <T extends Event> T post(T event) {
                for (Listener l : List.copyOf(listeners)) {
                    if (l.type().isInstance(event) && (!event.canceled || l.receiveCanceled())) l.call().accept(event);
                }
                return event;
            }
        };
    }
}
