/*
 * Builds the crafting settings tab by reflecting over EmiConfig's public fields that carry a
 * ConfigValue annotation, so each EMI setting becomes one row (or several, for int groups) without
 * a hand-written list. sections walks those fields in the order getFields returns them, sorts each
 * into a Section by its key prefix or its ConfigGroup span, and hands it to rows, which picks a
 * widget from the field's declared type. Every getter and setter reads or writes the static field
 * directly, and each successful write ends in changed, which saves EMI's config, refreshes its
 * search and signals a dock change.
 */
package dev.galvimex.slate.crafting.config;

import dev.emi.emi.com.unascribed.qdcss.QDCSS;
import dev.emi.emi.config.ConfigEnum;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.config.IntGroup;
import dev.emi.emi.config.ScreenAlign;
import dev.emi.emi.config.SidebarPages;
import dev.emi.emi.config.SidebarSubpanels;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.input.EmiBind;
import dev.emi.emi.screen.EmiScreenManager;
import dev.emi.emi.search.EmiSearch;
import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.hub.ConfigHubScreen;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.Choice;
import dev.galvimex.slate.config.option.NumberRange;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.config.ui.OptionPageBase;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.crafting.SlateCrafting;
import dev.galvimex.slate.crafting.tree.TreeSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The crafting mod's settings tab in the SlateConfig hub.
 *
 * Derived from EMI's config: one EMI config value = one row, with the type read off
 * the live field, its live value and its default from EMI's default config.
 */
public final class CraftingSettingsTab {
    public static final String TAB_ID = "crafting";
    /**
     * open passes this path to the hub to land on this tab.
     */
    public static final String PATH = "gameplay/" + TAB_ID;
    /**
     * Only the int keys listed here get limits; other int fields get a row with no range. For
     * example "ui.vertical-margin" steps by 1 from 0 to 100.
     */
    private static final Map<String, NumberRange> RANGES = Map.of(
            "ui.maximum-recipe-screen-height", new NumberRange(96, 512, 8),
            "ui.minimum-recipe-screen-width", new NumberRange(56, 400, 4),
            "ui.vertical-margin", new NumberRange(0, 100, 1),
            "ui.recipe-screenshot-scale", new NumberRange(0, 8, 1));

    public static void register() {
        // sections is passed as a method reference, not as a built list, so rows are created when
        // the hub calls it.
        SettingsTabs.register("gameplay", new SettingsTabs.Tab(
                TAB_ID, class_2561.method_43471("slate_crafting.settings.tab"), Icon.GRID,
                CraftingSettingsTab::sections, 130));
    }

    /** Opens the hub straight to this page. */
    public static void open(@Nullable class_437 parent) {
        open(parent, null);
    }

    /** Opens the hub on this page and lands on the named emi config key's row. */
    public static void open(@Nullable class_437 parent, @Nullable String key) {
        SlateConfigApi.openHub(parent, PATH);
        // The hub must be open before this check, since it looks for a ConfigHubScreen whose leaf
        // is an OptionPageBase; if either is missing, the hub still opens but no row is focused.
        if (key != null && (Object) class_310.method_1551().field_1755 instanceof ConfigHubScreen hub
                && (Object) hub.leaf() instanceof OptionPageBase page) {
            // The "emi:" prefix matches the ids that row gives each Binding.
            page.focusRow("emi:" + key);
        }
    }

    private static List<Section> sections() {
        // Parsed once per call so every row can look up its default by the same key.
        QDCSS defaults = QDCSS.load("default", EmiConfig.DEFAULT_CONFIG);
        Map<String, Section> sections = new LinkedHashMap<>();
        // Put in first so the LinkedHashMap keeps the tree section ahead of every EMI section.
        sections.put("crafting_tree", TreeSettings.section()); // the mod's own keys lead
        // Carries across loop turns: set by a field with ConfigGroup and cleared after a field
        // with ConfigGroupEnd, so every field in between lands in one section.
        String subgroup = null;
        for (Field field : EmiConfig.class.getFields()) {
            EmiConfig.ConfigValue value = field.getAnnotation(EmiConfig.ConfigValue.class);
            if (value == null) continue;
            String key = value.value();
            int dot = key.indexOf('.');
            // The group is the text before the first dot, e.g. "ui.vertical-margin" gives "ui"; a
            // key with no dot is its own group.
            String group = dot < 0 ? key : key.substring(0, dot);
            // Keys in the "persistent" group get no row.
            if (group.equals("persistent")) continue;

            EmiConfig.ConfigGroup start = field.getAnnotation(EmiConfig.ConfigGroup.class);
            if (start != null) subgroup = start.value();
            // The first field of a group creates its section; later fields of the same group reuse
            // it.
            Section section = sections.computeIfAbsent(subgroup != null ? subgroup : group,
                    CraftingSettingsTab::section);
            try {
                // A failure here is logged and the loop goes on, so one bad field costs only its
                // own row and may leave its section empty.
                rows(section, field, key, defaults);
            } catch (ReflectiveOperationException | RuntimeException e) {
                SlateCrafting.LOGGER.warn("[Slate Crafting] settings: no row for {}: {}", key, e.toString());
            }
            // Checked after the row is added, so the closing field still belongs to the subgroup.
            if (field.getAnnotation(EmiConfig.ConfigGroupEnd.class) != null) subgroup = null;
        }
        return new ArrayList<>(sections.values());
    }

    /** A group page, titled by its own translation or else like the matching EMI group. */
    private static Section section(String group) {
        // Dots and hyphens become underscores for the mod's own key; the EMI fallback keeps dots
        // and replaces only hyphens.
        String name = group.replace('.', '_').replace('-', '_');
        String own = "slate_crafting.settings.section." + name;
        class_2561 title = class_1074.method_4663(own) ? class_2561.method_43471(own)
                : class_2561.method_43471("config.emi.group." + group.replace('-', '_'));
        // Only sections that ship an .about string get a description.
        String about = own + ".about";
        return new Section("emi_" + name, title, class_1074.method_4663(about) ? class_2561.method_43471(about) : null);
    }

    private static void rows(Section section, Field field, String key, QDCSS defaults)
            throws ReflectiveOperationException {
        // The declared type, not the current value, chooses the widget; the branches are tried in
        // order and the first match wins.
        Class<?> type = field.getType();
        // For "ui.vertical-margin" the label key is "config.emi.ui.vertical_margin".
        class_2561 label = class_2561.method_43471("config.emi." + key.replace('-', '_'));
        class_2561 tip = tooltip(field, key);

        if (type == boolean.class) {
            // A value that can't be read as a boolean is written as false; a key missing from the
            // defaults gives a null default.
            section.add(row(key, OptionType.BOOLEAN, label, tip)
                    .getter(() -> read(field))
                    .setter(v -> write(field, OptionValues.asBoolean(v, false)))
                    .def(defaults.getBoolean(key).orElse(null)));

        } else if (type == int.class) {
            // Unreadable input is written as 0.
            Binding b = row(key, OptionType.INT, label, tip)
                    .getter(() -> read(field))
                    .setter(v -> write(field, OptionValues.asInt(v, 0)))
                    .def(defaults.getInt(key).orElse(null));
            NumberRange range = RANGES.get(key);
            if (range != null) b.range(range);
            section.add(b);

        } else if (type == EmiBind.class) {
            // The live EmiBind object is captured, so BindRow edits the same object the game
            // reads.
            EmiBind bind = (EmiBind) field.get(null);
            section.custom(width -> new BindRow(width, bind, tip, CraftingSettingsTab::changed));

        } else if (type == ScreenAlign.class) {
            section.add(align(key, label, tip, (ScreenAlign) field.get(null),
                    defaults.get(key).orElse(null)));

        } else if (type == SidebarPages.class) {
            SidebarPages pages = (SidebarPages) field.get(null);
            // A missing default becomes "none", which kinds filters through fromName before
            // building the list.
            List<SidebarType> defaultPages = kinds(defaults.get(key).orElse("none"));
            section.custom(width -> new PagesRow(width, label, tip, pages, defaultPages,
                    CraftingSettingsTab::changed));

        } else if (type == SidebarSubpanels.class) {
            section.add(subpanels(key, label, tip, (SidebarSubpanels) field.get(null)));

        } else if (IntGroup.class.isAssignableFrom(type)) {
            // An int group yields one row per element rather than a single row.
            numbers(section, key, label, tip, (IntGroup) field.get(null), defaults.get(key).orElse(null));

        } else if (ConfigEnum.class.isAssignableFrom(type)) {
            // EMI's filter for this key limits which constants are offered; keys without a filter
            // accept every constant.
            Predicate<ConfigEnum> filter = (Predicate<ConfigEnum>) EmiConfig.FILTERS.getOrDefault(key,
                    (Predicate<Object>) v -> true);
            List<Choice> choices = new ArrayList<>();
            for (Object constant : type.getEnumConstants()) {
                ConfigEnum e = (ConfigEnum) constant;
                // Choice values are the constant names, the same strings the getter returns.
                if (filter.test(e)) choices.add(new Choice(e.getName(), e.getText()));
            }
            section.add(row(key, OptionType.CHOICE, label, tip)
                    .choices(choices)
                    .getter(() -> {
                        Object current = read(field);
                        // A field that can't be read, or holds a non-ConfigEnum, reports no value.
                        return current instanceof ConfigEnum configEnum ? configEnum.getName() : null;
                    })
                    .setter(v -> {
                        // Searches every constant, filtered or not; a name that matches none
                        // writes nothing.
                        for (Object candidate : type.getEnumConstants())
                            if (((ConfigEnum) candidate).getName().equals(String.valueOf(v))) write(field, candidate);
                    })
                    .def(defaults.get(key).orElse(null)));
        }
        // Other field types get no row.
    }

    private static Binding row(String key, OptionType type, class_2561 label, @Nullable class_2561 tip) {
        // Search words hold the key split at dots and hyphens, e.g. "ui vertical margin".
        return Binding.of("emi:" + key, type, label)
                .tooltip(tip)
                .searchWords("crafting recipes items emi " + key.replace('.', ' ').replace('-', ' '));
    }

    private static @Nullable class_2561 tooltip(Field field, String key) {
        // A translated tooltip wins; otherwise the field's Comment text is shown as it stands, and
        // with neither the row has no tooltip.
        String translated = "config.emi.tooltip." + key.replace('-', '_');
        if (class_1074.method_4663(translated)) return class_2561.method_43471(translated);
        EmiConfig.Comment comment = field.getAnnotation(EmiConfig.Comment.class);
        return comment == null ? null : class_2561.method_43470(comment.value());
    }

    /** Both axes of a screen alignment as one dropdown. */
    private static Binding align(String key, class_2561 label, @Nullable class_2561 tip,
                                 ScreenAlign align, @Nullable String def) {
        List<Choice> choices = new ArrayList<>();
        // Every vertical and horizontal pair becomes a choice valued "horizontal,vertical", while
        // the display text passes the vertical part first.
        for (ScreenAlign.Vertical v : ScreenAlign.Vertical.values())
            for (ScreenAlign.Horizontal h : ScreenAlign.Horizontal.values())
                choices.add(new Choice(h.getName() + "," + v.getName(),
                        class_2561.method_43469("slate_crafting.settings.align", v.getText(), h.getText())));
        return row(key, OptionType.CHOICE, label, tip)
                .choices(choices)
                .getter(() -> align.horizontal.getName() + "," + align.vertical.getName())
                .setter(value -> {
                    String[] parts = String.valueOf(value).split(",");
                    // Input that doesn't split into exactly two parts is ignored and nothing is
                    // saved.
                    if (parts.length != 2) return;
                    align.horizontal = ScreenAlign.Horizontal.fromName(parts[0].trim());
                    align.vertical = ScreenAlign.Vertical.fromName(parts[1].trim());
                    changed();
                })
                // The stored default may carry spaces; choice values have none.
                .def(def == null ? null : def.replace(" ", ""));
    }

    /** One int row per element of the group, labeled by the element. */
    private static void numbers(Section section, String key, class_2561 label, @Nullable class_2561 tip,
                                IntGroup group, @Nullable String def) {
        // Defaults are used only when their count equals the group size; otherwise every element's
        // default stays null.
        String[] defaults = def == null ? new String[0] : def.split(",");
        // For "-size" keys the first element is capped at 32 and the rest at 100; other groups
        // allow 0 to 64.
        boolean size = key.endsWith("-size");
        for (int i = 0; i < group.size; i++) {
            final int index = i;
            Integer d = null;
            try {
                if (defaults.length == group.size) {
                    // A non-number leaves that element's default null.
                    d = Integer.parseInt(defaults[i].trim());
                }
            } catch (NumberFormatException ignored) {
            }
            // Each element's id is the key plus the element name, so element rows have their own
            // ids.
            section.add(Binding.of("emi:" + key + "." + group.names.get(i), OptionType.INT,
                    class_2561.method_43469("slate_crafting.settings.of", label, group.getValueTranslation(i)))
                    .tooltip(tip)
                    .searchWords("crafting emi " + key.replace('.', ' ').replace('-', ' ')
                            + " " + group.names.get(i))
                    .range(size ? new NumberRange(0, i == 0 ? 32 : 100, 1) : new NumberRange(0, 64, 1))
                    .getter(() -> group.values.getInt(index))
                    .setter(v -> {
                        // Unreadable input keeps the element's current value, and the change is
                        // still saved.
                        group.values.set(index, OptionValues.asInt(v, group.values.getInt(index)));
                        changed();
                    })
                    .def(d));
        }
    }

    /** Subpanels as a list: one entry per panel ("[kind] [rows]"), empty = none. */
    private static Binding subpanels(String key, class_2561 label, @Nullable class_2561 tip,
                                     SidebarSubpanels subpanels) {
        class_2561 help = class_2561.method_43471("slate_crafting.settings.subpanels.tip");
        // The fixed help text is appended to any existing tooltip on a new line.
        return row(key, OptionType.LIST, label, tip == null ? help
                        : class_2561.method_43470(tip.getString() + "\n" + help.getString()))
                .getter(() -> {
                    List<String> out = new ArrayList<>();
                    // Each entry reads as kind name, a space, then the row count.
                    for (SidebarSubpanels.Subpanel s : subpanels.subpanels) out.add(s.type.getName() + " " + s.rows);
                    return out;
                })
                .setter(v -> {
                    // The setter rebuilds the list from scratch: entries are trimmed, lowercased
                    // and split on whitespace; a missing or non-numeric row count becomes 1, and a
                    // NONE kind or a count below 1 is dropped.
                    subpanels.subpanels.clear();
                    for (String entry : OptionValues.asList(v)) {
                        String[] parts = entry.trim().toLowerCase(Locale.ROOT).split("\\s+");
                        SidebarType type = SidebarType.fromName(parts[0]);
                        int rows = 1;
                        try { if (parts.length > 1) rows = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) {}
                        if (type != SidebarType.NONE && rows >= 1) subpanels.subpanels.add(new SidebarSubpanels.Subpanel(type, rows));
                    }
                    // Runs after the rebuild and before saving.
                    subpanels.unique();
                    changed();
                })
                .def(List.of());
    }

    private static List<SidebarType> kinds(String value) {
        // Splits on commas, keeps the first occurrence of each kind in order and drops NONE.
        List<SidebarType> out = new ArrayList<>();
        for (String name : value.split(",")) {
            SidebarType type = SidebarType.fromName(name.trim().toLowerCase(Locale.ROOT));
            if (type != SidebarType.NONE && !out.contains(type)) out.add(type);
        }
        return out;
    }

    /**
     * Failures are turned into null so a getter shows no value instead of throwing.
     */
    private static @Nullable Object read(Field field) {
        try {
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void write(Field field, Object value) {
        try {
            // changed runs only after a successful set; a failed set is logged and nothing is
            // saved.
            field.set(null, value);
            changed();
        } catch (ReflectiveOperationException | RuntimeException e) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] settings: cannot set {}: {}", field.getName(), e.toString());
        }
    }

    /** Saves EMI's config, refreshes its search and tells its screen manager the layout changed. */
    private static void changed() {
        // Saves first, then refreshes search and the dock so both see the new values.
        EmiConfig.writeConfig();
        EmiSearch.update();
        EmiScreenManager.dockChanged();
    }

    /**
     * Only static members; no instances.
     */
    private CraftingSettingsTab() {
    }
}
