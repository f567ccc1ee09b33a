package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.SlateMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The plate's settings, defined once: both the options screen ({@link LookAtOptions}) and the Slate Config tab
 * ({@link LookAtSettingsTab}) draw them from {@link #groups}, in this order.
 */
public final class LookAtSettings {

    public static final class Setting {
        public final String id; // the Settings key, and the {@code slate_lookat:<id>} it registers as
        private final Function<LookAtConfig, Boolean> get;
        private final BiConsumer<LookAtConfig, Boolean> set;
        /**
         * Defaults to always changeable; when() and the "left to" case replace it.
         */
        private java.util.function.BooleanSupplier enabled = () -> true;

        /** Changing it rebuilds the list, not only repaints it. */
        public boolean structural;

        /** Wording that replaces the default translation keys. */
        @Nullable private class_2561 label;
        @Nullable private class_2561 tooltip;

        private Setting(String id, Function<LookAtConfig, Boolean> get, BiConsumer<LookAtConfig, Boolean> set) {
            this.id = id;
            this.get = get;
            this.set = set;
        }

        public class_2561 label() {
            // Translation key follows the id, e.g. "name" gives slate_lookat.settings.name.
            return label != null ? label : class_2561.method_43471("slate_lookat.settings." + id);
        }

        public class_2561 tooltip() {
            return tooltip != null ? tooltip : class_2561.method_43471("slate_lookat.settings." + id + ".tip");
        }

        public boolean get() {
            return get.apply(LookAtConfig.get());
        }

        public boolean def() {
            // Read from a fresh config, so edits to the live config never change the default.
            return get.apply(DEFAULTS);
        }

        public void set(boolean value) {
            set.accept(LookAtConfig.get(), value);
            // Every single change is saved straight away.
            LookAtConfig.save();
        }

        /** Whether the row can be changed right now. */
        public boolean enabled() {
            return enabled.getAsBoolean();
        }

        /** The same dependency as a supplier, for the Slate Config binding. */
        public java.util.function.BooleanSupplier enabledIf() {
            return enabled;
        }
    }

    public record Group(String id, List<Setting> settings) {

        public class_2561 title() {
            return class_2561.method_43471("slate_lookat.settings.group." + id);
        }

        /** The heading on the options screen. */
        public class_2561 pageTitle() {
            return class_2561.method_43471("slate_lookat.settings.group." + id + ".page");
        }

        public class_2561 about() {
            return class_2561.method_43471("slate_lookat.settings.group." + id + ".about");
        }
    }

    /** A fresh config, read for the defaults. */
    private static final LookAtConfig DEFAULTS = new LookAtConfig();

    private LookAtSettings() {}

    /**
     * Adds the Slate Config tab if Slate Config is there. A failure is logged, so the plate keeps working
     * without the tab.
     */
    static void init() {
        try {
            // Checked twice, through the module registry and the platform's mod list, so either
            // one finding Slate Config is enough.
            if (Modules.isLoaded("slate_config") || SlatePlatform.get().isModLoaded("slate_config"))
                LookAtSettingsTab.register();
        } catch (Throwable slip) {
            SlateMenu.LOGGER.warn("[Slate Menu] the look-at plate's tab could not be added to Slate Config: {}",
                    slip.toString());
        }
    }

    /**
     * A new list is built on every call, so the owner check and labels reflect the moment of the
     * call.
     */
    public static List<Group> groups() {
        List<Group> out = new ArrayList<>();
        BooleanSupplier on = () -> LookAtConfig.get().enabled;
        // the plate itself
        List<Setting> plate = new ArrayList<>();
        Setting enabled = bool("enabled", c -> c.enabled, (c, v) -> c.enabled = v);
        // Structural because every other row's enabled state depends on it.
        enabled.structural = true;

        // while another mod owns the spot, the switch names it and can only be changed when the plate does not step back
        String other = StandBack.owner() == null ? null : StandBack.ownerName();
        if (other != null) {
            enabled.label = class_2561.method_43469("slate_lookat.settings.left_to",
                    class_2561.method_43471("slate_lookat.settings.enabled"), other);
            enabled.tooltip = class_2561.method_43469("slate_lookat.settings.left_to.tip", other);
            // While yielding to the other mod the switch is locked; turning off yieldToMods
            // unlocks it.
            enabled.enabled = () -> !LookAtConfig.get().yieldToMods;
        }
        plate.add(enabled);
        Setting leave = bool("yieldToMods", c -> c.yieldToMods, (c, v) -> c.yieldToMods = v);
        leave.structural = true; // the enabled row depends on it
        plate.add(leave);
        plate.add(when(bool("portrait", c -> c.portrait, (c, v) -> c.portrait = v), on));
        out.add(new Group("plate", plate));

        // the lines the plate shows
        List<Setting> lines = new ArrayList<>();
        lines.add(when(bool("name", c -> c.name, (c, v) -> c.name = v), on));
        lines.add(when(bool("kind", c -> c.kind, (c, v) -> c.kind = v), on));
        lines.add(when(bool("health", c -> c.health, (c, v) -> c.health = v), on));
        lines.add(when(bool("armor", c -> c.armor, (c, v) -> c.armor = v), on));
        lines.add(when(bool("baby", c -> c.baby, (c, v) -> c.baby = v), on));
        lines.add(when(bool("owner", c -> c.owner, (c, v) -> c.owner = v), on));
        lines.add(when(bool("villager", c -> c.villager, (c, v) -> c.villager = v), on));
        lines.add(when(bool("mount", c -> c.mount, (c, v) -> c.mount = v), on));
        lines.add(when(bool("effects", c -> c.effects, (c, v) -> c.effects = v), on));
        out.add(new Group("lines", lines));
        return out;
    }

    private static Setting bool(String id, Function<LookAtConfig, Boolean> get,
                               BiConsumer<LookAtConfig, Boolean> set) {
        return new Setting(id, get, set);
    }

    private static Setting when(Setting s, BooleanSupplier enabled) {
        s.enabled = enabled;
        return s;
    }

}
