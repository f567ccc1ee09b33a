/*
 * Gives the hub a page whose widgets, drawing and tick are all handed to the panel another mod
 * registered, and tells the hub this page is the one shown each time it is built.
 */
package dev.galvimex.slate.config.hub;

import dev.galvimex.slate.config.api.DeveloperSections;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;

import net.minecraft.client.gui.GuiGraphics;

/** A developer page of the hub, drawn by the panel another mod registered. */
final class DeveloperPage extends SidebarPage {

  private final ConfigHubScreen hub;
  private final DeveloperSections.Panel panel;

  DeveloperPage(ConfigHubScreen hub, DeveloperSections.Section section) {
    // The page id is the developer prefix plus the section id, e.g. section "perf" becomes
    // "developer/perf".
    super(ConfigHubScreen.DEVELOPER + "/" + section.id(), section.title(), section.icon());
    this.hub = hub;
    this.panel = section.panel();
  }

  @Override
  public void build(SidebarScreen screen, Rect area) {
    // Set before the panel builds, so the hub's leaf() already names this page while the panel
    // adds its widgets.
    hub.shown(this);
    panel.build(screen, area);
  }

  @Override
  public void render(SidebarScreen screen, GuiGraphics g, Rect area, int mouseX, int mouseY, float partialTick) {
    panel.render(screen, g, area, mouseX, mouseY, partialTick);
  }

  @Override
  public void tick() {
    panel.tick();
  }
}
