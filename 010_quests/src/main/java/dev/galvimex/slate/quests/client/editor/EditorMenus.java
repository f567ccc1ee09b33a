/*
 * Builds the quest editor's context menus from what lies under the pointer and opens them as a
 * MenuPopup. open picks a builder by hit kind: quest, several, decoration, line or ground. The
 * shape, size, frame and align entries open a second popup at the same screen point. Every action
 * works through the EditSession passed in, mostly by way of its selection, editSelected, edit and
 * change, so the builders keep no state of their own.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The editor's context menus, one per kind of hit, and the actions they run.
 *
 * <p>With more than one thing selected, quests and decorations share a menu whose verbs act on
 * the whole selection.
 */
final class EditorMenus {
  /**
   * The size multipliers the size submenu offers. A quest's current size is ticked when it lies
   * within 0.01 of one entry, so a size of 1.3 ticks the third entry and a size of 1.5 ticks none.
   */
  private static final float[] SIZES = {0.8f, 1f, 1.3f, 1.4f, 1.6f, 2f};

  /**
   * Never instantiated; every member is static.
   */
  private EditorMenus() {}

  /** Opens the menu for {@code hit} at the pointer. */
  static void open(EditSession s, EditorTool.Hit hit, double mouseX, double mouseY, float treeX, float treeY) {
    Chapter work = s.work();
    // With no working chapter there is nothing to act on, so no menu opens.
    if (work == null) return;
    int x = (int) mouseX, y = (int) mouseY;
    // Kinds 1 and 2 both go to the quest builder with hit.quest(), 3 goes to decorations and 4
    // goes to links. Every other kind falls through to the empty-ground menu.
    List<MenuPopup.Item> items = switch (hit.kind()) {
      // With more than one thing selected, the shared menu opens even when the clicked quest is
      // not part of the selection.
      case 1, 2 ->
          s.selection.size() > 1 ? several(s, x, y) : quest(s, hit.quest(), x, y);
      case 3 -> s.selection.size() > 1 ? several(s, x, y) : decoration(s);
      case 4 -> line(s, hit.from(), hit.to());
      default -> ground(s, treeX, treeY);
    };
    // An empty list means no menu. This happens when the clicked quest or a link end no longer
    // resolves.
    if (!items.isEmpty()) Popups.open(new MenuPopup(x, y, items, 150));
  }

  private static MenuPopup.Item item(String key, Icon icon, Runnable action) {
    return MenuPopup.Item.of(Tr.t("menu." + key), icon, action);
  }

  /** A menu item with a check mark showing {@code on}. */
  private static MenuPopup.Item ticked(String key, Icon icon, boolean on, Runnable action) {
    // Unlike item, this builds the full Item form so the entry shows a check state taken from on.
    return new MenuPopup.Item(Tr.t("menu." + key), icon, true, on, false, false, action);
  }

  private static List<MenuPopup.Item> quest(EditSession s, @Nullable String id, int x, int y) {
    List<MenuPopup.Item> items = new ArrayList<>();
    Quest q = s.quest(id);
    // A quest that has vanished from the session yields an empty list, and open then shows
    // nothing.
    if (q == null || id == null) return items;
    // The key is used for entering a tree, looking up progress status and running progress
    // actions, while the raw id is used for edits.
    String key = s.key(id);

    items.add(item("edit", Icon.EDIT, s.panel::focusFirst));
    items.add(item("duplicate", Icon.DUPLICATE, s::duplicateSelection));
    items.add(item("copy", Icon.COPY, s::copySelection));
    items.add(item("link", Icon.LINK, () -> s.tool.startLink(id, true)));
    items.add(MenuPopup.Item.sep());

    if (q.isGateway()) {
      items.add(item("tree.open", Icon.EXTERNAL, () -> s.enter(key)));
      // Removing the tree clears subtree to an empty string through a single edit of this one
      // quest.
      items.add(item("tree.remove", Icon.CLOSE, () -> s.edit(id, null, quest -> quest.subtree = "", true)));
    } else {
      items.add(item("tree.make", Icon.LAYERS, () -> s.makeGateway(id)));
    }
    items.add(MenuPopup.Item.sep());

    // Each submenu gets the quest's current value so the matching entry can be ticked.
    items.add(item("shape", Icon.STOP, () -> Popups.open(new MenuPopup(x, y, shapes(s, q.shape), 120))));
    items.add(item("size", Icon.RESIZE, () -> Popups.open(new MenuPopup(x, y, sizes(s, q.size), 90))));
    items.add(item("frame", Icon.TROPHY, () -> Popups.open(new MenuPopup(x, y, frames(s, q.frame), 110))));
    // The new value is the negation of this quest's value, read when the menu was built, and it is
    // written to every selected quest.
    items.add(ticked("optional", Icon.TOGGLE, q.optional, () -> s.editSelected(null, quest -> quest.optional = !q.optional)));

    // Progress actions; see QuestActions.
    items.add(MenuPopup.Item.sep());
    // Complete is offered only when the quest is not done. Reset is always offered, but only runs
    // after a danger confirmation.
    if (!QuestsState.status(key).done()) {
      items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.complete"), Icon.CHECK,
          () -> QuestActions.complete(key, null, null)));
    }
    items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.reset"), Icon.UNDO, () ->
        SlateModal.confirmDanger(
            Component.translatable("slate_quests.menu.reset.title"),
            Component.translatable("slate_quests.menu.reset.body", QuestText.title(q)),
            Component.translatable("slate_quests.menu.reset.ok"), () -> QuestActions.reset(key, null, null))));

    items.add(MenuPopup.Item.sep());
    items.add(MenuPopup.Item.danger(Tr.t("menu.delete"), Icon.TRASH, s::deleteSelection));
    return items;
  }

  private static List<MenuPopup.Item> several(EditSession s, int x, int y) {
    List<MenuPopup.Item> items = new ArrayList<>();
    int n = s.selection.size();

    // n counts the whole selection, decorations included.
    items.add(MenuPopup.Item.of(Tr.t("menu.duplicate.n", n), Icon.DUPLICATE, s::duplicateSelection));
    items.add(MenuPopup.Item.of(Tr.t("menu.copy.n", n), Icon.COPY, s::copySelection));

    // Align, shape and size are offered only when at least two quests are selected. Decorations
    // alone never unlock them.
    if (s.selection.quests().size() > 1) {
      items.add(MenuPopup.Item.sep());
      items.add(item("align", Icon.ALIGN_LEFT, () -> Popups.open(new MenuPopup(x, y, aligns(s), 130))));
      items.add(item("shape", Icon.STOP, () -> Popups.open(new MenuPopup(x, y, shapes(s, null), 120))));
      // Passing -1 makes sure no entry in SIZES falls within 0.01 of it, so a mixed selection
      // shows no tick.
      items.add(item("size", Icon.RESIZE, () -> Popups.open(new MenuPopup(x, y, sizes(s, -1), 90))));
    }

    items.add(MenuPopup.Item.sep());
    items.add(MenuPopup.Item.danger(Tr.t("menu.delete.n", n), Icon.TRASH, s::deleteSelection));
    return items;
  }

  // A null shape means the chapter's default shape.
  private static List<MenuPopup.Item> shapes(EditSession s, @Nullable Quest.Shape current) {
    List<MenuPopup.Item> items = new ArrayList<>();
    // The chapter-default entry is ticked only for a single selection with no shape. The several
    // menu passes null, and with more than one item selected nothing is ticked.
    items.add(MenuPopup.Item.checked(Tr.t("v.shape.chapter"), current == null && s.selection.size() == 1,
        () -> s.editSelected(null, q -> q.shape = null)));
    for (Quest.Shape shape : Quest.Shape.values()) {
      items.add(MenuPopup.Item.checked(Tr.value("shape", shape), shape == current,
          () -> s.editSelected(null, q -> q.shape = shape)));
    }
    return items;
  }

  private static List<MenuPopup.Item> sizes(EditSession s, float current) {
    List<MenuPopup.Item> items = new ArrayList<>();
    for (float size : SIZES) {
      // Labels read as "× " followed by the size formatted by EditorTool.fmt, for example "× 1.3".
      items.add(MenuPopup.Item.checked(Component.literal("× " + EditorTool.fmt(size)),
          Math.abs(size - current) < 0.01f, () -> s.editSelected(null, q -> q.size = size)));
    }
    return items;
  }

  private static List<MenuPopup.Item> frames(EditSession s, Quest.Frame current) {
    List<MenuPopup.Item> items = new ArrayList<>();
    for (Quest.Frame frame : Quest.Frame.values()) {
      items.add(MenuPopup.Item.checked(Tr.value("frame", frame), frame == current,
          () -> s.editSelected(null, q -> q.frame = frame)));
    }
    return items;
  }

  private static List<MenuPopup.Item> aligns(EditSession s) {
    List<MenuPopup.Item> items = new ArrayList<>();
    // Icons are picked by Align ordinal, so this array must follow the constant order. An extra
    // constant without an icon would throw ArrayIndexOutOfBoundsException.
    Icon[] icons = {Icon.ALIGN_LEFT, Icon.ALIGN_CENTER, Icon.ALIGN_RIGHT, Icon.ALIGN_TOP, Icon.ALIGN_MIDDLE, Icon.ALIGN_BOTTOM};
    for (EditorOps.Align how : EditorOps.Align.values()) {
      items.add(MenuPopup.Item.of(Tr.value("align", how), icons[how.ordinal()], () -> align(s, how)));
    }
    items.add(MenuPopup.Item.sep());
    // Spreading two quests changes nothing, so it is only offered for three or more.
    if (s.selection.quests().size() > 2) {
      items.add(item("spread.across", Icon.DOTS, () -> spread(s, true)));
      items.add(item("spread.down", Icon.MENU, () -> spread(s, false)));
    } else {
      // With only two quests, the spread entries still appear but disabled, so the menu keeps the
      // same shape.
      items.add(MenuPopup.Item.disabled(Tr.t("menu.spread.across"), Icon.DOTS));
      items.add(MenuPopup.Item.disabled(Tr.t("menu.spread.down"), Icon.MENU));
    }
    return items;
  }

  static void align(EditSession s, EditorOps.Align how) {
    // The ids are copied when the entry is chosen, so the operation acts on the selection as it
    // stood then.
    List<String> ids = new ArrayList<>(s.selection.quests());
    s.change(null, () -> EditorOps.align(s.work(), ids, how));
  }

  static void spread(EditSession s, boolean across) {
    List<String> ids = new ArrayList<>(s.selection.quests());
    s.change(null, () -> EditorOps.distribute(s.work(), ids, across));
  }

  private static List<MenuPopup.Item> decoration(EditSession s) {
    List<MenuPopup.Item> items = new ArrayList<>();
    items.add(item("edit", Icon.EDIT, s.panel::focusFirst));
    items.add(item("duplicate", Icon.DUPLICATE, s::duplicateSelection));
    items.add(item("copy", Icon.COPY, s::copySelection));
    items.add(MenuPopup.Item.sep());
    items.add(MenuPopup.Item.danger(Tr.t("menu.delete"), Icon.TRASH, s::deleteSelection));
    return items;
  }

  /**
   * A link's menu: jump to either end, toggle the target's hidden lines, or unlink.
   */
  private static List<MenuPopup.Item> line(EditSession s, @Nullable String from, @Nullable String to) {
    List<MenuPopup.Item> items = new ArrayList<>();
    Quest a = s.quest(from);
    Quest b = s.quest(to);
    // If either end of the link no longer resolves to a quest, the link menu stays empty.
    if (a == null || b == null) return items;

    items.add(MenuPopup.Item.of(Tr.t("menu.goto", QuestText.title(a)), Icon.ARROW_LEFT, () -> choose(s, from)));
    items.add(MenuPopup.Item.of(Tr.t("menu.goto", QuestText.title(b)), Icon.ARROW_RIGHT, () -> choose(s, to)));
    // The hidden-lines toggle reads and flips the flag on the target end, b, not on the source.
    items.add(ticked("hide_lines", Icon.EYE_OFF, b.hideLines, () -> s.edit(to, null, q -> q.hideLines = !b.hideLines, true)));
    items.add(MenuPopup.Item.sep());
    items.add(MenuPopup.Item.danger(Tr.t("menu.unlink"), Icon.TRASH, () -> s.unlink(from, to)));
    return items;
  }

  /** Selects a quest and brings it into view. */
  static void choose(EditSession s, @Nullable String questId) {
    // A null or unknown id does nothing. Otherwise the selection becomes just that quest, and the
    // canvas reveals it if one exists.
    if (questId == null || s.quest(questId) == null) return;
    s.selection.only(questId);
    QuestCanvas canvas = s.canvas();
    if (canvas != null) canvas.reveal(s.key(questId));
  }

  private static List<MenuPopup.Item> ground(EditSession s, float treeX, float treeY) {
    List<MenuPopup.Item> items = new ArrayList<>();
    // New quests and decorations are placed at tool.place of the pointer, while paste below
    // receives the raw tree coordinates.
    float[] at = s.tool.place(treeX, treeY);

    items.add(item("new_quest", Icon.PLUS, () -> s.newQuest(at[0], at[1], null)));
    // Pasting lands where the pointer is rather than where the copy came from.
    if (s.canPaste()) items.add(item("paste", Icon.COPY, () -> s.paste(treeX, treeY)));
    else items.add(MenuPopup.Item.disabled(Tr.t("menu.paste"), Icon.COPY));
    items.add(item("new_label", Icon.TEXT, () -> s.newDecoration(false, at[0], at[1])));
    items.add(item("new_image", Icon.IMAGE, () -> s.newDecoration(true, at[0], at[1])));

    items.add(MenuPopup.Item.sep());
    items.add(item("select_all", Icon.SELECTION, s::selectAll));
    QuestCanvas canvas = s.canvas();
    // Fit is listed only when a canvas exists to fit.
    if (canvas != null) items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.fit"), Icon.FULLSCREEN, canvas::fit));

    items.add(MenuPopup.Item.sep());
    items.add(item("chapter", Icon.SETTINGS, s.panel::showChapter));
    return items;
  }
}
