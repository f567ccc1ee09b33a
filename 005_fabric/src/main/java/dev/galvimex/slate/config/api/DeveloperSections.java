package dev.galvimex.slate.config.api;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Pages other mods add to the hub's developer part, shown while core's developer mode is on. A
 * page is drawn by its own {@link Panel}.
 */
public final class DeveloperSections {

  /**
   * Kept sorted by order after every register; guarded by the class lock.
   */
  private static final List<Section> SECTIONS = new ArrayList<>();

  private DeveloperSections() {}

  /** One developer page: id, sidebar title and icon, order (lowest first) and the panel drawing it. */
  public record Section(String id, Component title, Icon icon, int order, Panel panel) {}

  /** What a developer page shows: its widgets, its drawing and its tick. */
  public abstract static class Panel {

    /** Adds the page's widgets into {@code area} of the hub. */
    public abstract void build(SidebarScreen screen, Rect area);

    /** Draws the page each frame. The default draws nothing. */
    public void render(SidebarScreen screen, GuiGraphics g, Rect area, int mouseX, int mouseY, float partialTick) {}

    /** Called every tick while the page is shown. The default does nothing. */
    public void tick() {}
  }

  /** Adds a page; one with the same id is replaced. */
  public static synchronized void register(Section section) {
    // A replaced page is removed and added again, so among pages of equal order it moves to the
    // last place, as List.sort is stable.
    SECTIONS.removeIf(s -> s.id().equals(section.id()));
    SECTIONS.add(section);
    SECTIONS.sort(Comparator.comparingInt(Section::order));
  }

  /** The pages in their order. */
  public static synchronized List<Section> sections() {
    // A copy, so the hub can walk it while another mod registers a page.
    return List.copyOf(SECTIONS);
  }
}
