// Stand-in for NeoForge's Event: something posted on an event bus.
package net.neoforged.bus.api;

public abstract class Event {
    /** Set through ICancellableEvent, for events that can be cancelled. */
    boolean canceled;
}
