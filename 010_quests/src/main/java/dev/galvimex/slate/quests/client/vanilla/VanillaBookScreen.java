package dev.galvimex.slate.quests.client.vanilla;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.editor.QuestEditor;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.ui.EmergencyItems;
import dev.galvimex.slate.quests.client.ui.QuestsUi;
import dev.galvimex.slate.quests.client.ui.Trees;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.TreeFilter;
import dev.galvimex.slate.quests.client.view.TreeView;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The quest book drawn in the vanilla window style: group tabs on the left, chapter tabs
 * above and tree tabs on the right, around the quest canvas and its page.
 */
public final class VanillaBookScreen extends Screen implements QuestPage.Host {

    /** Prefix that keeps a group tab's id out of chapter-id space. */
    private static final String GROUP_TAB = "group:";

    /** The chapter last shown in each group, kept for the rest of the session only. */
    private static final Map<String, String> LAST_OF_GROUP = new HashMap<>();

    private final @Nullable Screen parent;

    private final VanillaQuestPainter painter = new VanillaQuestPainter();
    private final QuestCanvas canvas = new QuestCanvas(0, 0, 10, 10, painter);
    private final TabStrip groups   = new TabStrip(WindowArt.Side.LEFT, this::pickGroup, null);
    private final TabStrip chapters = new TabStrip(WindowArt.Side.ABOVE, this::pickChapter, this::chapterAgain);
    private final TabStrip trees    = new TabStrip(WindowArt.Side.RIGHT, this::pickTree, id -> about());
    private final QuestPage page = new QuestPage(this);
    private final BookSearch search = new BookSearch(this::goTo);
    private List<Group> groupList = List.of();

    /** Start of the chain being shown: always a top chapter, whatever is open inside it. */
    private @Nullable String topId;
    /** What the tree is showing right now. */
    private @Nullable String shownId;
    /** A quest asked for before the screen opened, to open once the tree is shown. */
    private @Nullable String pendingQuest;
    private boolean shownOnce;
    private boolean hadBook;

    private Rect window = new Rect(0, 0, 0, 0);
    private Rect inside = new Rect(0, 0, 0, 0);
    private boolean roomy;

    private @Nullable CycleButton<TreeFilter> filterButton;
    private @Nullable Button claimAll;
    private @Nullable Button editButton;
    private final List<AbstractWidget> footer = new ArrayList<>();

    /** The book's progress bar fill, animated towards the current fraction. */
    private final Anim bookFill = new Anim(0, 700, Ease.OUT_CUBIC);

    /** Horizontal bounds of the clickable chapter name in the strip. */
    private int titleLeft;
    private int titleRight;

    /** The chapter name fading from ink to the accent colour while hovered. */
    private final Anim titleHover = new Anim(0, 120, Ease.OUT_CUBIC);

    /** Whether the cursor was on the chapter name last frame, and since when. */
    private boolean titleHot;
    private long titleHotSinceMs;

    /** Swallow the character typed by the key that focused the search field. */
    private boolean swallowChar;

    /** Called once after the next init, then cleared. */
    private @Nullable Consumer<VanillaBookScreen> onReady;

    /** Registered only while the screen is shown. */
    private final Runnable bookListener = this::onBookChanged;
    private final Consumer<List<String>> progressListener = this::onProgressChanged;
    private boolean listening;

    /** BookStats.revision() at removed(); -1 while the screen is shown. */
    private int awayRevision = -1;

    public VanillaBookScreen(@Nullable Screen parent) {
        super(Component.translatable("slate_quests.title"));
        this.parent = parent;
        BookStats.revision();

        canvas.onOpen(key -> {
            if (key == null) closeQuest(); else openQuest(key);
        });
        canvas.onEnter(this::enterTree);
        canvas.onContext(this::context);

        var target = QuestsClient.takeTarget();
        var book = QuestsState.book();
        var chapter = target != null && target.chapter() != null
                ? target.chapter()
                : QuestsConfig.get().lastChapter;
        // A target or a remembered chapter that is not in the book falls back to the first
        // chapter.
        if (book != null && book.chapter(chapter) == null) {
            chapter = firstChapter(book);
        }
        choose(chapter);
        if (target != null && target.quest() != null) {
            pendingQuest = target.quest();
        }
    }

    /** The first open, editable top chapter; else the first open one; else the first. */
    private static @Nullable String firstChapter(QuestBook book) {
        // Returns null only when the book has no top chapters.
        var tops = book.topChapters();
        for (var c : tops) {
            if (BookStats.open(c) && !c.readOnly) return c.id;
        }
        for (var c : tops) {
            if (BookStats.open(c)) return c.id;
        }
        return tops.isEmpty() ? null : tops.get(0).id;
    }

    @Nullable Screen parentScreen() { return parent; }

    @Override public Component getTitle() {
        var book = QuestsState.book();
        return book == null ? super.getTitle() : QuestText.title(book);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void onClose() {
        // Open popups must not outlive the book.
        Popups.closeAll();
        minecraft.setScreen(parent);
    }

    @Nullable Chapter shown() {
        var book = QuestsState.book();
        return book == null ? null : book.chapter(shownId);
    }

    QuestCanvas canvas() { return canvas; }
    QuestPage page() { return page; }
    BookSearch search() { return search; }

    /** Settle which chapter shows and which top chapter heads its chain. */
    private void choose(@Nullable String chapterId) {
        var book = QuestsState.book();
        var c = book == null ? null : book.chapter(chapterId);
        // An unknown id or a missing book leaves both ids null. render then shows the empty state.
        if (c == null) {
            shownId = null;
            topId = null;
            return;
        }
        shownId = c.id;
        // topId always names the top of the chain, so the chapter tabs select it even while a
        // sub-tree is shown.
        topId = Trees.top(book, c).id;
    }

    // ---------------------------------------------------------------------------

    private static List<Group> groupsOf(QuestBook book) {
        var byId = new LinkedHashMap<String, Group>();
        for (var c : book.topChapters()) {
            // A hidden chapter still joins its group once it is open.
            if (c.hidden && !BookStats.open(c)) continue;   // hidden until opened
            // Chapters with no group share the empty id, the default group. The LinkedHashMap
            // keeps groups in the order their first chapter appears.
            String id = c.group == null ? "" : c.group;
            var g = byId.get(id);
            if (g == null) {
                var named = book.group(id);
                // The default group wears the book's own name; a grouped one wears its
                // declared title, or its raw id; its icon is the declared one or its
                // first chapter's.
                Component title = id.isEmpty() ? QuestText.title(book) : named == null
                        ? Component.literal(id)
                        : QuestText.text(named.title);
                String icon = id.isEmpty() ? "minecraft:writable_book" : named != null && !named.icon.isBlank()
                        ? named.icon : c.icon;
                g = new Group(id, title, icon, new ArrayList<>());
                byId.put(id, g);
            }
            g.chapters().add(c);
        }
        return new ArrayList<>(byId.values());
    }

    private @Nullable Group groupOf(@Nullable String chapterId) {
        for (var g : groupList) {
            for (var c : g.chapters()) if (c.id.equals(chapterId)) return g;
        }
        return null;
    }

    // ---------------------------------------------------------------------------

    @Override protected void init() {
        // init runs again on every resize and every return to the screen, so listeners are
        // registered only once while shown. removed() undoes this.
        if (!listening) {
            listening = true;
            QuestsState.BOOK_CHANGED.register(bookListener);
            QuestsState.PROGRESS_CHANGED.register(progressListener);
        }
        var book = QuestsState.book();
        // hadBook records whether widgets were built for a book. Input and rendering check it so
        // they do not touch parts that were never added.
        hadBook = book != null;
        arrange();

        footer.clear();
        filterButton = null;
        claimAll = null;
        editButton = null;

        if (book != null) {
            addWidget(search.field());
            addWidget(page);
            addWidget(groups);
            addWidget(chapters);
            addWidget(trees);

            filterButton = CycleButton.builder((TreeFilter f) -> Component.translatable("slate_quests.filter." + f.key()))
                    .withValues(TreeFilter.values())
                    .withInitialValue(canvas.filter())
                    .withTooltip(f -> Tooltip.create(Component.translatable("slate_quests.filter.tip")))
                    .create(0, 0, 100, 20, Component.translatable("slate_quests.vanilla.filter"),
                            (b, f) -> canvas.filter(f));
            footer.add(addRenderableWidget(filterButton));

            claimAll = Button.builder(Component.translatable("slate_quests.claim_all"),
                            b -> claimEverything())
                    .size(80, 20).build();
            footer.add(addRenderableWidget(claimAll));

            if (EmergencyItems.has()) {
                var emergency = Button.builder(Component.literal("♥"), b -> EmergencyItems.fetch())
                        .size(20, 20).build();
                var tip = Component.empty();
                var lines = EmergencyItems.tip();
                for (int i = 0; i < lines.size(); i++) tip.append(i == 0 ? "" : "\n").append(lines.get(i));
                emergency.setTooltip(Tooltip.create(tip));
                footer.add(addRenderableWidget(emergency));
            }

            if (QuestsUi.hasSettings()) {
                var settings = Button.builder(Component.translatable("slate_quests.vanilla.settings"),
                                b -> QuestsUi.openSettings(this))
                        .size(70, 20).build();
                settings.setTooltip(Tooltip.create(Component.translatable("slate_quests.settings.open_from_book")));
                footer.add(addRenderableWidget(settings));
            }

            if (QuestEditor.available()) {
                editButton = Button.builder(Component.translatable("slate_quests.vanilla.edit"),
                                b -> QuestEditor.open(this, shownId))
                        .size(60, 20).build();
                footer.add(addRenderableWidget(editButton));
            }

            var keys = Button.builder(Component.literal("?"), b -> {}).size(20, 20).build();
            keys.setTooltip(Tooltip.create(keysHelp()));
            footer.add(addRenderableWidget(keys));
        }

        footer.add(addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .size(book == null ? 200 : 80, 20).build()));

        // The canvas is added last, so the footer buttons, tabs and page are asked about clicks
        // before it is.
        if (book != null) addWidget(canvas);
        placeFooter();
        if (book == null) return;

        // The shown chapter is gone from the book: start over at the first one.
        if (book.chapter(shownId) == null) {
            choose(firstChapter(book));
            shownOnce = false;
        }

        // A chapter that is reached through gates shows inside its host, with the
        // gates on the way kept open.
        var asked = book.chapter(shownId);
        List<String> ways = asked == null ? List.of() : Trees.waysIn(book, asked);
        if (!ways.isEmpty()) {
            keepOpen(ways);
            choose(Trees.host(book, asked).id);
        }
        fillTabs();

        if (!shownOnce) {
            shownOnce = true;
            var c = book.chapter(shownId);
            if (c != null) {
                QuestsConfig.get().lastChapter = c.id;
                // Gates must be recorded as open before show() builds the tree, or the pending
                // quest could sit inside a folded gate.
                keepOpen(waysTo(book, pendingQuest));   // before the tree is built
                if (pendingQuest != null) {
                    // Leave room for the quest page that is about to open.
                    canvas.cover(0, 0, page.openWidth(), 0);
                } else {
                    recover();
                }
                canvas.show(c, TreeView.Travel.ENTRANCE, null);

                // Without a quest to open, focus the innermost gate on the way in.
                if (pendingQuest == null && !ways.isEmpty()) canvas.focus(ways.get(ways.size() - 1));
                AdvancementChapters.looking(c);
            }
            if (pendingQuest != null) {
                String key = pendingQuest;
                pendingQuest = null;
                // focus() returns false when the quest is not on the canvas. In that case the
                // reserved cover is released instead of opening the page.
                if (canvas.focus(key)) openQuest(key);
                else recover();   // the quest is not on the canvas
            }
        } else {
            // Returning to the screen: rebuild only if the book changed while away.
            if (awayRevision >= 0 && awayRevision != BookStats.revision()) {
                var c = book.chapter(shownId);
                if (c != null) canvas.rebuild(c);
                page.refresh();
            }
            recover();
        }
        // Reset to -1 so that a plain resize is not mistaken for a return.
        awayRevision = -1;

        chrome();
        // Focus goes to the canvas so arrow and tree keys work before any click.
        setFocused(canvas);     // keyboard from the first frame, not after a click

        // The callback is cleared before it runs, so a callback that sets a new onReady is not
        // lost.
        if (onReady != null) {
            var ready = onReady;
            onReady = null;
            ready.accept(this);
        }
    }

    /** Called once after the next init, then cleared. */
    VanillaBookScreen onReady(Consumer<VanillaBookScreen> then) {
        this.onReady = then;
        return this;
    }

    /** The window and the canvas inside it, from the real state of the screen. */
    private void arrange() {
        roomy = height >= 300;
        int head = roomy ? 31 : 20;
        int foot = roomy ? 30 : 26;
        int side = width >= 400 ? 34 : 30;
        int top = head + 28;
        // The window never goes below 120 by 70, even on a tiny screen. For example, a screen 427
        // by 240 gives side 34, top 48, and a window of 359 by 166.
        window = new Rect(side, top, Math.max(120, width - side * 2), Math.max(70, height - foot - top));
        // The canvas sits 9 pixels in from the window's left, right and bottom edges, and 18 from
        // the top, which leaves room for the name strip.
        inside = new Rect(window.x() + 9, window.y() + 18, window.w() - 9 - 9, window.h() - 18 - 9);
        canvas.place(inside.x(), inside.y(), inside.w(), inside.h());
        page.place(inside);
        groups.place(window);
        chapters.place(window);
        trees.place(window);
        // The search field is a quarter of the window width, kept between 74 and 110, and anchored
        // at its right edge.
        search.place(window.right() - 8, window.y() + 3, Mth.clamp(window.w() / 4, 74, 110));
    }

    /**
     * The footer buttons as one centred row. Each is sized to its label; when the row is
     * wider than the screen, every button is scaled down to fit.
     */
    private void placeFooter() {
        int gap = 4;
        int room = width - 12;
        int total = -gap;
        for (var w : footer) {
            // The last button, Done, keeps the width it was built with (200 with no book, 80 with
            // one) unless it is the only button. It is always added last in init.
            if (w != footer.get(footer.size() - 1) || footer.size() == 1) {
                // The filter is sized for its longest choice; the other buttons for their labels.
                w.setWidth(w instanceof CycleButton ? filterWidth()
                        : Math.max(w.getWidth(), font.width(w.getMessage()) + 14));
            }
            total += w.getWidth() + gap;
        }
        if (total > room) {
            // All buttons shrink by the same factor. Because of the minimum width and the
            // rounding, the new total can still end up a little over the room.
            float squeeze = (float) room / total;
            total = -gap;
            for (var w : footer) {
                // The squeezed width is never below 20, or below the button's own width when that
                // is already narrower. For example, a row 400 wide on 300 of room gives a squeeze
                // of 0.75, so an 80-wide button becomes 59 and a 20-wide one stays at 20.
                w.setWidth(Math.max(Math.min(w.getWidth(), 20), Math.round(w.getWidth() * squeeze) - 1));
                total += w.getWidth() + gap;
            }
        }
        int x = (width - total) / 2;
        // This centres the 20-high row in the space between the window's bottom and the screen's
        // bottom. The +1 rounds the odd pixel down rather than up.
        int y = window.bottom() + (height - window.bottom() - 20 + 1) / 2;
        for (var w : footer) {
            w.setX(x);
            w.setY(y);
            x += w.getWidth() + gap;
        }
    }

    /** The filter button wide enough for whichever of its choices is longest. */
    private int filterWidth() {
        int widest = 0;
        for (var f : TreeFilter.values()) {
            widest = Math.max(widest, font.width(CommonComponents.optionNameValue(
                    Component.translatable("slate_quests.vanilla.filter"),
                    Component.translatable("slate_quests.filter." + f.key()))));
        }
        return widest + 14;
    }

    private static Component keysHelp() {
        var out = Component.translatable("slate_quests.keys.title");
        for (String k : new String[]{"drag", "wheel", "space", "tab", "enter", "twice", "back", "page"}) {
            out.append("\n").append(Component.translatable("slate_quests.keys." + k));
        }
        out.append("\n").append(Component.translatable("slate_quests.vanilla.keys.groups"));
        out.append("\n").append(Component.translatable("slate_quests.keys.slash"));
        out.append("\n").append(Component.translatable("slate_quests.vanilla.keys.esc"));
        return out;
    }

    // ---------------------------------------------------------------------------

    private void fillTabs() {
        var book = QuestsState.book();
        if (book == null) {
            groupList = List.of();
            groups.tabs(List.of());
            chapters.tabs(List.of());
            trees.tabs(List.of());
            return;
        }
        groupList = groupsOf(book);
        // The group holding the top chapter is chosen, falling back to the first group when the
        // top is unknown.
        var mine = groupOf(topId);
        if (mine == null && !groupList.isEmpty()) mine = groupList.get(0);

        // Group tabs only when there is more than one group to choose from.
        var groupTabs = new ArrayList<TabStrip.Tab>();
        // With a single group, the group strip gets no tabs at all.
        if (groupList.size() > 1) {
            for (var g : groupList) {
                var tab = new TabStrip.Tab(GROUP_TAB + g.id(), g.title(), QuestIcons.of(g.icon()));
                int done = 0;
                int total = 0;
                int waiting = 0;
                boolean any = false;
                for (var c : g.chapters()) {
                    var deep = BookStats.deep(c);
                    done += deep.done();
                    total += deep.total();
                    waiting += deep.claimable();
                    any |= BookStats.open(c);
                }
                tab.locked = !any;
                // A tab with rewards waiting gets mark 1. Otherwise a group with quests that are
                // all done gets mark 2. A group with no quests at all gets neither.
                tab.mark = waiting > 0 ? 1 : total > 0 && done >= total ? 2 : 0;
                // These are frozen copies, so the tooltip lambda can capture the totals that were
                // summed above.
                final int d = done;
                final int n = total;
                final int w = waiting;
                int count = g.chapters().size();
                // The group's name, its chapter count, progress and rewards waiting.
                tab.tip = () -> {
                    var out = new ArrayList<Component>();
                    out.add(g.title());
                    out.add(Component.translatable(count == 1 ? "slate_quests.vanilla.group.chapter"
                            : "slate_quests.vanilla.group.chapters", count)
                            .withStyle(s -> s.withColor(0xA0A0A0)));
                    if (n > 0) out.add(Component.translatable("slate_quests.rail.progress", d, n));
                    if (w > 0) out.add(Component.translatable(w == 1 ? "slate_quests.rail.waiting.one"
                            : "slate_quests.rail.waiting", w).withStyle(s -> s.withColor(0xFFAA00)));
                    return out;
                };
                groupTabs.add(tab);
            }
        }
        groups.tabs(groupTabs);
        groups.select(mine == null ? null : GROUP_TAB + mine.id());

        var chapterTabs = new ArrayList<TabStrip.Tab>();
        if (mine != null) {
            for (var c : mine.chapters()) {
                var tab = new TabStrip.Tab(c.id, QuestText.title(c), QuestIcons.of(c.icon));
                boolean open = BookStats.open(c);
                var own = BookStats.of(c);
                var deep = BookStats.deep(c);
                tab.locked = !open;
                tab.mark = deep.claimable() > 0 ? 1 : own.complete() ? 2 : 0;
                boolean shownNow = c.id.equals(shownId);
                tab.tip = () -> chapterTip(c, open, own, deep.claimable(), shownNow);
                chapterTabs.add(tab);
            }
        }
        chapters.tabs(chapterTabs);
        chapters.select(topId);
        // The chapter is remembered per group, so switching back to a group returns to where it
        // was left.
        if (mine != null && topId != null) LAST_OF_GROUP.put(mine.id(), topId);

        var treeTabs = new ArrayList<TabStrip.Tab>();
        var top = book.chapter(topId);
        var branches = top == null ? List.<Trees.Branch>of() : Trees.branches(book, top, false);
        // Tree tabs appear only when the chain has more than one branch.
        if (branches.size() > 1) {
            for (var b : branches) {
                var c = b.chapter();
                var tab = new TabStrip.Tab(c.id, QuestText.title(c), QuestIcons.of(c.icon));
                boolean open = BookStats.open(c);
                var own = BookStats.of(c);
                tab.locked = !open;
                tab.mark = own.claimable() > 0 ? 1 : own.complete() ? 2 : 0;
                boolean shownNow = c.id.equals(shownId);
                tab.tip = () -> treeTip(b, open, own, shownNow);
                treeTabs.add(tab);
            }
        }
        trees.tabs(treeTabs);
        trees.select(shownId);
    }

    /** Hover text for a chapter tab: what it is, and how far along you are in it. */
    private static List<Component> chapterTip(Chapter c, boolean open, BookStats.Stat stat, int waiting, boolean shownNow) {
        var out = new ArrayList<Component>();
        out.add(QuestText.title(c));
        if (!c.subtitle.isBlank()) out.add(QuestText.text(c.subtitle).withStyle(s -> s.withColor(0xA0A0A0)));
        if (!open) {
            out.add(Component.translatable("slate_quests.rail.locked").withStyle(s -> s.withColor(0xFFAA00)));

            // A locked chapter lists the unfinished quests it requires, up to five.
            var index = QuestsState.index();
            int listed = 0;
            for (var need : c.requires) {
                String key = Ids.resolve(c.id, need);
                var e = index == null ? null : index.get(key);
                // Requirements that are unknown to the index, or already done, are skipped and do
                // not count towards the five.
                if (e == null || QuestsState.progress().done(key)) continue;
                // Up to five unfinished requirements are listed. The sixth one found adds an
                // ellipsis instead, and the list stops there.
                if (listed++ >= 5) {
                    out.add(Component.literal("…"));
                    break;
                }
                out.add(Component.literal("• ").append(QuestText.title(e))
                        .append(Component.literal("  (").append(QuestText.title(e.chapter())).append(")")
                                .withStyle(s -> s.withColor(0x808080))));
            }
            return out;
        }
        if (stat.total() > 0) out.add(Component.translatable("slate_quests.rail.progress", stat.done(), stat.total()));
        // Rewards waiting to be claimed, counted through the chapter's sub-trees.
        if (waiting > 0) out.add(Component.translatable(waiting == 1 ? "slate_quests.rail.waiting.one"
                : "slate_quests.rail.waiting", waiting).withStyle(s -> s.withColor(0xFFAA00)));

        // Re-selecting the shown chapter opens its about page, when it has one.
        if (shownNow && hasAbout(c)) {
            out.add(Component.translatable("slate_quests.vanilla.tabs.again").withStyle(s -> s.withColor(0x808080)));
        }
        return out;
    }

    /** Hover text for a tree tab; a locked one names the gateway quest that opens it. */
    private static List<Component> treeTip(Trees.Branch b, boolean open, BookStats.Stat stat, boolean shownNow) {
        var out = new ArrayList<Component>();
        var c = b.chapter();
        out.add(QuestText.title(c));
        var way = QuestsState.entry(b.gateway());
        if (!open) {
            out.add((way == null
                    ? Component.translatable("slate_quests.tabs.locked")
                    : Component.translatable("slate_quests.tabs.locked.by", QuestText.title(way)))
                    .withStyle(s -> s.withColor(0xFFAA00)));
            return out;
        }
        // A nested tree names the chapter its gateway sits in.
        if (b.depth() > 0 && way != null) {
            out.add(Component.translatable("slate_quests.vanilla.tabs.tree", QuestText.title(way.chapter()))
                    .withStyle(s -> s.withColor(0x808080)));
        }
        if (!c.subtitle.isBlank()) out.add(QuestText.text(c.subtitle).withStyle(s -> s.withColor(0xA0A0A0)));
        if (stat.total() > 0) out.add(Component.translatable("slate_quests.rail.progress", stat.done(), stat.total()));
        if (stat.claimable() > 0) {
            out.add(Component.translatable(stat.claimable() == 1 ? "slate_quests.rail.waiting.one"
                    : "slate_quests.rail.waiting", stat.claimable()).withStyle(s -> s.withColor(0xFFAA00)));
        }
        if (shownNow && hasAbout(c)) {
            out.add(Component.translatable("slate_quests.vanilla.tabs.again").withStyle(s -> s.withColor(0x808080)));
        }
        return out;
    }

    private void pickGroup(String tabId) {
        // Tab ids carry the group: prefix, which is stripped here to get the group id.
        String id = tabId.substring(GROUP_TAB.length());
        var mine = groupOf(topId);
        if (mine != null && mine.id().equals(id)) return;
        for (var g : groupList) {
            if (!g.id().equals(id)) continue;
            // The last chapter shown in this group if it is still open, else its first open one.
            Chapter to = null;
            String last = LAST_OF_GROUP.get(id);
            // The remembered chapter wins only while it is still open in this group.
            for (var c : g.chapters()) if (c.id.equals(last) && BookStats.open(c)) to = c;
            // When nothing in the group is open, the click does nothing.
            if (to == null) for (var c : g.chapters()) if (BookStats.open(c)) { to = c; break; }
            if (to != null) showChapter(to.id, TreeView.Travel.ENTRANCE, null);
            return;
        }
    }

    private void pickChapter(String chapterId) {
        showChapter(chapterId, TreeView.Travel.ENTRANCE, null);
    }

    /**
     * A chapter tab clicked again: the shown chapter toggles its about page, any other
     * is picked as a tree.
     */
    private void chapterAgain(String chapterId) {
        if (chapterId.equals(shownId)) about();
        else pickTree(chapterId);
    }

    /** Toggle the shown chapter's about page, when it has one. */
    void about() {
        var c = shown();
        if (c == null) return;
        // A second request for an open about page closes it. This is checked before hasAbout, so
        // the page can always be closed.
        if (c.id.equals(page.aboutChapter())) { closeQuest(); return; }   // already open: close it
        if (!hasAbout(c)) return;
        SlateSounds.tick();
        canvas.select(null);
        page.showChapter(c.id);
        recover();
        canvas.fit();
    }

    /** Whether a chapter has a description or subtitle to show on an about page. */
    private static boolean hasAbout(@Nullable Chapter c) {
        return c != null && (!c.description.isEmpty() || !c.subtitle.isBlank());
    }

    private void pickTree(String chapterId) {
        var book = QuestsState.book();
        var from = shown();
        var c = book == null ? null : book.chapter(chapterId);
        // Picking the chapter already shown is ignored.
        if (book == null || from == null || c == null || from == c) return;
        // Going down travels in through a gateway, going up travels out through one;
        // any other jump arrives at the entrance.
        String down = Trees.wayDown(book, from, c);
        if (down != null) {
            showChapter(c.id, TreeView.Travel.INTO, nearest(book, c, from, down));
            return;
        }
        // The same lookup with the arguments swapped finds a way back up from the shown chapter to
        // the picked one.
        String up = Trees.wayDown(book, c, from);
        showChapter(c.id, up == null ? TreeView.Travel.ENTRANCE : TreeView.Travel.OUT,
                up == null ? null : nearest(book, from, c, up));
    }

    /**
     * The gateway nearest to {@code below}: when its parent is hosted in {@code above},
     * the parent's gateway into {@code below} wins over {@code otherwise}.
     */
    private static String nearest(QuestBook book, Chapter below, Chapter above, String otherwise) {
        var parent = book.chapter(below.parent);
        // The parent's gateway is used only when the parent is a distinct chapter hosted inside
        // above.
        if (parent == null || parent == above || Trees.host(book, parent) != above) return otherwise;
        String way = Trees.gateway(parent, below);
        return way == null ? otherwise : way;
    }

    /** Remember these gateways as open in the config. */
    private static void keepOpen(List<String> ways) {
        var kept = QuestsConfig.get().openTrees;
        // Each gateway is stored at most once in the config list.
        for (String way : ways) if (!kept.contains(way)) kept.add(way);
    }

    /** The gates on the way to a quest, open. Asked before the tree builds, not after. */
    private static List<String> waysTo(QuestBook book, @Nullable String questKey) {
        var e = QuestsState.entry(questKey);
        return e == null ? List.of() : Trees.waysIn(book, e.chapter());
    }

    /** Whether this quest unfolds in place on the canvas rather than opening a tree. */
    @Override public boolean opensInPlace(String questKey) {
        var e = QuestsState.entry(questKey);
        // Only inline quests unfold, and only while the canvas supports inline opening.
        return e != null && e.quest().isInline() && canvas.opensInline();
    }

    @Override public boolean unfolded(String questKey) { return canvas.unfolded(questKey); }

    @Override public void unfold(String questKey, boolean open) {
        if (!opensInPlace(questKey)) return;
        canvas.unfold(questKey, open);
        if (open) canvas.reveal(questKey);
    }

    /**
     * Switch trees, closing any open page. A chapter reached through gates shows inside
     * its host with those gates unfolded. {@code through} is the gateway quest to travel
     * by, whose own way in is kept open too.
     */
    void showChapter(String chapterId, TreeView.Travel how, @Nullable String through) {
        var book = QuestsState.book();
        var asked = book == null ? null : book.chapter(chapterId);
        if (asked == null) return;
        var ways = Trees.waysIn(book, asked);
        var c = ways.isEmpty() ? asked : Trees.host(book, asked);
        keepOpen(ways);
        keepOpen(waysTo(book, through));
        String way = ways.isEmpty() ? null : ways.get(ways.size() - 1);

        // The host is already showing: just unfold the way in and focus it.
        if (way != null && c.id.equals(shownId) && !canvas.travelling() && canvas.chapter() == c) {
            closeQuest();
            for (var w : ways) canvas.unfold(w, true);
            canvas.focus(way);
            return;
        }

        choose(c.id);
        QuestsConfig.get().lastChapter = c.id;
        closeQuest();
        fillTabs();

        // Settle the page's cover before the canvas moves.
        recover();
        canvas.show(c, how, through);
        if (way != null) canvas.focus(way);
        chrome();
        AdvancementChapters.looking(c);
    }

    @Override public void enterTree(String questKey) {
        var book = QuestsState.book();
        var e = QuestsState.entry(questKey);
        // Only a gateway quest whose sub-tree exists in the book can be entered.
        var sub = book == null || e == null || !e.quest().isGateway()
                ? null : book.chapter(e.quest().subtree);
        if (sub == null) return;

        // An inline gateway unfolds where it stands instead of switching trees.
        if (opensInPlace(questKey)) { unfold(questKey, true); return; }

        // This is checked after the inline case, so a locked inline gateway can still unfold in
        // place.
        if (!BookStats.open(sub)) return;   // the sub-tree is still locked
        showChapter(sub.id,
                Trees.host(book, e.chapter()).id.equals(shownId)
                        ? TreeView.Travel.INTO : TreeView.Travel.ENTRANCE, questKey);
    }

    boolean leaveTree() {
        var book = QuestsState.book();
        var c = shown();
        // Only sub-trees can be left. A top chapter returns false, so Backspace falls through.
        if (book == null || c == null || !c.isSubtree()) return false;
        var up = book.chapter(c.parent);
        if (up == null) return false;
        String through = Trees.gateway(up, c);
        showChapter(up.id, through == null ? TreeView.Travel.ENTRANCE : TreeView.Travel.OUT, through);
        return true;
    }

    @Override public void goTo(String questKey) {
        var book = QuestsState.book();
        var e = QuestsState.entry(questKey);
        // Hidden quests cannot be reached by goTo.
        if (book == null || e == null || QuestsState.status(questKey) == Rules.Status.HIDDEN) return;

        search.close();
        setFocused(canvas);

        var ways = Trees.waysIn(book, e.chapter());
        var at = ways.isEmpty() ? e.chapter() : Trees.host(book, e.chapter());
        keepOpen(ways);
        // Switching also happens while the canvas is travelling, so the quest is looked for in a
        // settled tree.
        if (!at.id.equals(shownId) || canvas.travelling()) {
            showChapter(at.id, TreeView.Travel.ENTRANCE, null);
        }
        // The page is going to be open; leave room for it.
        canvas.cover(0, 0, page.openWidth(), 0);
        if (canvas.focus(questKey)) openQuest(questKey);
        else if (!ways.isEmpty()) {
            // The quest is not on the canvas: focus the deepest gate that is.
            for (int i = ways.size() - 1; i >= 0 && !canvas.focus(ways.get(i)); i--) {
                // keep climbing until a gate exists
            }
            openQuest(questKey);
        } else recover();
    }

    void openQuest(String questKey) {
        if (QuestsState.entry(questKey) == null) return;
        canvas.select(questKey);
        page.show(questKey);
        // Settle the page's cover before the camera moves to the quest.
        recover();
        canvas.reveal(questKey);
    }

    void closeQuest() {
        if (!page.isOpen()) return;
        page.close();
        recover();
        // Focus goes back to the canvas only if the closed page held it. Focus in the search field
        // is left alone.
        if (page.holds(getFocused())) setFocused(canvas);
    }

    @Override public void closePage() { closeQuest(); }

    private void recover() { canvas.cover(0, 0, page.cover(), 0); }

    /** Drive the book from outside. Asking for the chapter already shown does nothing. */
    void show(@Nullable String chapterId, @Nullable String questKey) {
        // External requests are ignored until a book's widgets exist and the screen has been
        // initialised.
        if (!hadBook || minecraft == null) return;
        if (questKey != null && QuestsState.entry(questKey) != null) {
            goTo(questKey);
            return;
        }
        if (chapterId != null && !chapterId.equals(shownId)) {
            showChapter(chapterId, TreeView.Travel.ENTRANCE, null);
        }
    }

    private void chrome() {
        var stat = BookStats.book();
        bookFill.set(stat.fraction());

        int waiting = stat.claimable();
        if (claimAll != null) {
            claimAll.active = waiting > 0;
            claimAll.setMessage(waiting > 0
                    ? Component.translatable("slate_quests.claim_all.count", waiting > 99 ? "99+" : String.valueOf(waiting))
                    : Component.translatable("slate_quests.claim_all"));
            // Three tooltips cover many, exactly one, and none.
            claimAll.setTooltip(Tooltip.create(waiting > 1
                    ? Component.translatable("slate_quests.claim_all.tip.count", waiting)
                    : Component.translatable(waiting == 1 ? "slate_quests.claim_all.tip"
                    : "slate_quests.claim_all.none")));
        }
        if (editButton != null) {
            var c = shown();
            // Read-only chapters keep the edit button, but disabled.
            editButton.active = c != null && !c.readOnly;
            editButton.setTooltip(Tooltip.create(Component.translatable(editButton.active
                    ? "slate_quests.vanilla.edit.tip" : "slate_quests.vanilla.edit.readonly")));
        }
        // The button is synced only on change, so the cycle button is not reset every call.
        if (filterButton != null && filterButton.getValue() != canvas.filter()) {
            filterButton.setValue(canvas.filter());
        }
    }

    private void claimEverything() {
        QuestActions.claimAllAsking((claimed, result) -> {
            if (result.ok()) {
                SlateToasts.show(Component.translatable("slate_quests.claim_all.done"),
                        Component.translatable(claimed == 1 ? "slate_quests.claim_all.done.one"
                                : "slate_quests.claim_all.done.many", claimed),
                        Icon.STAR_FILLED);
            } else {
                SlateToasts.show(Component.translatable("slate_quests.result.failed"),
                        QuestActions.describe(result), Icon.WARNING);
            }
        });
    }

    void filter(TreeFilter f) {
        canvas.filter(f);
        chrome();
    }

    /**
     * The right-click menu: fit and filters on empty canvas, quest actions on a quest.
     */
    private boolean context(@Nullable String questKey, double mouseX, double mouseY,
            float treeX, float treeY) {
        var items = new ArrayList<MenuPopup.Item>();
        var e = QuestsState.entry(questKey);
        if (e == null) {
            items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.fit"),
                    Icon.FULLSCREEN, canvas::fit));
            items.add(MenuPopup.Item.sep());
            var c = shown();
            // The count beside each filter comes from the shown chapter's stats. ALL counts every
            // quest in it.
            var stat = BookStats.of(c);
            for (var f : TreeFilter.values()) {
                int n = switch (f) {
                    case ALL -> c == null ? 0 : c.quests.size();
                    case TODO -> stat.open();
                    case REWARDS -> stat.claimable();
                    case DONE -> stat.done();
                };
                items.add(MenuPopup.Item.checked(
                        Component.translatable("slate_quests.filter." + f.key() + ".count", n),
                        canvas.filter() == f, () -> filter(f)));
            }
        } else {
            String key = e.key();
            var status = QuestsState.status(key);
            var q = e.quest();
            // A locked secret offers neither pinning nor unfolding.
            boolean secret = status == Rules.Status.LOCKED && q.visibility == Quest.Visibility.SECRET;

            canvas.select(key);
            items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.open"),
                    Icon.QUEST, () -> openQuest(key)));

            // Done quests and locked secrets can only be unpinned, not pinned.
            boolean pinned = QuestsState.pinned(key);
            // An already pinned quest can always be unpinned.
            if (pinned || (!status.done() && !secret)) {
                items.add(MenuPopup.Item.of(Component.translatable(
                                pinned ? "slate_quests.unpin" : "slate_quests.pin"),
                        Icon.PIN, () -> QuestsState.pin(key, !pinned)));
            }

            // Inline quests fold and unfold; other gateways open their tree.
            if (opensInPlace(key)) {
                boolean unfolded = canvas.unfolded(key);
                if (!secret) {
                    items.add(MenuPopup.Item.of(Component.translatable(unfolded
                                    ? "slate_quests.inline.fold" : "slate_quests.inline.open"),
                            unfolded ? Icon.MINUS : Icon.PLUS, () -> unfold(key, !unfolded)));
                }
            } else if (q.isGateway() && status != Rules.Status.LOCKED) {
                items.add(MenuPopup.Item.of(Component.translatable("slate_quests.open_tree"),
                        Icon.COMPASS, () -> enterTree(key)));
            }
            if (status == Rules.Status.CLAIMABLE) {
                boolean choice = false;
                for (int i = 0; i < q.rewards.size(); i++) {
                    // An unclaimed choice reward means the quest page must open so a choice can be
                    // made. Otherwise a direct claim is offered.
                    if (q.rewards.get(i).is("choice") && !QuestsState.state(key).claimed(i)) choice = true;
                }
                items.add(choice
                        ? MenuPopup.Item.of(Component.translatable("slate_quests.menu.choose"),
                                Icon.STAR_FILLED, () -> openQuest(key))
                        : MenuPopup.Item.of(Component.translatable("slate_quests.claim"),
                                Icon.STAR_FILLED, () -> QuestActions.claim(key, -1, 0, null)));
            }

            if (QuestsState.canEdit() && !e.chapter().readOnly) {
                items.add(MenuPopup.Item.sep());
                if (!status.done()) {
                    items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.complete"),
                            Icon.CHECK, () -> QuestActions.complete(key, null, null)));
                }
                items.add(MenuPopup.Item.danger(Component.translatable("slate_quests.menu.reset"),
                        Icon.UNDO, () -> SlateModal.confirmDanger(
                                Component.translatable("slate_quests.menu.reset.title"),
                                Component.translatable("slate_quests.menu.reset.body", QuestText.title(e)),
                                Component.translatable("slate_quests.menu.reset.ok"),
                                () -> QuestActions.reset(key, null, null))));
            }
        }
        // The menu is 130 pixels wide and opens at the cursor. Returning true tells the canvas the
        // right-click was used.
        Popups.open(new MenuPopup((int) mouseX, (int) mouseY, items, 130));
        return true;
    }

    // ---------------------------------------------------------------------------

    private void onBookChanged() {
        var book = QuestsState.book();
        if (minecraft == null) return;
        // A book appearing or vanishing changes which widgets exist, so only a full rebuild fits.
        if ((book != null) != hadBook) {
            // A book arriving or leaving needs the whole screen rebuilt.
            shownOnce = false;
            closeQuest();
            choose(book == null ? null : firstChapter(book));
            rebuildWidgets();
            return;
        }
        // Before the first tree is shown, init will build everything itself.
        if (book == null || !shownOnce) return;

        // Fall back to the first chapter if the shown one is gone.
        String was = shownId;
        if (book.chapter(shownId) == null) choose(firstChapter(book)); else choose(shownId);
        fillTabs();

        var c = book.chapter(shownId);
        if (c != null) {
            // The same chapter is rebuilt in place, keeping the camera. A different one arrives
            // fresh at its entrance.
            if (c.id.equals(was)) canvas.rebuild(c);
            else canvas.show(c, TreeView.Travel.ENTRANCE, null);
        }
        page.refresh();
        recover();
        chrome();
    }

    private void onProgressChanged(List<String> keys) {
        // Progress before the first show has nothing to refresh. init reads the current state
        // anyway.
        if (minecraft == null || !shownOnce) return;
        canvas.refresh();
        fillTabs();
        page.refresh();
        chrome();
    }

    @Override public void removed() {
        super.removed();
        // The canvas's view is stored and the config saved before the revision is taken, so the
        // next init can compare against it.
        canvas.remember();
        QuestsConfig.save();
        // Remembered so init can tell whether the book changed while away.
        awayRevision = BookStats.revision();

        if (listening) {
            listening = false;
            QuestsState.BOOK_CHANGED.unregister(bookListener);
            QuestsState.PROGRESS_CHANGED.unregister(progressListener);
        }
    }

    // ---------------------------------------------------------------------------
    //  Input
    // ---------------------------------------------------------------------------

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search gets the first look at every key while there is a book, so an open result
        // list can take arrows and Enter.
        if (hadBook && search.keyPressed(keyCode)) return true;

        var focus = getFocused();
        boolean typing = focus instanceof EditBox b && b.isFocused();
        // 256 is GLFW Escape. In a focused text field, the first press clears the text and the
        // second press hands focus back to the canvas.
        if (keyCode == 256 && typing && focus instanceof EditBox box) {
            if (!box.getValue().isEmpty()) box.setValue("");
            else setFocused(hadBook ? canvas : null);
            return true;
        }
        // Escape closes an open quest page before it would close the screen.
        if (keyCode == 256 && page.isOpen()) {
            closeQuest();
            return true;
        }

        if (!typing && hadBook && QuestsState.available()) {
            if (QuestsClient.BOOK_KEY.matches(keyCode, scanCode)) {
                onClose();
                return true;
            }
            // Chapters that mirror advancement tabs close on the advancements key too.
            if (minecraft.options.keyAdvancements.matches(keyCode, scanCode)
                    && AdvancementChapters.is(shown())) {
                onClose();
                return true;
            }

            boolean inPage = page.isOpen() && page.holds(focus);

            // Backspace leaves a sub-tree.
            if (keyCode == 259 && !inPage && leaveTree()) return true;

            // Page Up / Page Down step through chapters; with Ctrl (Cmd on macOS), through groups.
            boolean ctrl = hasControlDown() || (modifiers & (Minecraft.ON_OSX ? 8 : 2)) != 0;
            if (keyCode == 266 || keyCode == 267) {
                // 267 is Page Down, which moves forward; 266 is Page Up, which moves back. The key
                // is consumed even when there is no neighbour in that direction.
                int direction = keyCode == 267 ? 1 : -1;
                var to = ctrl ? groups.neighbour(direction) : chapters.neighbour(direction);
                if (to != null) {
                    if (ctrl) pickGroup(to);
                    else pickChapter(to);
                }
                return true;
            }

            // Slash or Ctrl+F focus the search field.
            if (keyCode == 47 || (keyCode == 70 && ctrl)) {
                swallowChar = true;
                setFocused(search.field());
                return true;
            }

            // Tree keys go to the canvas, which says whether it used them.
            if (!inPage && treeKey(keyCode)) {
                if (canvas.key(keyCode, scanCode, modifiers)) return true;
            }
            // Outside the page, Tab never moves focus away from the tree.
            if (!inPage && keyCode == 258) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** The keys that the tree canvas may handle. */
    private static boolean treeKey(int keyCode) {
        return switch (keyCode) {
            case 32, 257, 258,          // space, enter, tab
                 262, 263, 264, 265,    // arrows
                 45, 61, 333, 334, 335, 268 -> true; // - =, numpad - + enter, home
            default -> false;
        };
    }

    @Override public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Any key release clears the flag. If no character arrived, the next real keystroke is
        // still typed.
        swallowChar = false;
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        // Only the single character that comes right after the focusing key press is dropped.
        if (swallowChar) {
            swallowChar = false;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The search and the chapter name are asked before the widgets.
        if (hadBook && search.mouseClicked(mouseX, mouseY, button)) return true;
        // The chapter name is not a widget, so clicks on it are checked by hand before the widgets
        // get them.
        if (hadBook && button == 0 && overTitle(mouseX, mouseY)) {
            about();
            return true;
        }

        boolean handled = super.mouseClicked(mouseX, mouseY, button);

        // A click anywhere on the search well focuses its field.
        if (hadBook && !handled && button == 0 && search.overWell(mouseX, mouseY)) {
            setFocused(search.field());
            handled = true;
        }

        var focus = getFocused();
        // After any click that leaves neither a text field nor the page focused, focus returns to
        // the canvas so keys keep reaching the tree.
        if (hadBook && !(focus instanceof EditBox)
                && !page.holds(focus)) {
            setFocused(canvas);
        }
        return handled;
    }

    /** A drag held by the canvas stays with it. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While the canvas holds a drag, it keeps it even when the cursor passes over tabs or the
        // page.
        if (canvas.dragging()) return canvas.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        // The canvas always hears the release, so a drag it holds ends even when another widget
        // took the release.
        return canvas.mouseReleased(mouseX, mouseY, button) || handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (hadBook && search.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** The cursor belongs to the tree only where the tree is visible and free. */
    private boolean pointerOnTree(int mouseX, int mouseY) {
        // A point counts as on the tree only when it is inside the canvas rect and no popup,
        // search or page covers it.
        return !Popups.any() && !search.contains(mouseX, mouseY)
                && inside.contains(mouseX, mouseY) && !page.isMouseOver(mouseX, mouseY);
    }

    // ---------------------------------------------------------------------------
    //  Rendering
    // ---------------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        var book = QuestsState.book();
        boolean has = book != null && hadBook;

        header(g, mouseX, mouseY, has ? book : null);

        boolean over = has && pointerOnTree(mouseX, mouseY);
        if (has && shownId != null) {
            // -9999 puts the cursor far off the canvas. Hover effects stay off while a popup, the
            // search, the page or the window frame is under the cursor.
            canvas.render(g, over ? mouseX : -9999, over ? mouseY : -9999, partialTick);
            page.render(g, mouseX, mouseY, partialTick);
        } else {
            nothing(g, book == null ? (minecraft.level == null ? "no_world" : "no_server") : "empty");
        }

        // The window and tabs come after the canvas: they lie across its edges.
        CanvasDraw.layer(g);
        WindowArt.window(g, window.x(), window.y(), window.w(), window.h(), 1);
        if (has) {
            groups.render(g, mouseX, mouseY, partialTick);
            chapters.render(g, mouseX, mouseY, partialTick);
            trees.render(g, mouseX, mouseY, partialTick);
        }

        strip(g, mouseX, mouseY, partialTick, has);

        // Overlays above everything, the window's own border included.
        if (has) {
            // The painter is told where the page begins, so it leaves the area under the page
            // clear.
            painter.clearRight(page.left());
            if (over && shownId != null) canvas.renderOver(g, mouseX, mouseY);
            search.renderList(g, mouseX, mouseY, width, window.bottom() - 4);
        }
    }

    private void header(GuiGraphics g, int mouseX, int mouseY, @Nullable QuestBook book) {
        var t = Theme.current();
        boolean van = t.isVanilla();
        int cx = width / 2;
        Component name = van ? getTitle() : Fonts.heading(getTitle());
        int titleY = roomy ? 7 : 3;
        var title = SlateDraw.truncate(name, width - 24);
        g.drawString(font, title, cx - font.width(title) / 2, titleY, van ? 0xFFFFFFFF : t.palette().text(), van);

        if (book == null) return;
        var stat = BookStats.book();
        // A book with no quests shows no progress bar.
        if (stat.total() <= 0) return;

        int bw = Math.min(182, width - 40);
        int bx = cx - bw / 2;
        int by = roomy ? 21 : 14;
        WindowArt.progress(g, bx, by, bw, bookFill.get(), stat.complete(), 1);

        // The count the bar shows on its left, and the rewards waiting on its right.
        int counted = Mth.clamp(Math.round(bookFill.get() * stat.total()), 0, stat.total());
        Component count = Component.translatable("slate_quests.rail.progress", counted, stat.total());
        int room = bx - 10;
        // Both side labels are drawn only when they fit in the margin left of the bar. The same
        // room value is used for the right-hand label as well.
        if (font.width(count) <= room) {
            g.drawString(font, count, bx - 6 - font.width(count), by - 2,
                    van ? 0xFFA0A0A0 : t.palette().textMuted(), van);
        }
        int waiting = stat.claimable();
        if (waiting > 0) {
            Component w = Component.translatable(waiting == 1 ? "slate_quests.rail.waiting.one"
                    : "slate_quests.rail.waiting", waiting);
            if (font.width(w) <= room) {
                g.drawString(font, w, bx + bw + 6, by - 2, van ? 0xFFFFAA00 : t.palette().warning(), van);
            }
        }
        // The hover band runs from 2 above the bar to 7 below its top, matching the label row.
        if (mouseX >= bx && mouseX < bx + bw && mouseY >= by - 2 && mouseY < by + 7) {
            SlateTooltips.request(List.of(Component.translatable("slate_quests.vanilla.book.progress",
                    stat.done(), stat.total(), Math.round(stat.fraction() * 100))), null);
        }
    }

    /** The name line, and the search field at its right. */
    private void strip(GuiGraphics g, int mouseX, int mouseY, float partialTick, boolean has) {
        var t = Theme.current();
        boolean van = t.isVanilla();
        var book = QuestsState.book();
        var c = has ? shown() : null;

        Component name = c == null ? Component.translatable("slate_quests.title") : QuestText.title(c);
        if (c != null && book != null && c.isSubtree()) {
            var top = Trees.top(book, c);
            if (top != c) name = Component.empty().append(QuestText.title(top)).append(" › ").append(name);
        }
        if (!van) name = Fonts.heading(name);

        int right = window.right() - 8;
        if (has) {
            search.renderField(g, mouseX, mouseY, partialTick);
            right = search.left() - 6;

            var stat = BookStats.of(c);
            if (c != null && stat.total() > 0) {
                String count = stat.done() + " / " + stat.total();
                int cw = font.width(count);
                // The done/total count is dropped when drawing it would leave less than 60 pixels
                // for the name.
                if (right - cw > window.x() + 60) {
                    g.drawString(font, count, right - cw, window.y() + 6,
                            stat.complete() ? (van ? 0xFF2E6B2E : t.palette().success()) : WindowArt.titleInkQuiet(), false);
                    right -= cw + 8;
                }
            }
        }
        var shownName = SlateDraw.truncate(name, right - window.x() - 8);
        int nameX = window.x() + 8;
        int nameW = font.width(shownName);
        int nameY = window.y() + 6;

        // The chapter's name opens its about page: it looks like a plain label until
        // hovered, then fades to the accent colour and gains an underline.
        boolean link = hasAbout(c);
        titleLeft = nameX - 2;
        // With no about page, the right edge equals the left edge, so overTitle is never true and
        // the name is not clickable.
        titleRight = link ? nameX + nameW + 2 : titleLeft;
        boolean hot = link && overTitle(mouseX, mouseY) && !Popups.any();
        titleHover.set(hot);
        float lit = titleHover.get();
        g.drawString(font, shownName, nameX, nameY,
                Colors.lerp(WindowArt.titleInk(), van ? 0xFF000000 : t.accent(), lit), false);
        // Below 0.02 the underline would be nearly invisible, so it is not drawn at all.
        if (lit > 0.02f) {
            g.fill(nameX, nameY + 9, nameX + nameW, nameY + 10,
                    Colors.withAlpha(van ? 0xFF000000 : t.accent(), Math.round(192 * lit)));
        }
        // This restarts the hover timer on every change between on and off, so the tooltip needs
        // 350 ms of continuous hover.
        if (hot != titleHot) {
            titleHot = hot;
            titleHotSinceMs = Clock.nowMs();
        }
        if (hot && Clock.nowMs() - titleHotSinceMs > 350) {
            SlateTooltips.requestAt(List.of(Component.translatable("slate_quests.tabs.about")),
                    nameX, window.y() + 20);
        }

        if (c != null && !c.readOnly && !c.subtitle.isBlank()) {
            int from = nameX + nameW + 10;
            int room = right - from;
            // The subtitle is shown only when at least 60 pixels remain after the name and count.
            if (room >= 60) {
                g.drawString(font, SlateDraw.truncate(QuestText.text(c.subtitle), room), from, nameY,
                        van ? 0xFF7F7F7F : t.palette().textDim(), false);
            }
        }
    }

    /** Whether the cursor is on the chapter name, over what {@link #strip} let it occupy. */
    private boolean overTitle(double mouseX, double mouseY) {
        return mouseX >= titleLeft && mouseX < titleRight
                && mouseY >= window.y() + 3 && mouseY < window.y() + 17;
    }

    /** A state with nothing to draw: the prompt where a canvas would usually be. */
    private void nothing(GuiGraphics g, String state) {
        var t = Theme.current();
        boolean van = t.isVanilla();
        g.fill(inside.x(), inside.y(), inside.right(), inside.bottom(), van ? 0xFF000000 : t.panel(t.palette().bg()));

        Component title = Component.translatable("slate_quests.state." + state + ".title");
        var lines = font.split(Component.translatable("slate_quests.state." + state + ".body"), Mth.clamp(inside.w() - 24, 60, 280));
        // This centres the title (13 high) plus the body lines (10 each) as one block around the
        // middle of the canvas.
        int y = inside.centerY() - (13 + lines.size() * 10) / 2;
        SlateDraw.textCentered(g, van ? title : Fonts.heading(title), inside.centerX(), y, van ? 0xFFFFFFFF : t.palette().text(), van);
        y += 13;
        for (var line : lines) {
            // Body lines that would run past the bottom are dropped rather than overflowing the
            // canvas.
            if (y + 9 > inside.bottom() - 2) break;
            g.drawString(font, line, inside.centerX() - font.width(line) / 2, y, van ? 0xFFA0A0A0 : t.palette().textMuted(), van);
            y += 10;
        }
        // The closing label is drawn only when it leaves at least 6 pixels of gap below the last
        // body line.
        if (inside.bottom() - 9 > y + 6) {
            SlateDraw.textCentered(g, Component.translatable("advancements.sad_label"), inside.centerX(),
                    inside.bottom() - 9, van ? 0xFFFFFFFF : t.palette().textDim(), van);
        }
    }

    private record Group(String id, Component title, String icon, List<Chapter> chapters) {}
}
