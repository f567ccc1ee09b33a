package dev.galvimex.slate.quests.client.hud;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.mixin.client.ToastStackAccessor;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The on-screen tracker: a small checklist of the quests the player has pinned.
 *
 * <p>Rows slide in when they appear and out when they are removed, task bars ease toward
 * their progress, and a row whose progress moved flashes briefly. A finished quest stays on
 * screen, struck through, before it slides out and is unpinned.
 *
 * <p>The rows are rebuilt from the book whenever {@link BookStats#revision()} changes.
 */
final class QuestTracker {

    private static final int WIDTH = 150;
    private static final int PAD = 5;
    private static final int TITLE_H = 13;
    private static final int LINE_H = 13;
    private static final int GAP = 4;
    /** Most task lines drawn under one quest. */
    private static final int MAX_TASKS = 4;
    /** How long a finished quest stays on screen, struck through, before it is removed. */
    private static final int DONE_MS = 2600;
    /** How long a row takes to slide out once its grace period is over. */
    private static final int LEAVE_MS = 320;

    /** One task row under a quest entry. */
    private static final class Line {
        FormattedCharSequence text = FormattedCharSequence.EMPTY;
        String count = "";
        float fraction;
        final Anim fill = new Anim(0f, 420, Ease.OUT_CUBIC);
        /** When this row's own progress last moved, for the change pop. */
        long movedAtMs;
    }

    /** A pinned quest, as drawn. */
    private static final class Entry {
        String key = "";
        FormattedCharSequence title = FormattedCharSequence.EMPTY;
        QuestIcons.Drawable icon = QuestIcons.of((String) null);
        final List<Line> lines = new ArrayList<>();
        int accent;
        boolean locked;
        long doneAtMs;
        /** A "claim your reward" line, shown while the quest is claimable, or null when there is none. */
        @Nullable FormattedCharSequence note;
        /**
         * 0 = just arrived, 1 = settled, 0 again = leaving. The whole stack layout is built
         * from this, so a row pushes its neighbours along rather than swapping in an instant.
         */
        final Anim shown = new Anim(0f, 240, Ease.OUT_CUBIC);
        boolean seen;

        /**
         * Entry height is PAD + title + one LINE_H per task + 1px when there are tasks + 10 for a
         * note + PAD - 2, so a quest with two tasks and no note is 5 + 13 + 26 + 1 + 3 = 48.
         */
        int height() {
            return PAD + TITLE_H + lines.size() * LINE_H
                    + (lines.isEmpty() ? 0 : 1)
                    + (note != null ? 10 : 0)
                    + PAD - 2;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final Map<String, Entry> BY_KEY = new HashMap<>();
    /** Book revision ENTRIES was last built against. */
    private static int builtFor = -1;

    /**
     * How far down the toasts on screen currently reach, so the stack can stay clear of them.
     */
    private static int toastsReach(Minecraft mc) {
        int game = 0;
        try {
            // Reads vanilla's own toast list; a failure here just means no vanilla toasts are counted.
            game = ((ToastStackAccessor) mc.getToasts()).slateQuests$visible().size() * 32;
        } catch (RuntimeException ignored) {
        }
        // Any shell toast reserves a fixed 58 on top of the vanilla stack; with vanilla toasts
        // only, 6 px of slack is added, and with none the stack is not lowered at all.
        if (SlateToasts.anyVisible()) return game + 58;
        return game > 0 ? game + 6 : 0;
    }

    /**
     * The amount the whole stack is pushed down by, so it sits below any toasts on screen
     * rather than on top of them. Easing it lets the list slide down instead of jumping.
     */
    private static final Anim lowered = new Anim(0f, 260, Ease.OUT_CUBIC);
    /** Room held back below this shell's own toasts. */
    private static final int UNDER_SLATE_TOAST = 58;
    /** Vanilla's toast height. */
    private static final int GAME_TOAST = 32;

    private QuestTracker() {}

    /** Forget everything drawn, so the next frame rebuilds from scratch. */
    static void clear() {
        ENTRIES.clear();
        BY_KEY.clear();
        builtFor = -1;
    }

    /**
     * Pin the unpinned quests that just moved, while automatic tracking is on and there is
     * room left in the tracker.
     */
    static void progress(List<String> keys) {
        QuestsConfig config = QuestsConfig.get();
        if (!config.tracker || !config.trackerAuto) return;
        if (keys.isEmpty()) return;
        for (String key : keys) {
            // The room check comes before each pin, so a batch of keys stops as soon as the
            // tracker is full.
            if (config.pinned.size() >= config.trackerMax) return;
            if (config.pinned.contains(key)) continue;
            BookIndex.Entry e = QuestsState.entry(key);
            if (e == null) continue;
            // Only quests in progress are auto-pinned; locked, hidden or finished ones are left
            // alone.
            if (QuestsState.status(key) != Rules.Status.IN_PROGRESS) continue;
            QuestsState.pin(key, true);
        }
    }

    /** Rebuild what is drawn from the pinned set and the progress behind it. */
    private static void rebuild() {
        builtFor = BookStats.revision();
        QuestsConfig config = QuestsConfig.get();
        Font font = SlateDraw.font();
        long now = Clock.nowMs();

        // Existing entries are reused so their animations carry over.
        List<Entry> next = new ArrayList<>();
        // Task text width is the panel less both paddings and a 6 px indent: 150 - 10 - 6 = 134.
        int textW = WIDTH - 2 * PAD - 6;
        for (String key : config.pinned) {
            BookIndex.Entry e = QuestsState.entry(key);
            if (e == null) continue;
            Rules.Status status = QuestsState.status(key);
            if (status == Rules.Status.HIDDEN) continue;

            Entry t = BY_KEY.get(key);
            boolean fresh = t == null;
            if (fresh) {
                t = new Entry();
                t.key = key;
            }
            Quest q = e.quest();
            QuestState state = QuestsState.state(key);

            t.accent = QuestPainter.accentOf(e.chapter());
            t.icon = QuestIcons.of(e);
            t.title = SlateDraw.truncate(Fonts.heading(QuestText.title(e)), WIDTH - 2 * PAD - 14);
            t.locked = status == Rules.Status.LOCKED;
            boolean done = status.done();
            if (done && t.doneAtMs == 0L) {
                // Arriving already complete is not something that happened on screen, so such
                // a quest skips its grace period; one that finishes while watched gets its moment.
                t.doneAtMs = fresh && status == Rules.Status.COMPLETE ? now - DONE_MS : now;
            } else if (!done) {
                // Clearing the stamp when a quest is no longer done means a later completion
                // restarts the grace period.
                t.doneAtMs = 0L;
            }
            t.note = status == Rules.Status.CLAIMABLE
                    ? SlateDraw.truncate(Component.translatable("slate_quests.status.claimable"), WIDTH - 2 * PAD - 14)
                    : null;

            // Keep the existing lines (and their anims) in order, so bars keep easing rather
            // than restarting when the list is rebuilt.
            List<Line> old = new ArrayList<>(t.lines);
            t.lines.clear();
            if (!done && !t.locked) {
                int at = 0;
                for (int i = 0; i < q.tasks.size() && t.lines.size() < MAX_TASKS; i++) {
                    Task task = q.tasks.get(i);
                    long counted = state.task(i);
                    if (Rules.taskDone(task, counted)) continue;

                    // Lines are matched to old ones by position among unfinished tasks, not by
                    // task index, so when a task finishes the line below takes over its animation
                    // state.
                    Line line = at < old.size() ? old.get(at) : new Line();
                    at++;
                    float fraction = Rules.taskFraction(task, counted);
                    // The small margin keeps float noise from flashing a row; fresh entries never
                    // flash, and a drop in progress does not flash either.
                    if (!fresh && fraction > line.fraction + 0.0005f) line.movedAtMs = now;
                    line.fraction = fraction;
                    line.fill.set(fraction);
                    line.count = QuestText.count(task, counted).getString();
                    // The label leaves room for the count beside it.
                    line.text = SlateDraw.truncate(QuestText.label(task),
                            textW - (line.count.isEmpty() ? 0 : font.width(line.count) + 6));
                    t.lines.add(line);
                }
            }
            next.add(t);
            // The cap is at least one, so a trackerMax of zero or below still shows a single
            // pinned quest.
            if (next.size() >= Math.max(1, config.trackerMax)) break;
        }

        // Both maps are swapped only after the loop, so unpinned or hidden quests drop out here
        // along with their animations.
        ENTRIES.clear();
        BY_KEY.clear();
        for (Entry t : next) {
            ENTRIES.add(t);
            BY_KEY.put(t.key, t);
        }
    }

    static void render(GuiGraphics g) {
        QuestsConfig config = QuestsConfig.get();
        Minecraft mc = Minecraft.getInstance();
        if (!config.tracker || !QuestsState.available()) return;
        if (mc.getDebugOverlay().showDebugScreen()) return;

        // The rebuild happens lazily on the first frame after the book revision changes, not when
        // the event fires.
        if (builtFor != BookStats.revision()) rebuild();
        if (ENTRIES.isEmpty()) return;

        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Font font = SlateDraw.font();
        float scale = (float) Mth.clamp(config.trackerScale, 0.5, 2.0);
        long now = Clock.nowMs();
        boolean right = config.trackerAnchor.endsWith("RIGHT");
        boolean bottom = config.trackerAnchor.startsWith("BOTTOM");
        float sw = g.guiWidth() / scale;
        float sh = g.guiHeight() / scale;

        // Settle every row toward being there or not. A finished row slides out after its
        // grace period, and at most one finished row is unpinned per frame.
        // A row that has only half arrived reserves half its space.
        float total = 0f;
        String leaving = null;
        for (Entry e : ENTRIES) {
            if (!e.seen) {
                e.seen = true;
                // A newly seen row is snapped to zero before easing in, so it always slides in
                // even if built mid-frame.
                e.shown.snap(0f);
                e.shown.set(1f);
            }
            if (e.doneAtMs != 0L && now - e.doneAtMs > DONE_MS) {
                e.shown.set(0f, LEAVE_MS);
                // The extra 40 ms lets the slide-out reach zero before the quest is unpinned; only
                // the first expired row is taken each frame, and others follow on later frames.
                if (now - e.doneAtMs > DONE_MS + LEAVE_MS + 40 && leaving == null) leaving = e.key;
            }
            // Rows are weighted by how far they are shown, so a half-arrived row reserves half its
            // height plus gap.
            total += (e.height() + GAP) * Mth.clamp(e.shown.get(), 0f, 1f);
        }

        // Only the top-right corner shares its space with the toasts.
        lowered.set(right && !bottom ? toastsReach(mc) : 0f);
        float all = 1f;

        g.pose().pushPose();
        g.pose().scale(scale, scale, 1f);
        // The offsets are in unscaled GUI units, so they are divided by scale to stay put on
        // screen as the tracker is resized.
        int x = right ? Math.round(sw - config.trackerX / scale - WIDTH) : Math.round(config.trackerX / scale);
        // Anchored to the bottom, the stack grows upward by its total height; at the top it is
        // pushed below the toasts when those reach further than the configured offset.
        float y = bottom ? sh - config.trackerY / scale - total
                         : Math.max(config.trackerY / scale, lowered.get() / scale);

        for (Entry e : ENTRIES) {
            float in = Mth.clamp(e.shown.get(), 0f, 1f);
            // Rows nearly gone are skipped and add nothing to y, matching their near-zero share of
            // the total.
            if (in <= 0.01f) continue;

            int h = e.height();
            float a = in * all; // alpha, slide and size travel together
            // A row slides in from 18 px outside, toward whichever edge it is anchored to.
            int ex = x + Math.round((1f - in) * (right ? 18 : -18));
            int ey = Math.round(y);
            boolean done = e.doneAtMs != 0L;
            int accent = van ? 0xFFFFFFFF : e.accent;
            int good = van ? 0xFF55FF55 : p.success();

            // Panel.
            if (van) g.fill(ex, ey, ex + WIDTH, ey + h, Colors.scaleAlpha(0x90000000, a));
            else SlateDraw.pixelRound(g, ex, ey, WIDTH, h, Colors.scaleAlpha(Colors.withAlpha(p.bg(), 0xCC), a), 2);
            // The accent appears and disappears with the row; it is part of the panel.
            g.fill(ex, ey + 2, ex + 2, ey + h - 2,
                    Colors.scaleAlpha(done ? good : e.locked ? (van ? 0xFF808080 : p.textDim()) : accent, a));

            // Title row. The icon only shows once the row is more than half in.
            if (a > 0.5f) e.icon.draw(g, ex + PAD + 6, ey + PAD + 4, 10, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.textMuted(), a));
            int tx = ex + PAD + 14;
            g.drawString(font, e.title, tx, ey + PAD,
                    Colors.scaleAlpha(done ? good : e.locked ? (van ? 0xFFA0A0A0 : p.textDim()) : (van ? 0xFFFFFFFF : p.text()),
                            Math.max(0.03f, a)), van);
            if (done) {
                // The strike-through writes itself out across the title.
                float tick = Mth.clamp((now - e.doneAtMs) / 360f, 0f, 1f);
                g.fill(tx - 1, ey + PAD + 4, tx - 1 + Math.round((font.width(e.title) + 2) * tick), ey + PAD + 5, Colors.scaleAlpha(good, a));
                Icons.draw(g, Icon.CHECK, ex + WIDTH - PAD - 8, ey + PAD, 8, Colors.scaleAlpha(good, a * tick));
            } else if (e.locked) {
                Icons.draw(g, Icon.LOCK, ex + WIDTH - PAD - 8, ey + PAD, 8, Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), a));
            }

            // Task rows.
            int ly = ey + PAD + TITLE_H;
            for (Line line : e.lines) {
                float flash = line.movedAtMs != 0L && now - line.movedAtMs < 800L
                        ? 1f - (now - line.movedAtMs) / 800f : 0f;
                if (flash > 0f) {
                    g.fill(ex + 3, ly - 2, ex + WIDTH - 2, ly + LINE_H - 3,
                            Colors.scaleAlpha(Colors.withAlpha(accent, 0x38), a * flash));
                }
                int text = Colors.lerp(van ? 0xFFE0E0E0 : p.textMuted(), van ? 0xFFFFFFFF : p.text(), flash);
                g.drawString(font, line.text, ex + PAD + 4, ly, Colors.scaleAlpha(text, Math.max(0.03f, a)), van);
                if (!line.count.isEmpty()) {
                    g.drawString(font, line.count, ex + WIDTH - PAD - font.width(line.count), ly,
                            Colors.scaleAlpha(Colors.lerp(van ? 0xFFA0A0A0 : p.textDim(), accent, flash), Math.max(0.03f, a)), van);
                }
                // Progress bar under the task.
                int bw = WIDTH - 2 * PAD - 4;
                g.fill(ex + PAD + 4, ly + LINE_H - 4, ex + PAD + 4 + bw, ly + LINE_H - 3,
                        Colors.scaleAlpha(van ? 0xFF000000 : p.surfaceActive(), a));
                float f = line.fill.get();
                if (f > 0f) {
                    // Any progress above zero draws at least 1 px, so a task that has just started
                    // still shows a mark.
                    g.fill(ex + PAD + 4, ly + LINE_H - 4, ex + PAD + 4 + Math.max(1, Math.round(bw * f)), ly + LINE_H - 3,
                            Colors.scaleAlpha(Colors.lerp(accent, 0xFFFFFFFF, flash * 0.6f), a));
                }
                ly += LINE_H;
            }
            if (e.note != null) {
                g.drawString(font, e.note, ex + PAD + 14, ly - 2,
                        Colors.scaleAlpha(van ? 0xFFFFAA00 : p.warning(), Math.max(0.03f, a)), van);
            }

            y += (h + GAP) * in;
        }
        g.pose().popPose();

        // Unpinning happens after the pose is popped and all drawing is done, so the rebuild it
        // triggers never runs inside this frame's loops.
        if (leaving != null) QuestsState.pin(leaving, false);
    }

}
