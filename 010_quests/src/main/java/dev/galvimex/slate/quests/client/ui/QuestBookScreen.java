package dev.galvimex.slate.quests.client.ui;

import com.mojang.blaze3d.platform.InputConstants;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.text.RichText;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.client.view.SlateQuestPainter;
import dev.galvimex.slate.quests.client.view.TreeFilter;
import dev.galvimex.slate.quests.client.view.TreeView;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public class QuestBookScreen extends SlateScreen implements QuestSheet.Host, RichText.Host {

    /** Veil between views: it comes up quickly and lifts more slowly. */
    private static final int VEIL_IN_MS = 110;
    private static final int VEIL_OUT_MS = 260;

    /** Below this screen width the header buttons start out without their labels. */
    private static final int NARROW = 560;

    /** Builds the tree for a layout, so screens with other wiring can reuse the whole chrome. */
    @FunctionalInterface
    public interface TreeFactory {
        TreeView create(QuestBookScreen host);
    }

    /** Where a chapter opens and which gateways have to be unfolded along the way. */
    private record Landing(Chapter chapter, List<String> ways) {}

    private TreeView tree;
    private final TreeFactory factory;
    /** Every layout this instance has built, so a switch can flick back without rebuilding. */
    private final Map<Layout, TreeView> trees = new EnumMap<>(Layout.class);
    private final ChapterRail rail = new ChapterRail(this::pickChapter);
    private final TreeTabs tabs = new TreeTabs(this::pickTree, this::toggleIntro);
    private final QuestSheet sheet = new QuestSheet(this);
    private final SearchBox search = new SearchBox(this::goTo);
    private final ChapterIntro intro = new ChapterIntro();

    /** Which top chapter's page is open, with the quest chapter actually being shown over it. */
    @Nullable private String topId;
    @Nullable private String shownId;
    @Nullable private String pendingQuest;
    private boolean shownOnce;
    private boolean hadBook;
    /** The on-screen rect of the tree's viewport. */
    private Rect treeRect = new Rect(0, 0, 0, 0);

    /** The panel in the side column right now, or null while the column shows the quest sheet. */
    @Nullable private BookExtensions.SidePanel sidePanel;
    private Rect sideRect = new Rect(0, 0, 0, 0);

    /** 1 when the panel sits in place, 0 while it is still off the right edge. */
    private final Anim sideIn = new Anim(1f, 240, Ease.OUT_CUBIC);
    /** Widgets a panel built and we added, so we know where it ends and who keys reach. */
    private final List<AbstractWidget> sideWidgets = new ArrayList<>();

    @Nullable private SlateButton claimAll;
    @Nullable private SlateButton filterButton;
    @Nullable private ViewSwitch viewSwitch;

    /** The tree the veil is dimming toward; null while no switch is in flight. */
    @Nullable private TreeView switchingTo;
    /** One dark veil over the whole window while the tree is swapped underneath it. */
    private final Anim veil = new Anim(0f, VEIL_IN_MS, Ease.OUT_CUBIC);

    private final Runnable bookListener = this::onBookChanged;
    private final Consumer<java.util.List<String>> progressListener = this::onProgressChanged;
    private boolean listening;

    /** Called once at the end of the next build. */
    @Nullable private java.util.function.Consumer<QuestBookScreen> onReady;

    public QuestBookScreen(@Nullable Screen parent) {
        this(parent, screen -> new QuestCanvas(0, 0, 10, 10, new SlateQuestPainter()));
    }

    public QuestBookScreen(@Nullable Screen parent, TreeFactory factory) {
        super(net.minecraft.network.chat.Component.translatable("slate_quests.title"), parent);
        BookStats.revision();
        this.factory = factory;
        this.tree = wire(factory.create(this));
        // The first tree is registered under its own layout, so switching back to it later reuses
        // this instance.
        trees.put(layout(), this.tree);
        this.intro.host(this);
        QuestsClient.Target target = QuestsClient.takeTarget();
        QuestBook book = QuestsState.book();
        // An explicit target chapter wins over the last chapter remembered in the config. A
        // chapter the book does not know is replaced by firstChapter().
        String chapter = target != null && target.chapter() != null ? target.chapter() : QuestsConfig.get().lastChapter;
        if (book != null && book.chapter(chapter) == null) {
            chapter = firstChapter(book);
        }
        choose(chapter);
        if (target != null && target.quest() != null) {
            pendingQuest = target.quest();
        }
    }

    /** Hooks tree activation (open, enter, context menu) into the screen. */
    private TreeView wire(TreeView made) {
        made.onOpen(key -> {
            if (key == null) closeQuest();
            else openQuest(key);
        });
        made.onEnter(this::enterTree);
        made.onContext(this::context);
        return made;
    }

    /**
     * This picks the first top chapter that BookStats reports open, falls back to the first top
     * chapter, and returns null for a book without top chapters.
     */
    private static @Nullable String firstChapter(QuestBook book) {
        for (Chapter c : book.topChapters()) if (BookStats.open(c)) return c.id;
        List<Chapter> top = book.topChapters();
        return top.isEmpty() ? null : top.get(0).id;
    }

    @Override
    public net.minecraft.network.chat.Component getTitle() {
        QuestBook book = QuestsState.book();
        return book == null ? super.getTitle() : QuestText.title(book);
    }

    /** The world keeps running while the book is open. */
    public boolean isPauseScreen() {
        return false;
    }

    public TreeView tree() {
        return tree;
    }

    /** The live canvas for canvas-specific reads, or null on a structured tree. */
    public @Nullable QuestCanvas canvas() {
        return tree instanceof QuestCanvas c ? c : null;
    }

    public @Nullable Chapter shown() {
        QuestBook book = QuestsState.book();
        return book == null ? null : book.chapter(shownId);
    }

    public ChapterRail rail() {
        return rail;
    }

    public TreeTabs tabs() {
        return tabs;
    }

    public QuestSheet sheet() {
        return sheet;
    }

    /** Re-lays the whole screen. */
    public void rebuild() {
        rebuildWidgets();
    }

    public @Nullable Screen parentScreen() {
        return parent;
    }

    /**
     * Shows a quest if it is known, or else a chapter other than the shown one. Does nothing before the book
     * has been built.
     */
    public void show(@Nullable String chapterId, @Nullable String questKey) {
        // Before the first build, shownId and the tree are not laid out yet, so requests are
        // ignored rather than queued.
        if (!hadBook || minecraft == null) return;
        if (questKey != null && QuestsState.entry(questKey) != null) goTo(questKey);
        else if (chapterId != null && !chapterId.equals(shownId)) showChapter(chapterId);
    }

    /**
     * Swaps the side column. Extensions call this with a page of their own; passing null puts the quest sheet
     * back. The panel being replaced is told that it closed.
     */
    public void sidePanel(@Nullable BookExtensions.SidePanel panel) {
        // The same panel again is a no-op, so its closed() is not called while it stays.
        if (sidePanel == panel) return;
        if (sidePanel != null) sidePanel.closed();
        sidePanel = panel;
        if (panel != null) {
            closeQuest(); // the panel and the sheet share the column
            // Snapping to 0 before setting 1 restarts the slide even if the previous panel had
            // finished.
            sideIn.snap(0f);
            sideIn.set(1f); // the panel slides in
        }
        // Before init there are no widgets to lay out; build() picks the panel up later.
        if (minecraft != null) rebuildWidgets();
    }

    public @Nullable BookExtensions.SidePanel sidePanel() {
        return sidePanel;
    }

    /** How far the column has slid off the right edge, in pixels - everything overlapping it moves by this much. */
    public int sidePanelOffset() {
        // Worked example: a 200 px panel halfway in (sideIn 0.5) is offset by round(0.5 * 206) =
        // 103 px. The extra 6 px carries the plate's shadow off screen as well.
        return sidePanel == null ? 0 : Math.round((1f - sideIn.get()) * (sideRect.w() + 6));
    }

    /** Whether subtrees open inline in the tree (never while a side panel is open). */
    private boolean inPlace() {
        return tree.opensInline() && sidePanel == null;
    }

    /**
     * Where a chapter actually opens: itself, or the tree hosting it when inline gateways lead down to it. The
     * ways are the gateways that have to be unfolded to reach it.
     */
    private Landing landing(QuestBook book, Chapter chapter) {
        if (!inPlace()) return new Landing(chapter, List.of());
        List<String> ways = Trees.waysIn(book, chapter);
        return ways.isEmpty() ? new Landing(chapter, ways) : new Landing(Trees.host(book, chapter), ways);
    }

    /** Records the given gateways as open in the client config. */
    private static void keepOpen(List<String> ways) {
        java.util.List<String> kept = QuestsConfig.get().openTrees;
        // This mutates the config list itself and skips keys already present, so repeated landings
        // never add duplicates. The list is persisted by QuestsConfig.save() in removed().
        for (String way : ways) if (!kept.contains(way)) kept.add(way);
    }

    /** The gateways to unfold to reach a quest's chapter, or none when inline is off or the quest is unknown. */
    private List<String> waysTo(QuestBook book, @Nullable String questKey) {
        BookIndex.Entry e = QuestsState.entry(questKey);
        return e == null || !inPlace() ? List.of() : Trees.waysIn(book, e.chapter());
    }

    /** Inline ramification: the quest's tree is an inlineable subtree and inline opening is on. */
    @Override
    public boolean opensInPlace(String questKey) {
        BookIndex.Entry e = QuestsState.entry(questKey);
        return e != null && e.quest().isInline() && inPlace();
    }

    @Override
    public boolean unfolded(String questKey) {
        return tree.unfolded(questKey);
    }

    /** Folds or unfolds an inline gateway. */
    @Override
    public void unfold(String questKey, boolean open) {
        if (!opensInPlace(questKey)) return;
        tree.unfold(questKey, open);
        if (open) tree.reveal(questKey); // bring the opened gateway into view
    }

    /** Sets the shown chapter and its top chapter, or clears both when the chapter is unknown. */
    private void choose(@Nullable String chapterId) {
        QuestBook book = QuestsState.book();
        Chapter c = book == null ? null : book.chapter(chapterId);
        if (c == null) {
            shownId = null;
            topId = null;
            return;
        }
        shownId = c.id;
        topId = Trees.top(book, c).id;
    }

    protected void build() {
        // build() runs again on every rebuild. The flag keeps the listeners registered once and
        // pairs them with the unregister in removed().
        if (!listening) {
            listening = true;
            QuestsState.BOOK_CHANGED.register(bookListener);
            QuestsState.PROGRESS_CHANGED.register(progressListener);
        }
        QuestBook book = QuestsState.book();
        hadBook = book != null;
        claimAll = null;
        filterButton = null;
        sideWidgets.clear();
        // Without a book only the empty-state note renders, so no header actions, tree or sheet
        // are added.
        if (book == null) return;

        Rect r = contentRect();

        // Header actions: claim all, filter, search, keys help and settings.
        boolean narrow = width < NARROW;
        claimAll = addHeaderAction(new SlateButton(0, 0, narrow ? 44 : 90, 20,
                net.minecraft.network.chat.Component.translatable("slate_quests.claim_all"), this::claimEverything)
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.STAR_FILLED));
        filterButton = addHeaderAction(new SlateButton(0, 0, narrow ? 20 : 86, 20, Component.empty(), this::filterMenu)
                .variant(SlateButton.Variant.SECONDARY).icon(Icon.FILTER));
        SlateSearchField field = addHeaderAction(search.field(width >= 620 ? 132 : narrow ? 76 : 104));
        slashFocusTarget = field;
        addHeaderAction(new SlateIconButton(0, 0, 20, Icon.KEYBOARD,
                Component.empty(), () -> {}).tip(keysHelp()));
        if (QuestsUi.hasSettings()) {
            addHeaderAction(new SlateIconButton(0, 0, 20, Icon.SETTINGS,
                    net.minecraft.network.chat.Component.translatable("slate_quests.settings.open_from_book"), () -> QuestsUi.openSettings(this)));
        }
        BookExtensions.each(ext -> ext.header(this, button -> addHeaderAction(button)));
        viewSwitch = null;
        if (bothViews()) {
            // When the switcher would not fit with its labels, the other header actions drop theirs first.
            int titleEnd = headerTitleX() + font.width(Fonts.heading(getTitle())) + 12;
            // The labels are dropped only when the screen was wide; in narrow mode the buttons
            // already use their narrow widths.
            if (!narrow && headerActionsLeft() - 4 - titleEnd < ViewSwitch.width(true)) {
                claimAll.setWidth(44);
                filterButton.setWidth(20);
                field.setWidth(76);
                reflowHeaderActions();
            }
            int room = headerActionsLeft() - 4 - titleEnd;
            viewSwitch = addHeaderAction(new ViewSwitch(layout() == Layout.OVERHAUL,
                    room >= ViewSwitch.width(true), this::switchView));
            // While a side panel is open the switcher is marked busy, with a tooltip explaining why.
            viewSwitch.busy(sidePanel != null ? Component.translatable("slate_quests.view.busy") : null);
        }

        int railW = ChapterRail.widthFor(width);
        rail.place(r.x(), r.y(), railW, r.h());
        int tx = r.x() + railW + 6;
        int tw = r.right() - tx;
        tabs.place(tx, r.y(), tw);
        // 22 px at the top of the content area is left for the tab strip, matching the strip drawn
        // by frame().
        treeRect = new Rect(tx, r.y() + 22, tw, r.h() - 22);
        tree.place(treeRect.x(), treeRect.y(), treeRect.w(), treeRect.h());
        sheet.place(treeRect);
        intro.place(treeRect);

        BookExtensions.SidePanel panel = sidePanel;
        if (panel != null) {
            // The panel gets the width it asks for, capped so the tree keeps 40 px (but never below 120).
            int pw = Math.min(panel.width(treeRect.w()), Math.max(120, treeRect.w() - 40));
            sideRect = new Rect(treeRect.right() - pw, treeRect.y(), pw, treeRect.h());
            // The intro is re-placed beside the panel so the panel does not cover it.
            intro.place(new Rect(treeRect.x(), treeRect.y(), treeRect.w() - pw, treeRect.h())); // the intro stays beside the panel
            try {
                // Widgets a panel builds are added both to the screen and to sideWidgets. Key and
                // focus routing tell panel widgets apart by membership in that list.
                panel.build(this, sideRect.inset(8, 8), w -> {
                    sideWidgets.add(w);
                    add(w);
                });
            } catch (Exception e) {
                // A panel that fails to build costs only itself, not the book.
                SlateQuests.LOGGER.error("[Slate Quests] a side panel of the quest book could not be built", e);
            }
        } else {
            sideRect = new Rect(0, 0, 0, 0);
            add(sheet);
        }
        add(rail);
        add(tabs);
        add(tree.widget());

        if (!shownOnce) {
            shownOnce = true;
            rail.refresh();
            Chapter asked = book.chapter(shownId);
            if (asked != null) {
                Landing at = landing(book, asked);
                Chapter c = at.chapter();
                keepOpen(at.ways());
                keepOpen(waysTo(book, pendingQuest));
                choose(c.id);
                QuestsConfig.get().lastChapter = c.id;
                rail.select(topId);
                // Subtrees that open inline need no tabs of their own.
                tabs.inlineTabs(!inPlace());
                tabs.show(book.chapter(topId), shownId);
                if (pendingQuest == null) intro.arrive(c);
                else intro.dismiss(); // a requested quest replaces the chapter intro
                // The tree's cover is set before show(), so the camera lands with room left for
                // the sheet that opens right after.
                if (pendingQuest != null && sidePanel == null) tree.cover(0, 0, sheet.openWidth(), 0); // land clear of the sheet
                else recover();
                tree.show(c, TreeView.Travel.ENTRANCE, null);
                // Land on the deepest gateway leading to the chapter.
                if (pendingQuest == null && !at.ways().isEmpty()) tree.focus(at.ways().get(at.ways().size() - 1));
                BookExtensions.each(ext -> ext.chapterShown(this, c));
            }
            if (pendingQuest != null) {
                String key = pendingQuest;
                // The request is cleared before focusing, so a rebuild triggered by openQuest
                // cannot land on the same quest again.
                pendingQuest = null;
                if (tree.focus(key)) openQuest(key);
                else recover();
            }
        } else {
            // A rebuild (resize, side panel, view change): keep the same chapter and selection.
            tabs.inlineTabs(!inPlace());
            Chapter now = book.chapter(shownId);
            // A rebuild can change inPlace() when a side panel opens or closes, so the landing
            // tree is checked again.
            if (now != null && landing(book, now).chapter() != now) {
                // The shown chapter now lands in another tree: go there.
                present(now.id, TreeView.Travel.ENTRANCE, null, false);
            } else {
                tabs.refresh();
                recover();
            }
        }
        chrome();
        if (onReady != null) {
            // The callback is cleared before it runs, so a callback that rebuilds the screen does
            // not fire a second time.
            java.util.function.Consumer<QuestBookScreen> ready = onReady;
            onReady = null;
            ready.accept(this);
        }
    }

    /** Registers a callback that runs once at the end of the next build. */
    QuestBookScreen onReady(java.util.function.Consumer<QuestBookScreen> then) {
        onReady = then;
        return this;
    }

    /** Dismisses the intro and gives its room back to the tree. */
    void hideIntro() {
        intro.dismiss();
        recover();
    }

    /** Focuses the search field and fills it with the given query. */
    void demoSearch(String query) {
        if (slashFocusTarget == null) return;
        setFocused(slashFocusTarget);
        slashFocusTarget.setFocused(true);
        slashFocusTarget.setValue(query);
    }

    /** Applies a filter to the tree and updates the header buttons. */
    public void filter(TreeFilter f) {
        tree.filter(f);
        chrome();
    }

    private int covered() {
        return sidePanel != null ? sideRect.w() : sheet.cover();
    }

    /** Tells the tree how much of it the sheet or side panel and the intro cover. */
    private void recover() {
        tree.cover(0, 0, covered(), intro.cover());
    }

    private java.util.List<Component> keysHelp() {
        java.util.List<Component> out = new ArrayList<>();
        out.add(Fonts.heading(Component.translatable("slate_quests.keys.title")));
        for (String k : new String[] { "drag", "wheel", "space", "tab", "enter", "twice", "fold", "back", "page", "slash" })
            out.add(Component.translatable("slate_quests.keys." + k));
        if (bothViews()) out.add(Component.translatable("slate_quests.keys.view"));
        out.add(Component.translatable("slate_quests.keys.esc"));
        return out;
    }

    /** Updates the claim-all and filter buttons: labels, state and tooltips. */
    private void chrome() {
        int waiting = BookStats.book().claimable();
        if (claimAll != null) {
            // 60 separates the narrow widths (44 claim, 20 filter) from the labelled ones (90,
            // 86).
            boolean narrow = claimAll.getWidth() < 60;
            claimAll.active = waiting > 0;
            // Worked example: 150 claimable rewards show as "99+"; 7 shows as "7".
            String count = waiting > 99 ? "99+" : String.valueOf(waiting);
            claimAll.setMessage(narrow ? Component.literal(waiting > 0 ? count : "")
                    : waiting > 0 ? Component.translatable("slate_quests.claim_all.count", count)
                    : Component.translatable("slate_quests.claim_all"));
            // Narrow, the button is an icon, so the tooltip also carries the label.
            Component what = waiting > 1
                    ? Component.translatable("slate_quests.claim_all.tip.count", waiting)
                    : Component.translatable(waiting == 1 ? "slate_quests.claim_all.tip" : "slate_quests.claim_all.none");
            claimAll.tip(narrow ? List.of(Fonts.heading(Component.translatable("slate_quests.claim_all")), what) : List.of(what));
        }
        if (filterButton != null) {
            boolean narrow = filterButton.getWidth() < 60;
            Component shows = Component.translatable("slate_quests.filter." + tree.filter().key());
            filterButton.setMessage(narrow ? Component.empty() : shows);
            // An active filter turns the button primary, so it is not forgotten.
            filterButton.variant(tree.filter() == TreeFilter.ALL
                    ? SlateButton.Variant.SECONDARY : SlateButton.Variant.PRIMARY);
            filterButton.tip(narrow
                    ? List.of(Fonts.heading(shows), Component.translatable("slate_quests.filter.tip")) : List.of(Component.translatable("slate_quests.filter.tip")));
        }
    }

    private Layout layout() {
        return tree instanceof QuestCanvas ? Layout.CUSTOM : Layout.OVERHAUL;
    }

    private static boolean bothViews() {
        Set<Layout> available = MenuSlots.available("slate_quests:book");
        return available.contains(Layout.CUSTOM) && available.contains(Layout.OVERHAUL);
    }

    /**
     * Switches between the canvas and the structured view. The veil comes up first; the tree is swapped in
     * render once it covers the window. Does nothing without both views or while a side panel is open.
     */
    public void switchView() {
        if (minecraft == null || !hadBook || !bothViews() || sidePanel != null) return;
        // Switching again while the veil is rising cancels: the old tree stays and the veil lifts.
        if (switchingTo != null) {
            switchingTo = null;
            veil.set(0f, VEIL_OUT_MS);
            // Cancelling restores the override for the layout still shown; it is stored as null
            // when that layout matches the global one.
            MenuSlots.setLayoutOverride("slate_quests:book", layout() == MenuSlots.globalLayout() ? null : layout());
            if (viewSwitch != null) viewSwitch.lean(layout() == Layout.OVERHAUL);
            SlateSounds.tick();
            return;
        }
        Layout to = layout() == Layout.CUSTOM ? Layout.OVERHAUL : Layout.CUSTOM;
        // Only an override that differs from the global layout is stored.
        MenuSlots.setLayoutOverride("slate_quests:book", to == MenuSlots.globalLayout() ? null : to);
        TreeView next = trees.get(to);
        if (next == null) {
            // No tree for that layout yet: ask the slot for a screen of that layout and borrow its factory.
            Chapter here = shown();
            QuestsClient.target(here == null ? null : here.id, sheet.key());
            var made = MenuSlots.create("slate_quests:book", this);
            // This clears the target that create() may have left unread, so a later book open does
            // not pick it up.
            QuestsClient.takeTarget(); // leftovers must not eat the next open
            // The borrowed screen is used only for its factory. The new tree is built with this
            // screen as its host, and the other screen is dropped.
            if (!(made instanceof QuestBookScreen other) || other.layout() != to) {
                // The slot gave another kind of screen: hand over to it with the same target.
                if (made != null) {
                    // The target is set again here because the takeTarget above cleared it, and
                    // the handed-over screen gets the same chapter and quest.
                    QuestsClient.target(here == null ? null : here.id, sheet.key());
                    minecraft.setScreen(made);
                }
                return;
            }
            next = wire(other.factory.create(this));
            trees.put(to, next);
        }
        SlateSounds.tick();
        switchingTo = next;
        if (viewSwitch != null) viewSwitch.lean(to == Layout.OVERHAUL);
        veil.set(1f, VEIL_IN_MS);
    }

    /** Swaps in another tree, keeping the chapter, the open quest and the filter. */
    private void change(TreeView next) {
        QuestBook book = QuestsState.book();
        TreeView old = tree;
        String open = sheet.key();
        String was = shownId;
        old.remember();

        // The filter is copied before the field changes, while old is still reachable, so the new
        // view keeps it.
        next.filter(old.filter()); // the filter carries over to the new view
        tree = next;

        // The new tree may open subtrees inline or not, so the landing is worked out again; an open quest
        // decides the chapter over the shown one.
        BookIndex.Entry e = QuestsState.entry(open);
        // A quest open in the sheet decides the chapter, so the quest stays reachable in the new
        // tree.
        Chapter asked = book == null ? null : e != null ? e.chapter() : book.chapter(shownId);
        Landing at = asked == null ? null : landing(book, asked);
        if (at != null) {
            keepOpen(at.ways());
            choose(at.chapter().id);
            QuestsConfig.get().lastChapter = at.chapter().id;
        }
        // The rebuild places and adds the new tree's widget. The rail, tabs and tree calls below
        // must follow it.
        rebuildWidgets();
        if (at == null) return;
        Chapter c = at.chapter();
        rail.select(topId);
        tabs.show(book.chapter(topId), shownId);
        // Only a different chapter changes the intro.
        if (!c.id.equals(was)) {
            if (sheet.isOpen()) intro.dismiss();
            else intro.arrive(c);
        }
        recover();
        tree.show(c, TreeView.Travel.ENTRANCE, null);
        if (e != null) {
            if (tree.focus(open)) tree.reveal(open);
        } else if (!at.ways().isEmpty()) {
            tree.focus(at.ways().get(at.ways().size() - 1));
        }
        chrome();
        BookExtensions.each(x -> x.chapterShown(this, c));
    }

    /** Goes to a chapter, however it was asked for: rail, tabs, a way down or a way out. */
    public void showChapter(String chapterId, TreeView.Travel how, @Nullable String through) {
        present(chapterId, how, through, false);
    }

    public void showChapter(String chapterId) {
        showChapter(chapterId, TreeView.Travel.ENTRANCE, null);
    }

    /**
     * Shows a chapter. {@code through} is the quest the travel aims at; when it lies in another tree, the
     * gateways leading to it are kept open too. With {@code keepSheet} the open quest stays open.
     */
    private void present(String chapterId, TreeView.Travel how, @Nullable String through, boolean keepSheet) {
        QuestBook book = QuestsState.book();
        Chapter asked = book == null ? null : book.chapter(chapterId);
        if (asked == null) return;
        Landing at = landing(book, asked);
        Chapter c = at.chapter();
        keepOpen(at.ways());
        keepOpen(waysTo(book, through));
        String way = at.ways().isEmpty() ? null : at.ways().get(at.ways().size() - 1);

        // The chapter opens inline in the tree already shown: unfold the gateways and focus the deepest one.
        if (way != null && c.id.equals(shownId) && !tree.travelling() && tree.chapter() == c) {
            if (!keepSheet) closeQuest();
            for (String w : at.ways()) tree.unfold(w, true);
            tree.focus(way);
            return;
        }

        choose(c.id);
        QuestsConfig.get().lastChapter = c.id;
        if (!keepSheet) closeQuest();
        rail.select(topId);
        tabs.inlineTabs(!inPlace());
        tabs.show(book.chapter(topId), shownId);
        // With a kept open quest the intro stays out of the way.
        if (keepSheet && sheet.isOpen()) intro.dismiss();
        else intro.arrive(c);
        recover();
        tree.show(c, how, through);
        // With a kept sheet, focus is left where it was so the open quest keeps its place.
        if (way != null && !keepSheet) tree.focus(way);
        chrome();
        BookExtensions.each(e -> e.chapterShown(this, c));
    }

    private void pickChapter(Chapter c) {
        showChapter(c.id, TreeView.Travel.ENTRANCE, null);
    }

    /** A tab was picked: travel into or out of the tree when one leads to the other. */
    private void pickTree(Chapter c) {
        QuestBook book = QuestsState.book();
        Chapter from = shown();
        if (book == null || from == null || from == c) return;

        // The picked tree lies below the shown one: go in through its gateway.
        String down = Trees.wayDown(book, from, c);
        if (down != null) {
            showChapter(c.id, TreeView.Travel.INTO, nearest(book, c, from, down));
            return;
        }

        // The picked tree lies above: go back out through the gateway; otherwise just show it.
        String up = Trees.wayDown(book, c, from);
        showChapter(c.id, up != null ? TreeView.Travel.OUT : TreeView.Travel.ENTRANCE,
                up == null ? null : nearest(book, from, c, up));
    }

    /**
     * The gateway to aim at between two trees: the one in {@code below}'s parent when that parent is inlined
     * into {@code above}, else {@code otherwise}.
     */
    private String nearest(QuestBook book, Chapter below, Chapter above, String otherwise) {
        Chapter parent = book.chapter(below.parent);
        // The inner gateway is used only when the parent is inlined into the other tree itself.
        // Otherwise the caller's gateway is aimed at.
        if (!inPlace() || parent == null || parent == above || Trees.host(book, parent) != above) return otherwise;
        String way = Trees.gateway(parent, below);
        return way == null ? otherwise : way;
    }

    /** Enters a gateway quest's subtree: unfolds it inline, or travels into it if it is open. */
    @Override
    public void enterTree(String questKey) {
        QuestBook book = QuestsState.book();
        BookIndex.Entry e = QuestsState.entry(questKey);
        // Only a gateway quest whose subtree chapter exists can be entered.
        Chapter sub = book == null || e == null || !e.quest().isGateway() ? null : book.chapter(e.quest().subtree);
        if (sub == null) return;
        if (opensInPlace(questKey)) {
            unfold(questKey, true);
            return;
        }
        // Non-inline subtrees that BookStats does not report open are not entered.
        if (!BookStats.open(sub)) return;
        showChapter(sub.id,
                landing(book, e.chapter()).chapter().id.equals(shownId) ? TreeView.Travel.INTO : TreeView.Travel.ENTRANCE,
                questKey);
    }

    /** Goes from a subtree back up to its parent chapter, arriving at the gateway that leads down here. */
    public boolean leaveTree() {
        QuestBook book = QuestsState.book();
        Chapter c = shown();
        // Only subtrees have a parent to go back to. Returning false lets Backspace fall through
        // to other handlers.
        if (book == null || c == null || !c.isSubtree()) return false;
        Chapter parent = book.chapter(c.parent);
        if (parent == null) return false;
        String through = Trees.gateway(parent, c);
        showChapter(parent.id, through != null ? TreeView.Travel.OUT : TreeView.Travel.ENTRANCE, through);
        return true;
    }

    /** Travels to a quest and opens it; hidden quests are not reached. */
    @Override
    public void goTo(String questKey) {
        QuestBook book = QuestsState.book();
        BookIndex.Entry e = QuestsState.entry(questKey);
        if (book == null || e == null || QuestsState.status(questKey) == Rules.Status.HIDDEN) return;
        search.close();
        setFocused(tree.widget());
        Landing at = landing(book, e.chapter());
        keepOpen(at.ways());
        // A travel in progress is restarted, so the quest is not searched for in a tree that is
        // still moving.
        if (!at.chapter().id.equals(shownId) || tree.travelling()) {
            showChapter(at.chapter().id, TreeView.Travel.ENTRANCE, null);
        }
        intro.dismiss();
        // The tree's cover is set to the sheet width before focusing, so the quest lands clear of
        // the sheet about to open.
        if (sidePanel == null) tree.cover(0, 0, sheet.openWidth(), 0); // land clear of the sheet about to open
        if (tree.focus(questKey)) openQuest(questKey);
        else if (!at.ways().isEmpty()) {
            // Focus the deepest gateway that can be focused, then open the quest.
            for (int i = at.ways().size() - 1; i >= 0 && !tree.focus(at.ways().get(i)); i--) {}
            openQuest(questKey);
        } else recover();
    }

    /** Opens the detail sheet (no-op for an unknown quest). */
    public void openQuest(String questKey) {
        if (QuestsState.entry(questKey) == null) return;
        tree.select(questKey);
        intro.dismiss();
        // With a side panel open the sheet has no column, so the quest is only selected.
        if (sidePanel != null) {
            recover();
            return;
        }
        sheet.show(questKey);
        recover();
        tree.reveal(questKey);
    }

    public void closeQuest() {
        if (!sheet.isOpen()) return;
        sheet.close();
        recover();
        // Focus moves back to the tree only if it was inside the closing sheet.
        if (sheet.holds(getFocused())) setFocused(tree.widget());
    }

    @Override
    public void closeSheet() {
        closeQuest();
    }

    /** Shows or hides the chapter intro. */
    private void toggleIntro() {
        intro.toggle(shown());
        recover();
    }

    @Override
    public void quest(String key) {
        goTo(key);
    }

    @Override
    public void url(String url) {
        sheet.url(url);
    }

    private void claimEverything() {
        QuestActions.claimAllAsking((waiting, result) -> {
            if (result.ok()) {
                SlateToasts.show(Component.translatable("slate_quests.claim_all.done"),
                        Component.translatable(waiting == 1 ? "slate_quests.claim_all.done.one"
                                : "slate_quests.claim_all.done.many", waiting),
                        Icon.STAR_FILLED);
            } else {
                SlateToasts.show(Component.translatable("slate_quests.result.failed"), QuestActions.describe(result), Icon.WARNING);
            }
        });
    }

    private void filterMenu() {
        if (filterButton == null) return;
        int w = Math.max(120, filterButton.getWidth());
        // The x position is clamped so a popup at least 120 px wide stays 4 px inside the right
        // edge.
        Popups.open(new MenuPopup(Math.min(filterButton.getX(), width - w - 4), filterButton.getY() + filterButton.getHeight() + 2,
                filterItems(), w));
    }

    /** The filter entries, each with its count for the shown chapter. */
    private java.util.List<MenuPopup.Item> filterItems() {
        BookStats.Stat stat = BookStats.of(shown());
        Chapter c = shown();
        // With no shown chapter all counts come out as zero for ALL.
        int all = c == null ? 0 : c.quests.size();
        java.util.List<MenuPopup.Item> items = new ArrayList<>();
        for (TreeFilter f : TreeFilter.values()) {
            int n = switch (f) {
                case ALL -> all;
                case TODO -> stat.open();
                case REWARDS -> stat.claimable();
                case DONE -> stat.done();
            };
            items.add(MenuPopup.Item.checked(
                    Component.translatable("slate_quests.filter." + f.key() + ".count", n),
                    tree.filter() == f, () -> {
                        tree.filter(f);
                        chrome();
                    }));
        }
        return items;
    }

    /** Right-click over a quest (or empty space): the actions that apply to that quest's current state. */
    private boolean context(@Nullable String questKey, double mouseX, double mouseY, float treeX, float treeY) {
        java.util.List<MenuPopup.Item> items = new ArrayList<>();
        BookIndex.Entry e = QuestsState.entry(questKey);
        if (e == null) {
            items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.fit"), Icon.FULLSCREEN, tree::fit));
            items.add(MenuPopup.Item.sep());
            items.addAll(filterItems());
        } else {
            String key = e.key();
            Rules.Status status = QuestsState.status(key);
            Quest q = e.quest();
            // A locked secret quest gets no pin, no fold and no tree entry, so the menu does not
            // reveal it.
            boolean secret = status == Rules.Status.LOCKED && q.visibility == Quest.Visibility.SECRET;
            tree.select(key);
            items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.open"), Icon.QUEST, () -> openQuest(key)));
            boolean pinned = QuestsState.pinned(key);
            // An already pinned quest can always be unpinned, even once done.
            if (pinned || !(status.done() || secret)) {
                items.add(MenuPopup.Item.of(Component.translatable(pinned ? "slate_quests.unpin" : "slate_quests.pin"),
                        Icon.PIN, () -> QuestsState.pin(key, !pinned)));
            }
            // Inline gateways fold and unfold; other gateways offer to open their tree.
            if (opensInPlace(key)) {
                boolean unfolded = tree.unfolded(key);
                // Locked secret quests get no fold entry.
                if (!secret) {
                    items.add(MenuPopup.Item.of(Component.translatable(
                            unfolded ? "slate_quests.inline.fold" : "slate_quests.inline.open"),
                            unfolded ? Icon.MINUS : Icon.PLUS, () -> unfold(key, !unfolded)));
                }
            } else if (q.isGateway() && status != Rules.Status.LOCKED) {
                items.add(MenuPopup.Item.of(Component.translatable("slate_quests.open_tree"),
                        Icon.COMPASS, () -> enterTree(key)));
            }
            if (status == Rules.Status.CLAIMABLE) {
                boolean choice = false;
                // An unclaimed choice reward needs the sheet to pick from, so the menu opens the
                // quest instead of claiming directly.
                for (int i = 0; i < q.rewards.size(); i++) if (q.rewards.get(i).is("choice") && !QuestsState.state(key).claimed(i)) choice = true;
                if (choice) {
                    items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.choose"),
                            Icon.STAR_FILLED, () -> openQuest(key)));
                } else {
                    items.add(MenuPopup.Item.of(Component.translatable("slate_quests.claim"),
                            Icon.STAR_FILLED, () -> QuestActions.claim(key, -1, 0, null)));
                }
            }
            // Editing entries need edit rights and a chapter that is not read-only.
            if (QuestsState.canEdit() && !e.chapter().readOnly) {
                items.add(MenuPopup.Item.sep());
                if (!status.done()) items.add(MenuPopup.Item.of(Component.translatable("slate_quests.menu.complete"),
                        Icon.CHECK, () -> QuestActions.complete(key, null, null)));
                items.add(MenuPopup.Item.danger(Component.translatable("slate_quests.menu.reset"),
                        Icon.UNDO, () -> SlateModal.confirmDanger(
                                Component.translatable("slate_quests.menu.reset.title"),
                                Component.translatable("slate_quests.menu.reset.body", QuestText.title(e)),
                                Component.translatable("slate_quests.menu.reset.ok"),
                                () -> QuestActions.reset(key, null, null))));
            }
        }
        // Menus open at the pointer with a 130 px width.
        Popups.open(new MenuPopup((int) mouseX, (int) mouseY, items, 130));
        return true;
    }

    /** A reload landed: rebuild around the same spot if the book still has it, else fall back gracefully. */
    private void onBookChanged() {
        QuestBook book = QuestsState.book();
        if (minecraft == null) return;
        // This triggers only when the presence of the book flips. The screen then starts over as
        // if opened fresh.
        if ((book != null) != hadBook) {
            shownOnce = false;                       // the book appeared or went away: start over
            closeQuest();
            choose(book == null ? null : firstChapter(book));
            rebuildWidgets();
            return;
        }
        // Before the first landing there is nothing shown to preserve.
        if (book == null || !shownOnce) return;

        String was = shownId;
        // A chapter removed by the reload falls back to the first open one.
        if (book.chapter(shownId) == null) choose(firstChapter(book));
        else choose(shownId);

        // The shown chapter may now open inside another tree: land there.
        Chapter asked = book.chapter(shownId);
        if (asked != null) {
            Landing at = landing(book, asked);
            if (at.chapter() != asked) {
                keepOpen(at.ways());
                choose(at.chapter().id);
            }
        }
        rail.refresh();
        rail.select(topId);
        tabs.inlineTabs(!inPlace());
        tabs.show(book.chapter(topId), shownId);
        Chapter c = book.chapter(shownId);
        if (c != null) {
            // The same chapter is rebuilt in place; a different one is shown anew.
            if (c.id.equals(was)) tree.rebuild(c);
            else tree.show(c, TreeView.Travel.ENTRANCE, null);
        }
        sheet.refresh();
        recover();
        chrome();
        // A final copy is made for the lambda, because c is not effectively final in the view of
        // the listener code.
        final Chapter shown = c;
        BookExtensions.each(e -> e.chapterShown(this, shown));
    }

    /** Progress refresh while open: repaint the tree and re-read the open quest's state; the player stays put. */
    private void onProgressChanged(java.util.List<String> keys) {
        // Progress arriving before the first build is ignored, since build() reads fresh state
        // anyway.
        if (minecraft == null || !shownOnce) return;
        tree.refresh();
        rail.refresh();
        tabs.refresh();
        sheet.refresh();
        chrome();
    }

    @Override
    public void removed() {
        super.removed();
        // The tree's remembered state is stored before the config is saved, so it is included in
        // the save.
        tree.remember();
        QuestsConfig.save();
        if (listening) {
            listening = false;
            QuestsState.BOOK_CHANGED.unregister(bookListener);
            QuestsState.PROGRESS_CHANGED.unregister(progressListener);
        }
        // The side panel is told that the screen closed.
        if (sidePanel != null) sidePanel.closed();
        BookExtensions.each(e -> e.closed(this));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (search.keyPressed(keyCode)) return true;
        // A focused side panel widget gets keys before the book's own bindings.
        net.minecraft.client.gui.components.events.GuiEventListener focus = getFocused();
        // A panel gets keys only while one of its own widgets holds focus. A throwing panel counts
        // as not handling the key.
        if (sidePanel != null && sideWidgets.contains(focus) && panelKey(sidePanel, keyCode, scanCode, modifiers)) {
            return true;
        }
        // Escape in a focused box never closes the screen.
        if (keyCode == InputConstants.KEY_ESCAPE && focus instanceof net.minecraft.client.gui.components.EditBox box && box.isFocused()) {
            // Escape clears a filled box; on an empty box it moves focus back to the tree.
            if (!box.getValue().isEmpty()) box.setValue("");
            else setFocused(hadBook ? tree.widget() : null);
            return true;
        }

        // Escape closes the sheet first; only a second press reaches the screen's own close.
        if (keyCode == InputConstants.KEY_ESCAPE && sheet.isOpen()) {
            closeQuest();
            return true;
        }

        // While typing, the book key, paging and view keys are not taken, so letters reach the
        // box.
        boolean typing = focus instanceof net.minecraft.client.gui.components.EditBox box && box.isFocused();
        if (!typing && QuestsState.available()) {
            // The key that opens the book also closes it.
            if (QuestsClient.BOOK_KEY.matches(keyCode, scanCode)) {
                onClose();
                return true;
            }
            if (BookExtensions.key(this, keyCode, scanCode, modifiers)) return true;
            // Keys aimed at the sheet or a side panel are not taken by the tree.
            boolean inPanel = sheet.isOpen() && sheet.holds(focus) || sideWidgets.contains(focus);
            if (keyCode == InputConstants.KEY_BACKSPACE && !inPanel && leaveTree()) {
                return true;
            }
            // Page Up/Down walk the chapters.
            if (keyCode == InputConstants.KEY_PAGEUP || keyCode == InputConstants.KEY_PAGEDOWN) {
                Chapter c = rail.neighbour(keyCode == InputConstants.KEY_PAGEDOWN ? 1 : -1);
                if (c != null) pickChapter(c);
                return true;
            }

            if (keyCode == InputConstants.KEY_F && hasControlDown() && slashFocusTarget != null) {
                setFocused(slashFocusTarget);
                return true;
            }
            // V switches the view; combinations with Ctrl, Alt or Super are left alone.
            if (keyCode == InputConstants.KEY_V && (modifiers & 0xe) == 0
                    && sidePanel == null && bothViews()) {
                switchView();
                return true;
            }
            // Only the listed keys go to the tree, and only when focus is outside the sheet and
            // panel.
            if (!inPanel && treeKey(keyCode) && tree.key(keyCode, scanCode, modifiers)) return true;
            // Tab never cycles focus away from the tree.
            if (!inPanel && keyCode == InputConstants.KEY_TAB) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Forwards a key to a side panel; a panel that throws is logged and treated as not handling it. */
    private boolean panelKey(BookExtensions.SidePanel panel, int keyCode, int scanCode, int modifiers) {
        try {
            return panel.keyPressed(this, keyCode, scanCode, modifiers);
        } catch (Exception e) {
            SlateQuests.LOGGER.error("[Slate Quests] a side panel of the quest book threw on a key", e);
            return false;
        }
    }

    /** The keys a TREE consumes - nothing else, so typing reaches the boxes and a side panel reaches itself. */
    private static boolean treeKey(int keyCode) {
        return switch (keyCode) {
            // GLFW codes 334 and 333 are the numpad add and subtract keys, which zoom like equals
            // and minus.
            case InputConstants.KEY_ENTER,
                 InputConstants.KEY_NUMPADENTER,
                 InputConstants.KEY_LEFT,
                 InputConstants.KEY_RIGHT,
                 InputConstants.KEY_UP,
                 InputConstants.KEY_DOWN,
                 InputConstants.KEY_HOME,
                 InputConstants.KEY_EQUALS,
                 334, // numpad add
                 InputConstants.KEY_MINUS,
                 333, // numpad subtract
                 InputConstants.KEY_SPACE,
                 InputConstants.KEY_TAB -> true;
            default -> false;
        };
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (search.mouseClicked(mouseX, mouseY, button)) return true;
        // The intro's open state is compared before and after the click, so a click that closes it
        // gives its room back to the tree.
        boolean introWas = intro.isOpen();
        boolean introTook = intro.mouseClicked(mouseX, mouseY, button);
        if (introWas != intro.isOpen()) recover();
        if (introTook) return true;
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // Unless a text box, the sheet or a side panel took focus, keyboard focus goes back to the tree.
        var focus = getFocused();
        // An EditBox keeps focus, and so does anything in the sheet or a side panel.
        if (QuestsState.available() && !(focus instanceof net.minecraft.client.gui.components.EditBox)
                && !sheet.holds(focus) && !sideWidgets.contains(focus)) {
            setFocused(tree.widget());
        }
        return handled;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A drag that started on the tree stays with the tree wherever the cursor goes.
        if (tree.dragging()) return tree.widget().mouseDragged(mouseX, mouseY, button, dragX, dragY);
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The tree always hears the release, so its drag ends even when the cursor left it.
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        // super runs first, and the tree is then told regardless of whether anything took the
        // release. The result is true if either of them handled it.
        return tree.widget().mouseReleased(mouseX, mouseY, button) || handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (search.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        if (intro.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The tree is swapped once the veil covers the window.
        if (switchingTo != null && veil.get() >= 0.99f) {
            TreeView next = switchingTo;
            switchingTo = null;
            // change() rebuilds widgets, and that happens here in the middle of render. This is
            // also why the tree and sheet are fetched again below rather than earlier.
            change(next);
            veil.set(0f, VEIL_OUT_MS);
        }

        // Without a book only the empty-state note is drawn.
        boolean book = QuestsState.available() && hadBook;

        // A tree that fills the window draws its own background.
        boolean scene = book && tree.fillsScreen();
        // A tree that fills the screen draws its own background, so the default one is skipped.
        if (!scene) renderBackground(g, mouseX, mouseY, partialTick);
        if (book) {
            // A pointer over the sheet, a panel or a popup does not hover the tree.
            boolean over = pointerOnTree(mouseX, mouseY);
            // -9999 keeps the pointer far outside the tree, so nothing there shows hover while the
            // pointer is over something drawn on top of it.
            tree.widget().render(g, over ? mouseX : -9999, over ? mouseY : -9999, partialTick);
            // The veil is drawn after the tree but before the frame, intro and panels.
            veil(g);   // over the canvas, under the frame
            if (!scene) frame(g);
            intro.render(g, mouseX, mouseY, tree.travelling());
            if (sidePanel != null) sidePlate(g, mouseX, mouseY, partialTick);
        }
        for (Renderable r : renderableList()) {
            // The tree and sheet are skipped in the widget pass. The tree was drawn above and the
            // sheet is drawn after, so it sits over the other widgets.
            if (r == tree.widget() || r == sheet) continue;
            r.render(g, mouseX, mouseY, partialTick);
        }
        // The sheet is not drawn while a side panel owns the column.
        if (book && sidePanel == null) sheet.render(g, mouseX, mouseY, partialTick);
        if (showHeader) renderHeader(g);
        renderContent(g, mouseX, mouseY, partialTick);
    }

    /** The window-wide wash drawn while the view switches. */
    private void veil(net.minecraft.client.gui.GuiGraphics g) {
        float a = veil.get();
        // Below 1 % the veil is skipped entirely.
        if (a <= 0.01f) return;
        Theme t = Theme.current();
        CanvasDraw.layer(g);
        // The theme background is forced opaque before the veil's alpha is applied. Vanilla uses a
        // near-black wash.
        int base = t.isVanilla() ? 0xFF101010 : t.bg() | 0xFF000000;
        g.fill(0, 0, width, height, Colors.scaleAlpha(base, a));
    }

    /** Whether the pointer is on the tree itself, not on a popup, the search, the intro, a side panel or the sheet. */
    private boolean pointerOnTree(int mouseX, int mouseY) {
        // Hover is also suppressed while a view switch is pending.
        return !Popups.any() && switchingTo == null && !search.contains(mouseX, mouseY)
                && !intro.contains(mouseX, mouseY)
                && !(sidePanel != null && sideRect.contains(mouseX, mouseY)) && !sheet.isMouseOver(mouseX, mouseY);
    }

    /** A one-pixel border around the tree and the tab strip above it. */
    private void frame(GuiGraphics g) {
        Theme t = Theme.current();
        Rect r = treeRect;
        int c = t.isVanilla() ? 0xFF000000 : t.palette().border();
        g.fill(r.x() - 1, r.y(), r.x(), r.bottom() + 1, c);            // left
        g.fill(r.right(), r.y(), r.right() + 1, r.bottom() + 1, c);    // right
        g.fill(r.x() - 1, r.bottom(), r.right() + 1, r.bottom() + 1, c); // bottom
        // The tab strip is 22 px tall, matching the offset treeRect has below the content top.
        g.fill(r.x() - 1, r.y() - 22, r.x(), r.y(), c);                // sides of the tab strip
        g.fill(r.right(), r.y() - 22, r.right() + 1, r.y(), c);
        g.fill(r.x() - 1, r.y() - 22 - 1, r.right() + 1, r.y() - 22, c);
    }

    /** The side column: its plate and the panel drawn on it, slid by the entry animation. */
    private void sidePlate(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        Rect s = sideRect;
        CanvasDraw.layer(g);

        // Plate and panel slide together, clipped to the tree.
        int slide = sidePanelOffset();
        if (slide != 0) {
            // Clipping to the tree keeps the sliding plate from drawing past the tree's right
            // edge.
            g.enableScissor(treeRect.x(), treeRect.y(), treeRect.right(), treeRect.bottom());
            g.pose().pushPose();
            g.pose().translate(slide, 0, 0);
        }
        if (t.isVanilla()) {
            g.fill(s.x(), s.y(), s.right(), s.bottom(), 0xFF0C0C0C);
            SlateDraw.vanillaDialog(g, s.x(), s.y(), s.w(), s.h(), 1f);
        } else {
            g.fill(s.x() - 2, s.y() + 3, s.x(), s.bottom(), p.shadow());
            SlateDraw.popupPlate(g, s.x(), s.y(), s.w(), s.h(), p.bg2(), p.borderStrong(), 0f, 1f);
        }
        BookExtensions.SidePanel panel = sidePanel;
        if (panel != null) {
            try {
                // The mouse is moved back by the slide so it matches the translated drawing.
                panel.render(g, s, mouseX - slide, mouseY, partialTick);
            } catch (Exception e) {
                SlateQuests.LOGGER.error("[Slate Quests] a side panel of the quest book threw while drawing", e);
            }
        }
        // The pose and scissor are popped only when they were pushed, under the same slide != 0
        // condition.
        if (slide != 0) {
            g.pose().popPose();
            g.disableScissor();
        }
    }

    /** Draws the search results and the tree's hover overlay, or an empty-state note when there is nothing to show. */
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        QuestBook book = QuestsState.book();
        // A book without chapters or without a shown chapter gets the "empty" note. A missing book
        // gets the note for a world or for no world.
        if (book == null || book.chapters.isEmpty() || shownId == null) {
            nothing(g, book == null ? (inWorld() ? "no_server" : "no_world") : "empty");
            return;
        }
        search.render(g, mouseX, mouseY, width);
        if (pointerOnTree(mouseX, mouseY)) tree.renderOver(g, mouseX, mouseY);
    }

    /** No world, no server data or an empty book: a quiet centered note. */
    private void nothing(GuiGraphics g, String which) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Rect r = contentRect();
        int cx = r.x() + r.w() / 2;
        int cy = r.y() + r.h() / 2;
        // The note is at most 280 px wide and keeps a 12 px margin on each side of the content.
        // Text wraps 12 px inside the plate on each side.
        int w = Math.min(280, r.w() - 24);
        List<FormattedCharSequence> lines = font.split(Component.translatable("slate_quests.state." + which + ".body"), w - 24);
        // Worked example: three wrapped lines give a plate 62 + 30 = 92 px tall.
        int h = 62 + lines.size() * 10;
        int x = cx - w / 2;
        int y = cy - h / 2;
        if (van) {
            SlateDraw.vanillaDialog(g, x, y, w, h, 1f);
        } else {
            SlateDraw.plate(g, x, y, w, h, p.surface(), p.border(), 0.5f, 1f);
        }
        if (!van) SlateDraw.pixelCircle(g, cx, y + 20, 11, Colors.withAlpha(p.accent(), 48));
        Icons.draw(g, Icon.QUEST, cx - 8, y + 12, 16, van ? -1 : p.accentInk());
        SlateDraw.textCentered(g, Fonts.heading(Component.translatable("slate_quests.state." + which + ".title")), cx, y + 38, van ? -1 : p.text(), van);
        int ty = y + 52;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, cx - font.width(line) / 2, ty, van ? 0xFFA0A0A0 : p.textMuted(), van);
            ty += 10;
        }
    }
}
