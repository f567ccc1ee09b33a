/*
 * Registers a test settings module at client start: two tabs, two reload hooks and a developer
 * panel. Most rows are bindings made by row(), whose getter reads and setter writes one entry of
 * STORE. As a result, STORE shows what the UI set, and defaults() can put it back. The info row
 * reads "count" from STORE, the action row counts presses in actions, and each reload hook appends
 * its own id to RELOADS. A test can check these static fields after driving the screens.
 */
package dev.galvimex.slate.config;

import dev.galvimex.slate.config.api.DeveloperSections;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.Choice;
import dev.galvimex.slate.config.option.KeyBinding;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/** A test module that owns settings of every option type and adds them as the tab "gameplay/sample". */
public final class SampleModule implements ClientModInitializer {

  /** The module's stored settings, as its setters leave them. */
  public static final Map<String, Object> STORE = new HashMap<>();
  /**
   * Ids of the reload hooks as they ran, in order; a hook that runs twice appears twice.
   */
  public static final List<String> RELOADS = new ArrayList<>();
  public static final KeyMapping KEY = new KeyMapping("key.sample.open", 71, "key.categories.sample");
  /**
   * Presses of the "act" row's Run button; nothing here resets it.
   */
  public static int actions;

  @Override
  public void onInitializeClient() {
    // Seeds STORE before any tab is registered, so row getters read a value rather than null.
    defaults();
    SettingsTabs.register("gameplay", new SettingsTabs.Tab("sample", Component.literal("Sample"), Icon.STAR,
        SampleModule::sections, 100));
    // The second tab's one row is keyed "sample:zoom" and shares STORE with the first tab. It can
    // also be found by the search word "magnifier".
    SettingsTabs.register("interface", new SettingsTabs.Tab("other", Component.literal("Other"), Icon.EYE,
        () -> List.of(new Section("o", Component.literal("Other section"), null)
            .add(row("zoom", OptionType.BOOLEAN, false).searchWords("magnifier"))), 100));
    SlateConfigApi.registerReloadHook("sample", () -> RELOADS.add("sample"));
    SlateConfigApi.registerReloadHook("sample-file", () -> RELOADS.add("sample-file"));
    DeveloperSections.register(new DeveloperSections.Section("probe", Component.literal("Probe"), Icon.BUG, 0,
        new DeveloperSections.Panel() {
          @Override
          public void build(SidebarScreen screen, Rect area) {
            screen.addPageWidget(new SlateLabel(area.x(), area.y(), area.w(), Component.literal("probe panel")));
          }
        }));
  }

  /**
   * Overwrites each row()-backed entry with the same value its row gets as def, so a call undoes
   * whatever the setters stored.
   */
  public static void defaults() {
    STORE.put("flag", false);
    STORE.put("count", 4);
    STORE.put("scale", 1.0);
    STORE.put("mode", "a");
    STORE.put("name", "abc");
    STORE.put("tint", 0xFF00FF00);
    STORE.put("tags", List.of("x"));
    STORE.put("hidden", false);
    STORE.put("zoom", false);
  }

  private static List<Section> sections() {
    Section main = new Section("main", Component.literal("Main"), Component.literal("Every row type"));
    main.add(row("flag", OptionType.BOOLEAN, false).tooltip(Component.literal("a switch")));
    main.add(row("count", OptionType.INT, 4).range(0, 10, 1));
    main.add(row("scale", OptionType.DOUBLE, 1.0));
    main.add(row("mode", OptionType.CHOICE, "a").choices(List.of(
        new Choice("a", Component.literal("Alpha")), new Choice("b", Component.literal("Beta")))));
    main.add(row("name", OptionType.STRING, "abc"));
    main.add(row("tint", OptionType.COLOR, 0xFF00FF00));
    main.add(row("tags", OptionType.LIST, List.of("x")));
    // No setter: the row only shows text built from STORE on each read, "count is 4" after
    // defaults().
    main.add(Binding.of("sample:info", OptionType.INFO, Component.literal("info"))
        .getter(() -> "count is " + STORE.get("count")));
    main.add(Binding.of("sample:act", OptionType.ACTION, Component.literal("act"))
        .action(Component.literal("Run"), () -> actions++).actionIcon(Icon.PLAY));
    main.add(new KeyBinding(KEY));
    Section more = new Section("more", Component.literal("More"), null).advanced();
    more.add(row("hidden", OptionType.BOOLEAN, false));
    return List.of(main, more);
  }

  /**
   * Every row's id is "sample:" plus its STORE key, so "count" becomes "sample:count"; the label
   * is the bare key.
   */
  private static Binding row(String key, OptionType type, Object def) {
    return Binding.of("sample:" + key, type, Component.literal(key))
        .getter(() -> STORE.get(key))
        .setter(v -> STORE.put(key, v))
        .def(def);
  }
}
