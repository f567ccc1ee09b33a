// Stand-in for JourneyMap's plugin event holder: keeps each mod's subscribers and calls them when the event is fired.
package journeymap.api.v2.common.event.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** One kind of JourneyMap event and its subscribers. */
public class Event<T> {
    private record Subscriber<T>(String modId, Consumer<T> listener) {}

    private final List<Subscriber<T>> subscribers = new CopyOnWriteArrayList<>();

    /** Adds a subscriber on behalf of the mod. */
    public void subscribe(String modId, Consumer<T> listener) {
        subscribers.add(new Subscriber<>(modId, listener));
    }

    /** Fires the event: calls every subscriber, in the order they subscribed. */
    public void invoke(T event) {
        for (Subscriber<T> s : subscribers) s.listener().accept(event);
    }
}
