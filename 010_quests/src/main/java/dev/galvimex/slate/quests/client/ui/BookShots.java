/*
 * Registers named screen factories in CoreActions.SCREEN_FACTORIES that put the quest book into
 * fixed states, for development runs with sample data. There are three kinds. action runs a change
 * at once and returns no screen. book opens the book at a chapter and hands the ready screen to a
 * consumer. inline does the same after resetting the config's open trees. Steps that must wait are
 * queued in LATER by later() and run by tick, which init hooks to the end of each client tick.
 * Most shots read or change the shared QuestsConfig view state (seen intros, pins, open trees,
 * overview), so the state one shot leaves behind is what the next shot starts from.
 */
package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.client.view.TreeFilter;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** Dev-only screen factories that put the quest book into fixed states for screenshots. */
final class BookShots {

    // an action to run once the clock reaches atMs
    private record Due(long atMs, Runnable run) {}

    /**
     * Pending delayed steps, added by later() and drained by tick. Nothing clears it when a new
     * shot opens, so a step queued by one shot still fires if another shot opens before it is due.
     */
    private static final List<Due> LATER = new ArrayList<>();

    static void init() {
        // Without sample data nothing is reset or registered, and the tick handler is not hooked
        // either.
        if (!DevHarness.sampleData()) return;

        // Start from a clean view state: no seen intros, pins, open trees or overview.
        QuestsConfig.get().seenChapters.clear();
        QuestsConfig.get().pinned.clear();
        QuestsConfig.get().openTrees.clear();
        QuestsConfig.get().overview = false;
        // This registration is the only thing that runs tick, so steps queued by later() fire only
        // because of it.
        SlateEvents.CLIENT_TICK_END.register(BookShots::tick);

        // GUI scale presets
        for (int scale = 0; scale <= 5; scale++) {
            // The loop gives six actions, scale/0 to scale/5. Each lambda captures its own final
            // copy of the counter.
            final int to = scale;
            action("scale/" + to, () -> {
                Minecraft mc = Minecraft.getInstance();
                mc.options.guiScale().set(to);
                // The display is resized after the option is set, so the screen is laid out again
                // at the new GUI scale.
                mc.resizeDisplay();
            });
        }

        action("overview/on", () -> QuestsConfig.get().overview = true);
        action("overview/off", () -> QuestsConfig.get().overview = false);

        // The ores subtree key that most inline shots open, click or keep.
        String lode = "into_the_deep/ores";
        action("inline/keep", () -> {
            // The contains check keeps openTrees free of a second copy of the key when the action
            // runs twice.
            if (!QuestsConfig.get().openTrees.contains(lode)) QuestsConfig.get().openTrees.add(lode);
        });
        action("inline/forget", () -> QuestsConfig.get().openTrees.clear());

        // folded and open differ only in whether lode starts in the open list.
        inline("folded", "into_the_deep", List.of(), null, BookShots::first);
        inline("open", "into_the_deep", List.of(lode), null, BookShots::first);
        inline("fitted", "into_the_deep", List.of(lode), null, BookShots::whole);
        // Starts folded, and the click 500 ms later opens the tree.
        inline("opening", "into_the_deep", List.of(), null, s -> {
            first(s);
            later(500, () -> click(s, lode));
        });
        // Same click as opening, but the tree starts open, so the click folds it.
        inline("folding", "into_the_deep", List.of(lode), null, s -> {
            first(s);
            later(500, () -> click(s, lode));
        });
        // Opens the tree at 500 ms and folds it again at 2300 ms.
        inline("cycle", "into_the_deep", List.of(), null, s -> {
            first(s);
            later(500, () -> click(s, lode));
            later(2300, () -> click(s, lode));
        });
        inline("twice", "into_the_deep", List.of(), null, s -> {
            first(s);
            // Both clicks run in the same step, so the tree is toggled open and back within one
            // tick.
            later(500, () -> { click(s, lode); click(s, lode); });
        });
        // Two trees deep: ores opened in the chapter, lapis opened inside ores.
        inline("nested", "into_the_deep", List.of(lode, "ores/lapis"), BookShots::nested, BookShots::whole);
        // nested runs as before, so the lapis subtree exists before the open trees are reset and
        // the book opens. Lapis is clicked 1400 ms after ores.
        inline("nesting", "into_the_deep", List.of(), BookShots::nested, s -> {
            first(s);
            later(500, () -> click(s, lode));
            later(1900, () -> click(s, "ores/lapis"));
        });
        inline("sheet", "into_the_deep", List.of(), null, s -> {
            first(s);
            later(500, () -> s.goTo("ores/iron"));
        });
        inline("end", "the_end", List.of(), null, s -> {
            first(s);
            later(500, () -> click(s, "the_end/cities"));
        });
        inline("card", "into_the_deep", List.of(), null, s -> {
            first(s);
            QuestCanvas c = s.canvas();
            if (c != null) c.pointAt("into_the_deep/ores");
        });
        inline("inner", "into_the_deep", List.of(lode), null, s -> {
            first(s);
            QuestCanvas c = s.canvas();
            // Pointing happens only when focusing ores/coal succeeds, and the selection is cleared
            // first.
            if (c != null && c.focus("ores/coal")) { c.select(null); c.pointAt("ores/coal"); }
        });
        inline("tab", "into_the_deep", List.of(lode), BookShots::tabbed, s -> {
            first(s);
            QuestCanvas c = s.canvas();
            if (c != null && c.focus("ores/coal")) { c.select(null); c.pointAt("ores/coal"); }
        });
        inline("into", "into_the_deep", List.of(lode), BookShots::tabbed, s -> {
            first(s);
            later(500, () -> s.enterTree("ores/coal"));
        });

        book("search", null, s -> {
            s.hideIntro();
            s.demoSearch("pick");
        });
        inline("search", "into_the_deep", List.of(), null, s -> {
            first(s);
            s.demoSearch("Diamonds!");
        });
        book("filter", "first_steps", s -> {
            whole(s);
            s.filter(TreeFilter.TODO);
        });
        book("zoom", "first_steps", s -> {
            s.hideIntro();
            QuestCanvas c = s.canvas();
            if (c != null && c.focus("first_steps/furnace")) {
                c.select(null);
                // zoom in twice about the canvas centre
                c.zoomAbout(1.7F, c.getX() + c.getWidth() / 2.0, c.getY() + c.getHeight() / 2.0);
                c.zoomAbout(1.7F, c.getX() + c.getWidth() / 2.0, c.getY() + c.getHeight() / 2.0);
            }
        });
        book("unfold", "first_steps", s -> {
            s.hideIntro();
            QuestCanvas c = s.canvas();
            if (c != null) c.pointAt("first_steps/tools");
        });
        book("unfold2", "into_the_deep", s -> {
            s.hideIntro();
            QuestCanvas c = s.canvas();
            if (c != null) c.pointAt("into_the_deep/ores");
        });
        book("card", "first_steps", s -> {
            s.hideIntro();
            QuestCanvas c = s.canvas();
            if (c != null) c.pointAt("first_steps/night");
        });
        book("into", "first_steps", s -> {
            whole(s);
            later(500, () -> s.enterTree("first_steps/tools"));
        });
        // Opens at the tools chapter, then leaves the tree after 500 ms.
        book("out", "tools", s -> {
            whole(s);
            later(500, s::leaveTree);
        });
        book("done", "first_steps", s -> {
            whole(s);
            // The completion result is ignored. The shot only shows what the book does after the
            // quest completes.
            later(500, () -> QuestActions.complete("first_steps/iron", null, r -> {}));
        });
        book("challenge", "feats", s -> {
            whole(s);
            later(500, () -> QuestActions.complete("feats/crown", null, r -> {}));
        });
        book("chapter", "nether", s -> {
            whole(s);
            later(400, () -> completeChapter("nether"));
        });
        book("long", null, s -> s.goTo("feats/long_road"));
        // A repeatable quest completed three times, waiting to become ready again.
        book("rest", "field_and_kitchen", s -> QuestActions.complete("field_and_kitchen/market", null, r -> {
            QuestState state = QuestsState.state("field_and_kitchen/market");
            state.times = 3;
            // The wall clock is used here, not Clock. Cooldown ends 754,000 ms, or 12 min 34 s,
            // from now.
            state.readyAt = System.currentTimeMillis() + 754_000L;
            s.goTo("field_and_kitchen/market");
            // Scrolls the quest sheet to its end.
            s.sheet().scrollToEnd();
        }));

        action("pin", () -> {
            List<String> pins = QuestsConfig.get().pinned;
            for (String key : List.of("tools/stone_pickaxe", "tools/wooden_shovel", "first_steps/iron")) {
                // Only keys not already in the pinned list are passed to pin.
                if (!pins.contains(key)) QuestsState.pin(key, true);
            }
        });
        // progress on a pinned quest
        action("progress", () -> QuestActions.submit("tools/stone_pickaxe", 0, r -> {}));
        action("feat", () -> {
            QuestActions.complete("feats/century", null, r -> {});
            QuestActions.complete("feats/hunted", null, r -> {});
        });
        action("finish", () -> completeChapter("the_end"));
        action("unpin", () -> {
            // Iterates over a copy, so whatever pin(key, false) does to the pinned list cannot
            // disturb the loop.
            for (String key : new ArrayList<>(QuestsConfig.get().pinned)) QuestsState.pin(key, false);
        });

        // The settings shot is registered directly under the same key prefix.
        CoreActions.SCREEN_FACTORIES.put("slate_quests:shot/settings", QuestsUi::settingsScreen);
    }

    /** Fitted view with the chapter intro closed. */
    private static void whole(QuestBookScreen s) {
        s.hideIntro();
        s.tree().fit();
    }

    /** The default view, shown afresh, with the chapter intro closed. */
    private static void first(QuestBookScreen s) {
        s.hideIntro();
        QuestCanvas c = s.canvas();
        if (c != null) c.lookAfresh();
    }

    /** Registers a shot that opens the book at the given chapter and runs {@code then} once it is ready. */
    private static void book(String name, @Nullable String chapter, Consumer<QuestBookScreen> then) {
        // Toasts are cleared first. The target is set before the screen is created, so the book
        // opens at that chapter.
        CoreActions.SCREEN_FACTORIES.put("slate_quests:shot/" + name, parent -> {
            SlateToasts.clear();
            QuestsClient.target(chapter, null);
            Screen s = MenuSlots.create("slate_quests:book", parent);
            // then runs only if the slot yields a QuestBookScreen. Any other screen is returned as
            // it is and then never runs.
            if (s instanceof QuestBookScreen q) q.onReady(then);
            return s;
        });
    }

    /**
     * Registers an inline-tree shot: the open trees are reset to exactly {@code open} before the
     * book opens, so trees left open by an earlier shot don't carry over.
     */
    private static void inline(String name, String chapter, List<String> open, @Nullable Runnable before,
            Consumer<QuestBookScreen> then) {
        CoreActions.SCREEN_FACTORIES.put("slate_quests:shot/inline/" + name, parent -> {
            SlateToasts.clear();
            if (before != null) before.run();
            // Order matters here: before runs first, then the open trees are set to exactly open,
            // then the chapter is targeted.
            QuestsConfig.get().openTrees.clear();
            QuestsConfig.get().openTrees.addAll(open);
            QuestsClient.target(chapter, null);
            Screen s = MenuSlots.create("slate_quests:book", parent);
            if (s instanceof QuestBookScreen q) q.onReady(then);
            return s;
        });
    }

    /** Adds a tree behind the lapis quest of {@code ores} that opens in place, giving two levels of nesting. */
    private static void nested() {
        madeUp("shot_gems", "Stones of the Deep", "A tree inside a tree inside a chapter",
                "minecraft:amethyst_shard", "#B48CFF", "end", "lapis", true,
                new String[][] { { "amethyst", "minecraft:amethyst_shard", "Ringing Stone" },
                        { "quartz", "minecraft:quartz", "Pale Fire" },
                        { "prism", "minecraft:prismarine_crystals", "Sea Glass" },
                        { "echo", "minecraft:echo_shard", "What the Dark Kept" } });
    }

    /** Adds a tree behind the coal quest of {@code ores} that does not open in place. */
    private static void tabbed() {
        madeUp("shot_cellar", "The Coal Cellar", "A tree with a tab, inside a tree that opens in place",
                "minecraft:charcoal", "#FFB454", "nether", "coal", false,
                new String[][] { { "charcoal", "minecraft:charcoal", "Burnt Offerings" },
                        { "campfire", "minecraft:campfire", "Camp Out" },
                        { "lantern", "minecraft:lantern", "Light the Way" },
                        { "smoker", "minecraft:smoker", "Smoke Signals" } });
    }

    /**
     * Builds a preview-only chapter and hangs it as a subtree behind quest {@code behind} of
     * {@code ores}. Does nothing if it already exists or the book isn't in preview.
     *
     * @param quests {@code {id, icon, title}} per quest
     */
    private static void madeUp(String id, String title, String subtitle, String icon, String accent,
            String backdrop, String behind, boolean inPlace, String[][] quests) {
        QuestBook book = QuestsState.book();
        Chapter ores = book == null ? null : book.chapter("ores");
        Quest way = ores == null ? null : ores.quest(behind);
        // Needs a loaded book, an ores chapter holding quest behind, and preview mode. An existing
        // chapter with this id also returns early, so opening the shot again never adds a second
        // copy.
        if (book == null || way == null || !QuestsState.preview() || book.chapter(id) != null) return;
        Chapter gems = new Chapter();
        gems.id = id;
        gems.title = title;
        gems.subtitle = subtitle;
        gems.icon = icon;
        gems.parent = ores.id;
        gems.accent = accent;
        gems.backdrop = backdrop;
        for (int i = 0; i < quests.length; i++) {
            Quest q = new Quest();
            q.id = quests[i][0];
            q.title = quests[i][2];
            // The first three quests sit in a row at x 0, 2 and 4 with y 0. The fourth sits under
            // the middle one at x 2, y 1.8.
            q.x = i < 3 ? i * 2f : 2f;
            q.y = i < 3 ? 0f : 1.8f;
            Task task = new Task();
            task.item = quests[i][1];
            // Each quest gets one task: four of its icon item.
            task.count = 4;
            q.tasks.add(task);
            // Quest 1 depends on 0, quest 2 on 1, and quest 3 also on 1. For nested: quartz needs
            // amethyst, prism needs quartz, and echo needs quartz.
            if (i > 0) q.deps.add(quests[i < 3 ? i - 1 : 1][0]);
            gems.quests.add(q);
        }
        // Stores the result of sanitize under the new id.
        book.chapters.put(gems.id, gems.sanitize());
        way.subtree = gems.id;
        way.inline = inPlace;
        // Reindexing comes after the chapter is stored and the quest is linked to it.
        QuestsState.reindex();
    }

    /** Clicks the node through the screen, the way a player's click lands. */
    private static void click(QuestBookScreen s, String key) {
        QuestCanvas c = s.canvas();
        // Nothing happens if there is no canvas or the node isn't currently shown.
        NodeView n = c == null ? null : c.graph().shown(key);
        if (n == null) return;
        double x = c.sx(n.x);
        // Converts the node's position to screen coordinates so the click lands on its centre.
        double y = c.sy(n.y);
        // If the node's centre hits something else, toggle the tree directly.
        if (c.nodeAt(x, y) != n) { c.unfold(key, !c.unfolded(key)); return; }
        // A press and release with button 0 at the same point, sent to the screen rather than the
        // canvas.
        s.mouseClicked(x, y, 0);
        s.mouseReleased(x, y, 0);
    }

    private static void action(String name, Runnable run) {
        CoreActions.SCREEN_FACTORIES.put("slate_quests:shot/" + name, parent -> {
            // The change runs when the factory is asked for a screen, and null is returned instead
            // of one.
            run.run();
            return null;
        });
    }

    private static void completeChapter(String chapterId) {
        QuestBook book = QuestsState.book();
        Chapter c = book == null ? null : book.chapter(chapterId);
        if (c == null) return;
        // Each quest in the chapter is completed under the key from Ids.key, and every result is
        // ignored.
        for (Quest q : c.quests) QuestActions.complete(Ids.key(c, q), null, r -> {});
    }

    private static void later(int ms, Runnable run) {
        // Due time is Clock's now plus ms. Steps with the same due time run in the order they were
        // queued.
        LATER.add(new Due(Clock.nowMs() + ms, run));
    }

    private static void tick() {
        if (LATER.isEmpty()) return;
        long now = Clock.nowMs();
        List<Due> due = new ArrayList<>();
        // Due steps are collected and removed before any of them runs. A step that calls later()
        // therefore adds to LATER outside the loop, and even a 0 ms step waits for the next tick.
        for (Due d : LATER) if (d.atMs() <= now) due.add(d);
        LATER.removeAll(due);
        for (Due d : due) d.run.run();
    }

    /**
     * No instances; everything is static.
     */
    private BookShots() {}
}
