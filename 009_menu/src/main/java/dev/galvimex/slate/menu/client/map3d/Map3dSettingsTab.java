/*
 * Adds a sub-tab under Interface to the settings hub and opens the hub on it. hub registers the
 * tab at most once, then routes to "interface/map3d". The tab's sections hold a master switch,
 * followed by one boolean binding for each Map3dConfig field, all built by bool. Each of those
 * bindings reads and writes the shared config that Map3dSwitch holds, and saves it after every
 * change.
 */
package dev.galvimex.slate.menu.client.map3d;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The 3D map's tab in Slate Config, under Interface: the map's switch and each switch of
 * {@link Map3dConfig}, saved at once. Only reached when Slate Config is installed.
 */
final class Map3dSettingsTab {

    /** The sub-tab id under Interface. */
    static final String TAB_ID = "map3d";

    /**
     * Guards against adding the tab twice, and is read and set under the class lock in register.
     */
    private static boolean registered;

    private Map3dSettingsTab() {
    }

    /** Opens the Slate Config hub on this tab, adding the tab first if it is not there yet. */
    static Screen hub(@Nullable Screen parent) {
        // Registers first so the hub can find the route it is asked to open.
        register();
        // Says so when neither map mod can be stood in for, so the switches are not a puzzle.
        Map3d.sayIfUnsupported();
        return SlateConfigApi.hub(parent, "interface/" + TAB_ID);
    }

    static synchronized void register() {
        if (registered) return;
        registered = true;
        SettingsTabs.register("interface", new SettingsTabs.Tab(TAB_ID,
                Component.translatable("slate_map3d.settings.tab"), Icon.MAP, Map3dSettingsTab::sections, 150));
    }

    /**
     * Handed to the tab as a supplier, so the bindings are made when the tab asks for them and not
     * when it is registered.
     */
    private static List<Section> sections() {
        Section map = new Section("map", Component.translatable("slate_map3d.settings.map"),
                Component.translatable("slate_map3d.settings.map.about"));
        // Unlike the switches made by bool, this one goes through Map3dSwitch.apply, which only
        // sets a session flag and starts or stops the map, so it is not written to the "map3d"
        // file.
        map.add(Binding.of("slate_map3d:on", OptionType.BOOLEAN, Component.translatable("slate_map3d.settings.on"))
                .getter(Map3dSwitch::on)
                .setter(v -> Map3dSwitch.apply(OptionValues.asBoolean(v, true)))
                .def(true)
                .enabledIf(Map3dSwitch::offered)
                .searchWords("3d map world map xaero journeymap"));
        map.add(bool("key_opens_3d", c -> c.keyOpens3d, (c, v) -> c.keyOpens3d = v, true));
        // The setter sets the field and then calls minimapChanged, and bool's own setter saves the
        // file after that.
        map.add(bool("minimap", c -> c.minimap, (c, v) -> {
            c.minimap = v;
            Map3d.minimapChanged();
        }, true));
        map.add(bool("inventory_button", c -> c.inventoryButton, (c, v) -> c.inventoryButton = v, true));
        Section shown = new Section("shown", Component.translatable("slate_map3d.settings.shown"),
                Component.translatable("slate_map3d.settings.shown.about"));
        shown.add(bool("grid", c -> c.grid, (c, v) -> c.grid = v, false));
        shown.add(bool("claims", c -> c.claims, (c, v) -> c.claims = v, true));
        shown.add(bool("places", c -> c.places, (c, v) -> c.places = v, true));
        shown.add(bool("players", c -> c.players, (c, v) -> c.players = v, true));
        shown.add(bool("waypoints", c -> c.waypoints, (c, v) -> c.waypoints = v, true));
        return List.of(map, shown);
    }

    /**
     * For example, id "key_opens_3d" gives the option "slate_map3d:key_opens_3d", the label
     * "slate_map3d.settings.key_opens_3d" with ".tip" for its tooltip, and the search words "3d
     * map key opens 3d".
     */
    private static Binding bool(String id, Function<Map3dConfig, Boolean> get,
                                BiConsumer<Map3dConfig, Boolean> set, boolean def) {
        return Binding.of("slate_map3d:" + id, OptionType.BOOLEAN,
                        Component.translatable("slate_map3d.settings." + id))
                .tooltip(Component.translatable("slate_map3d.settings." + id + ".tip"))
                .getter(() -> get.apply(Map3dSwitch.config()))
                .setter(v -> {
                    // The switch's default is passed as asBoolean's fallback value.
                    set.accept(Map3dSwitch.config(), OptionValues.asBoolean(v, def));
                    // Every toggle writes the file at once, so no separate apply step is needed.
                    Map3dSwitch.save();
                })
                .def(def)
                .searchWords("3d map " + id.replace('_', ' '));
    }
}
