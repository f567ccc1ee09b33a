package dev.galvimex.slate.quests.client.overhaul;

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
import dev.galvimex.slate.quests.client.hud.QuestsHud;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Repeatable captures of the island view.
 *
 * <p>Each shot is a screen factory registered under an {@code island/} name, which
 * opens the book and frames the view as given.
 *
 * <p>Guarded by {@link DevHarness#sampleData()} because it moves the book around and
 * acts on quests, which a real session shouldn't be at the mercy of.
 */
final class IslandShots {
    /** Only active in sample-data sessions. */
    static final boolean ON = DevHarness.sampleData();

    /**
     * A callback to run on the first client tick at or after atMs.
     */
    private record Due(long atMs, Runnable run) {}

    private static final List<Due> LATER = new ArrayList<>();
    private static @Nullable QuestBook known;
    private static int knownChapters;

    static void init() {
        if (!ON) return;
        // The tick does both the registration and the delayed work, so it is only hooked up when
        // shots are on.
        SlateEvents.CLIENT_TICK_END.register(IslandShots::tick);
    }

    /** Runs again whenever a different book swaps in or its chapter count changes. */
    private static void register(QuestBook book) {
        // Resets every quest; no screen is opened.
        CoreActions.SCREEN_FACTORIES
                .put("slate_quests:island/fresh", parent -> {
                    // Returning null registers the name as an action that opens no screen.
                    QuestActions.reset("all", null, r -> {});
                    SlateToasts.clear();
                    return null;
                });
        // Completes every quest in the writable chapters, then claims all rewards.
        CoreActions.SCREEN_FACTORIES
                .put("slate_quests:island/finished", parent -> {
                    QuestBook now = QuestsState.book();
                    if (now == null) return null;
                    // Two passes, because finishing some quests is what produces the
                    // quests that only show up once they are through.
                    QuestsHud.quiet(true);
                    try {
                        for (int pass = 0; pass < 2; pass++) {
                            for (Chapter c : now.chapters.values()) {
                                // Read-only chapters are skipped so no action is sent for them.
                                if (c.readOnly) continue;
                                for (Quest q : c.quests) {
                                    String key = Ids.key(c, q);
                                    if (!QuestsState.status(key).done())
                                        QuestActions.complete(key, null, r -> {});
                                }
                            }
                        }
                        QuestActions.claimAll(false, r -> {});
                    } finally {
                        QuestsHud.quiet(false);
                    }
                    SlateToasts.clear();
                    return null;
                });

        // The same book, viewed flat, targeting whatever the island view last showed.
        CoreActions.SCREEN_FACTORIES
                .put("slate_quests:island/flat", parent -> {
                    SlateToasts.clear();
                    IslandView v = IslandView.last;
                    Chapter shown = v == null ? null : v.chapter();
                    QuestsClient.target(
                            shown == null ? null : shown.id, v == null ? null : v.selected());
                    // If the parent is already a book, open over that book's own parent.
                    return new QuestBookScreen(
                            parent instanceof QuestBookScreen open ? open.parentScreen() : parent);
                });

        // Every chapter gets an overview and a close-up shot, and each quest gets one that centres
        // on it.
        for (Chapter c : book.chapters.values()) {
            shot(c.id, c, IslandView::fit);
            shot(c.id + "/near", c, v -> v.lookAt(null, 1.7f));
            for (Quest q : c.quests) {
                String key = Ids.key(c, q);
                shot(key, c, v -> v.lookAt(key, 1.6f));
            }
        }
        // The interactions a still frame never shows.
        Chapter first = book.chapter("first_steps");
        // The interaction shots need this named chapter; books without it get only the stills.
        if (first == null) return;

        shot("lay", first, v -> {
            String next = null;
            for (String key : new String[]{ "first_steps/iron", "first_steps/night",
                    "first_steps/shield", "first_steps/bucket" })
                if (!QuestsState.status(key).done()) { next = key; break; }
            // All four done: the focus is left where the shot opened.
            if (next == null) return;
            // Focus the first of these quests that is not done yet.
            final String key = next;
            v.lookAt(key, 1.15f);
            // The same completion a click would produce, done a beat later.
            later(700, () -> QuestActions.complete(key, null, r -> {}));
        });
        shot("wheel", first, v -> {
            v.fit();
            later(600, () -> v.mouseScrolled(
                    v.getX() + v.getWidth() * 0.62, v.getY() + v.getHeight() * 0.40,
                    0, 4));
        });
        shot("drag", first, v -> {
            v.fit();
            later(600, () -> {
                double x = v.getX() + v.getWidth() * 0.62;
                double y = v.getY() + v.getHeight() * 0.40;
                // The drag moves in several steps so the panning is there to be seen, not
                // only the destination.
                v.mouseClicked(x, y, 0);
                for (int step = 1; step <= 10; step++)
                    v.mouseDragged(x - step * 12, y + step * 6, 0, -12, 6);
                v.mouseReleased(x - 120, y + 60, 0);
            });
        });
    }

    /** One screen that holds the view and frames it as given once it is up. */
    private static void shot(String name, Chapter chapter,
                             Consumer<IslandView> then) {
        CoreActions.SCREEN_FACTORIES
                .put("slate_quests:island/" + name, parent -> {
                    // A toast mid-frame is noise nobody asked for.
                    SlateToasts.clear();
                    // Mark the chapter as seen so it is shown.
                    List<String> seen = QuestsConfig.get().seenChapters;
                    // Changes the live config list in place without saving it.
                    if (!seen.contains(chapter.id)) seen.add(chapter.id);
                    QuestsClient.target(chapter.id, null);
                    // Goes through the menu slot so the active layout supplies the screen.
                    Screen s = MenuSlots.create(
                            "slate_quests:book", parent);
                    // Framing has to wait until the view exists; it only applies if the island
                    // view that came up belongs to this very screen and has its island ready.
                    later(1, () -> {
                        IslandView v = IslandView.last;
                        if (v == null || v.screen() != s || v.island() == null) return;
                        then.accept(v);
                    });
                    return s;
                });
    }

    private static void later(int ms, Runnable run) {
        LATER.add(new Due(Clock.nowMs() + ms, run));
    }

    private static void tick() {
        // Register whenever a different book shows up, without waiting on a restart.
        QuestBook book = QuestsState.book();
        // A chapter count change also re-registers, so new chapters get shot names; put() replaces
        // the old entries.
        if (book != null && (book != known || book.chapters.size() != knownChapters)) {
            known = book;
            knownChapters = book.chapters.size();
            register(book);
        }

        if (LATER.isEmpty()) return;
        long now = Clock.nowMs();
        List<Due> due = new ArrayList<>();
        // Due callbacks are taken out before any run, so one that calls later() neither alters the
        // list being walked nor runs this tick.
        for (Due d : LATER) if (d.atMs() <= now) due.add(d);
        LATER.removeAll(due);
        for (Due d : due) d.run().run();
    }

    private IslandShots() {}
}
