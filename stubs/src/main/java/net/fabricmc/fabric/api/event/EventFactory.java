// Stand-in for Fabric API's EventFactory: makes array-backed events whose invoker is built over the listener array.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/** Makes events. */
public final class EventFactory {
    private EventFactory() {}

    /**
     * An event whose invoker is {@code invokerFactory} applied to the current listeners, in phase
     * order; it is rebuilt whenever a listener or a phase ordering is added.
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> invokerFactory;
        /** Phases in the order they were first named, each with its listeners. */
        private final Map<ResourceLocation, List<T>> phases = new LinkedHashMap<>();
        /** For each phase, the phases that must run after it. */
        private final Map<ResourceLocation, Set<ResourceLocation>> after = new LinkedHashMap<>();

        ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.type = type;
            this.invokerFactory = invokerFactory;
            phase(DEFAULT_PHASE);
            rebuild();
        }

        @Override
        public void register(T listener) {
            register(DEFAULT_PHASE, listener);
        }

        @Override
        public synchronized void register(ResourceLocation phase, T listener) {
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(listener, "listener");
            phase(phase).add(listener);
            rebuild();
        }

        @Override
        public synchronized void addPhaseOrdering(ResourceLocation firstPhase, ResourceLocation secondPhase) {
            if (firstPhase.equals(secondPhase)) {
                throw new IllegalArgumentException("Tried to order phase " + firstPhase + " after itself");
            }
            phase(firstPhase);
            phase(secondPhase);
            after.get(firstPhase).add(secondPhase);
            rebuild();
        }

        private List<T> phase(ResourceLocation id) {
            after.computeIfAbsent(id, k -> new HashSet<>());
            return phases.computeIfAbsent(id, k -> new ArrayList<>());
        }

        /**
         * Orders the phases so each runs after all phases ordered before it, taking the earliest
         * named ready phase each step; phases caught in a cycle follow in the order they were named.
         */
        private void rebuild() {
            List<ResourceLocation> left = new ArrayList<>(phases.keySet());
            List<ResourceLocation> order = new ArrayList<>();
            while (!left.isEmpty()) {
                ResourceLocation next = null;
                for (ResourceLocation candidate : left) {
                    boolean ready = true;
                    for (ResourceLocation other : left) {
                        if (after.get(other).contains(candidate)) {
                            ready = false;
                            break;
                        }
                    }
                    if (ready) {
                        next = candidate;
                        break;
                    }
                }
                if (next == null) next = left.get(0);
                left.remove(next);
                order.add(next);
            }
            List<T> all = new ArrayList<>();
            for (ResourceLocation id : order) all.addAll(phases.get(id));
            @SuppressWarnings("unchecked")
            T[] array = (T[]) Array.newInstance(type, all.size());
            invoker = invokerFactory.apply(all.toArray(array));
        }
    }
}
