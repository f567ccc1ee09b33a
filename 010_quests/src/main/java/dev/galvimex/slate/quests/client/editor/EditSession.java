package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.client.view.GraphModel;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.client.view.SlateQuestPainter;
import dev.galvimex.slate.quests.client.view.TreeView;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The in-page editor for one open quest book screen.
 *
 * <p>While editing, the side panel and the canvas tool are added to the
 * screen, and they are removed again when editing is switched off.
 *
 * <p>Every change is applied to a working copy of the chapter at once and
 * sent to the server as a whole chapter, one send in flight at a time. A
 * refusal puts the copy back to the last accepted text and shows a reason.
 * Undo is a history of states of that copy.
 */
final class EditSession {

    /** Whether the player has switched editing on. Survives closing the page, so reopening it later edits again. */
    static boolean wanted;

    /** Whether placed quests snap to the grid. Kept for the session. */
    static boolean snapping = true;

    /** The panel is folded to its heading. */
    static boolean collapsed;

    /** The book-wide tab of the panel is shown: the book's head and groups. */
    static boolean bookTab;

    /**
     * Weak keys, so a closed page's session goes when nothing else holds the screen.
     */
    private static final Map<QuestBookScreen, EditSession> SESSIONS = new WeakHashMap<>();

    /** The undo histories, one per chapter and one for the book's head, kept across screens. */
    private static final Map<String, History> HISTORIES = new HashMap<>();

    /** The connection the histories belong to. Another connection drops them. */
    @Nullable private static Object historiesOf;

    /** The history key of the book's head: title, subtitle, groups and settings. */
    private static final String HEAD = "<book>";

    /** The chapters whose sends are still waited for, by id, across pages. */
    private static final Map<String, Sync> SENDING = new HashMap<>();

    /** Sends the server turned away as too fast, to be tried again a moment later. */
    private static final List<Retry> RETRIES = new ArrayList<>();

    /** How long a send turned away as too fast waits before it is tried again. */
    private static final int RETRY_MS = 1100;

    /** A send held back and due again at this time, meant for this connection. */
    private record Retry(long atMs, @Nullable Object server, Runnable run) {}

    /** The last text copied inside the page: the fallback when the system clipboard is out of reach. */
    @Nullable private static String clipboard;

    /** The sending state of one chapter. */
    private static final class Sync {
        final String id;
        /** The newest state of the chapter, the one to send. */
        Chapter mine;
        /** The most recent version of the chapter from the book, kept while a send is waited for. */
        @Nullable Chapter latest;
        /** The text the server last accepted. */
        String base;
        /** The text being sent and waited for, null when nothing is. */
        @Nullable String flying;
        /** Whether the copy changed again after the text went out. */
        boolean dirty;
        /** Whether the chapter was deleted or renamed: nothing more is sent for it. */
        boolean dead;
        /** What to do once the edits of this chapter are all settled, once. */
        @Nullable Runnable then;
        /**
         * Sends made for this chapter; acked counts the answers. Both feed the debug map.
         */
        int sent;
        int acked;
        /** Why the server would not keep the last change. */
        @Nullable Component refusal;
        /** Who it was sent over: a reply to an older one is fenced out after a reconnect. */
        @Nullable final Object server = Minecraft.getInstance().getConnection();
        /** The screen that sent it. The reply comes to whichever screen is open then. */
        EditSession owner;

        Sync(EditSession owner, String id, Chapter mine, String base) {
            this.owner = owner;
            this.id = id;
            this.mine = mine;
            this.base = base;
        }

        /**
         * Something of this chapter is unsettled: a send is out, or a change waits to be sent.
         */
        boolean pending() { return flying != null || dirty; }
    }

    /** The state of saving, for the save line the panel shows. */
    enum Save { SAVED, SAVING, REFUSED }

    final QuestBookScreen screen;
    final Selection selection = new Selection();
    final EditorTool tool;
    final EditorPanel panel;

    /** The chapter as edited. Null while no chapter of our own is open. */
    @Nullable private Chapter work;
    /** The sending state of the chapter the panel edits, or null with none open. */
    @Nullable private Sync sync;
    /** Whether the tool and the panel are in the page. */
    private boolean canvasAttached;
    /** The panel is being flushed from inside a change. */
    private boolean flushing;
    /** A rename is waiting for its answer: no other change until it settles. */
    private boolean busy;
    /** The server refused the last change; cleared by the next one. */
    private boolean refused;
    /**
     * The reason shown with the refused save line, kept until an accepted answer or a new refusal.
     */
    @Nullable private Component refusal;
    /** Sends still waited for other than the edited chapter's own. */
    private int opsPending;
    /** When the save was last confirmed. */
    private long savedAtMs;

    /** Bumped whenever the quests, links or the chapter change, so the panel rebuilds. */
    private int structure;
    /** Quests made by a click and not yet renamed. */
    private final Set<String> fresh = new HashSet<>();

    /** The page's painter, saved while editing draws over it and put back after. */
    @Nullable private QuestPainter painterBefore;
    /** The switch button, kept so it can be updated. */
    @Nullable private SlateButton switchButton;

    /**
     * The status line and when it was set; notice() drops it once it is old.
     */
    @Nullable private Component notice;
    private long noticeAtMs;

    private EditSession(QuestBookScreen screen) {
        this.screen = screen;
        this.tool = new EditorTool(this);
        this.panel = new EditorPanel(this);
    }

    static EditSession of(QuestBookScreen screen) {
        return SESSIONS.computeIfAbsent(screen, EditSession::new);
    }

    /** The session of the currently open page, if it has been edited on. */
    @Nullable
    static EditSession current() {
        return Minecraft.getInstance().screen instanceof QuestBookScreen s ? SESSIONS.get(s) : null;
    }

    // -- the chapter as edited

    @Nullable Chapter work() { return work; }
    boolean active() { return canvasAttached && work != null; }
    /** Whether the page is in edit mode, whatever shows in it. */
    boolean editing() { return canvasAttached; }
    @Nullable Quest quest(@Nullable String id) { return work == null ? null : work.quest(id); }
    @Nullable QuestBook book() { return QuestsState.book(); }
    @Nullable QuestCanvas canvas() { return screen.canvas(); }
    /** Bumped whenever the quests, links or chapter change out from under the panel. */
    int structure() { return structure; }
    String key(String questId) { return work == null ? questId : Ids.key(work.id, questId); }
    /**
     * A quest counts as fresh only while its id is still one the editor made up.
     */
    boolean isFresh(String questId) { return fresh.contains(questId) && EditorOps.generated(questId); }

    Save save() {
        if (refused) { return Save.REFUSED; }
        // A refusal wins over saving. Any send of this chapter, any other send still out, or a
        // waiting rename shows as saving.
        return sync != null && sync.pending() || opsPending > 0 || busy ? Save.SAVING : Save.SAVED;
    }

    @Nullable Component refusal() { return refusal; }
    long savedAtMs() { return savedAtMs; }

    /** The last status line, dropped a while after it was set. */
    @Nullable
    Component notice() {
        // The notice expires 1600 ms after it was set, and reading it clears it once expired.
        if (notice != null && Clock.nowMs() - noticeAtMs > 1600) { notice = null; }
        return notice;
    }

    long noticeAtMs() { return noticeAtMs; }

    void notice(Component words) {
        this.notice = words;
        this.noticeAtMs = Clock.nowMs();
    }

    // -- the copy of the chapter

    private static String json(Chapter c) {
        return BookJson.GSON.toJson(c);
    }

    /** A fresh copy of an accepted text taken from the history, sanitised like a received one. */
    private static Chapter parse(String text, String id) {
        Chapter c = BookJson.GSON.fromJson(text, Chapter.class);
        c.id = id;
        return c.sanitize();
    }

    /** The history of the edited chapter, or the head's with none open. */
    private History history() {
        return histories().computeIfAbsent(work == null ? HEAD : work.id, k -> new History());
    }

    /** The history of the book's head. */
    private static History headHistory() {
        return histories().computeIfAbsent(HEAD, k -> new History());
    }

    /** The histories of the current connection, cleared when the connection changes. */
    private static Map<String, History> histories() {
        Object server = Minecraft.getInstance().getConnection();
        // Compared by identity, and no connection counts as a connection. Leaving a server and
        // joining one drops every history.
        if (server != historiesOf) {
            historiesOf = server;
            HISTORIES.clear();
        }
        return HISTORIES;
    }

    // -- waiting to send again

    /** Sends again what the server held back, once their time arrives; drops those of another connection. */
    static void tickRetries() {
        if (RETRIES.isEmpty()) {
            return;
        }
        long now = Clock.nowMs();
        Object server = Minecraft.getInstance().getConnection();
        List<Retry> due = new ArrayList<>();
        for (Retry r : RETRIES) {
            // Retries of another connection are taken out along with the due ones, but never run.
            if (r.atMs() <= now || r.server() != server) {
                due.add(r);
            }
        }
        // Due ones are removed before any runs, so a run that queues a new retry keeps it for a
        // later tick.
        RETRIES.removeAll(due);
        for (Retry r : due) {
            if (r.server() != server) {
                continue;
            }
            try {
                r.run().run();
            } catch (RuntimeException e) {
                SlateQuests.LOGGER.error("[Slate Quests] the editor could not send a change again", e);
            }
        }
    }

    private static void retry(Runnable run) {
        RETRIES.add(new Retry(Clock.nowMs() + RETRY_MS, Minecraft.getInstance().getConnection(), run));
    }

    private static boolean tooFast(QuestsNet.Result result) {
        return !result.ok() && "too_fast".equals(result.code());
    }

    // -- the history commands

    /** Undo acts on the book's head: no chapter is edited, or the book tab is shown with nothing selected. */
    private boolean headScope() {
        // With a chapter open, the book tab redirects undo only while nothing is selected.
        return work == null || bookTab && selection.isEmpty();
    }

    boolean canUndo() { return headScope() ? headHistory().canUndo() : history().canUndo(); }
    boolean canRedo() { return headScope() ? headHistory().canRedo() : history().canRedo(); }

    /** Editing is possible: the player may edit and the page has a canvas. */
    boolean possible() {
        return QuestsState.canEdit() && screen.canvas() != null;
    }

    // -- whether the page can be edited

    /** Whether the shown chapter can be edited; a book without chapters of its own counts as editable. */
    private boolean editable() {
        if (!QuestsState.canEdit() || screen.canvas() == null) {
            return false;
        }
        QuestBook book = QuestsState.book();
        if (book == null) {
            return false;
        }
        Chapter shown = screen.shown();
        // A book with no writable chapter of its own counts as editable whatever is shown.
        return shown != null && !shown.readOnly || !hasOwnChapters(book);
    }

    /** Whether the book holds a chapter of its own that can be written. */
    private static boolean hasOwnChapters(@Nullable QuestBook book) {
        if (book == null) {
            return false;
        }
        for (Chapter c : book.chapters.values()) {
            if (!c.readOnly) {
                return true;
            }
        }
        return false;
    }

    /** The shown chapter is read-only while the book has chapters of its own to edit. */
    private boolean keptByTheGame(@Nullable Chapter shown) {
        return shown != null && shown.readOnly && hasOwnChapters(QuestsState.book());
    }

    /** Adds the edit switch of the page, for the page to place among its toggles. */
    void header(Consumer<AbstractWidget> add) {
        // Only a screen at least 600 wide shows a label on the switch; narrower ones show just the
        // icon.
        boolean wide = screen.width >= 600;
        Component off = Tr.t("switch.off");
        Component on = Tr.t("switch.on");
        SlateButton b = new SlateButton(0, 0, 20, 20, wide ? off : Component.empty(), this::toggle)
                .icon(Icon.EDIT);
        if (wide) {
            // The button is sized for the longer of its two labels, plus 6, so it does not change
            // width when switched.
            b.setMessage(on);
            int w = b.preferredWidth();
            b.setMessage(off);
            b.setWidth(Math.max(w, b.preferredWidth()) + 6);
        }
        this.switchButton = b;
        updateSwitch();
        add.accept(b);
        later();
    }

    /** Updates the switch's state, label and tip for the page shown. */
    private void updateSwitch() {
        SlateButton b = switchButton;
        if (b == null) {
            return;
        }
        // A button built with a label keeps one, even if the screen has narrowed since.
        boolean wide = !b.getMessage().getString().isEmpty() || screen.width >= 600;
        Chapter shown = screen.shown();
        if (screen.canvas() == null) {
            // on the book's listing: the switch opens the editor
            b.active = true;
            b.variant(SlateButton.Variant.SECONDARY);
            b.tip(Tr.t("switch.elsewhere"));
            if (wide) { b.setMessage(Tr.t("switch.off")); }
            return;
        }
        boolean readOnly = keptByTheGame(shown);
        // A read-only chapter shows the switch as off and inactive, whatever wanted says.
        boolean on = wanted && !readOnly;
        b.active = !readOnly;
        b.variant(on ? SlateButton.Variant.PRIMARY : SlateButton.Variant.SECONDARY);
        if (wide) {
            b.setMessage(Tr.t(on ? "switch.on" : "switch.off"));
        }
        b.tip(readOnly
                ? Tr.t("switch.readonly")
                : Tr.t(on ? "switch.on.tip" : "switch.off.tip"));
    }

    void toggle() {
        if (screen.canvas() == null) {
            // on the listing: editing means opening the editor on the shown chapter
            Chapter shown = screen.shown();
            QuestEditor.open(screen, shown == null ? null : shown.id);
            return;
        }
        if (keptByTheGame(screen.shown())) {
            return; // a read-only chapter cannot be edited
        }
        // wanted is cleared directly when switching off. The quest state is told only after
        // apply() has taken the editor down.
        boolean on = !wanted;
        if (on) {
            want(true);
        } else {
            wanted = false;
        }
        apply(true);
        if (!on) {
            QuestsState.written(false);
        }
    }

    /** Switches editing on or off and tells the quest state. */
    static void want(boolean on) {
        wanted = on;
        QuestsState.written(on);
    }

    /** Put the editor into the page once the new page has been built. */
    private void later() {
        Minecraft.getInstance().tell(() -> {
            // Runs only if this page is still the open screen when the task comes round.
            if (Minecraft.getInstance().screen == screen) { apply(false); }
        });
    }

    /** Called while the page is being built, before it is laid out: adds the panel when editing is possible. */
    void beforeFirstBuild() {
        if (possible()) {
            screen.sidePanel(panel);
        }
    }

    private void apply(boolean byHand) {
        // Editing needs both the player's wish and a page that allows it.
        boolean edit = wanted && editable();
        QuestCanvas canvas = screen.canvas();
        boolean whole = wholeInView(canvas);
        if (edit) {
            attachCanvas();
            if (screen.sidePanel() != panel) {
                screen.sidePanel(panel);
                room(canvas, whole, panel.widthOnScreen());
            }
        } else {
            // Whether the panel was ours is read before detaching, and its width before removing
            // it. Both are needed to give the room back.
            boolean had = screen.sidePanel() == panel;
            detachCanvas();
            if (had) {
                // the panel leaves: give its width back to the view
                int w = panel.widthOnScreen();
                screen.sidePanel(null);
                room(canvas, whole, -w);
            }
        }
        updateSwitch();
        if (byHand) { SlateSounds.tick(); }
    }

    /** Whether the drawn screen is showing the whole chapter extent rather than part of it. */
    static boolean wholeInView(@Nullable QuestCanvas canvas) {
        if (canvas == null) { return false; }
        GraphModel graph = canvas.graph();
        if (graph.isEmpty()) { return true; }
        Rect free = canvas.free();
        // The whole extent must lie inside the free area; an empty graph counts as all in view.
        return canvas.sx(graph.minX) >= free.x() && canvas.sx(graph.maxX) <= free.right()
                && canvas.sy(graph.minY) >= free.y() && canvas.sy(graph.maxY) <= free.bottom();
    }

    /**
     * Adjusts the view to the width the panel takes or gives back: fits the
     * chapter again when it was all in view, otherwise pans by half of it.
     */
    static void room(@Nullable QuestCanvas canvas, boolean whole, int taken) {
        if (canvas == null) { return; }
        if (whole) {
            canvas.fit();
        } else {
            // The panel's width in pixels becomes half as many chapter units. For example, 200
            // pixels at a unit of 20 gives a pan of 5. A unit below 1 counts as 1 so the pan
            // cannot blow up, and the sign follows whether room is taken or given back.
            canvas.pan(taken / 2f / Math.max(1f, canvas.unit()), 0);
        }
    }

    private void attachCanvas() {
        QuestCanvas canvas = screen.canvas();
        if (canvas == null) { return; }
        if (!canvasAttached) {
            canvasAttached = true;
            String chosen = canvas.selected();
            screen.tree().select(null);
            screen.tree().showHidden(true);
            canvas.tool(tool);
            // Only the page's default painter is replaced, by exact class. Any other painter
            // stays, and nothing is put back for it.
            if (canvas.painter().getClass() == SlateQuestPainter.class) {
                this.painterBefore = canvas.painter();
                canvas.painter(new EditorPainter());
            }
            adopt(screen.shown());
            // A quest chosen before editing stays selected when it belongs to the edited chapter
            // and still exists in it.
            if (chosen != null && work != null && Ids.chapterOf(chosen).equals(work.id)
                    && work.quest(Ids.questOf(chosen)) != null) {
                selection.only(Ids.questOf(chosen));
            }
        } else if (canvas.tool() != tool) {
            canvas.tool(tool);
        }
    }

    private void detachCanvas() {
        if (!canvasAttached) { return; }
        // The panel's last edit is written before the copy is dropped, while work and sync still
        // exist.
        panel.flush();
        canvasAttached = false;
        tool.reset();
        QuestCanvas canvas = screen.canvas();
        if (canvas != null) {
            if (canvas.tool() == tool) { canvas.tool(null); }
            if (painterBefore != null) { canvas.painter(painterBefore); }
        }
        painterBefore = null;
        screen.tree().showHidden(false);
        work = null;
        sync = null;
        selection.clear();
        structure++;
    }

    /** Called when the page is leaving: get the last touch of the panel into the work copy. */
    void closed() {
        panel.flush();
        tool.reset();
        SESSIONS.remove(screen, this);
    }

    // -- the chapter as edited

    /** Picks up the chapter as edited, or drops it: only the player's own chapters are written to. */
    private void adopt(@Nullable Chapter shown) {
        tool.reset();
        selection.clear();
        fresh.clear();
        structure++;
        // A missing or read-only chapter leaves the session with no copy and no sending state.
        if (shown == null || shown.readOnly) {
            work = null;
            sync = null;
            return;
        }
        // A chapter still being waited for survives a page change: its unsent
        // change is on its way, and the work continues from it.
        Sync sending = SENDING.get(shown.id);
        // The same connection is required because a Sync made over an older connection would have
        // its answers fenced out. Dead or fully settled entries are ignored, and the chapter is
        // read fresh from the book.
        if (sending != null && !sending.dead && sending.pending()
                && sending.server == Minecraft.getInstance().getConnection()) {
            sending.owner = this;
            sync = sending;
            work = BookJson.copy(sending.mine);
            // Compared by identity: when the page shows another object than our newest state, the
            // book holds an older text, and our unsent change is put back into it.
            if (shown != sending.mine) {
                reput(sending);
            }
            return;
        }
        Chapter previous = shown;
        work = BookJson.copy(previous);
        sync = new Sync(this, shown.id, previous, json(previous));
    }

    /**
     * Takes in a chapter shown while editing. A new version of the edited
     * chapter is settled when nothing is waiting; otherwise it is kept, and
     * the book gets our unsent change put back.
     */
    void shown(@Nullable Chapter shown) {
        updateSwitch();
        if (!wanted || !editable()) {
            if (canvasAttached) { detachCanvas(); later(); }
            return;
        }
        if (!canvasAttached) { attachCanvas(); later(); return; }
        if (shown == null || work == null || sync == null || !shown.id.equals(work.id)) {
            panel.flush();
            adopt(shown);
            tool.rebind();
            return;
        }
        Sync s = sync;
        // Compared by identity first. The same object is our own state coming back, so there is
        // nothing to take in.
        if (shown != s.mine) {
            String theirs = json(shown);
            if (!s.pending()) {
                settle(s, shown, theirs);
            } else {
                // The server's version is kept, not taken, while our change is unsettled. It is
                // settled when the answer comes.
                s.latest = shown; // the server's word waits until a change is settled
                // The texts are compared as JSON. An equal text only swaps in the book's object,
                // so later identity checks against the book succeed.
                if (theirs.equals(json(s.mine))) {
                    s.mine = shown; // the same text: take the book's object
                } else {
                    // our change still differs and is waiting: put it back into the book
                    reput(s);
                }
            }
        }
        tool.rebind();
    }

    /** Puts our waiting state of a chapter back into the book, on the next tick. */
    private void reput(Sync s) {
        // Run on the next tick, after the page has finished taking in the shown chapter.
        // Everything is checked again then, because the session may have moved on, settled or lost
        // the chapter.
        Minecraft.getInstance().tell(() -> {
            QuestBook book = QuestsState.book();
            if (sync != s || !s.pending() || book == null
                    || book.chapter(s.id) == null || book.chapter(s.id) == s.mine) {
                return;
            }
            putLocal(s.mine);
        });
    }

    /** Takes the last word on a settled chapter as the new state both around it and worked on. */
    private void settle(Sync s, Chapter theirs, String text) {
        // The settled text becomes the accepted base, so a later refusal returns to it.
        s.base = text;
        s.mine = theirs;
        s.latest = null;
        QuestBook book = QuestsState.book();
        // Written into the book only when it does not already hold this very object, which avoids
        // a needless reindex.
        if (book != null && book.chapter(s.id) != theirs) {
            putLocal(theirs);
        }
        if (sync != s || work == null) {
            return;
        }
        // The working copy is replaced only when its text differs. An equal copy keeps its
        // selection, history run and tool state untouched.
        if (!text.equals(json(work))) {
            work = BookJson.copy(theirs);
            selection.retain(work);
            // The run is broken so the next change starts a new undo step rather than merging into
            // one made before the server's version came in.
            history().breakRun();
            structure++;
            tool.rebind();
        }
    }

    /** Puts a known text of a chapter into the book the page reads from, not waiting for the one in flight. */
    private void putLocal(Chapter chapter) {
        QuestBook book = QuestsState.book();
        if (book == null) { return; }
        book.chapters.put(chapter.id, chapter);
        reindexLocal();
    }

    /** Rebuilds the book's derived indexes after a local change, so every view sees the edit at once. */
    private static void reindexLocal() {
        QuestsState.reindex();
    }

    // -- the edit actions

    /** Applies one change to the working copy and sends the result. */
    boolean change(@Nullable String kind, Runnable mutation) {
        return change(kind, mutation, true);
    }

    /**
     * Applies one change to the working copy and sends the result.
     *
     * <p>The copy is reverted when a change throws part-way: a torn quest is
     * never shown nor sent. A change that is not structural does not bump
     * the structure count.
     */
    boolean change(@Nullable String kind, Runnable mutation, boolean structural) {
        if (work == null || sync == null) { return false; }
        if (busy) { notice(Tr.t("busy")); return false; }
        // panel.flush() may itself call change(). The flag lets that inner call skip flushing
        // again instead of recursing, and the finally clears it even when the flush throws.
        if (!flushing) { flushing = true; try { panel.flush(); } finally { flushing = false; } }
        Chapter c = work;
        Sync s = sync;
        // Checked again after the flush, since the flush may have swapped or dropped the copy.
        if (c == null || s == null) { return false; }
        // The text before the change serves twice: it is what a failing change is put back to, and
        // the state the history records.
        String before = json(c);
        try {
            mutation.run();
            // Sanitised inside the try, so a sanitize that throws is also taken back.
            c.sanitize();
        } catch (RuntimeException e) {
            // a change that throws part-way is put back to what it was, so
            // no torn quest reaches the page or the server
            SlateQuests.LOGGER.error("[Slate Quests] an edit of the chapter {} failed and was taken back", c.id, e);
            work = parse(before, c.id);
            structure++;
            return false;
        }
        String after = json(c);
        // A change that leaves the text as it was is not recorded, not sent and reported as false.
        if (after.equals(before)) { return false; }
        // Recorded only after the change succeeded and really changed the text, so undo never
        // lands on a torn or equal state.
        history().record(before, kind);
        selection.retain(c);
        if (structural) { structure++; }
        commit(s);
        return true;
    }

    /** Changes one quest's own fields, without rebuilding the selection. */
    boolean edit(String questId, @Nullable String kind, Consumer<Quest> change, boolean structural) {
        return change(kind, () -> {
            Quest q = quest(questId);
            if (q != null) { change.accept(q); }
        }, structural);
    }

    /** Publishes the edited chapter and carries it to the server. */
    private void commit(Sync s) {
        Chapter c = work;
        if (c == null) { return; }
        // The book and the send get their own copy. Later changes to work must not alter the
        // object the book holds or the text about to be serialised.
        Chapter copy = BookJson.copy(c);
        s.mine = copy;
        refused = false;
        putLocal(copy);
        if (s.flying != null) {
            // While a send is out, only the newest state is remembered. Several changes in a row
            // become one later send of the latest copy.
            s.dirty = true; // one send at a time: the rest waits for the answer
            return;
        }
        send(s);
    }

    private void send(Sync s) {
        if (s.dead) { return; }
        Chapter chapter = s.mine;
        // The text is captured when it goes out. On acceptance exactly this text becomes the base,
        // even if mine has moved on since.
        s.flying = json(chapter);
        s.dirty = false;
        s.sent++;
        // Listed on every send, replacing any older entry for the id, so the chapter is found
        // again from any page.
        SENDING.put(s.id, s);
        // The owner is read when the answer arrives, not now, so the answer goes to whichever
        // session took the chapter over since.
        QuestActions.editChapter(chapter, result -> s.owner.answered(s, result));
    }

    /**
     * Takes the server's answer on what was sent. It may come to another
     * screen than the one that sent it: the one owning the chapter now.
     */
    private void answered(Sync s, QuestsNet.Result result) {
        // Counted before anything else, even for a dead chapter, so sent minus acked in the debug
        // map is the number of sends still out.
        s.acked++;
        String sent = s.flying;
        s.flying = null;
        // The chapter leaves the table of pending sends when it is dead, or when this answer is
        // final: a refusal, or an acceptance with nothing newer waiting. A "too fast" answer keeps
        // it listed, so a page opened meanwhile still picks up the unsent change through adopt.
        if (s.dead || (!tooFast(result) && (!result.ok() || !s.dirty))) {
            SENDING.remove(s.id, s); // nothing more follows for this chapter
        }
        if (s.dead) { return; }

        if (result.ok()) {
            if (sent != null) { s.base = sent; }
            // A change made while this send was out goes next, at once. The follow-up in s.then
            // and the settling of latest wait until that later send is answered too.
            if (s.dirty) { send(s); return; }
            // Only now, with nothing in flight and nothing dirty, does the book's newest version
            // replace what we hold. Until then it was only kept in latest.
            if (s.latest != null) { settle(s, s.latest, json(s.latest)); }
            // The saved time and a cleared reason are shown only when this chapter is the one the
            // panel edits. An answer for a chapter left behind changes nothing on this page.
            if (sync == s) { savedAtMs = Clock.nowMs(); refusal = null; }
            // The follow-up is taken out before it runs, so it runs at most once even if running
            // it leads to another answer.
            Runnable then = s.then;
            s.then = null;
            if (then != null) { then.run(); }
            return;
        }

        if (tooFast(result)) {
            // held back, not refused: send the newest text again a moment later
            s.dirty = true;
            // By the time the retry is due, a newer send may already be out, or the chapter may
            // have settled. So it sends only when nothing flies and something is still dirty. The
            // send goes through the owner at that moment.
            retry(() -> {
                if (s.flying == null && s.dirty) {
                    s.owner.send(s);
                }
            });
            return;
        }
        s.dirty = false;
        // a rename waiting for this answer is dropped, and the fence lifted
        if (s.then != null) {
            s.then = null;
            busy = false;
        }
        s.refusal = QuestActions.describe(result);
        // go back to the text the server last accepted
        Chapter back = parse(s.base, s.id);
        if (sync == s && work != null) {
            // The refused state is handed to the history before the copy is replaced, so it can
            // still be reached from the history.
            history().refused(json(work), s.base);
            work = BookJson.copy(back);
            selection.retain(work);
            structure++;
        }
        s.mine = back;
        s.latest = null;
        QuestBook book = QuestsState.book();
        // The accepted text is put back into the book only while the book still has the chapter. A
        // chapter removed meanwhile is not brought back this way.
        if (book != null && book.chapter(s.id) != null) {
            putLocal(back);
        }
        // Raising the refusal also asks the server for the whole book again.
        refuse(s.refusal);
        tool.rebind();
    }

    /** Waits for the current change to settle before running. */
    private void whenAnswered(Runnable run) {
        Sync s = sync;
        if (s != null && s.pending()) { s.then = run; return; }
        run.run();
    }

    /** The save is refused: the page says so until the next change. */
    private void refuse(@Nullable Component reason) {
        refused = true;
        refusal = reason == null ? Tr.t("save.refused") : reason;
        SlateToasts.show(Tr.t("save.refused"), refusal, Icon.WARNING);
        // ask the server for the book again
        QuestActions.sync();
    }

    // -- history

    void undo() { if (headScope()) { stepHead(true); } else { step(true); } }
    void redo() { if (headScope()) { stepHead(false); } else { step(false); } }

    /** Steps to the last state of the open chapter, or forward again. */
    private void step(boolean back) {
        if (work == null || sync == null) { return; }
        if (busy) { notice(Tr.t("busy")); return; }
        // get the panel's pending edit in first
        panel.flush();
        Chapter c = work;
        Sync s = sync;
        String to = back ? history().undo(json(c)) : history().redo(json(c));
        if (to == null) {
            notice(Tr.t(back ? "undo.none" : "redo.none"));
            return;
        }
        // quests that come back with the step are selected
        Set<String> had = new HashSet<>();
        // The quest ids before the step are noted. Quests that reappear with the step are then
        // selected instead.
        for (Quest q : c.quests) { had.add(q.id); }
        work = parse(to, c.id);
        selection.retain(work);
        List<String> returned = new ArrayList<>();
        for (Quest q : work.quests) {
            if (!had.contains(q.id)) { returned.add(q.id); }
        }
        if (!returned.isEmpty()) { selection.set(returned, List.of()); }
        structure++;
        commit(s);
        tool.rebind();
        notice(Tr.t(back ? "undo.done" : "redo.done"));
    }

    // -- selection

    /** Moves the selected quests and decorations by the given offset. */
    void nudge(float dx, float dy) {
        if (selection.size() == 0) { return; }
        Set<String> ids = new LinkedHashSet<>(selection.quests());
        Set<Integer> decorations = new LinkedHashSet<>(selection.decorations());
        change("nudge", () -> {
            for (String id : ids) {
                Quest q = quest(id);
                if (q == null) { continue; }
                q.x = EditorOps.tidy(q.x + dx);
                q.y = EditorOps.tidy(q.y + dy);
            }
            for (int i : decorations) {
                // Decorations are kept by index in the list. The indexes were read from the
                // selection before the change.
                Chapter.Decoration d = work.decorations.get(i);
                d.x = EditorOps.tidy(d.x + dx);
                d.y = EditorOps.tidy(d.y + dy);
            }
        });
    }

    /** Deletes the selected quests and decorations, or the selected link; asks first when others depend on them. */
    void deleteSelection() {
        Chapter c = work;
        if (c == null) { return; }
        if (selection.kind() == Selection.Kind.LINK) {
            unlink(selection.linkFrom(), selection.linkTo());
            return;
        }
        if (selection.size() == 0) { return; }
        Set<String> ids = new LinkedHashSet<>(selection.quests());
        Set<Integer> decorations = new LinkedHashSet<>(selection.decorations());
        Runnable go = () -> {
            if (change(null, () -> EditorOps.delete(work, ids, decorations))) {
                notice(Tr.t("deleted", ids.size() + decorations.size()));
            }
        };
        // a quest others still depend on, or a gateway to a tree, asks first
        BookIndex index = QuestsState.index();
        Set<String> waiting = new LinkedHashSet<>();
        int trees = 0;
        for (String id : ids) {
            Quest q = c.quest(id);
            if (q != null && q.isGateway()) { trees++; }
            if (index == null) { continue; }
            for (String dependent : index.dependents(Ids.key(c.id, id))) {
                // Dependents that are deleted in the same step do not make the deletion ask first.
                if (Ids.chapterOf(dependent).equals(c.id) && ids.contains(Ids.questOf(dependent))) {
                    continue; // a dependent that is deleted too does not count
                }
                waiting.add(dependent);
            }
        }
        if (waiting.isEmpty() && trees == 0) { go.run(); return; }
        Quest first = ids.size() == 1 ? c.quest(ids.iterator().next()) : null;
        Component what = ids.size() == 1 && first != null
                ? Tr.t("delete.one", QuestText.title(first))
                : Tr.t("delete.many", ids.size());
        Component why = !waiting.isEmpty()
                ? Tr.t(waiting.size() == 1 ? "delete.waiting.one" : "delete.waiting", waiting.size())
                : Tr.t("delete.tree");
        SlateModal.confirmDanger(Tr.t("delete.title"), Component.empty().append(what).append(" ").append(why),
                Tr.t("delete.ok"), go);
    }

    /** Puts a copy of the selected quests on the clipboard and keeps it on hand inside the page. */
    boolean copySelection() {
        Chapter c = work;
        if (c == null || selection.size() == 0) { return false; }
        clipboard = EditorOps.write(EditorOps.copy(c, selection.quests(), selection.decorations()));
        // A system clipboard that fails is ignored; the page's own copy still holds the text.
        try { Minecraft.getInstance().keyboardHandler.setClipboard(clipboard); }
        catch (RuntimeException ignored) {}
        notice(Tr.t("copied", selection.size()));
        return true;
    }

    void cutSelection() {
        if (copySelection()) { deleteSelection(); }
    }

    /** Whether something that came out of a copy is in hand. */
    boolean canPaste() { return clip() != null; }

    /**
     * The copied quests in hand, if any. The system clipboard wins over the
     * page's own copy.
     */
    @Nullable
    private static EditorOps.Clip clip() {
        String text = null;
        try { text = Minecraft.getInstance().keyboardHandler.getClipboard(); }
        catch (RuntimeException ignored) {}
        EditorOps.Clip fromSystem = EditorOps.read(text);
        // Text on the system clipboard that reads as a copy wins, even when the page's copy is
        // newer.
        return fromSystem != null ? fromSystem : EditorOps.read(clipboard);
    }

    /** Sets the copy in hand down, its centre at the pointer, and selects the new quests. */
    void paste(float x, float y) {
        EditorOps.Clip clip = clip();
        if (work == null || clip == null || clip.isEmpty()) { notice(Tr.t("paste.none")); return; }
        float[] centre = clip.centre();
        // The offset is snapped, not each quest, so the pasted quests keep their spacing. The
        // clip's centre lands at the pointer.
        float dx = snapping ? EditorOps.snap(x - centre[0]) : EditorOps.tidy(x - centre[0]);
        float dy = snapping ? EditorOps.snap(y - centre[1]) : EditorOps.tidy(y - centre[1]);
        insert(clip, dx, dy);
    }

    void duplicateSelection() {
        Chapter c = work;
        if (c == null || selection.size() == 0) { return; }
        // a little below and to the right, so the copy is seen to be a copy
        insert(EditorOps.copy(c, selection.quests(), selection.decorations()), 1.0F, 1.0F);
    }

    private void insert(EditorOps.Clip clip, float dx, float dy) {
        EditorOps.Inserted[] made = new EditorOps.Inserted[1];
        // The array carries the result out of the lambda. Nothing is selected when the change made
        // no difference or failed.
        if (!change(null, () -> made[0] = EditorOps.insert(work, clip, dx, dy)) || made[0] == null) { return; }
        selection.set(made[0].quests(), made[0].decorations());
        // a paste is a new quest like any other: it pops in where it lands
        for (String id : made[0].quests()) { tool.pop(id); }
        notice(Tr.t("pasted", made[0].quests().size() + made[0].decorations().size()));
    }

    /** Selects every quest and decoration of the chapter. */
    void selectAll() {
        Chapter c = work;
        if (c == null) { return; }
        List<String> ids = new ArrayList<>();
        for (Quest q : c.quests) { ids.add(q.id); }
        List<Integer> decorations = new ArrayList<>();
        for (int i = 0; i < c.decorations.size(); i++) { decorations.add(i); }
        selection.set(ids, decorations);
    }

    /**
     * Makes a quest at the given place, optionally depending on another quest
     * of the chapter, and selects it.
     *
     * @return the quest made, or null when nothing was made
     */
    @Nullable
    String newQuest(float x, float y, @Nullable String dependsOn) {
        String[] made = new String[1];
        boolean done = change(null, () -> {
            Quest q = EditorOps.newQuest(work, x, y);
            // The dependency is added only if that quest exists in the chapter.
            if (dependsOn != null && work.quest(dependsOn) != null) {
                q.deps.add(dependsOn);
            }
            made[0] = q.id;
        });
        if (!done || made[0] == null) { return null; }
        fresh.add(made[0]);
        selection.only(made[0]);
        // the new quest pops in where it lands
        tool.pop(made[0]);
        panel.focusFirst();
        return made[0];
    }

    /**
     * Links two quests of the chapter, when that is allowed.
     *
     * @return what happened, so the tool can say why nothing did
     */
    EditorOps.Link link(String from, String to) {
        Chapter c = work;
        if (c == null) { return EditorOps.Link.GONE; }
        EditorOps.Link can = EditorOps.canLink(c, from, to);
        if (can == EditorOps.Link.OK) {
            change(null, () -> EditorOps.link(work, from, to));
            selection.link(from, to);
        } else if (can == EditorOps.Link.EXISTS) {
            // the link is already there: select it
            selection.link(from, to);
            notice(Tr.t("link.exists"));
        } else if (can == EditorOps.Link.CIRCLE) {
            notice(Tr.t("link.circle"));
        }
        return can;
    }

    /** Removes the link between two quests. */
    void unlink(@Nullable String from, @Nullable String to) {
        if (from == null || to == null) { return; }
        if (change(null, () -> EditorOps.unlink(work, from, to))) {
            notice(Tr.t("link.removed"));
        }
    }

    /** A fresh label or icon, dropped under the pointer and selected, its field at hand. */
    void newDecoration(boolean image, float x, float y) {
        // Stays -1 unless the change ran, and it is only read when the change succeeded.
        int[] at = {-1};
        boolean done = change(null, () -> {
            Chapter.Decoration d = new Chapter.Decoration();
            d.type = image ? "image" : "label";
            d.x = EditorOps.tidy(x);
            d.y = EditorOps.tidy(y);
            if (image) {
                d.image = "minecraft:textures/item/compass_00.png";
                // Width and height are the same, giving a square icon.
                d.h = d.w = 1.07F;
            } else {
                d.text = Tr.t("decoration.new").getString();
            }
            work.decorations.add(d);
            at[0] = work.decorations.size() - 1;
        });
        if (!done) { return; }
        selection.onlyDecoration(at[0]);
        panel.focusFirst();
    }

    /** Applies a change to every selected quest, as one undoable change. */
    void editSelected(@Nullable String kind, Consumer<Quest> change) {
        Set<String> ids = new LinkedHashSet<>(selection.quests());
        change(kind, () -> {
            for (String id : ids) {
                Quest q = quest(id);
                if (q != null) { change.accept(q); }
            }
        });
    }

    // -- renames

    /** A quest was renamed: it is no longer fresh. */
    void renamed(String from, String to, boolean wasChosen) {
        fresh.remove(from);
        // The quest is selected again under its new name only if it was chosen before and is not
        // selected already.
        if (wasChosen && work != null && work.quest(to) != null && !selection.has(to)) {
            selection.toggle(to); // it stays selected under its new name
        }
        panel.renamed(from, to);
    }

    // -- follow-up writes

    /** Delayed writes by key, run once they have been quiet for a moment. */
    private final Map<String, Runnable> soon = new LinkedHashMap<>();
    private final Map<String, Long> soonAtMs = new HashMap<>();

    /**
     * Schedules a write under a key: a later write for the same key replaces
     * it and restarts its wait.
     */
    void soon(String key, Runnable change) {
        soon.put(key, change);
        soonAtMs.put(key, Clock.nowMs());
    }

    /** Runs the writes that have gone quiet. */
    void tick() {
        if (soon.isEmpty()) { return; }
        long now = Clock.nowMs();
        // Iterates a copy of the keys, since a running write may schedule or remove others.
        for (String key : new ArrayList<>(soon.keySet())) {
            // A write runs once its key has been quiet for 260 ms since the last soon() for it.
            if (now - soonAtMs.getOrDefault(key, 0L) < 260) { continue; }
            Runnable run = soon.remove(key);
            soonAtMs.remove(key);
            if (run != null) { run.run(); }
        }
    }

    /** Runs every waiting write at once. */
    void flushSoon() {
        while (!soon.isEmpty()) {
            // Always takes the first key again, so writes scheduled by a running write also run
            // before this returns.
            String key = soon.keySet().iterator().next();
            Runnable run = soon.remove(key);
            soonAtMs.remove(key);
            if (run != null) { run.run(); }
        }
    }

    // -- chapters

    /**
     * Makes the quest a gateway into an existing chapter, moving that chapter
     * under the edited one when it is not already there.
     */
    void adoptTree(String questId, String chapterId) {
        QuestBook book = QuestsState.book();
        Chapter c = work;
        Chapter tree = book == null ? null : book.chapter(chapterId);
        // Read-only chapters, missing chapters and the edited chapter itself cannot become the
        // tree.
        if (c == null || tree == null || tree.readOnly || tree.id.equals(c.id)) { return; }
        if (quest(questId) == null) { return; }
        // a chapter cannot be taken under itself
        int guard = 0;
        // The walk up the parents stops after 32 steps, so a loop in the parent links cannot hang
        // it. Taking the tree under a chapter below it would close a circle.
        for (Chapter up = c; up != null && up.isSubtree() && guard < 32; up = book.chapter(up.parent), guard++) {
            if (tree.id.equals(up.parent)) { notice(Tr.t("tree.circle")); return; }
        }
        // The tree chapter is moved only when it is not already under the edited one; a chapter
        // already in place is not sent again.
        if (!c.id.equals(tree.parent)) {
            Chapter copy = BookJson.copy(tree);
            copy.parent = c.id;
            // The other chapter is sent before the gateway is set, so the book knows the tree's
            // new parent when the quest points to it.
            sendOther(copy);
        }
        change(null, () -> {
            Quest now = quest(questId);
            if (now == null) { return; }
            now.subtree = chapterId;
            EditorOps.dropPlaceholder(now);
        });
    }

    /** Makes a new subtree chapter behind the quest and offers a toast to enter it. */
    void makeGateway(String questId) {
        Chapter c = work;
        QuestBook book = QuestsState.book();
        Quest q = quest(questId);
        if (c == null || book == null || q == null || q.isGateway()) { return; }
        Chapter tree = EditorOps.newChapter(book, q.title.isBlank()
                ? Tr.t("tree.new").getString() : QuestText.title(q).getString(), "", c);
        if (!q.icon.isBlank()) {
            tree.icon = q.icon; // the icon follows the entrance
        }
        // The new chapter is sent before the gateway that points to it.
        sendOther(tree);
        String key = key(questId);
        change(null, () -> {
            Quest now = quest(questId);
            if (now == null) { return; }
            now.subtree = tree.id;
            EditorOps.dropPlaceholder(now);
        });
        SlateToasts.show(Tr.t("tree.made"), Tr.t("tree.made.body", QuestText.title(tree)),
                Icon.LAYERS, () -> enter(key));
    }

    /** Opens the subtree the gateway quest leads to. */
    void enter(String questKey) {
        QuestBook book = QuestsState.book();
        BookIndex.Entry e = QuestsState.entry(questKey);
        if (book == null || e == null || !e.quest().isGateway() || book.chapter(e.quest().subtree) == null) {
            return;
        }
        if (Minecraft.getInstance().screen != screen) { return; }
        Chapter shown = screen.shown();
        // Entering from the chapter that holds the gateway travels into it; otherwise the page
        // travels to its entrance.
        screen.showChapter(e.quest().subtree, shown != null && shown.id.equals(e.chapter().id)
                ? TreeView.Travel.INTO : TreeView.Travel.ENTRANCE, questKey);
    }

    /**
     * Writes another chapter than the one shown, without leaving the chapter
     * shown and without losing work waiting for its own answer.
     */
    private void sendOther(Chapter chapter) {
        QuestBook book = QuestsState.book();
        if (book == null) { return; }
        // Sanitised and put into the book before sending, so the page shows it at once.
        chapter.sanitize();
        book.chapters.put(chapter.id, chapter);
        reindexLocal();
        // a chapter still waiting for an answer takes this as its next send
        Sync sending = SENDING.get(chapter.id);
        if (sending != null && !sending.dead && sending.pending()
                && sending.server == Minecraft.getInstance().getConnection()) {
            // A chapter with its own send still waiting takes this text as its next send, instead
            // of starting a second send for the same id alongside it.
            sending.mine = chapter;
            sending.dirty = true;
            return;
        }
        // Nothing is waiting for this chapter, so it goes as a separate send, counted among the
        // others.
        op(then -> QuestActions.editChapter(chapter, then));
    }

    /** Runs one send that is not the edited chapter's own. */
    private void op(Consumer<Consumer<QuestsNet.Result>> send) {
        opsPending++;
        // A new send clears the refused state, like a change of the edited chapter does.
        refused = false;
        send.accept(result -> {
            // A held-back send stays counted while it waits. The retry takes its count off right
            // before op() adds it again, so opsPending stays one for it throughout.
            if (tooFast(result)) {
                retry(() -> {
                    opsPending = Math.max(0, opsPending - 1);
                    op(send);
                });
                return;
            }
            // Clamped at zero so an extra answer cannot push the count below zero.
            opsPending = Math.max(0, opsPending - 1);
            if (result.ok()) {
                // The save time is set only when the last of these other sends is answered.
                if (opsPending == 0) { savedAtMs = Clock.nowMs(); }
            } else {
                refuse(QuestActions.describe(result));
            }
        });
    }

    void newChapter(String title) {
        QuestBook book = QuestsState.book();
        if (book == null || title.isBlank()) { return; }
        panel.flush();
        Chapter shown = screen.shown();
        // a new chapter keeps the group of the shown chapter's top chapter
        Chapter top = shown == null ? null : topOf(book, shown);
        // The new chapter takes the group of the top chapter above the shown one, and no group
        // when that top chapter is read-only.
        Chapter made = EditorOps.newChapter(book, title.trim(), top != null && !top.readOnly ? top.group : "", null);
        sendOther(made);
        bookTab = false;
        goTo(made.id);
    }

    private static Chapter topOf(QuestBook book, Chapter chapter) {
        Chapter top = chapter;
        int guard = 0;
        while (top.isSubtree() && guard < 32) {
            Chapter parent = book.chapter(top.parent);
            // Stops at a missing parent or at a chapter that names itself as its parent. The guard
            // of 32 bounds longer loops.
            if (parent == null || parent == top) { break; }
            top = parent;
            guard++;
        }
        return top;
    }

    /** Shows another chapter of the book on this page. */
    void goTo(String chapterId) {
        if (Minecraft.getInstance().screen != screen) { return; }
        QuestBook book = QuestsState.book();
        if (book == null || book.chapter(chapterId) == null) { return; }
        panel.flush();
        screen.showChapter(chapterId);
    }

    void duplicateChapter() {
        QuestBook book = QuestsState.book();
        Chapter c = work;
        if (book == null || c == null) { return; }
        panel.flush();
        // The copy is made from the working copy, after the flush, so the panel's last edit is in
        // it.
        Chapter copy = EditorOps.duplicate(book, work, Tr.t("chapter.copy_of", QuestText.title(c).getString()).getString());
        sendOther(copy);
        goTo(copy.id);
    }

    void deleteChapter() {
        QuestBook book = QuestsState.book();
        Chapter c = work;
        if (book == null || c == null) { return; }
        List<Chapter> all = new ArrayList<>();
        collect(book, book.chapter(c.id), all);
        // Nothing is asked when the book no longer holds the chapter.
        if (all.isEmpty()) { return; }
        int quests = 0;
        for (Chapter x : all) { quests += x.quests.size(); }
        Component body = all.size() > 1
                ? Tr.t("chapter.delete.body.trees", QuestText.title(c), quests, all.size() - 1)
                : Tr.t("chapter.delete.body", QuestText.title(c), quests);
        SlateModal.confirmDanger(Tr.t("chapter.delete.title"), body, Tr.t("chapter.delete.ok"), this::deleteChapterNow);
    }

    /** A chapter and all of its subtrees, collected into the list. */
    private static void collect(QuestBook book, @Nullable Chapter chapter, List<Chapter> into) {
        // A chapter already collected is skipped, which stops loops in the subtree links. Past 512
        // chapters no more are added.
        if (chapter == null || into.contains(chapter) || into.size() > 512) { return; }
        into.add(chapter);
        for (Chapter sub : book.subtrees(chapter.id)) {
            collect(book, sub, into);
        }
    }

    /** Deletes the edited chapter and its subtrees, once the player has confirmed. */
    void deleteChapterNow() {
        QuestBook book = QuestsState.book();
        Chapter c = work;
        if (book == null || c == null) { return; }
        List<Chapter> all = new ArrayList<>();
        // Collected again after confirming, since the book may have changed while the dialog was
        // open.
        collect(book, book.chapter(c.id), all);
        if (!all.isEmpty()) { removeChapters(c, all); }
    }

    /** Removes a set of chapters and offers to bring them back in a toast. */
    private void removeChapters(Chapter chapter, List<Chapter> all) {
        QuestBook book = QuestsState.book();
        if (book == null) { return; }
        panel.flush();
        List<String> ids = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (Chapter c : all) { ids.add(c.id); texts.add(json(c)); }
        // the chapter to show next: the parent, whose gateway to the deleted
        // chapter is cleared, or the first other own top chapter
        String next = null;
        // A subtree returns to its parent. A top chapter goes to the first top chapter of our own
        // not being deleted, or nowhere if none is left.
        Chapter parent = chapter.isSubtree() ? book.chapter(chapter.parent) : null;
        if (parent == null) {
            for (Chapter c : book.topChapters()) {
                if (c.readOnly || ids.contains(c.id)) { continue; }
                next = c.id;
                break;
            }
        } else {
            next = parent.id;
            boolean led = false;
            for (Quest q : parent.quests) {
                if (chapter.id.equals(q.subtree)) { led = true; }
            }
            // The parent is sent again only when one of its quests led into the deleted chapter,
            // with that lead cleared.
            if (led) {
                Chapter p = BookJson.copy(parent);
                for (Quest q : p.quests) {
                    if (chapter.id.equals(q.subtree)) { q.subtree = ""; }
                }
                sendOther(p);
            }
        }
        // the deleted chapters' histories go with them
        HISTORIES.keySet().removeAll(ids);
        // nothing more may be sent for any of them
        if (sync != null && ids.contains(sync.id)) {
            dead(sync);
        }
        for (String id : ids) {
            dead(SENDING.get(id));
        }
        // The page moves to the next chapter before the chapters leave the local book, so it never
        // shows one that is already gone.
        if (next != null) { goTo(next); }
        // applied locally as well so the page leaves them at once
        for (String id : ids) { book.chapters.remove(id); }
        reindexLocal();
        // a chapter that is already gone counts as deleted
        for (String id : ids) {
            // A chapter the server no longer has counts as deleted, so deleting it twice is not
            // reported as a refusal.
            op(then -> QuestActions.deleteChapter(id, result -> then.accept(
                    !result.ok() && "no_such_chapter".equals(result.code()) ? QuestsNet.Result.ok(result.request()) : result)));
        }

        String title = QuestText.title(chapter).getString();
        // Undo brings the chapters back from their texts as they were at deletion, parent first,
        // as collected. It goes through whichever page is open when clicked, and does nothing with
        // none open. The toast offers this for 9000 ms.
        SlateToasts.show(Tr.t("chapter.deleted"), Tr.t("chapter.deleted.body", title), Icon.UNDO, () -> {
            EditSession now = current();
            if (now == null || QuestsState.book() == null) { return; }
            for (int i = 0; i < ids.size(); i++) {
                now.sendOther(parse(texts.get(i), ids.get(i)));
            }
            now.goTo(ids.get(0));
        }, 9000);
    }

    /** Takes a chapter out of any further sending. */
    private static void dead(@Nullable Sync s) {
        if (s == null) { return; }
        s.dead = true;
        s.dirty = false;
        s.then = null;
    }

    void renameChapter(String to) {
        Chapter c = work;
        if (c == null || to.equals(c.id)) { return; }
        panel.flush();
        String from = c.id;
        // Set before waiting for the chapter's sends to settle, so no change slips in between.
        // Every exit of askRenameChapter clears it again.
        busy = true;
        whenAnswered(() -> askRenameChapter(from, to));
    }

    private void askRenameChapter(String from, String to) {
        Sync was = sync;
        // Given up when a refusal came meanwhile or the edited chapter is no longer the one being
        // renamed.
        if (refused || was == null || !was.id.equals(from)) { busy = false; return; }
        QuestActions.renameChapter(from, to, result -> {
            if (tooFast(result)) {
                retry(() -> askRenameChapter(from, to));
                return;
            }
            busy = false;
            if (!result.ok()) { refuse(QuestActions.describe(result)); return; }
            // nothing more is sent under the old id
            was.dead = true;
            HISTORIES.remove(from);
            savedAtMs = Clock.nowMs();
            goTo(to);
        });
    }

    void renameQuest(String questId, String to) {
        Chapter c = work;
        if (c == null || to.equals(questId) || c.quest(questId) == null) { return; }
        panel.flush();
        String chapterId = c.id;
        busy = true;
        whenAnswered(() -> askRenameQuest(chapterId, questId, to));
    }

    private void askRenameQuest(String chapterId, String questId, String to) {
        // Same checks as a chapter rename: a refusal or another chapter now open drops the rename
        // and lifts busy.
        if (refused || sync == null || !sync.id.equals(chapterId)) { busy = false; return; }
        QuestActions.renameQuest(Ids.key(chapterId, questId), to, result -> {
            if (tooFast(result)) {
                retry(() -> askRenameQuest(chapterId, questId, to));
                return;
            }
            busy = false;
            if (!result.ok()) { refuse(QuestActions.describe(result)); return; }
            // start over from the renamed chapter as the book has it
            HISTORIES.remove(chapterId);
            savedAtMs = Clock.nowMs();
            // The renamed quest is no longer fresh, under its old id.
            fresh.remove(questId);
            QuestBook book = QuestsState.book();
            Chapter now = book == null ? null : book.chapter(chapterId);
            if (now != null && work != null && work.id.equals(chapterId)) {
                work = BookJson.copy(now);
                // A fresh Sync whose base is the renamed chapter as the book has it; the old Sync
                // is left behind.
                sync = new Sync(this, chapterId, now, json(now));
                selection.retain(work);
                // The renamed quest is selected alone when it is in the new copy.
                if (work.quest(to) != null) { selection.only(to); }
                tool.rebind();
            }
            structure++;
        });
    }

    // -- moving the chapter within its row

    /** Whether the edited chapter can move by the given direction among its siblings. */
    boolean canMoveChapter(int direction) {
        QuestBook book = QuestsState.book();
        Chapter c = work;
        if (book == null || c == null || c.isSubtree()) { return false; }
        // When the book no longer holds the chapter, the working copy is used to find its row.
        List<Chapter> row = EditorOps.siblings(book, book.chapter(c.id) == null ? c : book.chapter(c.id));
        int at = -1;
        for (int i = 0; i < row.size(); i++) {
            if (row.get(i).id.equals(c.id)) { at = i; }
        }
        return at >= 0 && at + direction >= 0 && at + direction < row.size();
    }

    void moveChapter(String chapterId, int direction) {
        QuestBook book = QuestsState.book();
        Chapter chapter = book == null ? null : book.chapter(chapterId);
        if (book == null || chapter == null || chapter.isSubtree()) { return; }
        panel.flush();
        List<Chapter> row = EditorOps.siblings(book, chapter);
        int at = row.indexOf(chapter);
        int to = at + direction;
        if (at < 0 || to < 0 || to >= row.size()) { return; }
        // The chapter swaps places with its neighbour in the row. For example, moving the chapter
        // at 2 by -1 swaps entries 1 and 2.
        row.set(at, row.get(to));
        row.set(to, chapter);
        // every chapter whose place changed gets its new order
        for (int i = 0; i < row.size(); i++) {
            Chapter c = row.get(i);
            // Only chapters whose order number differs from their new place are written. Gaps or
            // duplicates in the stored orders are set right in the same pass.
            if (c.order == i) { continue; }
            int order = i;
            if (work != null && c.id.equals(work.id)) {
                // The edited chapter goes through change(), so the move is in its undo history and
                // its own sending. The others are sent as separate chapters.
                change(null, () -> work.order = order);
            } else {
                Chapter copy = BookJson.copy(c);
                copy.order = order;
                sendOther(copy);
            }
        }
        // Bumped once after the whole row is written, for the chapters sent without change().
        structure++;
    }

    // -- the book's head as a work copy of its own

    /** A copy of the book's head: title, subtitle, settings, emergency rewards and groups. */
    private static QuestBook headOf(QuestBook book) {
        QuestBook head = new QuestBook();
        head.title = book.title;
        head.subtitle = book.subtitle;
        head.advancements = book.advancements;
        head.source = book.source;
        head.closed = book.closed;
        head.emergencyCooldownSeconds = book.emergencyCooldownSeconds;
        // Rewards are copied one by one, so changing the head does not touch the book's own
        // rewards.
        for (Reward r : book.emergency) { head.emergency.add(Kinds.copy(r)); }
        for (QuestBook.Group g : book.groups) {
            QuestBook.Group copy = new QuestBook.Group();
            copy.id = g.id;
            copy.title = g.title;
            copy.icon = g.icon;
            head.groups.add(copy);
        }
        return head;
    }

    /** Applies a change to the book's head and sends the result as one put. */
    boolean changeHead(@Nullable String kind, Consumer<QuestBook> change, boolean structural) {
        QuestBook book = QuestsState.book();
        if (book == null) { return false; }
        QuestBook head = headOf(book);
        String before = BookJson.GSON.toJson(head);
        change.accept(head);
        head.sanitize();
        // A head change that leaves the text as it was is neither recorded nor sent.
        if (BookJson.GSON.toJson(head).equals(before)) { return false; }
        headHistory().record(before, kind);
        sendHead(head);
        if (structural) { structure++; }
        return true;
    }

    /** Applies a new head to the local book and sends it. */
    private void sendHead(QuestBook head) {
        QuestBook book = QuestsState.book();
        if (book == null) { return; }
        book.title = head.title;
        book.subtitle = head.subtitle;
        // Taken through headOf again, so the book gets its own group and reward objects, not the
        // ones of the head being sent.
        book.groups = headOf(head).groups;
        book.advancements = head.advancements;
        book.closed = head.closed;
        book.emergencyCooldownSeconds = head.emergencyCooldownSeconds;
        book.emergency = headOf(head).emergency;
        reindexLocal();
        op(then -> QuestActions.editHead(head, then));
    }

    /** Steps to the last state of the book's head, or forward again. */
    private void stepHead(boolean back) {
        QuestBook book = QuestsState.book();
        if (book == null) { return; }
        panel.flush();
        String now = BookJson.GSON.toJson(headOf(book));
        String to = back ? headHistory().undo(now) : headHistory().redo(now);
        if (to == null) { notice(Tr.t(back ? "undo.none" : "redo.none")); return; }
        // The recorded text is sanitised again before it is applied, like a received head.
        sendHead(BookJson.GSON.fromJson(to, QuestBook.class).sanitize());
        structure++;
        notice(Tr.t(back ? "undo.done" : "redo.done"));
    }

    /** Deletes a group and takes its chapters out of it. */
    void deleteGroup(String groupId) {
        QuestBook book = QuestsState.book();
        if (book == null) { return; }
        List<Chapter> members = new ArrayList<>();
        for (Chapter c : book.chapters.values()) {
            if (!c.readOnly && groupId.equals(c.group)) { members.add(c); }
        }
        for (Chapter c : members) {
            if (work != null && c.id.equals(work.id)) {
                change(null, () -> work.group = "");
            } else {
                Chapter copy = BookJson.copy(c);
                copy.group = "";
                sendOther(copy);
            }
        }
        // The head loses the group last, after its chapters have been taken out of it.
        changeHead(null, head -> head.groups.removeIf(g -> groupId.equals(g.id)), true);
    }

    /** Asks before a group that still has chapters in it is deleted. */
    void askDeleteGroup(QuestBook.Group group) {
        QuestBook book = QuestsState.book();
        if (book == null) { return; }
        int members = 0;
        for (Chapter c : book.chapters.values()) {
            if (!c.readOnly && group.id.equals(c.group)) { members++; }
        }
        // A group without chapters of our own is deleted without asking.
        if (members == 0) { deleteGroup(group.id); return; }
        SlateModal.confirmDanger(Tr.t("group.delete.title"),
                Tr.t("group.delete.body", QuestText.text(group.title), members),
                Tr.t("group.delete.ok"), () -> deleteGroup(group.id));
    }

    /** The number of steps in the edited chapter's history. */
    int steps() { return work == null ? 0 : history().steps(); }

    /** The session's state, for debugging. */
    Map<String, Object> debug() {
        Map<String, Object> out = new HashMap<>();
        out.put("work", work == null ? "" : work.id);
        out.put("save", save());
        out.put("sent", sync == null ? 0 : sync.sent);
        out.put("acked", sync == null ? 0 : sync.acked);
        out.put("waiting", sync != null && sync.dirty);
        out.put("others", opsPending);
        out.put("quests", work == null ? 0 : work.quests.size());
        return out;
    }
}
