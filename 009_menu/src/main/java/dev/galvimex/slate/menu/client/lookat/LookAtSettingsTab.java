package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The plate's tab in Slate Config, under Interface: one section per {@link LookAtSettings.Group}, one
 * {@link Binding} per {@link LookAtSettings.Setting}.
 */
final class LookAtSettingsTab {

    /** The sub-tab id under Interface. */
    static final String TAB_ID = "look_at";

    private LookAtSettingsTab() {
    }

    /** Registers the sub-tab under Interface, and a reload hook that reloads the plate's config. */
    static void register() {
        SettingsTabs.register("interface", new SettingsTabs.Tab(TAB_ID,
                class_2561.method_43471("slate_lookat.settings.tab"), Icon.EYE,
                LookAtSettingsTab::sections, 145));
        SlateConfigApi.registerReloadHook("lookat", LookAtConfig::reload);
    }

    /** Opens the Slate Config hub on this tab. */
    static class_437 screen(@Nullable class_437 parent) {
        // The hub path joins the parent tab and TAB_ID, giving "interface/look_at".
        return SlateConfigApi.hub(parent, "interface/" + TAB_ID);
    }

    /**
     * Rebuilt from groups() each time, so the sections follow the current owner and labels.
     */
    private static List<Section> sections() {
        List<Section> out = new ArrayList<>();
        for (LookAtSettings.Group group : LookAtSettings.groups()) {
            Section section = new Section(group.id(), group.title(), group.about());
            for (LookAtSettings.Setting setting : group.settings()) section.add(binding(setting));
            out.add(section);
        }
        return out;
    }

    private static Binding binding(LookAtSettings.Setting s) {
        return Binding.of("slate_lookat:" + s.id, OptionType.BOOLEAN, s.label())
                .tooltip(s.tooltip())
                .getter(s::get)
                .setter(v -> s.set(OptionValues.asBoolean(v, s.def())))
                .def(s.def())
                .enabledIf(s.enabledIf())
                .searchWords("look at plate tooltip mob entity target health armour armor name owner jade " + s.id);
    }

}
