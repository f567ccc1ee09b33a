package dev.galvimex.slate.config.api;

import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The tabs other mods add to the settings hub. Each tab sits in a group ({@code "gameplay"},
 * {@code "interface"} or {@code "multiplayer"}) and is reached by the path {@code "group/tab"}.
 */
public final class SettingsTabs {

  /** The hub's groups, in the order it lists them. */
  public static final List<String> GROUPS = List.of("gameplay", "interface", "multiplayer");

  /**
   * Group name to its tabs, each list kept sorted by order. Linked, so groups outside GROUPS are
   * listed in the order they were first registered. Guarded by the class lock.
   */
  private static final Map<String, List<Tab>> TABS = new LinkedHashMap<>();

  private SettingsTabs() {}

  /**
   * One tab: its id within the group, its sidebar title and icon, its sections (asked afresh each
   * time the page is built) and its order in the group, lowest first.
   */
  public record Tab(String id, Component title, Icon icon, Supplier<List<Section>> sections, int order) {}

  /** Adds a tab to a group; a tab with the same id in that group is replaced. */
  public static synchronized void register(String group, Tab tab) {
    // Any group name is accepted; one outside GROUPS is listed after the hub's own.
    List<Tab> tabs = TABS.computeIfAbsent(group, g -> new ArrayList<>());
    // A replaced tab loses its place and goes after the other tabs of equal order.
    tabs.removeIf(t -> t.id().equals(tab.id()));
    tabs.add(tab);
    // Stable: tabs of equal order keep their registration order.
    tabs.sort(Comparator.comparingInt(Tab::order));
  }

  /** The groups that have tabs: the hub's groups first, then any others in registration order. */
  public static synchronized List<String> groups() {
    List<String> out = new ArrayList<>();
    for (String g : GROUPS) if (TABS.containsKey(g)) out.add(g);
    // Skips the hub's groups already added, so none is listed twice.
    for (String g : TABS.keySet()) if (!out.contains(g)) out.add(g);
    return out;
  }

  /** A group's tabs in their order. */
  public static synchronized List<Tab> tabs(String group) {
    return List.copyOf(TABS.getOrDefault(group, List.of()));
  }

  /** The tab a {@code "group/tab"} path names; empty for null, a bad path or an unknown tab. */
  public static synchronized Optional<Tab> find(@Nullable String path) {
    if (path == null) return Optional.empty();
    int slash = path.indexOf('/');
    // No slash, or a slash first as in "/tab", names no group.
    if (slash <= 0) return Optional.empty();
    String group = path.substring(0, slash);
    // Everything after the first slash is the tab id, so "gameplay/a/b" looks for tab "a/b" and
    // "gameplay/" for an empty id.
    String id = path.substring(slash + 1);
    for (Tab t : TABS.getOrDefault(group, List.of())) {
      if (t.id().equals(id)) return Optional.of(t);
    }
    return Optional.empty();
  }
}
