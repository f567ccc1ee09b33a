package dev.galvimex.slate.config;

import dev.galvimex.slate.config.hub.ConfigHubScreen;
import dev.galvimex.slate.config.ui.OptionPageBase;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;

/** The stand-in game, started once for the tests, and the hub's widgets as the player finds them. */
final class Game {

  private static Launcher game;

  private Game() {}

  /**
   * Launched once and shared by all the tests; synchronized so two callers cannot start it twice.
   */
  static synchronized Launcher get() throws Exception {
    if (game == null) game = Launcher.launch("--world", Path.of("target", "game", "world").toString());
    return game;
  }

  static List<String> input(String line) throws Exception {
    return get().input(line);
  }

  static ConfigHubScreen hub() {
    // Only valid while the hub is the open screen.
    return (ConfigHubScreen) Minecraft.getInstance().screen;
  }

  static OptionPageBase page() {
    return (OptionPageBase) hub().leaf();
  }

  /** The control of the row labelled {@code label}, brought into view. */
  static AbstractWidget control(String id, String label) {
    // Focusing first scrolls the row into view, so the widget's position is on screen.
    page().focusRow(id);
    List<? extends GuiEventListener> rows = list().children();
    for (int i = 0; i < rows.size(); i++) {
      AbstractWidget w = (AbstractWidget) rows.get(i);
      // A row with a separate label has its control as the next child; toggles and sliders match
      // by their own text.
      if (w.getMessage().getString().equals(label)) return w instanceof SlateLabel ? (AbstractWidget) rows.get(i + 1) : w;
    }
    throw new AssertionError("no row " + label);
  }

  static SlateScrollPanel list() {
    for (GuiEventListener c : hub().children()) if (c instanceof SlateScrollPanel p) return p;
    throw new AssertionError("no list");
  }

  /** Clicks the middle of a widget (or {@code dx} from its left) as the player does. */
  static void click(AbstractWidget w, int dx) throws Exception {
    // A negative dx clicks the widget's middle.
    int x = dx >= 0 ? w.getX() + dx : w.getX() + w.getWidth() / 2;
    input("click " + x + " " + (w.getY() + w.getHeight() / 2));
  }
}
