/*
 * Builds the HUD page of the settings hub and wires it in. register() adds the tab, the config's
 * reload hook and a hub route. sections() supplies the page's rows, made by small factories (bool,
 * number, choice, part, hidden). Each row reads the live config through HudConfig.get() and writes
 * only through HudConfig.edit. Each row's enabledIf check re-reads that config, so rows grey out
 * as the master switch, part toggles or style choices change, and DEFAULTS supplies every row's
 * reset value.
 */
package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.Choice;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.hud.HudConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The HUD page inside the Slate Config hub's {@code "interface"} section: the master switch, each part's
 * toggle, the health bars, damage numbers, compass and crosshair settings, and the parts that can be hidden.
 */
public final class HudSettingsTab {

    /** The tab's id within its {@code "interface"} section, and the last segment of its hub route. */
    public static final String TAB_ID = "hud";

    /** The hub page: the section it belongs to, then the tab's {@linkplain #TAB_ID id}. */
    public static final String PATH = "interface/" + TAB_ID;

    /**
     * A fresh config whose field values serve as every row's default and as the fallback when an
     * incoming value cannot be read; nothing here ever edits it.
     */
    private static final HudConfig DEFAULTS = new HudConfig();

    private HudSettingsTab() {
    }

    /** Registers the tab with the settings hub, the config's reload with the config API, and the hub route the tab opens by. */
    public static void register() {
        // The sections are handed over as a method reference rather than built here, so the rows
        // are made when the hub asks for them and each build sees the config, theme and mod
        // ownership of that moment.
        SettingsTabs.register("interface",
                new SettingsTabs.Tab(TAB_ID, text("tab"), Icon.HEART, HudSettingsTab::sections, 130));
        SlateConfigApi.registerReloadHook("hud", HudConfig::reload);
        // The route key works out to "slate_config:hub/interface/hud"; the cast fixes the method
        // reference's target as a Function from the parent screen to the new screen.
        CoreActions.SCREEN_FACTORIES.put("slate_config:hub/" + PATH,
                (Function<Screen, Screen>) HudSettingsTab::screen);
    }

    /** The hub opened on this page. */
    public static Screen screen(@Nullable Screen parent) {
        // The parent is passed through to the hub, so the hub returns to whatever screen opened
        // it.
        return SlateConfigApi.hub(parent, PATH);
    }

    /**
     * Sections are added in the order they appear on the page: general, parts, health bars, damage
     * numbers, compass, crosshair, then the advanced hidden list.
     */
    private static List<Section> sections() {
        List<Section> out = new ArrayList<>();

        Section hud = new Section("hud", text("section.hud"), text("section.hud.about"));
        // Under the vanilla theme a note explains how these settings apply.
        if (HudClient.theme().isVanilla()) {
            hud.custom(width -> new SlateLabel(0, 0, width, text("vanilla_note")).style(SlateLabel.Style.MUTED).wrap(true));
        }
        // The master switch is the only row in this section that is never greyed; most other rows
        // here depend on it.
        hud.add(bool("enabled", c -> c.enabled, (c, v) -> c.enabled = v, DEFAULTS.enabled));
        hud.add(bool("effectTime", c -> c.effectTime, (c, v) -> c.effectTime = v, DEFAULTS.effectTime)
                .enabledIf(() -> HudConfig.get().enabled && HudConfig.get().effects));
        hud.add(bool("yieldToMods", c -> c.yieldToMods, (c, v) -> c.yieldToMods = v, DEFAULTS.yieldToMods)
                .enabledIf(() -> HudConfig.get().enabled));
        // When HudClient.foodReadouts() is false this row is left out of the page entirely rather
        // than greyed.
        if (HudClient.foodReadouts()) {
            hud.add(bool("appleSkin", c -> c.appleSkin, (c, v) -> c.appleSkin = v, DEFAULTS.appleSkin)
                    // Greyed whenever both the hunger and the health readouts are off.
                    .enabledIf(() -> HudConfig.get().enabled && (HudConfig.get().hunger || HudConfig.get().health)));
        }
        out.add(hud);

        Section parts = new Section("parts", text("section.parts"), text("section.parts.about"));
        // One toggle per entry of Part.ALL, in that order; the part factory below builds each row.
        for (Part part : Part.ALL) {
            parts.add(part(part));
        }
        out.add(parts);

        Section bars = new Section("healthBars", text("section.healthBars"), text("section.healthBars.about"));
        // The stored string must be one of the three listed values; anything else reads back as
        // the default, as the choice factory shows.
        bars.add(choice("healthBarsShow", c -> c.healthBarsShow, (c, v) -> c.healthBarsShow = v,
                DEFAULTS.healthBarsShow, "hostile", "all", "aimed")
                .enabledIf(() -> on(Part.HEALTH_BARS)));
        bars.add(bool("healthBarsHurt", c -> c.healthBarsHurt, (c, v) -> c.healthBarsHurt = v, DEFAULTS.healthBarsHurt)
                .enabledIf(() -> on(Part.HEALTH_BARS)));
        // The slider runs from 8 to 64 in steps of 4, and its label shows the whole number through
        // the "blocks" text; an unreadable value is shown as the default range.
        bars.add(number("healthBarsRange", c -> c.healthBarsRange, (c, v) -> c.healthBarsRange = v,
                DEFAULTS.healthBarsRange, 8, 64, 4)
                .format(v -> text("blocks", OptionValues.asInt(v, DEFAULTS.healthBarsRange)))
                .enabledIf(() -> on(Part.HEALTH_BARS)));
        bars.add(number("healthBarsSize", c -> c.healthBarsSize, (c, v) -> c.healthBarsSize = v,
                DEFAULTS.healthBarsSize, 50, 200, 10)
                .format(v -> text("percent", OptionValues.asInt(v, DEFAULTS.healthBarsSize)))
                .enabledIf(() -> on(Part.HEALTH_BARS)));
        out.add(bars);

        Section numbers = new Section("damageNumbers", text("section.damageNumbers"),
                text("section.damageNumbers.about"));
        numbers.add(bool("damageNumbersTaken", c -> c.damageNumbersTaken, (c, v) -> c.damageNumbersTaken = v,
                DEFAULTS.damageNumbersTaken).enabledIf(() -> on(Part.DAMAGE_NUMBERS)));
        numbers.add(bool("damageNumbersAll", c -> c.damageNumbersAll, (c, v) -> c.damageNumbersAll = v,
                DEFAULTS.damageNumbersAll).enabledIf(() -> on(Part.DAMAGE_NUMBERS)));
        numbers.add(number("damageNumbersSize", c -> c.damageNumbersSize, (c, v) -> c.damageNumbersSize = v,
                DEFAULTS.damageNumbersSize, 50, 200, 10)
                .format(v -> text("percent", OptionValues.asInt(v, DEFAULTS.damageNumbersSize)))
                .enabledIf(() -> on(Part.DAMAGE_NUMBERS)));
        out.add(numbers);

        Section compass = new Section("compass", text("section.compass"), text("section.compass.about"));
        compass.add(bool("compassWaypoints", c -> c.compassWaypoints, (c, v) -> c.compassWaypoints = v,
                DEFAULTS.compassWaypoints).enabledIf(() -> on(Part.COMPASS)));
        // Width and offset share the "pixels" label; the width runs 120 to 320 and the offset 0 to
        // 120, both in steps of 2.
        compass.add(number("compassWidth", c -> c.compassWidth, (c, v) -> c.compassWidth = v,
                DEFAULTS.compassWidth, 120, 320, 2)
                .format(v -> text("pixels", OptionValues.asInt(v, DEFAULTS.compassWidth)))
                .enabledIf(() -> on(Part.COMPASS)));
        compass.add(number("compassDown", c -> c.compassDown, (c, v) -> c.compassDown = v,
                DEFAULTS.compassDown, 0, 120, 2)
                .format(v -> text("pixels", OptionValues.asInt(v, DEFAULTS.compassDown)))
                .enabledIf(() -> on(Part.COMPASS)));
        out.add(compass);

        Section crosshair = new Section("crosshair", text("section.crosshair"), text("section.crosshair.about"));
        // The preview is a custom widget built for the section's width, placed above the crosshair
        // rows.
        crosshair.custom(CrosshairPreview::new);
        crosshair.add(choice("crosshairStyle", c -> c.crosshairStyle, (c, v) -> c.crosshairStyle = v,
                DEFAULTS.crosshairStyle, CrosshairPart.STYLES)
                .enabledIf(() -> on(Part.CROSSHAIR)));
        // The colour is kept in the config as a hex string; the getter and default convert it to a
        // packed colour, and the setter converts back. 0xFFFFFFFF is passed as the fallback on
        // both sides.
        crosshair.add(Binding.of("slate_hud:crosshairColor", OptionType.COLOR, text("crosshairColor"))
                .tooltip(text("crosshairColor.tip"))
                .getter(() -> Colors.fromHex(HudConfig.get().crosshairColor, 0xFFFFFFFF))
                .setter(v -> HudConfig.edit(c -> c.crosshairColor = Colors.toHex(OptionValues.asColor(v, 0xFFFFFFFF))))
                .def(Colors.fromHex(DEFAULTS.crosshairColor, 0xFFFFFFFF))
                .searchWords("hud slate crosshair colour color")
                // An inverted crosshair has no colour of its own.
                .enabledIf(() -> on(Part.CROSSHAIR) && !HudConfig.get().crosshairInvert));
        crosshair.add(bool("crosshairInvert", c -> c.crosshairInvert, (c, v) -> c.crosshairInvert = v,
                DEFAULTS.crosshairInvert)
                .enabledIf(() -> on(Part.CROSSHAIR)));
        crosshair.add(bool("crosshairOutline", c -> c.crosshairOutline, (c, v) -> c.crosshairOutline = v,
                DEFAULTS.crosshairOutline)
                .enabledIf(() -> on(Part.CROSSHAIR) && !HudConfig.get().crosshairInvert));
        crosshair.add(number("crosshairSize", c -> c.crosshairSize, (c, v) -> c.crosshairSize = v,
                DEFAULTS.crosshairSize, 1, 10, 1)
                // Size and gap do nothing for the dot style, so they are greyed out under it.
                .enabledIf(() -> on(Part.CROSSHAIR) && !"dot".equals(HudConfig.get().crosshairStyle)));
        crosshair.add(number("crosshairGap", c -> c.crosshairGap, (c, v) -> c.crosshairGap = v,
                DEFAULTS.crosshairGap, 0, 8, 1)
                .enabledIf(() -> on(Part.CROSSHAIR) && !"dot".equals(HudConfig.get().crosshairStyle)));
        crosshair.add(number("crosshairThickness", c -> c.crosshairThickness, (c, v) -> c.crosshairThickness = v,
                DEFAULTS.crosshairThickness, 1, 3, 1)
                .enabledIf(() -> on(Part.CROSSHAIR)));
        out.add(crosshair);

        // Only parts whose hideable() is true get a row here, and the whole section is marked
        // advanced.
        Section hide = new Section("hidden", text("section.hidden"), text("section.hidden.about")).advanced();
        for (Part part : Part.ALL) {
            if (part.hideable()) {
                hide.add(hidden(part));
            }
        }
        out.add(hide);

        return out;
    }

    /** A part's "hide this" switch, off by default. */
    private static Binding hidden(Part part) {
        // Ownership is checked once, when the row is built, so a change of owner shows only after
        // the page is rebuilt.
        boolean owned = StandBack.owner(part) != null;
        return Binding.of("slate_hud:hidden." + part.key, OptionType.BOOLEAN, text("hide", text("part." + part.key)))
                .tooltip(text("hide.tip"))
                .getter(() -> HudConfig.get().hidden != null && HudConfig.get().hidden.contains(part.key))
                .setter(v -> HudConfig.edit(c -> {
                    // A config without a list gets an empty one before the key is touched.
                    if (c.hidden == null) {
                        c.hidden = new ArrayList<>();
                    }
                    // Removing before adding means switching a part on twice leaves one entry for
                    // it, and switching it off removes it.
                    c.hidden.remove(part.key);
                    if (OptionValues.asBoolean(v, false)) {
                        c.hidden.add(part.key);
                    }
                }))
                .def(false)
                // Greyed while the HUD is off, or while another mod owns the part and the HUD yields to it.
                .enabledIf(() -> HudConfig.get().enabled && (!owned || !HudConfig.get().yieldToMods))
                .searchWords("hud slate hide hidden " + words(part.key));
    }

    /** Whether a part is asked to draw: the master switch and the part's own. */
    private static boolean on(Part part) {
        // Used by every dependent row; both checks read the live config, so the answer follows
        // edits made on the same page.
        return HudConfig.get().enabled && part.on(HudConfig.get());
    }

    // ── the row shapes ────────────────────────────────────────────────────────────────────────────────

    private static Binding choice(String field, Function<HudConfig, String> get, BiConsumer<HudConfig, String> set,
                                  String def, String... values) {
        // Each value gets its own label under "<field>.<value>", so healthBarsShow's "aimed" reads
        // "healthBarsShow.aimed".
        List<Choice> choices = new ArrayList<>();
        for (String value : values) {
            choices.add(new Choice(value, text(field + "." + value)));
        }
        return Binding.of("slate_hud:" + field, OptionType.CHOICE, text(field))
                .tooltip(text(field + ".tip"))
                .choices(choices)
                .getter(() -> {
                    // A null or unknown stored value matches nothing and reads back as the
                    // default.
                    String v = get.apply(HudConfig.get());
                    for (String value : values) {
                        if (value.equals(v)) {
                            return value;
                        }
                    }
                    return def;
                })
                .setter(v -> {
                    // A value outside the list makes no edit at all, so the config keeps its
                    // previous string.
                    String value = OptionValues.asString(v);
                    for (String allowed : values) {
                        if (allowed.equals(value)) {
                            HudConfig.edit(c -> set.accept(c, allowed));
                        }
                    }
                })
                .def(def)
                .searchWords("hud slate " + words(field));
    }

    /**
     * The setter clamps into the range: with min 8 and max 64, a 70 is stored as 64 and a 5 as 8.
     * An unreadable value becomes the default before clamping.
     */
    private static Binding number(String field, Function<HudConfig, Integer> get, BiConsumer<HudConfig, Integer> set,
                                  int def, int min, int max, int step) {
        return Binding.of("slate_hud:" + field, OptionType.INT, text(field))
                .tooltip(text(field + ".tip"))
                .range(min, max, step)
                .getter(() -> get.apply(HudConfig.get()))
                .setter(v -> HudConfig.edit(c -> set.accept(c, Math.max(min, Math.min(max, OptionValues.asInt(v, def))))))
                .def(def)
                .searchWords("hud slate " + words(field));
    }

    private static Binding part(Part part) {
        // When another mod owns the part, the row names it.
        String owner = StandBack.owner(part) == null ? null : StandBack.ownerName(part);
        Component name = text("part." + part.key);
        // An owned part's label and tooltip switch to the "left_to" texts, which carry both the
        // part's name and its owner.
        return Binding.of("slate_hud:" + part.key, OptionType.BOOLEAN, owner == null ? name : text("left_to", name, owner))
                .tooltip(owner == null ? text("part." + part.key + ".tip") : text("left_to.tip", owner))
                .getter(() -> part.on(HudConfig.get()))
                .setter(v -> HudConfig.edit(c -> part.set(c, OptionValues.asBoolean(v, true))))
                .def(part.on(DEFAULTS))
                // Greyed while the HUD is off, or while another mod owns the part and the HUD yields to it.
                .enabledIf(() -> HudConfig.get().enabled && (owner == null || !HudConfig.get().yieldToMods))
                .searchWords("hud slate " + words(part.key));
    }

    private static Binding bool(String field, Function<HudConfig, Boolean> get,
                                BiConsumer<HudConfig, Boolean> set, boolean def) {
        // Every switch built here also matches the search words "hotbar" and "hearts", besides
        // "hud", "slate" and its own field words.
        return Binding.of("slate_hud:" + field, OptionType.BOOLEAN, text(field))
                .tooltip(text(field + ".tip"))
                .getter(() -> get.apply(HudConfig.get()))
                .setter(v -> HudConfig.edit(c -> set.accept(c, OptionValues.asBoolean(v, def))))
                .def(def)
                .searchWords("hud slate hotbar hearts " + words(field));
    }

    /** camelCase → words, so {@code crosshairStyle} is found by typing {@code crosshair style}. */
    private static String words(String id) {
        // A space goes between a lowercase letter and a following capital or digit, then
        // everything is lowercased. So "damageNumbersSize" becomes "damage numbers size" and
        // "part2" becomes "part 2".
        return id.replaceAll("([a-z])([A-Z0-9])", "$1 $2").toLowerCase(Locale.ROOT);
    }

    private static Component text(String key, Object... args) {
        // Every key gets the same prefix, so text("tab") looks up "slate_hud.settings.tab"; any
        // args fill that translation's placeholders.
        return Component.translatable("slate_hud.settings." + key, args);
    }
}
