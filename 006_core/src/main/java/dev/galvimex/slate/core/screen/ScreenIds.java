package dev.galvimex.slate.core.screen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** Ids and readable names of modules' screens, by screen class, for settings and the layout editor. */
public final class ScreenIds {

    private record Entry(String id, String name) {}

    /**
     * One entry per class; registering the same class again replaces its id and name.
     */
    private static final Map<Class<?>, Entry> BY_CLASS = new ConcurrentHashMap<>();

    private ScreenIds() {}

    /** Names the screens of {@code type} (and its subclasses) as {@code id}, shown as {@code name}. */
    public static void register(Class<? extends Screen> type, String id, String name) {
        BY_CLASS.put(type, new Entry(id, name));
    }

    /**
     * What to call a screen in logs: its registered id, else its class's simple name; "none" for no
     * screen.
     */
    public static String of(@Nullable Screen screen) {
        if (screen == null) return "none";
        String id = id(screen);
        // getSimpleName is empty for an anonymous class, so such a screen is logged as an empty
        // name.
        return id != null ? id : screen.getClass().getSimpleName();
    }

    /** The id of a screen's class (or the nearest registered superclass), or null. */
    @Nullable
    public static String id(Screen screen) {
        // Walks from the class up to Object. The nearest registered class wins, so a subclass's
        // own entry overrides its parent's.
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            Entry e = BY_CLASS.get(c);
            if (e != null) return e.id();
        }
        return null;
    }
}
