package dev.galvimex.slate.config.hub;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.ui.OptionPageBase;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateToggle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * A registered tab's page: a header with the search box, the advanced switch (when the tab has
 * advanced sections) and the reload button, over the tab's sections. While the search box holds
 * text the list shows the matching rows of every tab instead.
 */
final class TabPage extends OptionPageBase {

  /**
   * Height of the header row; the list starts this far below the area's top.
   */
  private static final int HEADER = 26;

  private final ConfigHubScreen hub;
  private final SettingsTabs.Tab tab;
  /** In a search, the id of the tab each listed binding belongs to. */
  private final Map<Binding, String> owners = new IdentityHashMap<>();

  TabPage(ConfigHubScreen hub, String group, SettingsTabs.Tab tab) {
    super(group + "/" + tab.id(), tab.title(), tab.icon());
    this.hub = hub;
    this.tab = tab;
  }

  @Override
  public void build(SidebarScreen screen, Rect area) {
    hub.shown(this);
    // Laid out right to left. With area x 0 and w 300: reload button at 280, toggle at 180 (96
    // wide plus a 4 gap), search box 176 wide; without the toggle it is 276 wide.
    int right = area.x() + area.w();
    right -= 20;
    screen.addPageWidget(new SlateIconButton(right, area.y(), 20, Icon.REFRESH,
        Component.translatable("slate_config.reload"), this::reload));
    if (hasAdvanced()) {
      right -= 100;
      screen.addPageWidget(new SlateToggle(right, area.y(), 96, Component.translatable("slate_config.advanced"),
          hub.advanced, on -> {
            hub.advanced = on;
            refill();
          }));
    }
    // The no-op listener, and setting the saved query before onChange, keep that restore from
    // calling refill while the page is still being built.
    SlateSearchField search = new SlateSearchField(area.x(), area.y(), right - area.x() - 4, q -> {});
    search.setValue(hub.query);
    search.onChange(q -> {
      hub.query = q;
      refill();
    });
    screen.addPageWidget(search);
    buildList(screen, Rect.of(area.x(), area.y() + HEADER, area.w(), area.h() - HEADER));
  }

  private boolean hasAdvanced() {
    // Asks the tab's supplier afresh; a supplier that throws counts as having no advanced
    // sections.
    for (Section s : sections(tab)) if (s.isAdvanced()) return true;
    return false;
  }

  /** Every config re-read from disk; the rows then show what was read. */
  private void reload() {
    // Reloads every config, not only this tab's, then rebuilds the rows from what was read.
    SlateConfigApi.reloadAll();
    refill();
  }

  @Override
  protected List<Section> sections() {
    // Cleared on every rebuild so no row keeps an owner from an earlier search.
    owners.clear();
    // A query of only spaces counts as no search.
    String query = hub.query.trim();
    if (query.isEmpty()) {
      List<Section> out = new ArrayList<>();
      // Advanced sections only while the switch is on.
      for (Section s : sections(tab)) if (hub.advanced || !s.isAdvanced()) out.add(s);
      return out;
    }
    // A search lists the matching rows of every tab, section by section.
    List<Section> out = new ArrayList<>();
    for (String group : SettingsTabs.groups()) {
      for (SettingsTabs.Tab t : SettingsTabs.tabs(group)) {
        for (Section s : sections(t)) {
          if (s.isAdvanced() && !hub.advanced) continue;
          Section found = null;
          for (Binding b : s.bindings()) {
            if (!b.matches(query)) continue;
            if (found == null) {
              // A section with at least one match is copied under the title "tab › section" and
              // holds only its matching rows; a section with none is left out.
              found = new Section(s.id(), Component.empty().append(t.title()).append(" › ").append(s.title()), null);
              out.add(found);
            }
            found.add(b);
            owners.put(b, t.id());
          }
        }
      }
    }
    return out;
  }

  /** A tab's sections; a tab whose sections cannot be made shows none, and the rest still build. */
  private static List<Section> sections(SettingsTabs.Tab tab) {
    try {
      return tab.sections().get();
    } catch (RuntimeException e) {
      Slate.LOGGER.warn("[Slate Config] tab {} could not build its sections: {}", tab.id(), e.toString());
      return List.of();
    }
  }

  /** After a change, the reload hooks of the tab the row belongs to run. */
  @Override
  protected void changed(Binding binding) {
    // Outside a search no owner is recorded, so this page's tab id is used. Hooks are keyed by the
    // bare tab id, so tabs of the same id in different groups share them.
    SlateConfigApi.reload(owners.getOrDefault(binding, tab.id()));
  }
}
