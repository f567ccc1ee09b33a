/*
 * Registers a Teams tab under the "gameplay" category of the Slate settings hub and converts
 * TeamsSettings into hub content, one Section per group and one Binding per setting. The tab
 * receives sections() as a method reference, so each time the hub requests content the groups are
 * rebuilt from their current definitions. register() has to run before open() can show this tab.
 */
package dev.galvimex.slate.teams.client.ui.settings;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.Choice;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The "Teams" tab in the Slate config hub, built from {@link TeamsSettings}.
 */
public final class TeamsSettingsTab {

    public static final String TAB_ID = "teams";
    /**
     * Made of the category passed to SettingsTabs.register and TAB_ID, so renaming either means
     * updating this path for open() to land on the tab.
     */
    public static final String TAB_PATH = "gameplay/teams";

    public static void register() {
        SettingsTabs.register("gameplay", new SettingsTabs.Tab(
                TAB_ID,
                TeamsText.t("settings.tab"),
                Icon.TEAM,
                TeamsSettingsTab::sections,
                110
        ));
        // on a config reload, re-read our config from disk.
        SlateConfigApi.registerReloadHook("teams", () -> TeamsConfig.file().load());
    }

    /** Open the config hub at the Teams tab. */
    public static void open(@Nullable class_437 parent) {
        SlateConfigApi.openHub(parent, TAB_PATH);
    }

    private static List<Section> sections() {
        List<Section> out = new ArrayList<>();
        for (TeamsSettings.Group g : TeamsSettings.groups()) {
            Section s = new Section(g.id(), g.title(), null);
            for (TeamsSettings.Setting setting : g.settings()) {
                s.add(binding(setting));
            }
            out.add(s);
        }
        return out;
    }

    private static Binding binding(TeamsSettings.Setting s) {
        // The switch is exhaustive over TeamsSettings.Type, so adding a Type constant without a
        // case here is a compile error.
        OptionType type = switch (s.type()) {
            case BOOL -> OptionType.BOOLEAN;
            case INT -> OptionType.INT;
            case DOUBLE -> OptionType.DOUBLE;
            case CHOICE -> OptionType.CHOICE;
        };
        // Option ids are namespaced as "slate_teams:<id>". The raw id is appended to the fixed
        // search words so that the setting's own id is also searchable.
        Binding option = Binding.of("slate_teams:" + s.id(), type, s.label())
                .tooltip(s.tooltip())
                .getter(s.get()).setter(s.set()).def(s.def())
                .searchWords("teams slate_teams team party claims waypoints " + s.id());
        // Only numeric types get a range, and INT settings always pass a step of 1.
        if (s.type() == TeamsSettings.Type.INT || s.type() == TeamsSettings.Type.DOUBLE) {
            option.range(s.min(), s.max(), s.step());
        }
        if (s.type() == TeamsSettings.Type.CHOICE) {
            List<Choice> choices = new ArrayList<>();
            // Each choice keeps its raw value as the id and gets its label from the lower-cased
            // translation key.
            for (String id : s.choices()) choices.add(new Choice(id, s.choiceLabel(id)));
            option.choices(choices);
        }
        // Only partyScale and mapClaimOpacity carry a formatter. The others keep the hub's default
        // display.
        if (s.format() != null) option.format(s.format());
        return option;
    }

    private TeamsSettingsTab() { }
}
