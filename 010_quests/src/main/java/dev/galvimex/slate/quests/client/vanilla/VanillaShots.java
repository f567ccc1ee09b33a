package dev.galvimex.slate.quests.client.vanilla;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.jetbrains.annotations.Nullable;

/**
 * Development-only reachability hooks for the vanilla-skinned quest book, enabled by the same
 * conditions that seed sample data ({@link DevHarness}) or by the screenshot launch flags.
 *
 * <p>Each {@code slate_quests:vanilla/<name>} screen opens the book in one particular state.
 */
final class VanillaShots {
    /** Work scheduled onto the client tick loop. */
    private record Due(long atMs, Runnable run) {}

    /**
     * Accessed only from the client tick and from screen callbacks.
     */
    private static final List<Due> LATER = new ArrayList<>();

    /** Chapter ids with their quest count that already have screens; the set only grows. See {@link #chapterIds}. */
    private static final Set<String> REGISTERED = new HashSet<>();

    /**
     * Registers the development screens; does nothing outside development.
     */
    static void init() {
        // Outside development, none of the tick hooks, listeners or screens are registered.
        if (!development()) return;

        // Without this hook, nothing passed to later() would ever run.
        SlateEvents.CLIENT_TICK_END.register(VanillaShots::tick);

        // Vanilla's own advancements screen, unless something else already registered it.
        CoreActions.SCREEN_FACTORIES.putIfAbsent("minecraft:advancements", parent -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // Without a server connection there are no advancements to show, so the parent screen
            // is returned unchanged.
            return connection == null
                ? parent
                : new AdvancementsScreen(connection.getAdvancements(), parent);
        });

        // Registered before any of the book screens, so that per-chapter and per-quest screens
        // follow every later book change.
        QuestsState.BOOK_CHANGED.register(VanillaShots::chapterIds);

        // The advancement start chapter, focused on its first quest.
        CoreActions.SCREEN_FACTORIES.put("slate_quests:vanilla/advancement", parent -> {
            String chapter = AdvancementChapters.startChapter();
            // If there is no start chapter, the parent screen is returned and nothing is targeted.
            if (chapter == null) return parent;
            QuestsClient.target(chapter, null);
            Screen s = MenuSlots.create("slate_quests:book", parent);
            if (s instanceof VanillaBookScreen v) v.onReady(view -> {
                Chapter c = view.shown();
                // A chapter with no quests is left unfocused.
                if (c == null || c.quests.isEmpty()) return;
                view.canvas().focus(Ids.key(c, c.quests.get(0)));
                view.canvas().select(null);
            });
            return s;
        });

        // The page navigator with many generated chapters to page through.
        CoreActions.SCREEN_FACTORIES.put("slate_quests:vanilla/many", parent -> {
            many();
            // This targets the eighth chapter of the fourth volume. It exists only if many()
            // actually added the generated chapters.
            QuestsClient.target("many_3_07", null);
            return MenuSlots.create("slate_quests:book", parent);
        });

        // The search dialog, open, with a demo query.
        book("search", null, s -> s.search().demo("pick"));
        // The tree narrowed to To Do.
        book("filter", "first_steps", s -> s.filter(TreeFilter.TODO));

        // The about view.
        book("about", "first_steps", VanillaBookScreen::about);

        // Zoomed in twice around a focused quest.
        book("zoom", "first_steps", s -> {
            QuestCanvas c = s.canvas();
            String key = "first_steps/furnace";
            // The zoom is applied only if the furnace quest could be focused. Each zoomAbout call
            // uses the canvas centre, so two steps of 1.7 give about 2.89 times the zoom.
            if (!c.focus(key)) return;
            c.select(null);
            c.zoomAbout(1.7F, c.getX() + c.getWidth() / 2.0, c.getY() + c.getHeight() / 2.0);
            c.zoomAbout(1.7F, c.getX() + c.getWidth() / 2.0, c.getY() + c.getHeight() / 2.0);
        });

        // Focused on the tools quest, nothing selected.
        book("unfold", "first_steps", s -> {
            s.canvas().focus("first_steps/tools");
            s.canvas().select(null);
        });

        // A completed quest with three completions and a wait of 12:34 before it is ready again.
        book("rest", "field_and_kitchen", s -> QuestActions.complete("field_and_kitchen/market", null, r -> {
            QuestState q = QuestsState.state("field_and_kitchen/market");
            // The wait is 12 × 60 000 + 34 000 ms = 754 000 ms, which is 12:34. It is set inside
            // the completion callback so that completing the quest cannot overwrite it.
            q.times = 3; q.readyAt = System.currentTimeMillis() + 12 * 60 * 1000 + 34_000;
            s.goTo("field_and_kitchen/market");
            s.page().scrollToEnd();
        }));
        // Entering the tools tree.
        book("into", "first_steps", s -> later(500, () -> s.enterTree("first_steps/tools")));

        book("done", "first_steps", s -> later(500, () -> QuestActions.complete(
            "first_steps/iron", null, r -> {})));

        // A challenge quest completing.
        book("challenge", "feats", s -> later(500, () -> QuestActions.complete(
            "feats/crown", null, r -> {})));

        // A finished quest whose reward hasn't been claimed.
        book("choice", "first_steps", s -> {
            QuestState q = QuestsState.state("first_steps/bed");
            // The state is changed directly, so reindex is needed before goTo reads it.
            q.done = true; q.claimed = 0L; QuestsState.reindex();
            s.goTo("first_steps/bed");
        });

        // Going to a quest from no particular chapter.
        book("long", null, s -> s.goTo("feats/long_road"));

        // Every tree folded.
        inline("folded", "into_the_deep", List.of(), s -> {});

        // The ores tree open, fitted to the view.
        inline("open", "into_the_deep", List.of("into_the_deep/ores"), s -> s.canvas().fit());

        // Folding the open ores tree closed.
        inline("folding", "into_the_deep", List.of("into_the_deep/ores"), s -> later(500, () -> click(s, "into_the_deep/ores")));

        // Two clicks on the same node: opened, then clicked again.
        inline("page", "into_the_deep", List.of(), s -> {
            later(500, () -> { click(s, "into_the_deep/ores"); click(s, "into_the_deep/ores"); });
        });

        inline("goto", "into_the_deep", List.of(), s -> later(500, () -> s.goTo("ores/iron")));

        inline("end", "the_end", List.of(), s -> later(500, () -> click(s, "the_end/cities")));

        // Opening the ores tree, shot in motion.
        inline("opening", "into_the_deep", List.of(), s -> later(500, () -> click(s, "into_the_deep/ores")));

        // Pointing at the ores quest.
        inline("card", "into_the_deep", List.of(), s -> s.canvas().pointAt("into_the_deep/ores"));
    }

    private static boolean development() {
        // Sample data, or any of the development and screenshot launch flags.
        return DevHarness.sampleData()
            || Boolean.getBoolean("slate.autoWorld")
            || Boolean.getBoolean("slate.quests.forcePreview")
            || !System.getProperty("slate.autoScreens", "").isBlank();
    }

    /**
     * Registers {@code slate_quests:vanilla/<name>}: the book on the given chapter, handed to
     * {@code then} once it is ready.
     */
    private static void book(String name, @Nullable String chapter, Consumer<VanillaBookScreen> then) {
        CoreActions.SCREEN_FACTORIES.put("slate_quests:vanilla/" + name, parent -> {
            SlateToasts.clear(); // no leftover toasts over the screen
            QuestsClient.target(chapter, null);
            Screen s = MenuSlots.create("slate_quests:book", parent);
            if (s instanceof VanillaBookScreen v) v.onReady(then);
            return s;
        });
    }

    /**
     * Registers {@code slate_quests:vanilla/inline/<name>}: the book on the given chapter with
     * exactly the named trees open, handed to {@code then} once it is ready.
     */
    private static void inline(String name, String chapter, List<String> open, Consumer<VanillaBookScreen> then) {
        CoreActions.SCREEN_FACTORIES.put("slate_quests:vanilla/inline/" + name, parent -> {
            SlateToasts.clear(); // no leftover toasts over the screen
            // openTrees is shared config state. It is cleared first so that exactly the listed
            // trees are open, not ones left over from an earlier screen.
            QuestsConfig.get().openTrees.clear();
            QuestsConfig.get().openTrees.addAll(open);
            QuestsClient.target(chapter, null);
            Screen s = MenuSlots.create("slate_quests:book", parent);
            if (s instanceof VanillaBookScreen v) v.onReady(view -> {
                // Runs before then, so that any fit, click or pointer works against the newly
                // opened trees.
                view.canvas().lookAfresh();
                then.accept(view);
            });
            return s;
        });
    }

    /** Clicks a node where it is drawn; if something else is under that point, toggles its fold instead. */
    private static void click(VanillaBookScreen s, String key) {
        QuestCanvas c = s.canvas();
        NodeView n = c.graph().shown(key);
        // A node that is not drawn right now is skipped without any action.
        if (n == null) return;
        double x = c.sx(n.x), y = c.sy(n.y);
        // Clicking a point where another node is drawn would hit that other node. In that case the
        // fold is toggled directly, so the shot still ends in the intended state.
        if (c.nodeAt(x, y) != n) { c.unfold(key, !c.unfolded(key)); return; }
        s.mouseClicked(x, y, 0);
        s.mouseReleased(x, y, 0);
    }

    /**
     * One screen per chapter and one per quest, registered whenever the book changes.
     */
    private static void chapterIds() {
        QuestBook book = QuestsState.book();
        if (book == null) return;
        for (Chapter c : book.chapters.values()) {
            // The quest total is in the key so a chapter that gains quests gets its new screens.
            if (!REGISTERED.add(c.id + "#" + c.quests.size())) continue;
            CoreActions.SCREEN_FACTORIES.put("slate_quests:book/" + c.id, p -> {
                QuestsClient.target(c.id, null);
                return MenuSlots.create("slate_quests:book", p);
            });
            for (Quest q : c.quests) {
                String key = Ids.key(c, q);
                CoreActions.SCREEN_FACTORIES.put("slate_quests:quest/" + key, p -> {
                    QuestsClient.target(c.id, key);
                    return MenuSlots.create("slate_quests:book", p);
                });
            }
        }
    }

    /**
     * Adds eight generated volumes of twenty-four chapters each to the preview book, once.
     */
    private static void many() {
        QuestBook book = QuestsState.book();
        // Only the preview book is extended. The check on "many_0_00" makes a second opening of
        // the screen add nothing, because the first call already created that chapter.
        if (book == null || !QuestsState.preview() || book.chapter("many_0_00") != null) return;

        String[] icons = {
            "minecraft:oak_sapling", "minecraft:iron_pickaxe",    "minecraft:wheat",            "minecraft:diamond",
            "minecraft:blaze_rod",   "minecraft:ender_eye",       "minecraft:enchanting_table", "minecraft:brewing_stand",
            "minecraft:redstone",    "minecraft:elytra",          "minecraft:bell",             "minecraft:trident",
        };
        String[] backdrops = {
            "minecraft:textures/gui/advancements/backgrounds/stone.png",
            "minecraft:textures/gui/advancements/backgrounds/nether.png",
            "minecraft:textures/gui/advancements/backgrounds/end.png",
            "minecraft:textures/gui/advancements/backgrounds/adventure.png",
            "minecraft:textures/gui/advancements/backgrounds/husbandry.png",
        };

        for (int g = 0; g < 8; g++) {
            QuestBook.Group group = new QuestBook.Group();
            group.id = "many_" + g;
            group.title = "Volume " + (g + 1) + " of a very long book indeed";
            // There are eight volumes and twelve icons, so g stays in range as long as the loop
            // bound is no more than the icon count.
            group.icon = icons[g];
            book.groups.add(group);

            for (int i = 0; i < 24; i++) {
                Chapter c = new Chapter();
                c.id = "many_%d_%02d".formatted(g, i);
                // One chapter with an overlong title.
                c.title = i == 7 ? "A chapter whose name was written by somebody paid by the letter"
                    : "Chapter " + (g * 24 + i + 1);
                c.subtitle = "One of very many";
                c.icon = icons[(g + i) % icons.length];
                c.group = group.id;
                // Orders start at 100 and rise by one per chapter across volumes, from 100 to 291.
                // This keeps the generated chapters in volume order.
                c.order = 100 + g * 24 + i;
                c.backdrop = backdrops[g % backdrops.length];

                for (int q = 0; q < 12; q++) {
                    Quest quest = new Quest();
                    quest.id = "q" + q;
                    quest.title = q == 5 ? "A quest with a remarkably long and winding title that goes on"
                        : "Step " + (q + 1);
                    quest.subtitle = "Made up, to fill the page";
                    quest.icon = icons[(q + i) % icons.length];
                    quest.x = (q % 6) * 1.5f;
                    // The twelve quests form two rows of six, 1.5 apart. Odd quests drop by 0.75,
                    // so quest 3 sits at x 4.5, y 0.75 and quest 7 at x 1.5, y 2.75.
                    quest.y = (q / 6) * 2.0f + (q % 2) * 0.75f;
                    // The challenge test comes first, so quest 14 would be a challenge even though
                    // it also fits the goal rule. Among the twelve quests, 4 and 9 are challenges,
                    // 2, 5, 8 and 11 are goals, and the rest are tasks.
                    quest.frame = q % 5 == 4 ? Quest.Frame.CHALLENGE
                        : q % 3 == 2 ? Quest.Frame.GOAL : Quest.Frame.TASK;
                    // Each step depends on the one before it.
                    if (q > 0) quest.deps.add("q" + (q - 1));
                    c.quests.add(quest);
                }
                // Called only after all quests and their dependencies are added.
                c.sanitize();
                book.chapters.put(c.id, c);
            }
        }
        // Reindexed once, after every chapter is in place, rather than once per chapter.
        QuestsState.reindex();
    }

    private static void later(int ms, Runnable run) {
        LATER.add(new Due(Clock.nowMs() + ms, run));
    }

    private static void tick() {
        if (LATER.isEmpty()) return;
        long now = Clock.nowMs();
        List<Due> due = new ArrayList<>();
        // Runs every entry whose time has come. Two entries due on the same tick run in the order
        // they were scheduled.
        for (var d : LATER) if (d.atMs() <= now) due.add(d);
        LATER.removeAll(due);
        // Entries are taken out of the list before any of them runs, so a callback that schedules
        // more work with later() adds to a list that is no longer being walked. That work then
        // waits at least until the next tick.
        for (var d : due) d.run.run();
    }

    private VanillaShots() {}
}
