package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * One quest as the map shows it: where it stands, what state it is in, and the
 * small animations that move it. A {@link GraphModel} makes one per quest of its
 * chapter and refreshes the status, progress and visibility in place.
 */
public final class NodeView {

    /** How long a quest takes to appear once its entrance starts, in ms. */
    private static final int APPEAR_MS = 320;

    public final String key;
    public final BookIndex.Entry entry;
    public final Quest quest;
    public final Chapter chapter;

    /** Place in {@link GraphModel#all}, and depth by dependencies (inlays add their base). */
    public int index, depth;

    /** Position in tree units as laid out, the resting one, size, and the free room beside it. */
    public float x, y, restX, restY, size, room = 3f;

    /** Share of the tasks done, 0 to 1. */
    public float progress;

    public Rules.Status status = Rules.Status.HIDDEN;
    public boolean visible, pinned, folds;

    /** When the quest turned done or open during a live refresh, 0 when not pending. */
    public long doneAtMs, openedAtMs;

    /** The inlay this quest stands in, or null for the shown chapter's own quests. */
    @Nullable public Inlay inlay;

    public final Anim hover = new Anim(0f);
    public final Anim selected = new Anim(0f);
    /** 1 when the filter shows the quest, lower as it is dimmed. */
    public final Anim lit = new Anim(1f, 220, dev.galvimex.slate.core.gfx.Ease.OUT_CUBIC);
    /** How far the quest's inlay has opened. */
    public final Anim unfolded = new Anim(0f, 260, dev.galvimex.slate.core.gfx.Ease.OUT_CUBIC);
    /** The progress as drawn, easing toward {@link #progress}. */
    public final Anim shownProgress = new Anim(0f, 400, dev.galvimex.slate.core.gfx.Ease.OUT_CUBIC);

    /** When the entrance of this quest starts; 0 shows it at once. */
    private long appearAtMs;

    @Nullable private QuestIcons.Drawable icon;
    @Nullable private FormattedCharSequence caption;
    private int captionFor = -1;
    private int captionWidth;

    public NodeView(BookIndex.Entry entry) {
        this.entry = entry;
        this.key = entry.key();
        this.quest = entry.quest();
        this.chapter = entry.chapter();
        this.x = this.restX = quest.x;
        this.y = this.restY = quest.y;
        this.size = quest.size;
    }

    /** Not open yet: locked, or hidden and shown anyway. */
    public boolean locked() { return status == Rules.Status.LOCKED || status == Rules.Status.HIDDEN; }

    public boolean done() { return status.done(); }

    /** A locked secret quest, which shows neither its icon nor its name. */
    public boolean secret() { return status == Rules.Status.LOCKED && quest.visibility == Quest.Visibility.SECRET; }

    public boolean gateway() { return quest.isGateway(); }

    public boolean advancement() { return quest.isAdvancement(); }

    public boolean inline() { return quest.isInline(); }

    public Quest.Shape shape() { return entry.shape(); }

    /** The quest's icon, resolved once. */
    public QuestIcons.Drawable icon() {
        if (icon == null) icon = QuestIcons.of(entry);
        return icon;
    }

    /** How far the quest has appeared, 0 to 1, linear in time. */
    public float appear() {
        if (appearAtMs == 0L) return 1f;
        long since = Clock.nowMs() - appearAtMs;
        if (since <= 0L) return 0f;
        if (since >= APPEAR_MS) {
            appearAtMs = 0L;
            return 1f;
        }
        return since / (float) APPEAR_MS;
    }

    /** Start the appearance after the given delay. */
    public void appearIn(int ms) {
        appearAtMs = Clock.nowMs() + Math.max(0, ms);
        // A start of 0 means shown; a clock that reads 0 would otherwise skip the entrance.
        if (appearAtMs == 0L) appearAtMs = 1L;
    }

    /** Shown at once. */
    public void appearNow() { appearAtMs = 0L; }

    /** The title cut to the given width, kept until the width or the title changes. */
    public FormattedCharSequence caption(int maxW) {
        if (caption == null || captionFor != maxW) {
            var title = QuestText.title(entry);
            caption = SlateDraw.truncate(title, maxW);
            captionFor = maxW;
            captionWidth = Math.min(maxW, SlateDraw.font().width(caption));
        }
        return caption;
    }

    /** The width of the caption last made by {@link #caption}. */
    public int captionWidth() { return captionWidth; }

    /** The accent of the chapter this quest opens, else of its own chapter. */
    public int treeAccent() {
        QuestBook book = QuestsState.book();
        Chapter sub = book == null || !gateway() ? null : book.chapter(quest.subtree);
        return QuestPainter.accentOf(sub != null ? sub : chapter);
    }
}
