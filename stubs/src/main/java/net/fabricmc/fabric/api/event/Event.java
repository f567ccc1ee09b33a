// Stand-in for Fabric API's Event: a list of listeners and the invoker that calls them, with ordered phases.
package net.fabricmc.fabric.api.event;

import net.minecraft.resources.ResourceLocation;

/**
 * Listeners of one kind. Fire it through {@link #invoker()}. Made by {@link EventFactory}.
 */
public abstract class Event<T> {
    /** The phase listeners registered without one go to. */
    public static final ResourceLocation DEFAULT_PHASE = ResourceLocation.fromNamespaceAndPath("fabric", "default");

    /** Calls every registered listener; rebuilt on each registration. */
    protected volatile T invoker;

    /** The object to call to fire the event. */
    public final T invoker() {
        return invoker;
    }

    /** Adds a listener in the default phase. */
    public abstract void register(T listener);

    /** Adds a listener in the given phase. */
    public void register(ResourceLocation phase, T listener) {
        register(listener);
    }

    /** Makes every listener of the first phase run before every listener of the second. */
    public void addPhaseOrdering(ResourceLocation firstPhase, ResourceLocation secondPhase) {
    }
}
