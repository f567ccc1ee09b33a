/*
 * Builds the Veinminer page of the Slate settings hub and links its rows to the client and server
 * configs. register() adds the tab, a reload hook and a screen factory, and the tab is handed
 * sections() to produce its rows. Each row is a Binding whose getter reads the current config on
 * every call and whose setter writes through VeinClientConfig.edit or editServer. Server rows read
 * from view() and write only while editable() holds, so on a remote server the same rows show the
 * synced rules and drop edits. The builder methods derive each row's id, label, tooltip and search
 * words from a single field name.
 */
package dev.galvimex.slate.veinminer.client;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.Choice;
import dev.galvimex.slate.config.option.NumberRange;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinClientConfig;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The Veinminer config page under <b>Gameplay → Veinminer</b>, built from
 * typed {@link Binding}s.
 *
 * <p>The bind key is an {@link OptionType#INFO} row so it also shows in searches.
 * Server rules are only editable when this client owns the world; otherwise they
 * show the rules the server synced, read-only.
 */
public final class VeinSettingsTab {
    /**
     * Tab id passed to SettingsTabs; it matches the last segment of the hub path
     * "gameplay/veinminer" used below.
     */
    public static final String TAB_ID = "veinminer";

    /**
     * A freshly constructed config whose field values supply each client row's def() and the
     * fallback when a setter's value cannot be converted.
     */
    private static final VeinClientConfig CLIENT_DEFAULTS = new VeinClientConfig();
    /**
     * The same role for server rows; view() also shows it when a remote server has synced no
     * rules.
     */
    private static final VeinServerConfig SERVER_DEFAULTS = new VeinServerConfig();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private VeinSettingsTab() {}

    /**
     * Should run once, because each call adds the tab, the reload hook and the screen factory
     * again.
     */
    public static void register() {
        // The tab receives sections as a method reference rather than a built list, so the rows
        // are created when the tab asks for them.
        SettingsTabs.register("gameplay", new SettingsTabs.Tab(
                TAB_ID, text("tab"), Icon.BOLT, VeinSettingsTab::sections, 120));

        // Reloading re-reads the client config and, when editable, the server one.
        SlateConfigApi.registerReloadHook("veinminer", () -> {
            VeinClientConfig.reload();
            // Guarded by editable(), so when the rules belong to a remote server only the local
            // client config is re-read.
            if (editable()) VeinServerConfig.reload();
        });

        // Maps this action id to a factory that opens the hub straight at this page, with the
        // caller's screen as its parent.
        CoreActions.SCREEN_FACTORIES.put("slate_config:hub/gameplay/veinminer",
                parent -> SlateConfigApi.hub(parent, "gameplay/veinminer"));
    }

    // -- Page contents ---------------------------------------------------------

    private static List<Section> sections() {
        // Sections are added in display order: mode, preview, HUD, then server rules.
        List<Section> out = new ArrayList<>();

        // Mode — how a mine is triggered and shaped.
        Section mode = new Section("mode", text("section.mode"), text("section.mode.about"));
        // An INFO row has no setter; it shows the current key of VeinKeys.ACTIVATE, and format
        // passes a Component through unchanged and wraps any other value in a literal.
        mode.add(Binding.of("slate_veinminer:key", OptionType.INFO, text("key"))
                .tooltip(text("key.tip"))
                .getter(() -> VeinKeys.ACTIVATE.getTranslatedKeyMessage())
                .format(v -> v instanceof Component c ? c : Component.literal(String.valueOf(v)))
                .searchWords("veinminer key bind grave tilde ultimine"));
        // The getter yields the enum constant's name, which is the same string choices() uses as
        // each Choice id, so the current value matches one of the listed options.
        mode.add(choice("activation", VeinClientConfig.Activation.values(),
                        c -> c.activation().name(), (c, v) -> c.activation = v, CLIENT_DEFAULTS.activation));
        mode.add(bool("scrollCycles", c -> c.scrollCycles, (c, v) -> c.scrollCycles = v, CLIENT_DEFAULTS.scrollCycles));
        // The shape list comes from VeinShape.all() instead of an enum array, so the choice ids
        // are the shapes' own id() strings, not enum names.
        List<Choice> shapes = new ArrayList<>();
        for (VeinShape s : VeinShape.all()) shapes.add(new Choice(s.id(), s.label()));
        // The setter parses the chosen id and falls back to SHAPELESS when it cannot be parsed;
        // the shape is set through VeinClient.setShape, not by assigning a config field.
        mode.add(Binding.of("slate_veinminer:shape", OptionType.CHOICE, text("shape"))
                .tooltip(text("shape.tip")).choices(shapes)
                .getter(() -> VeinClientConfig.get().shape().id())
                .setter(v -> { VeinClient.setShape(VeinShape.parse(OptionValues.asString(v), VeinShape.SHAPELESS));
                               // This edit carries no change of its own; it runs after the shape
                               // has already been set through VeinClient.
                               VeinClientConfig.edit(c -> {}); })
                .def(CLIENT_DEFAULTS.shape)
                .searchWords("veinminer shape tunnel staircase square column shapeless"));
        mode.add(bool("diagonals", c -> c.diagonals, (c, v) -> c.diagonals = v, CLIENT_DEFAULTS.diagonals));
        mode.add(bool("treeDiagonals", c -> c.treeDiagonals, (c, v) -> c.treeDiagonals = v, CLIENT_DEFAULTS.treeDiagonals));
        out.add(mode);

        // Preview — the outline shown before mining.
        Section preview = new Section("preview", text("section.preview"), text("section.preview.about"));
        // The preview toggle gates the four rows after it through their enabledIf checks.
        preview.add(bool("preview", c -> c.preview, (c, v) -> c.preview = v, CLIENT_DEFAULTS.preview));
        // Its getter reads style().name() while its setter writes previewStyle, so the value shown
        // comes from the accessor and not from the raw field.
        preview.add(choice("previewStyle", VeinClientConfig.Style.values(),
                        c -> c.style().name(), (c, v) -> c.previewStyle = v, CLIENT_DEFAULTS.previewStyle)
                .enabledIf(() -> VeinClientConfig.get().preview));
        preview.add(bool("throughWalls", c -> c.throughWalls, (c, v) -> c.throughWalls = v, CLIENT_DEFAULTS.throughWalls)
                .enabledIf(() -> VeinClientConfig.get().preview));
        // Choosing CUSTOM here, with preview on, is what enables the custom colour row below.
        preview.add(choice("color", VeinClientConfig.ColorMode.values(),
                        c -> c.colorMode().name(), (c, v) -> c.color = v, CLIENT_DEFAULTS.color)
                .enabledIf(() -> VeinClientConfig.get().preview));
        // What the Custom colour mode draws.
        preview.add(Binding.of("slate_veinminer:customColor", OptionType.COLOR,
                        text("customColor"))
                .tooltip(text("customColor.tip"))
                .getter(() -> VeinClientConfig.get().customArgb())
                .setter(v -> VeinClientConfig.edit(c -> c.customColor = Colors.toHex(
                        OptionValues.asColor(v, -2055080))))
                .def(CLIENT_DEFAULTS.customArgb())
                .enabledIf(() -> VeinClientConfig.get().preview
                        && VeinClientConfig.get().colorMode() == VeinClientConfig.ColorMode.CUSTOM)
                .searchWords("veinminer preview colour color custom"));
        // Reads and writes the maxPreview field directly; a value that cannot be read as an int
        // falls back to the default.
        preview.add(Binding.of("slate_veinminer:maxPreview", OptionType.INT, text("maxPreview"))
                .tooltip(text("maxPreview.tip"))
                .range(new NumberRange(16, 1024, 16))
                .getter(() -> VeinClientConfig.get().maxPreview)
                .setter(v -> VeinClientConfig.edit(c -> c.maxPreview = OptionValues.asInt(v, CLIENT_DEFAULTS.maxPreview)))
                .def(CLIENT_DEFAULTS.maxPreview).enabledIf(() -> VeinClientConfig.get().preview)
                .searchWords("veinminer preview most blocks outline"));
        out.add(preview);

        // HUD — the on-screen panel.
        Section hud = new Section("hud", text("section.hud"), text("section.hud.about"));
        // The HUD toggle enables hudPosition below it.
        hud.add(bool("hud", c -> c.hud, (c, v) -> c.hud = v, CLIENT_DEFAULTS.hud));
        hud.add(choice("hudPosition", VeinClientConfig.HudPosition.values(),
                        c -> c.hudPosition().name(), (c, v) -> c.hudPosition = v, CLIENT_DEFAULTS.hudPosition)
                .enabledIf(() -> VeinClientConfig.get().hud));
        out.add(hud);

        // Server rules — applied by the world they belong to.
        out.add(serverSection());
        return out;
    }

    /**
     * Its first row reports where the shown rules come from; every other row is built through the
     * server builders or with the same enabledIf(editable) check, so all are read-only off a
     * locally run world.
     */
    private static Section serverSection() {
        Section s = new Section("server", text("section.server"), text("section.server.about"));
        // Three cases: editable gives "local"; otherwise a synced config gives "remote"; otherwise
        // "none", and view() then shows the defaults.
        s.add(Binding.of("slate_veinminer:server_source", OptionType.INFO, text("server.source"))
                .getter(() -> text(editable() ? "server.source.local"
                        : ClientRules.config() != null ? "server.source.remote" : "server.source.none"))
                .format(v -> v instanceof Component c ? c : Component.literal(String.valueOf(v)))
                .searchWords("veinminer server rules"));
        s.add(sbool("enabled", c -> c.enabled, (c, v) -> c.enabled = v, SERVER_DEFAULTS.enabled));
        s.add(schoice("permission", VeinServerConfig.Permission.values(),
                c -> c.permission().name(), (c, v) -> c.permission = v, SERVER_DEFAULTS.permission));
        // Same pattern as the int builder, with a range given per field.
        s.add(sint("maxBlocks", c -> c.maxBlocks, (c, v) -> c.maxBlocks = v, SERVER_DEFAULTS.maxBlocks,
                new NumberRange(1, 1024, 1)));
        s.add(sint("blocksPerTick", c -> c.blocksPerTick, (c, v) -> c.blocksPerTick = v, SERVER_DEFAULTS.blocksPerTick,
                new NumberRange(1, 256, 1)));
        s.add(sbool("requireHarvestTool", c -> c.requireHarvestTool, (c, v) -> c.requireHarvestTool = v,
                SERVER_DEFAULTS.requireHarvestTool));
        // Built by hand because no double builder exists; it follows the server builders: read
        // from view(), write via editServer, enabled only when editable.
        s.add(Binding.of("slate_veinminer:server.exhaustionPerBlock", OptionType.DOUBLE,
                        text("server.exhaustionPerBlock"))
                .tooltip(text("server.exhaustionPerBlock.tip"))
                .range(new NumberRange(0, 2, 0.005))
                .getter(() -> view().exhaustionPerBlock)
                .setter(v -> editServer(c -> c.exhaustionPerBlock =
                        OptionValues.asDouble(v, SERVER_DEFAULTS.exhaustionPerBlock)))
                .def(SERVER_DEFAULTS.exhaustionPerBlock).enabledIf(VeinSettingsTab::editable)
                .searchWords("veinminer server hunger exhaustion food"));
        s.add(sbool("stopBeforeToolBreaks", c -> c.stopBeforeToolBreaks, (c, v) -> c.stopBeforeToolBreaks = v,
                SERVER_DEFAULTS.stopBeforeToolBreaks));
        s.add(schoice("drops", VeinServerConfig.Drops.values(), c -> c.drops().name(), (c, v) -> c.drops = v, SERVER_DEFAULTS.drops));
        s.add(sbool("harvestCrops", c -> c.harvestCrops, (c, v) -> c.harvestCrops = v, SERVER_DEFAULTS.harvestCrops));
        s.add(sbool("toolActions", c -> c.toolActions, (c, v) -> c.toolActions = v, SERVER_DEFAULTS.toolActions));
        s.add(sbool("allowDiagonals", c -> c.allowDiagonals, (c, v) -> c.allowDiagonals = v, SERVER_DEFAULTS.allowDiagonals));
        s.add(sbool("allowBlockEntities", c -> c.allowBlockEntities, (c, v) -> c.allowBlockEntities = v,
                SERVER_DEFAULTS.allowBlockEntities));
        // Adds one boolean row per shape, so the row count follows VeinShape.all(); the lambdas
        // capture each loop's own shape.
        for (VeinShape shape : VeinShape.all()) {
            // The label passes shape.label() as a translation argument, and a value that cannot be
            // read as a boolean falls back to true, matching def(true).
            s.add(Binding.of("slate_veinminer:server.shape." + shape.id(), OptionType.BOOLEAN,
                            Component.translatable("slate_veinminer.settings.server.shape", shape.label()))
                    .tooltip(shape.description())
                    .getter(() -> view().shapes.enabled(shape))
                    .setter(v -> editServer(c -> c.shapes.set(shape, OptionValues.asBoolean(v, true))))
                    .def(true).enabledIf(VeinSettingsTab::editable)
                    .searchWords("veinminer server shape " + shape.id().replace('_', ' ')));
        }
        // The allow, deny, oreTags and groups rows are string lists copied on every read and write
        // by slist.
        s.add(slist("allow", c -> c.allow, (c, v) -> c.allow = v, SERVER_DEFAULTS.allow));
        s.add(slist("deny", c -> c.deny, (c, v) -> c.deny = v, SERVER_DEFAULTS.deny));
        s.add(slist("oreTags", c -> c.oreTags, (c, v) -> c.oreTags = v, SERVER_DEFAULTS.oreTags));
        s.add(sbool("deepslateOres", c -> c.deepslateOres, (c, v) -> c.deepslateOres = v, SERVER_DEFAULTS.deepslateOres));
        s.add(sbool("logsByWood", c -> c.logsByWood, (c, v) -> c.logsByWood = v, SERVER_DEFAULTS.logsByWood));
        s.add(sbool("plantsAsOne", c -> c.plantsAsOne, (c, v) -> c.plantsAsOne = v, SERVER_DEFAULTS.plantsAsOne));
        s.add(slist("groups", c -> c.groups, (c, v) -> c.groups = v, SERVER_DEFAULTS.groups));
        return s;
    }

    // -- Server edit routing ---------------------------------------------------

    /* True when this client runs the world itself (an integrated server, LAN host
       included) or isn't connected at all. False on a remote server whose rules
       aren't ours to change. */
    private static boolean editable() {
        // Checked again on every getter, setter and enabledIf call, so opening or leaving a world
        // while the page is open changes which rules it shows.
        Minecraft mc = Minecraft.getInstance();
        return mc.hasSingleplayerServer() || mc.getConnection() == null;
    }

    /* The rules to display: the local ones when editable, the ones a remote server
       synced to us, or the defaults if none were received. */
    private static VeinServerConfig view() {
        if (editable()) return VeinServerConfig.get();
        VeinServerConfig remote = ClientRules.config();
        return remote != null ? remote : SERVER_DEFAULTS;
    }

    /**
     * When not editable the change is dropped without any message; enabledIf keeps the rows
     * disabled, so this is a second guard.
     */
    private static void editServer(Consumer<VeinServerConfig> change) {
        if (editable()) VeinServerConfig.edit(change);
    }

    // -- Binding builders ------------------------------------------------------

    private static Binding bool(String field, Function<VeinClientConfig, Boolean> get,
            BiConsumer<VeinClientConfig, Boolean> put, boolean def) {
        // For field "diagonals" this yields id "slate_veinminer:diagonals", label key
        // "slate_veinminer.settings.diagonals", tooltip key "...diagonals.tip" and search words
        // "veinminer diagonals".
        return Binding.of("slate_veinminer:" + field, OptionType.BOOLEAN, text(field))
                .tooltip(text(field + ".tip"))
                .getter(() -> get.apply(VeinClientConfig.get()))
                .setter(v -> VeinClientConfig.edit(c -> put.accept(c, OptionValues.asBoolean(v, def))))
                .def(def).searchWords("veinminer " + words(field));
    }

    /**
     * The getter must return the enum constant name, since choices() uses names as ids; def is
     * uppercased to match, so a default stored as "foo_bar" becomes "FOO_BAR".
     */
    private static Binding choice(String field, Enum<?>[] values, Function<VeinClientConfig, String> get,
            BiConsumer<VeinClientConfig, String> put, String def) {
        return Binding.of("slate_veinminer:" + field, OptionType.CHOICE, text(field))
                .tooltip(text(field + ".tip")).choices(choices(field, values))
                .getter(() -> get.apply(VeinClientConfig.get()))
                .setter(v -> VeinClientConfig.edit(c -> put.accept(c, OptionValues.asString(v))))
                .def(def.toUpperCase(Locale.ROOT))
                .searchWords("veinminer " + words(field));
    }

    private static Binding sbool(String field, Function<VeinServerConfig, Boolean> get,
            BiConsumer<VeinServerConfig, Boolean> put, boolean def) {
        // Server ids and translation keys insert "server." after the prefix, for example
        // "slate_veinminer:server.enabled" and "slate_veinminer.settings.server.enabled".
        return Binding.of("slate_veinminer:server." + field, OptionType.BOOLEAN, text("server." + field))
                .tooltip(text("server." + field + ".tip"))
                .getter(() -> get.apply(view()))
                .setter(v -> editServer(c -> put.accept(c, OptionValues.asBoolean(v, def))))
                .def(def).enabledIf(VeinSettingsTab::editable)
                .searchWords("veinminer server " + words(field));
    }

    private static Binding sint(String field, Function<VeinServerConfig, Integer> get,
            BiConsumer<VeinServerConfig, Integer> put, int def, NumberRange range) {
        // An input that cannot be read as an int falls back to def instead of leaving the rule
        // unchanged.
        return Binding.of("slate_veinminer:server." + field, OptionType.INT, text("server." + field))
                .tooltip(text("server." + field + ".tip")).range(range)
                .getter(() -> get.apply(view()))
                .setter(v -> editServer(c -> put.accept(c, OptionValues.asInt(v, def))))
                .def(def).enabledIf(VeinSettingsTab::editable)
                .searchWords("veinminer server " + words(field));
    }

    private static Binding schoice(String field, Enum<?>[] values, Function<VeinServerConfig, String> get,
            BiConsumer<VeinServerConfig, String> put, String def) {
        // The choice labels come from the "server." + field keys, so server options have their own
        // translations apart from client ones.
        return Binding.of("slate_veinminer:server." + field, OptionType.CHOICE, text("server." + field))
                .tooltip(text("server." + field + ".tip")).choices(choices("server." + field, values))
                .getter(() -> get.apply(view()))
                .setter(v -> editServer(c -> put.accept(c, OptionValues.asString(v))))
                .def(def).enabledIf(VeinSettingsTab::editable)
                .searchWords("veinminer server " + words(field));
    }

    private static Binding slist(String field, Function<VeinServerConfig, List<String>> get,
            BiConsumer<VeinServerConfig, List<String>> put, List<String> def) {
        // The getter and setter both copy into new ArrayLists, so the widget and the config never
        // share one list object; def is an unmodifiable copy.
        return Binding.of("slate_veinminer:server." + field, OptionType.LIST, text("server." + field))
                .tooltip(text("server." + field + ".tip"))
                .getter(() -> new ArrayList<>(get.apply(view())))
                .setter(v -> editServer(c -> put.accept(c, new ArrayList<>(OptionValues.asList(v)))))
                .def(List.copyOf(def)).enabledIf(VeinSettingsTab::editable)
                .searchWords("veinminer server " + words(field));
    }

    // -- Helpers ---------------------------------------------------------------

    private static List<Choice> choices(String field, Enum<?>[] values) {
        List<Choice> out = new ArrayList<>();
        // Each enum constant becomes a Choice whose id is its name and whose label key is the
        // field plus the lowercased name; a constant FOO_BAR in field "color" uses
        // "slate_veinminer.settings.color.foo_bar".
        for (Enum<?> e : values) out.add(new Choice(e.name(), text(field + "." + e.name().toLowerCase(Locale.ROOT))));
        return out;
    }

    private static String words(String field) {
        // Puts a space before each capital or digit that follows a lowercase letter, then
        // lowercases everything: "exhaustionPerBlock" becomes "exhaustion Per Block" and then
        // "exhaustion per block".
        return field.replaceAll("([a-z])([A-Z0-9])", "$1 $2").toLowerCase(Locale.ROOT);
    }

    private static Component text(String key) {
        // Every label, tooltip and section text on the page is resolved under the
        // "slate_veinminer.settings." key prefix.
        return Component.translatable("slate_veinminer.settings." + key);
    }
}
