package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Development screen actions for the editor. With sample data or {@code -Dslate.quests.editorShots=true},
 * registers {@code slate_quests:editor/<name>} actions that open the editor on a chapter and then put
 * it into a given state (a selection, a drag, a menu, a dialog, a picker …), plus
 * {@code slate_quests:edit/...} routes for every editable chapter and quest.
 */
final class EditorShots {
    private EditorShots() {
    }

    /**
     * A callback waiting to run once the clock reaches atMs; kept in LATER until tick finds it
     * due.
     */
    private record Due(long atMs, Runnable run) {
    }

    /**
     * Pending callbacks in the order they were added. It is read and changed only from later and
     * tick, so callbacks scheduled while tick runs join the list for a later tick.
     */
    private static final List<Due> LATER = new ArrayList<>();
    /**
     * The book whose chapters last got routes, so chapters() registers routes once per distinct
     * book instance and skips repeated change events for the same book.
     */
    @Nullable private static QuestBook named;

    static void init() {
        // Without sample data or the system property, nothing is registered: no tick listener, no
        // routes, and later() callbacks would never run.
        if (!DevHarness.sampleData() && !Boolean.getBoolean("slate.quests.editorShots")) {
            return;
        }
        SlateEvents.CLIENT_TICK_END.register(EditorShots::tick);
        QuestsState.BOOK_CHANGED.register(EditorShots::chapters);
        // Covers a book that is already loaded before the change listener first fires.
        chapters();
        shot("book", "first_steps", s -> EditSession.bookTab = true);
        shot("several", "first_steps",
                s -> s.selection.set(List.of("stone", "torches", "furnace", "meal"), List.of()));
        shot("label", "first_steps", s -> {
            // Skipped when there is no working chapter or it has no decorations, so index 0 is
            // never read from an empty list.
            if (s.work() != null && !s.work().decorations.isEmpty()) {
                s.selection.onlyDecoration(0);
            }
        });
        shot("line", "first_steps", s -> s.selection.link("table", "stone"));
        shot("link", "first_steps", s -> s.tool.demoLink("stone"));
        shot("drag", "first_steps", s -> {
            QuestCanvas canvas = s.canvas();
            Quest q = s.quest("torches");
            // The canvas or quest can be missing if the chapter did not build or the sample quest
            // is absent; the shot then just leaves the editor open.
            if (canvas == null || q == null) {
                return;
            }
            s.selection.only("torches");
            s.tool.demoDrag(canvas, "torches", q.x + 1.02f, q.y + 0.6f);
        });
        shot("band", "first_steps", s -> {
            QuestCanvas canvas = s.canvas();
            if (canvas != null) {
                s.tool.demoBand(canvas, 3.2f, -2.6f, 7.6f, 0.7f);
            }
        });
        shot("menu", "first_steps", s -> {
            QuestCanvas canvas = s.canvas();
            Quest q = s.quest("stone");
            if (canvas == null || q == null) {
                return;
            }
            s.selection.only("stone");
            // The menu anchor is the quest's screen position nudged 8 right and 6 down, so it
            // opens beside the quest rather than on top of it.
            EditorMenus.open(s, EditorTool.Hit.quest("stone", false),
                    canvas.sx(q.x) + 8.0f, canvas.sy(q.y) + 6.0f, q.x, q.y);
        });
        shot("task", "first_steps", s -> {
            s.selection.only("logs");
            Quest q = s.quest("logs");
            if (q != null && !q.tasks.isEmpty()) {
                new TaskDialog(q.tasks.get(0), false, t -> { }).show();
            }
        });
        // A location task with a dimension, structure, position and radius filled in.
        shot("task-location", "first_steps", s -> {
            Task t = Kinds.task("location");
            t.dimension = "minecraft:the_nether";
            t.structure = "minecraft:fortress";
            t.x = 120;
            t.y = 64;
            t.z = -340;
            t.radius = 24;
            new TaskDialog(t, true, x -> { }).show();
        });
        shot("reward", "first_steps", s -> {
            s.selection.only("bed");
            Quest q = s.quest("bed");
            if (q != null && !q.rewards.isEmpty()) {
                new RewardDialog(q.rewards.get(0), false, false, 0, r -> { }).show();
            }
        });
        shot("text", "first_steps", s -> {
            s.selection.only("logs");
            Quest q = s.quest("logs");
            if (q != null) {
                new TextDialog(Tr.t("text.of", QuestText.title(q)), q.description, lines -> { }).show();
            }
        });
        // The shared picker, each list in turn: items, glyphs, mobs and stats.
        shot("items", "first_steps", s -> {
            s.selection.only("logs");
            Pickers.open(Pickers.What.ICON, "minecraft:oak_log", v -> { });
        });
        shot("glyphs", "first_steps", s -> {
            s.selection.only("logs");
            Pickers.open(Pickers.What.ICON, "icon:trophy", v -> { });
        });
        shot("mobs", "first_steps", s -> Pickers.open(Pickers.What.MOB, "minecraft:zombie", v -> { }));
        shot("stats", "first_steps", s ->
                Pickers.open(Pickers.What.STAT, "minecraft:custom/minecraft:jump", v -> { }));
        // Blocks, item tags, and the registry pickers.
        shot("blocks", "first_steps", s -> Pickers.open(Pickers.What.BLOCK, "minecraft:furnace", v -> { }));
        shot("tags", "first_steps", s -> Pickers.open(Pickers.What.ITEM, "#minecraft:logs", v -> { }));
        shot("advancements", "first_steps",
                s -> Pickers.open(Pickers.What.ADVANCEMENT, "minecraft:story/mine_stone", v -> { }));
        shot("biomes", "first_steps", s -> Pickers.open(Pickers.What.BIOME, "minecraft:plains", v -> { }));
        shot("structures", "first_steps",
                s -> Pickers.open(Pickers.What.STRUCTURE, "minecraft:fortress", v -> { }));
        shot("loot", "first_steps", s -> Pickers.open(Pickers.What.LOOT, "minecraft:chests/simple_dungeon", v -> { }));
        // The quest picker.
        shot("quests", "first_steps", s -> Pickers.open(Pickers.What.QUEST, "first_steps/stone", v -> { }));
        // The chapter sections, and the same with the accent colour picker pressed.
        shot("chapter-look", "first_steps", s -> {
            Form.foldOnly("chapter", "chapter.text");
            s.panel.invalidate();
        });
        shot("color", "first_steps", s -> {
            Form.foldOnly("chapter", "chapter.text");
            s.panel.invalidate();
            // Delayed a further 300 ms so the rebuilt panel exists before the accent control is
            // pressed.
            later(300, () -> s.panel.pressForTest("chapter.accent"));
        });
        // Quest sections with different sets folded, on different quests.
        shot("quest-lists", "first_steps", s -> {
            Form.foldOnly("quest", "tasks", "text", "look", "behaviour", "place");
            s.selection.only("iron");
        });
        shot("quest-behaviour", "first_steps", s -> {
            Form.foldOnly("quest", "text", "tasks", "rewards", "look", "deps", "tree");
            s.selection.only("bed");
        });
        shot("gateway", "first_steps", s -> {
            Form.foldOnly("quest", "text", "look", "rewards", "behaviour", "place");
            s.selection.only("tools");
        });
        // A quest from the into_the_deep chapter, with most sections folded.
        shot("inline", "into_the_deep", s -> {
            Form.foldOnly("quest", "tasks", "rewards", "text", "look", "deps", "behaviour", "place");
            s.selection.only("ores");
        });
        // The panel folded.
        shot("folded", "first_steps", s -> {
            s.panel.fold(true);
        });
        // A new, empty chapter.
        shot("empty", "first_steps", s -> s.newChapter("A New Chapter"));
        // Runs the editor's self-check.
        shot("check", "first_steps", EditorSelfCheck::run);
    }

    /**
     * Registers edit routes for the current book's editable chapters and quests; read-only
     * chapters get none. Routes from an earlier book stay in the map unless a new book overwrites
     * the same keys.
     */
    private static void chapters() {
        QuestBook book = QuestsState.book();
        if (book == null || book == named) {
            return;
        }
        named = book;
        // Each editable chapter gets its own editor route, and each quest a route
        // (`slate_quests:edit/<chapter>/<quest>`) that opens with that quest selected.
        for (Chapter c : book.chapters.values()) {
            if (c.readOnly) {
                continue;
            }
            CoreActions.SCREEN_FACTORIES.put("slate_quests:edit/" + c.id,
                    parent -> open(parent, c.id, s -> EditSession.bookTab = false));
            for (Quest q : c.quests) {
                // The key is chapter id and quest id joined by '/', so a chapter "a" with quest
                // "b" gives "slate_quests:edit/a/b".
                CoreActions.SCREEN_FACTORIES.put("slate_quests:edit/" + c.id + "/" + q.id,
                        parent -> open(parent, c.id, s -> s.selection.only(q.id)));
            }
        }
    }

    /**
     * Registers "slate_quests:editor/<name>", which opens the editor on chapter and then applies
     * then once the screen has settled.
     */
    private static void shot(String name, String chapter, Consumer<EditSession> then) {
        CoreActions.SCREEN_FACTORIES.put("slate_quests:editor/" + name,
                parent -> open(parent, chapter, then));
    }

    @Nullable
    private static Screen open(@Nullable Screen parent, String chapter, Consumer<EditSession> then) {
        // Without edit rights the factory returns the parent unchanged, so no editor opens.
        if (!QuestsState.canEdit()) {
            return parent;
        }
        // No toasts and no popups left over from an earlier shot.
        SlateToasts.clear();
        Popups.closeAll();
        // Resets the static editor state a previous shot may have left, so every shot starts from
        // the same panel, tab and folds.
        EditSession.collapsed = false;
        EditSession.bookTab = false;
        // Back to the default folded sections.
        Form.foldOnly();
        EditSession.want(true);
        QuestsClient.target(chapter, null);
        // A QuestBookScreen parent is dropped so closing the editor does not return to another
        // book screen.
        QuestBookScreen screen = new QuestBookScreen(parent instanceof QuestBookScreen ? null : parent);
        EditSession s = EditSession.of(screen);
        s.beforeFirstBuild();
        // Let the screen settle, fit the canvas, then apply the shot a little later, as long as
        // this screen is still the one showing.
        later(350, () -> {
            // The user may have left or opened another screen during the 350 ms; the shot then
            // does nothing.
            if (Minecraft.getInstance().screen != screen) {
                return;
            }
            QuestCanvas canvas = s.canvas();
            if (canvas != null) {
                canvas.fit();
            }
            // A second 250 ms wait lets the fitted canvas lay out before the shot changes
            // selection or opens dialogs, about 600 ms after opening in all.
            later(250, () -> {
                if (Minecraft.getInstance().screen == screen) {
                    then.accept(s);
                }
            });
        });
        return screen;
    }

    /** Runs {@code run} once, on the first client tick at least {@code ms} milliseconds from now. */
    static void later(int ms, Runnable run) {
        // Due time is absolute: with now at 10,000 ms and ms 350, the callback runs on the first
        // tick at or after 10,350.
        LATER.add(new Due(Clock.nowMs() + ms, run));
    }

    private static void tick() {
        if (LATER.isEmpty()) {
            return;
        }
        long now = Clock.nowMs();
        // Due entries are collected first and removed before any of them runs, so a callback that
        // calls later() does not change the list being iterated.
        List<Due> due = new ArrayList<>();
        for (Due d : LATER) {
            if (d.atMs() <= now) {
                due.add(d);
            }
        }
        LATER.removeAll(due);
        for (Due d : due) {
            try {
                d.run().run();
            } catch (RuntimeException e) {
                SlateQuests.LOGGER.error("[Slate Quests] an editor shot failed", e);
            }
        }
    }
}
