/*
 * Adds the info overlay's page to Slate Config when that module is present, and otherwise does
 * nothing. init checks for the module, then the nested holder registers the sub-tab under
 * "interface" along with a reload hook that calls InfoHudConfig.reload. The tab's content is three
 * sections of boolean switches. Each switch reads and writes the live InfoHudConfig.get() instance
 * and takes its default from a freshly built InfoHudConfig.
 */
package dev.galvimex.slate.menu.client.infohud;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.SlateMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * The info overlay's tab in Slate Config, under Interface: the master switch and one switch per row of
 * {@link InfoHudConfig}, each saved at once. The rest of the file (mode, corner, size, opacity) is set through
 * the keys and the file.
 */
final class InfoHudSettings {

    /** The sub-tab id under Interface. */
    static final String TAB_ID = "info_hud";

    private InfoHudSettings() {
    }

    /** Adds the tab if Slate Config is there; a failure is logged and the overlay keeps working without it. */
    static void init() {
        // Throwable is caught rather than Exception so that linkage errors, which are Errors, are
        // also logged instead of stopping start-up.
        try {
            // Either check is enough: the module registry or the platform's mod list.
            if (Modules.isLoaded("slate_config") || SlatePlatform.get().isModLoaded("slate_config")) {
                Tab.register();
            }
        } catch (Throwable slip) {
            SlateMenu.LOGGER.warn("[Slate Menu] the info overlay's tab could not be added to Slate Config: {}",
                    slip.toString());
        }
    }

    /** Holder for the Slate Config calls, loaded only when Slate Config is installed. */
    private static final class Tab {
        static void register() {
            // Tab::sections is passed as a method reference, so the sections are built whenever
            // Slate Config calls it, not at registration.
            SettingsTabs.register("interface", new SettingsTabs.Tab(TAB_ID,
                    Component.translatable("slate_infohud.settings.tab"), Icon.GAUGE, Tab::sections, 140));
            // Under the key "infohud", a Slate Config reload also reloads the overlay's settings.
            SlateConfigApi.registerReloadHook("infohud", InfoHudConfig::reload);
        }

        /**
         * Sections and switches appear in the order they are added: the master switch first, then
         * the place rows, then the game rows.
         */
        private static List<Section> sections() {
            List<Section> out = new ArrayList<>();
            Section shown = section("overlay");
            shown.add(bool("enabled", c -> c.enabled, (c, v) -> c.enabled = v));
            out.add(shown);
            Section place = section("place");
            place.add(bool("position", c -> c.position, (c, v) -> c.position = v));
            place.add(bool("chunk", c -> c.chunk, (c, v) -> c.chunk = v));
            place.add(bool("facing", c -> c.facing, (c, v) -> c.facing = v));
            place.add(bool("biome", c -> c.biome, (c, v) -> c.biome = v));
            place.add(bool("dimension", c -> c.dimension, (c, v) -> c.dimension = v));
            place.add(bool("light", c -> c.light, (c, v) -> c.light = v));
            place.add(bool("time", c -> c.time, (c, v) -> c.time = v));
            place.add(bool("speed", c -> c.speed, (c, v) -> c.speed = v));
            out.add(place);
            Section game = section("game");
            game.add(bool("fps", c -> c.fps, (c, v) -> c.fps = v));
            game.add(bool("graph", c -> c.graph, (c, v) -> c.graph = v));
            game.add(bool("latency", c -> c.latency, (c, v) -> c.latency = v));
            game.add(bool("memory", c -> c.memory, (c, v) -> c.memory = v));
            game.add(bool("videoMemory", c -> c.videoMemory, (c, v) -> c.videoMemory = v));
            out.add(game);
            return out;
        }

        /**
         * The title and description keys come from the id; for example, "place" gives
         * slate_infohud.settings.group.place and slate_infohud.settings.group.place.about.
         */
        private static Section section(String id) {
            return new Section(id, Component.translatable("slate_infohud.settings.group." + id),
                    Component.translatable("slate_infohud.settings.group." + id + ".about"));
        }

        private static Binding bool(String id, Function<InfoHudConfig, Boolean> get,
                BiConsumer<InfoHudConfig, Boolean> set) {
            // Read once per binding from a new config, so the default follows InfoHudConfig's
            // field initialisers.
            boolean def = get.apply(new InfoHudConfig());
            // The option id and the translation keys share the row id; for example, "fps" gives
            // slate_infohud:fps, slate_infohud.settings.fps and slate_infohud.settings.fps.tip.
            return Binding.of("slate_infohud:" + id, OptionType.BOOLEAN,
                            Component.translatable("slate_infohud.settings." + id))
                    .tooltip(Component.translatable("slate_infohud.settings." + id + ".tip"))
                    .getter(() -> get.apply(InfoHudConfig.get()))
                    .setter(v -> {
                        // def is passed to OptionValues.asBoolean as its fallback value.
                        set.accept(InfoHudConfig.get(), OptionValues.asBoolean(v, def));
                        // The file is written after every single toggle.
                        InfoHudConfig.save();
                    })
                    .def(def)
                    .searchWords("info hud overlay coordinates fps ping memory " + id);
        }
    }
}
