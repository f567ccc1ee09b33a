package dev.galvimex.slate.core.net;

import net.minecraft.class_8710;

/** A typed receiver for one payload type. */
@FunctionalInterface
public interface PayloadHandler<T extends class_8710> {
    /**
     * Called with the decoded payload and the side it arrived on; the sender is present only on
     * the server.
     */
    void handle(T payload, NetContext net);
}
