package dev.galvimex.slate.config.hub;

import dev.galvimex.slate.config.api.DeveloperSections;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The settings hub: a page for each registered tab, group by group (gameplay, interface,
 * multiplayer) and in each group by the tabs' order; then, while core's developer mode is on, the
 * developer pages. A page's id is its path, {@code "group/tab"}.
 */
public final class ConfigHubScreen extends SidebarScreen {

  /** The path prefix of the developer pages. */
  static final String DEVELOPER = "developer";

  /**
   * Set by whichever page is built, through shown(); stays on the last built page until another
   * builds.
   */
  @Nullable private SidebarPage leaf;
  /** The search typed in the page header; kept while the player moves between pages. */
  String query = "";
  /** Whether advanced sections are shown. */
  boolean advanced;

  /** The hub on the tab {@code path} names, or on the page last shown when it names none. */
  public ConfigHubScreen(@Nullable Screen parent, @Nullable String path) {
    super(Component.translatable("slate_config.hub.title"), parent, "slate_config:hub");
    // Only a path naming a registered settings tab is selected here; a developer path or unknown
    // one is passed over, leaving the page to SidebarScreen.
    if (path != null && SettingsTabs.find(path).isPresent()) select(path);
  }

  /** The page shown now, or null before the first layout or with no pages. */
  public @Nullable SidebarPage leaf() {
    return leaf;
  }

  /** Called by a page as it is built: it is the one shown. */
  void shown(SidebarPage page) {
    this.leaf = page;
  }

  @Override
  protected void definePages(List<SidebarPage> pages) {
    // Pages follow groups(), so the hub's own groups come before any others, each in its tabs'
    // order.
    for (String group : SettingsTabs.groups()) {
      for (SettingsTabs.Tab tab : SettingsTabs.tabs(group)) {
        pages.add(new TabPage(this, group, tab));
      }
    }
    // Read when pages are defined: developer pages exist only if developer mode is on at that
    // moment.
    if (Slate.config().devMode) {
      for (DeveloperSections.Section section : DeveloperSections.sections()) {
        pages.add(new DeveloperPage(this, section));
      }
    }
  }
}
