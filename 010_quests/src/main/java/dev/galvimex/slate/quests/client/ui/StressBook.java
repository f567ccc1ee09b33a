package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.hud.QuestsHud;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * {@code -Dslate.quests.stress=N} — add one chapter of {@code N} quests (at least 8)
 * to the client's preview book, wired as a grid of dependencies with random
 * crossings, a third of it already completed. {@code -Dslate.quests.stressNested=D}
 * chains {@code D} sub-tree chapters below it.
 *
 * <p>A profiling aid: without either flag nothing is registered.
 */
final class StressBook {
    /** Quests in the stress chapter; 0 leaves the book untouched. */
    private static final int COUNT = Integer.getInteger("slate.quests.stress", 0);
    /** Depth of the chain of sub-tree chapters hung off the stress chapter; 0 keeps the book flat. */
    private static final int NESTED = Integer.getInteger("slate.quests.stressNested", 0);
    /** Lay the grid out downward instead of along. */
    private static final boolean TALL = Boolean.getBoolean("slate.quests.stressTall");

    /**
     * Guards against re-entry: completing quests inside add can change the book and fire
     * BOOK_CHANGED again.
     */
    private static boolean adding;

    static void init() {
        if (COUNT <= 0 && NESTED <= 0) return;
        // Whenever the book changes, put the chapter back into the preview.
        QuestsState.BOOK_CHANGED.register(StressBook::add);
    }

    private static void add() {
        QuestBook book = QuestsState.book();
        // Runs only in preview and only once per book; the "stress" key check stops a second copy.
        if (adding || book == null || !QuestsState.preview() || book.chapters.containsKey("stress")) return;
        adding = true;
        // The HUD answers every completion — a thousand toasts stacking up is not
        // what this tool is measuring.
        QuestsHud.quiet(true);
        try {
            // At least 8 quests so the grid and the gateway quest always exist.
            Chapter c = chapter(Math.max(8, COUNT));
            book.chapters.put(c.id, c);
            List<String> done = new ArrayList<>();
            // The first third of quests in insertion order, which walks whole columns, so done
            // quests form a solid block on the left.
            for (int i = 0; i < c.quests.size() / 3; i++) done.add(Ids.key(c, c.quests.get(i)));

            // ── the nested chain: each level a sub-tree chapter hung off a quest of the one above ──
            Chapter parent = c;
            for (int depth = 1; depth <= NESTED; depth++) {
                Chapter sub = new Chapter();
                sub.id = "stress_deep_" + depth;
                sub.title = "Deeper " + depth;
                sub.subtitle = "A tree " + depth + " quests in";
                sub.parent = parent.id;
                // Backdrop and accent cycle every five levels.
                sub.backdrop = new String[]{"cave", "ocean", "end", "parchment", "grid"}[depth % 5];
                sub.accent = new String[]{"#5BA8E0", "#9B86E0", "#E0A458", "#5CC8A8", "#E5698A"}[depth % 5];
                sub.icon = "minecraft:ender_pearl";
                // Six quests in a zigzag chain.
                for (int i = 0; i < 6; i++) {
                    Quest q = quest("d" + i, i * 1.6f, (i % 2) * 1.4f - 0.7f);
                    if (i > 0) q.deps.add("d" + (i - 1));
                    sub.quests.add(q);
                }
                sub.sanitize();
                book.chapters.put(sub.id, sub);
                // The gateway is the first quest of the stress chapter, the third of each sub-tree.
                Quest way = parent.quests.get(parent == c ? 0 : 2);
                way.subtree = sub.id;
                way.shape = Quest.Shape.GEAR;
                way.size = 1.5f;
                parent = sub;
            }
            // Reindex before completing, so the new keys resolve.
            QuestsState.reindex();
            for (String k : done) QuestActions.complete(k, null, r -> { });
            SlateQuests.LOGGER.info("[Slate Quests] stress: a chapter of {} quests, {} trees deep, was added to the preview's book",
                c.quests.size(), NESTED);
        } finally {
            // Runs even if building throws, so the HUD and the guard never stay stuck.
            QuestsHud.quiet(false);
            adding = false;
        }
    }

    private static Chapter chapter(int n) {
        Chapter c = new Chapter();
        c.id = "stress";
        c.title = "A Thousand Quests";
        c.subtitle = n + " quests in one tree";
        c.icon = "minecraft:nether_star";
        c.group = "beyond";
        c.order = 99;
        c.accent = "#5BA8E0";
        c.backdrop = "stars";
        // Fixed seed: every run builds the same book, so profiles can be compared.
        Random rnd = new Random(42L);

        // A grid about 2.4 times wider than tall.
        int rows = Math.max(4, (int) Math.round(Math.sqrt(n / 2.4)));
        int cols = (int) Math.ceil(n / (double) rows);
        String[] items = {"minecraft:iron_ingot", "minecraft:diamond", "minecraft:oak_log",
            "minecraft:redstone", "minecraft:gold_ingot", "minecraft:emerald", "minecraft:coal",
            "minecraft:copper_ingot", "minecraft:bread", "minecraft:ender_pearl",
            "minecraft:blaze_rod", "minecraft:book"};
        Quest.Shape[] shapes = Quest.Shape.values();

        int made = 0;
        for (int col = 0; col < cols && made < n; col++) {
            for (int row = 0; row < rows && made < n; row++, made++) {
                // Odd columns are shifted a little, so the grid is staggered.
                float along = col * 1.5f;
                float across = row * 1.5f + (col % 2) * 0.35f;
                Quest q = quest("q" + col + "_" + row, TALL ? across : along, TALL ? along : across);
                q.title = "Quest " + (made + 1);
                Task t = new Task();
                t.item = items[rnd.nextInt(items.length)];
                t.count = 1 + rnd.nextInt(16);
                // Drops the stone task quest() added so each grid quest has one random task.
                q.tasks.clear();
                q.tasks.add(t);
                if (rnd.nextInt(9) == 0) { q.shape = shapes[rnd.nextInt(shapes.length)]; q.size = 1.3f; }
                // Deps only point to the previous column, so the graph has no cycles.
                if (col > 0) q.deps.add("q" + (col - 1) + "_" + row);               // along the route
                if (col > 0 && row > 0 && rnd.nextInt(4) == 0)
                    q.deps.add("q" + (col - 1) + "_" + (row - 1));                  // a diagonal edge
                c.quests.add(q);
            }
        }
        return c.sanitize();
    }

    private static Quest quest(String id, float x, float y) {
        Quest q = new Quest();
        q.id = id;
        q.title = "Quest " + id;
        q.x = x;
        q.y = y;
        Task t = new Task();
        t.item = "minecraft:stone";
        t.count = 8;
        q.tasks.add(t);
        Reward r = new Reward();
        r.xp = 10;
        q.rewards.add(r);
        return q;
    }

    private StressBook() { }
}
