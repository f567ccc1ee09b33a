/*
 * Drives the config hub through the running game as a player would. Each test starts from the same
 * state: the game launched, the sample module back at its defaults with an empty reload log, and
 * the hub open on the tab "gameplay/sample". Tests then act through Game's text commands (click,
 * type, esc, shot) and check the sample module's store, key or reload log, or the page's bindings.
 * Game.control first focuses the row by binding id, so the widget it returns has been scrolled
 * into the list's view before it is clicked.
 */
package dev.galvimex.slate.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.galvimex.slate.config.fabric.FabricConfigPlatform;
import dev.galvimex.slate.config.hub.ConfigHubScreen;
import dev.galvimex.slate.config.mods.ModFacts;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.core.Slate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The hub's jobs, on the stand-in game with the test module's tab "gameplay/sample". */
class HubJobsTest {

  /**
   * Runs before every test, because all tests share one game and whatever screen it last held.
   */
  @BeforeEach
  void open() throws Exception {
    Game.get();
    SampleModule.defaults();
    SampleModule.RELOADS.clear();
    Minecraft.getInstance().setScreen(SlateConfigApi.hub(null, "gameplay/sample"));
  }

  @Test
  void modMenuOpensTheHubAndItIsDrawn() throws Exception {
    // The screen is cleared first, so the check below passes only if the Mod Menu factory set the
    // hub.
    Minecraft.getInstance().setScreen(null);
    for (EntrypointContainer<ModMenuApi> e : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
      // Only the factory of the mod id "slate_config" is used; other mods' entrypoints are
      // skipped.
      if (e.getProvider().getMetadata().getId().equals("slate_config")) {
        Minecraft.getInstance().setScreen(e.getEntrypoint().getModConfigScreenFactory().create(null));
      }
    }
    assertInstanceOf(ConfigHubScreen.class, Minecraft.getInstance().screen);
    Path shot = Path.of("target", "hub.png").toAbsolutePath();
    // The shot command's first reply starts with "[shot]", and a non-empty file shows that a frame
    // was drawn.
    assertTrue(Game.input("shot " + shot).get(0).startsWith("[shot]"));
    assertTrue(Files.size(shot) > 0);
  }

  @Test
  void pathLandsOnItsTabAndFocusesARow() {
    // Starts on another tab so that openHub must switch tabs.
    Minecraft.getInstance().setScreen(SlateConfigApi.hub(null, "interface/other"));
    assertEquals("interface/other", Game.hub().leaf().id());
    SlateConfigApi.openHub(null, "gameplay/sample");
    assertEquals("gameplay/sample", Game.hub().leaf().id());
    // A key row's id is "key:" plus the mapping's name, as KeyBinding builds it; focusRow scrolls
    // the list to that row's y minus GAP.
    AbstractWidget key = Game.control("key:key.sample.open", "key.sample.open");
    // The focused row, the last one, is scrolled up into the list's view.
    assertTrue(key.getY() >= Game.list().getY() && key.getY() < Game.list().getY() + Game.list().getHeight());
  }

  @Test
  void everyRowTypeWritesThroughItsSetter() throws Exception {
    Game.click(Game.control("sample:flag", "flag"), -1);
    assertEquals(true, SampleModule.STORE.get("flag"));
    // A click two pixels from the slider's right end commits near its max, and the INT row rounds
    // the slider value to an int, so the store holds an Integer 10.
    Game.click(Game.control("sample:count", "count"), Game.control("sample:count", "count").getWidth() - 2);
    assertEquals(10, SampleModule.STORE.get("count"));
    // ChoiceButton moves to the next choice by list position, wrapping at the end, so "b" is the
    // entry after the one stored before.
    Game.click(Game.control("sample:mode", "mode"), -1);
    assertEquals("b", SampleModule.STORE.get("mode"));
    // Typed text is added to what the field shows, and typed() parses the whole text on each
    // change, as "abc" plus "de" gives "abcde" below.
    type("sample:scale", "scale", "5");
    assertEquals(1.05, (double) SampleModule.STORE.get("scale"), 1e-9);
    type("sample:name", "name", "de");
    assertEquals("abcde", SampleModule.STORE.get("name"));
    Game.control("sample:tint", "tint").setFocused(true);
    ((net.minecraft.client.gui.components.EditBox) Game.control("sample:tint", "tint")).setValue("#80FF0000");
    assertEquals(0x80FF0000, SampleModule.STORE.get("tint"));
    // The field shows "x"; after ", y" the text "x, y" splits at the comma into x and y, and a
    // blank entry is dropped.
    type("sample:tags", "tags", ", y");
    assertEquals(List.of("x", "y"), SampleModule.STORE.get("tags"));
    Game.click(Game.control("sample:act", "act"), -1);
    assertEquals(1, SampleModule.actions);
    // An info label takes its getter's value only in render(), so a frame is drawn before its text
    // is read.
    Game.input("shot target/rows.png"); // the info line reads its getter as it is drawn
    assertEquals("count is 10", Game.control("sample:info", "info").getMessage().getString());
  }

  private static void type(String id, String label, String text) throws Exception {
    Game.click(Game.control(id, label), -1);
    Game.input("type " + text);
  }

  @Test
  void escapeWhileAKeyButtonWaitsClearsItsKeyAndKeepsTheHubOpen() throws Exception {
    // The click starts the key button's wait; esc then unbinds the key and the hub stays open.
    Game.click(Game.control("key:key.sample.open", "key.sample.open"), -1);
    Game.input("esc");
    assertInstanceOf(ConfigHubScreen.class, Minecraft.getInstance().screen);
    assertTrue(SampleModule.KEY.isUnbound());
    // Restores the default key so later tests see it bound.
    SampleModule.KEY.setKey(SampleModule.KEY.getDefaultKey());
  }

  @Test
  void searchListsMatchingRowsOfEveryTab() throws Exception {
    // Clicks above the list, where the search field sits, then types the query into it.
    Game.input("click " + (Game.list().getX() + 40) + " " + (Game.list().getY() - 16));
    Game.input("type magnifier");
    assertEquals(List.of("sample:zoom"), Game.page().bindings().stream().map(Binding::id).toList());
    Game.hub().onClose();
  }

  @Test
  void resetRestoresTheDefault() throws Exception {
    // Turning the flag on makes the row differ from its default, which shows its reset button.
    Game.click(Game.control("sample:flag", "flag"), -1);
    AbstractWidget toggle = Game.control("sample:flag", "flag");
    // A boolean row's toggle spans the control width, so the other widget at its y is the reset
    // button.
    List<AbstractWidget> row = Game.list().children().stream().map(AbstractWidget.class::cast)
        .filter(w -> w.getY() == toggle.getY() && w != toggle).toList();
    // The reset button's visibility is set in render(), so a frame must be drawn before it can be
    // clicked.
    Game.input("shot target/reset.png"); // a frame, which shows the row's reset button
    Game.click(row.get(0), -1);
    assertEquals(false, SampleModule.STORE.get("flag"));
  }

  @Test
  void reloadHooksRunForTheTabAfterAChangeAndAllOnReload() throws Exception {
    Game.click(Game.control("sample:flag", "flag"), -1);
    // One change runs only the hook of the changed tab.
    assertEquals(List.of("sample"), SampleModule.RELOADS);
    SampleModule.RELOADS.clear();
    // The button 10 px in from the list's right edge and above it runs every reload hook.
    Game.input("click " + (Game.list().getX() + Game.list().getWidth() - 10) + " " + (Game.list().getY() - 16));
    assertTrue(SampleModule.RELOADS.containsAll(List.of("sample", "sample-file")));
  }

  @Test
  void advancedSectionsShowBehindTheirSwitch() throws Exception {
    assertFalse(Game.page().bindings().stream().anyMatch(b -> b.id().equals("sample:hidden")));
    // The advanced switch sits 70 px in from the list's right edge, above the list.
    Game.input("click " + (Game.list().getX() + Game.list().getWidth() - 70) + " " + (Game.list().getY() - 16));
    assertTrue(Game.page().bindings().stream().anyMatch(b -> b.id().equals("sample:hidden")));
  }

  @Test
  void developerPagesShowInDevMode() {
    Slate.config().devMode = true;
    try {
      Screen hub = SlateConfigApi.hub(null, null);
      Minecraft.getInstance().setScreen(hub);
      assertTrue(hub.children().stream().anyMatch(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals("Probe")));
    } finally {
      // Dev mode is switched off again even when the check fails, so other tests see the hub
      // without developer pages.
      Slate.config().devMode = false;
    }
  }

  @Test
  void fabricModFactsComeFromTheLoader() throws Exception {
    // Launches the game even when this test runs on its own.
    Game.get();
    assertInstanceOf(FabricConfigPlatform.class, SlateConfig.platform());
    ModFacts facts = SlateConfig.platform().modFacts();
    assertTrue(facts.requires().get("slate_config").contains("slate"));
    assertTrue(facts.requires().get("slate_config_sample").contains("slate_config"));
    assertTrue(SlateConfig.platform().nativeConfigs("slate_config").isEmpty());
  }
}
