// Stand-in for Forge's IEventBus: listeners kept by event class and priority, called in priority order on post.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                       Consumer<T> listener);

    /** Calls the listeners of the event's class (and its supertypes); answers whether it was cancelled. */
    boolean post(Event event);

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
            public boolean post(Event event) {
                for (Listener l : List.copyOf(listeners)) {
                    if (l.type().isInstance(event) && (!event.isCanceled() || l.receiveCanceled())) l.call().accept(event);
                }
                return event.isCanceled();
            }
        };
    }
}
