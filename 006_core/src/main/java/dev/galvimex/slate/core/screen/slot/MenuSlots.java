package dev.galvimex.slate.core.screen.slot;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.config.CoreConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * The menu slots and the style each is drawn in.
 *
 * <p>A slot follows the global style unless the core settings pin one of its own
 * ({@link CoreConfig#screens}). A slot that another mod holds (a FancyMenu layout, say) is left
 * in vanilla's style. Resolvers tell which slot an open screen fills.
 */
public final class MenuSlots {

    private static final Map<String, MenuSlot> SLOTS = new ConcurrentHashMap<>();
    private static final List<Function<Screen, String>> RESOLVERS = new CopyOnWriteArrayList<>();
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Function<MenuSlot, String>> HOLDERS = new CopyOnWriteArrayList<>();

    /** The slot {@code id}; a slot no one described has no default screen classes. */
    private static MenuSlot slot(String id) {
        return SLOTS.computeIfAbsent(id, k -> new MenuSlot(k, List.of()));
    }

    /** The style slot {@code id} is drawn in now. */
    public static Style style(String id) {
        if (holder(id) != null) return Style.VANILLA;
        CoreConfig config = Slate.config();
        CoreConfig.ScreenOverride own = config.screens == null ? null : config.screens.get(id);
        return Style.parse(own == null ? null : own.style, config.style());
    }

    /** The style {@code screen} is drawn in: its slot's when it fills one, otherwise the global style. */
    public static Style styleOf(@Nullable Screen screen) {
        String id = slotOf(screen);
        return id != null ? style(id) : Slate.config().style();
    }

    /** The slot {@code screen} fills, by the first resolver that knows it, or null. */
    @Nullable
    public static String slotOf(@Nullable Screen screen) {
        if (screen == null) return null;
        for (Function<Screen, String> resolver : RESOLVERS) {
            String id = resolver.apply(screen);
            if (id != null) return id;
        }
        return null;
    }

    /** Adds a resolver: it names the slot a screen fills, or answers null to leave it to others. */
    public static void resolveWith(Function<Screen, String> resolver) {
        RESOLVERS.add(resolver);
    }

    /** Adds a function naming the mod that holds a slot with a look of its own, or null. */
    public static void heldBy(Function<MenuSlot, String> holder) {
        HOLDERS.add(holder);
    }

    /** The mod holding slot {@code id}, or null when Slate may style it. */
    @Nullable
    private static String holder(String id) {
        MenuSlot slot = slot(id);
        for (Function<MenuSlot, String> holder : HOLDERS) {
            String who = holder.apply(slot);
            if (who != null) return who;
        }
        return null;
    }

    /** Calls {@code listener} whenever the slots' styles may have changed. */
    public static void onChange(Runnable listener) {
        LISTENERS.add(listener);
    }

    /** Tells the listeners to read the styles again, after the settings changed. */
    public static void refresh() {
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    private MenuSlots() {}
}
