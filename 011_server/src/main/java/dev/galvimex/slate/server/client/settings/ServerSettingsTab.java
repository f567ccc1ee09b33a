/*
 * Adds a Server tab under the gameplay settings whose options edit the shared ServerClientConfig.
 * register adds the tab to SettingsTabs, passing sections as the builder, and adds a reload hook
 * that reloads the config file and refreshes the map waypoints. Each boolean option reads and
 * writes the live config, saves and refreshes ServerMaps on every change, and takes its default
 * from a fresh ServerClientConfig. The options fall into four sections: menus and keys, notices,
 * HUD, and map toggles.
 */
package dev.galvimex.slate.server.client.settings;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.KeyBinding;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.server.ServerClientConfig;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.map.ServerMaps;
import dev.galvimex.slate.server.client.ui.kit.Txt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_304;

/**
 * Settings > Gameplay > Server: your own preferences for the server features
 * on this client - the inventory buttons, the keys, the notices, the HUD, the map.
 */
public final class ServerSettingsTab {
    public static final String TAB_ID = "server";
    /**
     * Full path of the tab, "gameplay/server".
     */
    public static final String TAB_PATH = "gameplay/" + TAB_ID;

    /**
     * A fresh config used only to read each field's default value for def().
     */
    private static final ServerClientConfig DEFAULTS = new ServerClientConfig();

    public static void register() {
        SettingsTabs.register("gameplay", new SettingsTabs.Tab(
                TAB_ID, Txt.t("settings.tab"), Icon.SERVER, ServerSettingsTab::sections, 130));
        // The map is refreshed after a reload because make reads the map toggles from the config.
        SlateConfigApi.registerReloadHook("server-client", () -> {
            ServerClientConfig.file().load();
            ServerMaps.refresh();
        });
    }

    private static List<Section> sections() {
        List<Section> out = new ArrayList<>();

        // Section titles and descriptions use keys such as settings.section.menus via text().
        Section menus = new Section("menus", text("section.menus"), text("section.menus.about"));
        menus.add(bool("inventoryButtons", c -> c.inventoryButtons, (c, v) -> c.inventoryButtons = v));
        menus.add(bool("inventoryAdmin", c -> c.inventoryAdmin, (c, v) -> c.inventoryAdmin = v));
        menus.add(key(ServerClient.HUB_KEY));
        menus.add(key(ServerClient.ADMIN_KEY));
        menus.add(bool("confirmDeletes", c -> c.confirmDeletes, (c, v) -> c.confirmDeletes = v));
        // This row is an action, not a stored value; its button calls ServerClient.open(null).
        menus.add(Binding.of("slate_server:open", OptionType.ACTION, text("open"))
                .tooltip(text("open.tip"))
                .action(text("open.button"), () -> ServerClient.open(null))
                .actionIcon(Icon.HOME)
                .searchWords("server slate_server menu homes warps"));
        out.add(menus);

        Section notices = new Section("notices", text("section.notices"), text("section.notices.about"));
        notices.add(bool("notices", c -> c.notices, (c, v) -> c.notices = v));
        // The fine-grained switches only apply while notices are on, so they
        // grey out with it.
        notices.add(bool("requestToast", c -> c.requestToast, (c, v) -> c.requestToast = v)
                .enabledIf(() -> ServerClientConfig.get().notices));
        notices.add(key(ServerClient.ACCEPT_KEY));
        notices.add(key(ServerClient.DENY_KEY));
        notices.add(bool("mailToast", c -> c.mailToast, (c, v) -> c.mailToast = v)
                .enabledIf(() -> ServerClientConfig.get().notices));
        notices.add(bool("noticeSound", c -> c.noticeSound, (c, v) -> c.noticeSound = v)
                .enabledIf(() -> ServerClientConfig.get().notices));
        out.add(notices);

        Section hud = new Section("hud", text("section.hud"), text("section.hud.about"));
        hud.add(bool("hudWarmup", c -> c.hudWarmup, (c, v) -> c.hudWarmup = v));
        hud.add(bool("hudStatus", c -> c.hudStatus, (c, v) -> c.hudStatus = v));
        hud.add(bool("mutedNote", c -> c.mutedNote, (c, v) -> c.mutedNote = v));
        out.add(hud);

        Section maps = new Section("maps", text("section.maps"), text("section.maps.about"));
        // ServerMaps.make reads these four toggles, and the setter's refresh makes a change show
        // on the map at once.
        maps.add(bool("mapHomes", c -> c.mapHomes, (c, v) -> c.mapHomes = v));
        maps.add(bool("mapWarps", c -> c.mapWarps, (c, v) -> c.mapWarps = v));
        maps.add(bool("mapSpawn", c -> c.mapSpawn, (c, v) -> c.mapSpawn = v));
        maps.add(bool("mapDeath", c -> c.mapDeath, (c, v) -> c.mapDeath = v));
        out.add(maps);

        return out;
    }

    private static class_2561 text(String key) {
        // For example, text("mapHomes.tip") gives Txt.t("settings.mapHomes.tip").
        return Txt.t("settings." + key);
    }

    private static Binding key(class_304 mapping) {
        KeyBinding binding = new KeyBinding(mapping);
        // The search words include the mapping's method_1431() string, so the key row can be found
        // by it.
        binding.searchWords("server slate_server key " + mapping.method_1431());
        return binding;
    }

    private static Binding bool(String field,
                                 Function<ServerClientConfig, Boolean> get,
                                 BiConsumer<ServerClientConfig, Boolean> put) {
        // The option id is slate_server:<field>, the label key settings.<field> and the tooltip
        // key settings.<field>.tip. The field "notices" gives slate_server:notices.
        return Binding.of("slate_server:" + field, OptionType.BOOLEAN, text(field))
                .tooltip(text(field + ".tip"))
                .searchWords("server slate_server " + field)
                .getter(() -> get.apply(ServerClientConfig.get()))
                .setter(v -> {
                    // Boolean.TRUE.equals turns a null value into false instead of failing on
                    // unboxing.
                    put.accept(ServerClientConfig.get(), Boolean.TRUE.equals(v));
                    // Each toggle saves at once and refreshes the map, so there is no separate
                    // apply step; refresh redraws only if the waypoint list changed.
                    ServerClientConfig.save();
                    ServerMaps.refresh();
                })
                .def(get.apply(DEFAULTS));
    }

    /**
     * No instances; every member is static.
     */
    private ServerSettingsTab() {
    }
}
