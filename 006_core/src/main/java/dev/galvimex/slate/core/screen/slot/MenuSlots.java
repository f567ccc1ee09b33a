package dev.galvimex.slate.core.screen.slot;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.config.CoreConfig;
import dev.galvimex.slate.core.screen.ScreenSwaps;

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
        // A slot is made on first use for any id, even one no one described.
        return SLOTS.computeIfAbsent(id, k -> new MenuSlot(k, vanillaClasses(k)));
    }

    /** The game's own screens that fill its menu slots: a screen provided for the slot is shown in their place. */
    private static List<String> vanillaClasses(String id) {
        return switch (id) {
            case "minecraft:stats" -> List.of(net.minecraft.client.gui.screens.achievement.StatsScreen.class.getName());
            case "minecraft:death" -> List.of(net.minecraft.client.gui.screens.DeathScreen.class.getName());
            case "minecraft:creative" -> List.of(net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.class.getName());
            case "minecraft:advancements" -> List.of(net.minecraft.client.gui.screens.advancements.AdvancementsScreen.class.getName());
            // Unknown ids get no game screens, so nothing is swapped for them.
            default -> List.of();
        };
    }

    /** The style slot {@code id} is drawn in now. */
    public static Style style(String id) {
        // A slot another mod holds stays vanilla whatever the settings say.
        if (holder(id) != null) return Style.VANILLA;
        CoreConfig config = Slate.config();
        CoreConfig.ScreenOverride own = config.screens == null ? null : config.screens.get(id);
        // With no own style, or one that does not parse, the slot follows the global style.
        return Style.parse(own == null ? null : own.style, config.style());
    }

    /** The style {@code screen} is drawn in: its slot's when it fills one, otherwise the global style. */
    public static Style styleOf(@Nullable Screen screen) {
        String id = slotOf(screen);
        // A screen that fills no slot follows the global style.
        return id != null ? style(id) : Slate.config().style();
    }

    /** The slot {@code screen} fills, by the first resolver that knows it, or null. */
    @Nullable
    public static String slotOf(@Nullable Screen screen) {
        if (screen == null) return null;
        // Resolvers are asked in the order added; the first non-null answer wins.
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

    /** The screens each slot can be opened as, by layout, in the order they were provided. */
    private static final Map<String, Map<Layout, Function<Screen, Screen>>> PROVIDED = new ConcurrentHashMap<>();

    /**
     * Offers {@code factory} (from the parent screen) as slot {@code id}'s screen in {@code layout}. For a slot
     * the game fills with its own screen, the factory gets that screen as it is about to show
     * ({@link ScreenSwaps}) and answers its replacement, or null to keep it.
     */
    public static void provide(String id, Layout layout, Function<Screen, Screen> factory) {
        // Insertion order is kept so "first offered" in effective means the earliest layout
        // provided; providing a layout again swaps the factory but keeps its place.
        PROVIDED.computeIfAbsent(id, k -> java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>()))
                .put(layout, factory);
        for (String vanilla : slot(id).vanillaClasses()) {
            // The shown screen becomes the factory's parent. When no factory exists for the
            // effective layout, create answers null and the game's screen stays.
            ScreenSwaps.registerByName(vanilla, shown -> create(id, shown));
        }
        // Listeners re-read so the new layout can take effect at once.
        refresh();
    }

    /** The layouts slot {@code id} can be opened in; empty when no one provided a screen for it. */
    public static java.util.Set<Layout> available(String id) {
        Map<Layout, Function<Screen, Screen>> offered = PROVIDED.get(id);
        // A snapshot: later provides do not change the returned set.
        return offered == null ? java.util.Set.of() : java.util.Set.copyOf(offered.keySet());
    }

    /** The layout slot {@code id} opens in: the chosen one when offered, else the first offered, else vanilla's. */
    public static Layout effective(String id) {
        Map<Layout, Function<Screen, Screen>> offered = PROVIDED.get(id);
        if (offered == null || offered.isEmpty()) return Layout.VANILLA;
        CoreConfig.ScreenOverride own = Slate.config().screens == null ? null : Slate.config().screens.get(id);
        // An own layout that does not parse falls back to the global layout.
        Layout chosen = own != null && own.layout != null ? Layout.parse(own.layout, globalLayout()) : globalLayout();
        // The game's own screen is always there for a slot it fills.
        if (chosen == Layout.VANILLA && !slot(id).vanillaClasses().isEmpty()) return Layout.VANILLA;
        // A chosen layout no one offered falls back to the earliest one provided.
        return offered.containsKey(chosen) ? chosen : offered.keySet().iterator().next();
    }

    /** The layout slots open in unless they pin their own. */
    public static Layout globalLayout() {
        return Slate.config().layout();
    }

    /** Pins slot {@code id} to {@code layout}, or with null lets it follow the global layout again; saved at once. */
    public static void setLayoutOverride(String id, @Nullable Layout layout) {
        CoreConfig config = Slate.config();
        // Clearing an override that was never set writes nothing and creates no entry.
        if (layout == null && (config.screens == null || !config.screens.containsKey(id))) return;
        config.overrideOrCreate(id).layout = layout == null ? null : layout.key();
        // Saved before listeners run, so what they read matches the file.
        CoreConfig.file().save();
        refresh();
    }

    /** A new screen for slot {@code id} in its effective layout, over {@code parent}; null when none is offered. */
    @Nullable
    public static Screen create(String id, @Nullable Screen parent) {
        Map<Layout, Function<Screen, Screen>> offered = PROVIDED.get(id);
        Function<Screen, Screen> factory = offered == null ? null : offered.get(effective(id));
        // The parent may be null; the factory gets it as is.
        return factory == null ? null : factory.apply(parent);
    }

    /** Opens slot {@code id}'s screen over {@code parent}; false when none is offered. */
    public static boolean open(String id, @Nullable Screen parent) {
        Screen screen = create(id, parent);
        if (screen == null) return false;
        net.minecraft.client.Minecraft.getInstance().setScreen(screen);
        return true;
    }

    /**
     * Only static members; never instantiated.
     */
    private MenuSlots() {}
}
