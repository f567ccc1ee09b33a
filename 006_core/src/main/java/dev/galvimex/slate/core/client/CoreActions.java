package dev.galvimex.slate.core.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

/** Screens, and screen states, that can be opened by id; {@link DevHarness} opens them for its shots. */
public final class CoreActions {

    /**
     * Id to factory: each factory gets the screen open now (or null) and returns the screen to
     * show, which may be that same screen when the id only changes a state.
     */
    public static final Map<String, Function<Screen, Screen>> SCREEN_FACTORIES = new ConcurrentHashMap<>();

    /**
     * Holds only the shared map. It is concurrent, so lookups need no outside lock while modules
     * add factories.
     */
    private CoreActions() {}
}
