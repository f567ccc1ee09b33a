package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.ui.BookExtensions;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Hooks the quest editor into the quest book: header controls, chapter changes and the editor's
 * keyboard shortcuts.
 *
 * <p>A player who {@linkplain QuestsState#canEdit() may} edit sees no edit affordances until they
 * press {@code Ctrl+E}.
 */
final class EditorExtension implements BookExtensions.Extension {
  @Override
  public void header(QuestBookScreen screen, Consumer<AbstractWidget> add) {
    if (!QuestsState.canEdit()) return;
    EditSession.of(screen).header(add);
  }

  @Override
  public void chapterShown(QuestBookScreen screen, @Nullable Chapter chapter) {
    // A player who has lost edit rights mid-session still gets chapter changes while editing, so
    // the session can react to them.
    if (!QuestsState.canEdit() && !EditSession.of(screen).editing()) return;
    EditSession.of(screen).shown(chapter);
  }

  @Override
  public void closed(QuestBookScreen screen) {
    EditSession.of(screen).closed();
  }

  /** Edit-mode toggle, clipboard and undo shortcuts, and the canvas keys while editing. */
  @Override
  public boolean keyPressed(QuestBookScreen screen, int key, int scanCode, int modifiers) {
    if (!QuestsState.canEdit()) return false;
    EditSession s = EditSession.of(screen);
    // On macOS the Command key stands in for Control.
    boolean ctrl = (modifiers & (Minecraft.ON_OSX ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0;
    boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    boolean alt = (modifiers & GLFW.GLFW_MOD_ALT) != 0;

    // Ctrl+E toggles edit mode.
    if (key == GLFW.GLFW_KEY_E && ctrl) {
      s.toggle();
      return true;
    }
    // Outside edit mode only the toggle is handled; every other key goes to the book.
    if (!s.editing()) return false;
    if (key == GLFW.GLFW_KEY_ESCAPE) {
      // Esc cancels the tool's gesture first, then clears the selection.
      if (s.tool.cancel()) return true;
      // Returns false when there was nothing to clear, so Esc can go on to close the screen.
      return s.selection.clear();
    }

    if (ctrl) {
      switch (key) {
        case GLFW.GLFW_KEY_Z -> { if (shift) s.redo(); else s.undo(); }
        case GLFW.GLFW_KEY_Y -> s.redo();
        // Copy reports whether anything was copied, so an empty selection leaves Ctrl+C
        // unconsumed.
        case GLFW.GLFW_KEY_C -> { return s.copySelection(); }
        case GLFW.GLFW_KEY_X -> s.cutSelection();
        case GLFW.GLFW_KEY_V -> { float[] at = s.tool.pointer(); s.paste(at[0], at[1]); }
        case GLFW.GLFW_KEY_D -> s.duplicateSelection();
        case GLFW.GLFW_KEY_A -> s.selectAll();
        default -> { return false; }
      }
      return true;
    }

    // Everything below edits without a modifier, which a focused field must be allowed to eat
    // first — typing a title should not nudge the node you are naming.
    if (s.panel.hasKeyboard() || !s.active()) return false;

    // Arrow keys nudge the selection: Shift for a full step, Alt for a fine one.
    float step = shift ? 1 : alt ? 0.1f : 0.5f;
    switch (key) {
      case GLFW.GLFW_KEY_DELETE -> s.deleteSelection();
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> s.panel.focusFirst();
      case GLFW.GLFW_KEY_TAB -> next(s, shift ? -1 : 1);
      case GLFW.GLFW_KEY_LEFT -> { return nudge(s, -step, 0); }
      case GLFW.GLFW_KEY_RIGHT -> { return nudge(s, step, 0); }
      case GLFW.GLFW_KEY_DOWN -> { return nudge(s, 0, step); }
      case GLFW.GLFW_KEY_UP -> { return nudge(s, 0, -step); }
      // Insert adds a quest at the pointer.
      case GLFW.GLFW_KEY_INSERT -> { float[] at = s.tool.pointer(); float[] place = s.tool.place(at[0], at[1]); s.newQuest(place[0], place[1], null); }
      // The menu key opens the tool's context menu.
      case GLFW.GLFW_KEY_MENU -> s.tool.menuByKey();
      default -> { return false; }
    }
    return true;
  }

  /** Nudges the selection; does nothing when nothing is selected. */
  private static boolean nudge(EditSession s, float dx, float dy) {
    // Returning false lets an arrow key with nothing selected reach the canvas or screen instead.
    if (s.selection.size() == 0) return false;
    s.nudge(dx, dy);
    return true;
  }

  /**
   * Walks the chapter's quests in reading order — top to bottom, then left to right — wrapping
   * around at either end.
   */
  private static void next(EditSession s, int direction) {
    Chapter work = s.work();
    QuestCanvas canvas = s.canvas();
    if (work == null || canvas == null || work.quests.isEmpty()) return;
    List<Quest> order = new ArrayList<>(work.quests);
    // Sorting by y and then x gives rows top to bottom; quests in the same row go left to right.
    order.sort(Comparator.comparingDouble((Quest q) -> q.y).thenComparingDouble(q -> q.x));

    String chosen = s.selection.quest();
    int at = -1;
    // The last match wins, though ids are expected to be unique; with no selected quest at stays
    // -1.
    for (int i = 0; i < order.size(); i++) if (order.get(i).id.equals(chosen)) at = i;
    // With no quest selected, forward starts at the first quest and backward at the last.
    int to = at < 0 ? (direction > 0 ? 0 : order.size() - 1) : Math.floorMod(at + direction, order.size());
    EditorMenus.choose(s, order.get(to).id);
    SlateSounds.tick();
  }

}
