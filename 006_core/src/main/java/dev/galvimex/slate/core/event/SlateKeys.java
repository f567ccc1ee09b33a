package dev.galvimex.slate.core.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_304;

/**
 * Registration point for key bindings. Bindings registered before a
 * registrar is installed are held in {@link #PENDING} and flushed into
 * it by {@link #install}, so bindings made early aren't lost.
 */
public final class SlateKeys {

    /** The category every consumer key binds under. */
    public static final String CATEGORY = "key.categories.slate";

    /** Bindings registered before a registrar was installed. */
    private static final List<class_304> PENDING = new ArrayList<>();

    /** The installed registrar, or null until {@link #install} is called. */
    private static Consumer<class_304> sink;

    /**
     * Register a binding. Bindings here go to the registrar once
     * {@link #install} has been given one, and queue until then.
     *
     * @param mapping the binding to register
     */
    public static synchronized void register(final class_304 mapping) {
        // Once a registrar is installed, bindings go straight to it and are never queued.
        if (sink != null) {
            sink.accept(mapping);
        } else {
            PENDING.add(mapping);
        }
    }

    /**
     * Install the live key-binding registrar and flush everything
     * registered so far into it.
     *
     * @param registrar forwards a binding to the key-binding registry
     */
    public static synchronized void install(final Consumer<class_304> registrar) {
        // Set before the flush, under the same lock, so no register call can slip a binding into
        // the queue after it has been emptied.
        sink = registrar;
        // Queued bindings reach the registrar in the order they were registered.
        for (final class_304 mapping : PENDING) {
            registrar.accept(mapping);
        }
        PENDING.clear();
    }

    /**
     * Takes the bindings still queued, clearing the queue.
     *
     * @return an unmodifiable copy of the pending bindings
     */
    public static synchronized List<class_304> drain() {
        // The copy is taken before clearing so callers get a snapshot; bindings drained here never
        // reach a later install.
        final List<class_304> drained = List.copyOf(PENDING);
        PENDING.clear();
        return drained;
    }

    /** Static utility holder. */
    private SlateKeys() {}
}
