// Stand-in for Minecraft's AbortableIterationConsumer: a visitor that can ask a walk to stop.
package net.minecraft.util;

@FunctionalInterface
public interface AbortableIterationConsumer<T> {

    Continuation accept(T value);

    enum Continuation {
        CONTINUE,
        ABORT;

        public boolean shouldAbort() {
            return this == ABORT;
        }
    }
}
