package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.ui.BookExtensions;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.client.ui.UiBits;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The editor panel on the book's right side.
 *
 * <p>Docked it is a sidebar with a tool row, a subject header and a scrolling form body; folded
 * ({@link EditSession#collapsed}) it is a narrow rail of stacked tool buttons. The plate
 * rectangle answers containment for the whole panel.</p>
 */
final class EditorPanel implements BookExtensions.SidePanel {
    /** The rail width when folded: enough for the 18px fold arrow inside a margin. */
    static final int RAIL = 26;

    private static final int TOOL = 18;
    private static final int TOP = 28;
    private static final int SUBJECT = 26;

    /** What the panel is editing, decided in {@link #scope()}. */
    private enum Scope {
        QUEST, SEVERAL, DECORATION, LINE, CHAPTER, BOOK
    }

    private final EditSession s;
    @Nullable private Root root;

    /** Width of the plate on screen, set on each build. */
    private int width = 200;

    private @Nullable Form form;
    private int builtStructure = -1;
    private int builtSelection = -1;
    private boolean builtBook;
    private boolean stale = true;
    private boolean wantFirst;

    /** What the panel was last built for: "quest:&lt;id&gt;", "several", "chapter:&lt;id&gt;" and so on.
     *  An unchanged subject keeps the scroll position and the focused field across a refill. */
    private String builtSubject = "";

    EditorPanel(EditSession session) {
        this.s = session;
    }

    /** The plate width of the last build. */
    int widthOnScreen() {
        return width;
    }

    /** Rebuilds the form on the next frame. */
    void invalidate() {
        stale = true;
    }

    /** Writes back pending form edits. */
    void flush() {
        if (form != null) {
            form.flush();
        }
        s.flushSoon();
    }

    /** Puts the caret in the first field on the next fill, unfolding the panel if needed. */
    void focusFirst() {
        wantFirst = true;
        stale = true;
        if (EditSession.collapsed) {
            fold(false);
        }
    }

    /** Clears the selection and shows the chapter tab, unfolding the panel if needed. */
    void showChapter() {
        s.selection.clear();
        EditSession.bookTab = false;
        stale = true;
        if (EditSession.collapsed) {
            fold(false);
        }
    }

    /** Keeps the built subject in step with a renamed quest, so the refill counts as the same subject. */
    void renamed(String from, String to) {
        if (builtSubject.equals("quest:" + from)) {
            builtSubject = "quest:" + to;
        }
    }

    /** Sends Enter to a named form widget, for tests. */
    void pressForTest(String name) {
        AbstractWidget w = form == null ? null : form.named(name);
        if (w != null) {
            w.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        }
    }

    /** Whether a widget inside the panel holds keyboard focus. */
    boolean hasKeyboard() {
        Root r = root;
        return r != null && s.screen.getFocused() == r && r.getFocused() != null;
    }

    /** Folds or unfolds the panel, letting the session keep the canvas view in place. */
    void fold(boolean away) {
        if (EditSession.collapsed == away) {
            return;
        }
        // Pending edits are written back before the rebuild throws the form away.
        flush();
        QuestCanvas canvas = s.canvas();
        int before = width;
        // Whether the whole chapter was in view is measured before the fold changes the canvas
        // size.
        boolean whole = EditSession.wholeInView(canvas);
        EditSession.collapsed = away;
        s.screen.rebuild();
        EditSession.room(canvas, whole, width - before);
    }

    @Override
    public int width(int available) {
        // Docked width is 46% of the available space, held between 184 and 240; for example 400
        // available gives 184 and 600 gives 240.
        return EditSession.collapsed ? RAIL : Mth.clamp(Math.round(available * 0.46f), 184, 240);
    }

    @Override
    public void build(QuestBookScreen screen, Rect area, Consumer<AbstractWidget> add) {
        // The plate is the host's area plus an 8px margin on every side.
        Rect plate = new Rect(area.x() - 8, area.y() - 8, area.w() + 16, area.h() + 16);
        width = plate.w();
        Root old = root;
        // The old body's scroll is read before the new root replaces it, so a rebuild keeps the
        // scroll position.
        double scroll = old == null ? 0 : old.body.scrollAmount();
        root = new Root(plate);
        add.accept(root);
        // Dropping the form makes fill see no previous focused field, so nothing is carried over
        // from the discarded root.
        form = null;
        fill();
        // The scroll is restored after fill, which may have reset it for a new subject.
        root.body.snapScroll(scroll);
    }

    @Override
    public void render(GuiGraphics g, Rect area, int mouseX, int mouseY, float partialTick) {
        Root r = root;
        if (r == null) {
            return;
        }
        s.tick();
        // The form is refilled when marked stale or when structure, selection or tab changed since
        // the last fill; the rail never refills.
        if (!EditSession.collapsed
                && (stale || builtStructure != s.structure()
                || builtSelection != s.selection.revision()
                || builtBook != EditSession.bookTab)) {
            fill();
        }
        r.undo.active = s.canUndo();
        r.redo.active = s.canRedo();
        r.snap.toggled(EditSession.snapping);
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        int accent = van ? 0xFFFFAA00 : t.accent();
        g.fill(area.x(), area.y(), area.right(), area.y() + 2, accent);
        if (EditSession.collapsed) {
            return;
        }
        // The divider sits 3px above the subject band, just under the tool row.
        int rule = area.y() + TOP - 3;
        g.fill(area.x() + 6, rule, area.right() - 6, rule + 1, van ? 0xFF6F6F6F : p.border());
        subject(g, area, van);
    }

    @Override
    public void closed() {
        flush();
    }

    @Override
    public boolean keyPressed(QuestBookScreen screen, int keyCode, int scanCode, int modifiers) {
        Root r = root;
        return r != null && r.key(keyCode, scanCode, modifiers);
    }

    // ------------------------------------------------------------------ filling

    private Scope scope() {
        if (s.work() == null) {
            return Scope.BOOK;
        }
        return switch (s.selection.kind()) {
            case QUEST -> Scope.QUEST;
            case SEVERAL -> Scope.SEVERAL;
            case DECORATION -> Scope.DECORATION;
            case LINK -> Scope.LINE;
            default -> EditSession.bookTab ? Scope.BOOK : Scope.CHAPTER;
        };
    }

    private String subject(Scope scope) {
        Chapter work = s.work();
        return switch (scope) {
            case QUEST -> "quest:" + s.selection.quest();
            case SEVERAL -> "several";
            case DECORATION -> "decoration:" + s.selection.decoration();
            case LINE -> "line:" + s.selection.linkFrom() + ">" + s.selection.linkTo();
            case CHAPTER -> "chapter:" + (work == null ? "" : work.id);
            case BOOK -> "book";
        };
    }

    private void fill() {
        Root r = root;
        if (r == null) {
            return;
        }
        // The built markers are recorded before the collapsed check, so render stops asking for a
        // refill while folded.
        stale = false;
        builtStructure = s.structure();
        builtSelection = s.selection.revision();
        builtBook = EditSession.bookTab;
        if (EditSession.collapsed) {
            return; // the rail shows no form
        }
        Scope scope = scope();
        String subject = subject(scope);
        boolean same = subject.equals(builtSubject);
        builtSubject = subject;
        // Remember the focused field and its unsaved text, so a refill of the same subject keeps them.
        boolean keyboard = s.screen.getFocused() == r;
        String had = form == null ? null : form.nameOf(r.field());
        // Only a dirty field carries its text over; a clean one is rebuilt from the model.
        String typed = r.field() instanceof EditField e && e.dirty() ? e.getValue()
                : r.field() instanceof TextArea a && a.dirty() ? a.getValue() : null;
        // A new subject starts at the top; the same subject keeps its scroll.
        double scroll = same ? r.body.scrollAmount() : 0;
        r.subject(scope);
        r.body.clear();
        // One pixel is left off the inner width for the form layout.
        Form f = new Form(r.body.innerWidth() - 1, (widget, x, y) -> r.body.add(widget, x, y), this::invalidate);
        form = f;
        Chapter work = s.work();
        switch (scope) {
            case QUEST -> {
                Quest q = s.quest(s.selection.quest());
                if (q != null) {
                    QuestForm.build(f, s, q);
                }
            }
            case SEVERAL -> OtherForms.several(f, s);
            case DECORATION -> OtherForms.decoration(f, s, s.selection.decoration());
            case LINE -> OtherForms.line(f, s, s.selection.linkFrom(), s.selection.linkTo());
            case CHAPTER -> {
                if (work != null) {
                    ChapterForm.chapter(f, s, work);
                }
            }
            case BOOK -> ChapterForm.book(f, s);
        }
        // Four pixels of padding below the last form row.
        r.body.setContentHeight(f.height() + 4);
        r.body.snapScroll(scroll);
        if (!same) {
            // Only a new subject plays the entrance animation.
            int i = 2;
            for (GuiEventListener child : r.body.children()) {
                if (child instanceof Renderable renderable) {
                    i = SlateScreen.entrance(renderable, i);
                }
            }
        }
        // A requested first-field focus wins over restoring the previous field.
        if (wantFirst) {
            wantFirst = false;
            r.focusField(f.first(), true);
        } else if (same && keyboard && had != null) {
            AbstractWidget again = f.named(had);
            r.focusField(again, false);
            // Put the unsaved text back into the rebuilt field.
            if (typed != null && again instanceof EditField e) {
                e.setValue(typed);
            } else if (typed != null && again instanceof TextArea a) {
                a.setValue(typed);
            }
        }
    }

    private void subject(GuiGraphics g, Rect area, boolean van) {
        Theme t = Theme.current();
        Palette p = t.palette();
        Font font = SlateDraw.font();
        Chapter work = s.work();
        int x = area.x() + 8;
        int y = area.y() + TOP;
        int w = area.w() - 16;
        int text = van ? 0xFFFFFFFF : p.text();
        int dim = van ? 0xFFA0A0A0 : p.textDim();
        switch (scope()) {
            case QUEST -> {
                String id = s.selection.quest();
                Quest q = s.quest(id);
                BookIndex.Entry e = id == null ? null : QuestsState.entry(s.key(id));
                // The header is drawn only when both the quest and its chapter resolve; the
                // medallion additionally needs an index entry.
                if (q == null || work == null) {
                    return;
                }
                if (e != null) {
                    UiBits.medallion(g, e, QuestsState.status(e.key()),
                            QuestPainter.accentOf(e.chapter()), x + 11, y + 12, 0.86f, 1f);
                }
                g.drawString(font, SlateDraw.truncate(Fonts.heading(QuestText.title(q)), w - 28),
                        x + 26, y + 2, text, van);
                // The id line is 20px narrower than the title line.
                g.drawString(font, SlateDraw.truncate(Component.literal(work.id + "/" + q.id), w - 28 - 20),
                        x + 26, y + 13, dim, van);
            }
            case SEVERAL -> head(g, Icon.SELECTION, Tr.t("subject.several", s.selection.size()),
                    Tr.t("subject.several.sub"), x, y, w, van);
            case DECORATION -> {
                int i = s.selection.decoration();
                // The index is bounds-checked because the selection may point past the chapter's
                // decorations.
                boolean image = work != null && i >= 0 && i < work.decorations.size()
                        && "image".equals(work.decorations.get(i).type);
                head(g, image ? Icon.IMAGE : Icon.TEXT, Tr.t(image ? "subject.image" : "subject.label"),
                        Tr.t("subject.decoration.sub"), x, y, w, van);
            }
            case LINE -> head(g, Icon.LINK, Tr.t("subject.line"), Tr.t("subject.line.sub"), x, y, w, van);
            case BOOK -> {
                // With a chapter open the book scope shows tabs instead of a header, so nothing is
                // drawn here.
                if (work == null) {
                    head(g, Icon.QUEST, Tr.t("subject.book"), Tr.t("subject.book.sub"), x, y, w, van);
                }
            }
            case CHAPTER -> {
            }
        }
    }

    private static void head(GuiGraphics g, Icon icon, Component title, Component sub,
                             int x, int y, int w, boolean van) {
        Theme t = Theme.current();
        Palette p = t.palette();
        Font font = SlateDraw.font();
        Icons.draw(g, icon, x + 2, y + 4, 16, van ? 0xFFFFFFFF : t.accentInk());
        g.drawString(font, SlateDraw.truncate(Fonts.heading(title), w - 26), x + 26, y + 2,
                van ? 0xFFFFFFFF : p.text(), van);
        g.drawString(font, SlateDraw.truncate(sub, w - 26), x + 26, y + 13,
                van ? 0xFFA0A0A0 : p.textDim(), van);
    }

    // ------------------------------------------------------------------ actions

    /** The add menu: new quest, label, image, paste, and a new chapter. */
    private void addMenu(AbstractWidget from) {
        List<MenuPopup.Item> items = new ArrayList<>();
        QuestCanvas canvas = s.canvas();
        if (s.work() != null && canvas != null) {
            // New things land at the centre of the canvas's free area, as placed by the tool.
            Rect free = canvas.free();
            // Both coordinates are captured once so every menu item places at the same point.
            float[] at = s.tool.place(canvas.tx(free.centerX()), canvas.ty(free.centerY()));
            items.add(MenuPopup.Item.of(Tr.t("menu.new_quest"), Icon.PLUS, () -> s.newQuest(at[0], at[1], null)));
            items.add(MenuPopup.Item.of(Tr.t("menu.new_label"), Icon.TEXT, () -> s.newDecoration(false, at[0], at[1])));
            items.add(MenuPopup.Item.of(Tr.t("menu.new_image"), Icon.IMAGE, () -> s.newDecoration(true, at[0], at[1])));
            if (s.canPaste()) {
                items.add(MenuPopup.Item.of(Tr.t("menu.paste"), Icon.COPY, () -> s.paste(at[0], at[1])));
            }
            items.add(MenuPopup.Item.sep());
        }
        items.add(MenuPopup.Item.of(Tr.t("chapter.new"), Icon.QUEST, () -> ChapterForm.newChapter(s)));
        // The menu opens 2px under the add button, 130px wide.
        Popups.open(new MenuPopup(from.getX(), from.getY() + from.getHeight() + 2, items, 130));
    }

    /** Prompts for a new id for the selected quest. */
    private void renameQuest() {
        Chapter work = s.work();
        String id = s.selection.quest();
        if (work == null || id == null) {
            return;
        }
        new Prompt(Tr.t("quest.rename.title"), Icon.EDIT, Tr.t("quest.rename.body"), id, Tr.t("rename.ok"),
                typed -> ChapterForm.wrongId(typed, id, other -> s.work() != null && s.work().quest(other) != null),
                to -> s.renameQuest(id, to)).show();
    }

    // ------------------------------------------------------------------ the widget

    /**
     * The whole panel surface: the tools, the subject heads and the scrolling form body, routed
     * through one container whose bounds are the plate.
     */
    private final class Root extends AbstractContainerWidget {
        private final Rect plate;
        private final List<AbstractWidget> children = new ArrayList<>();
        private final List<AbstractWidget> tools = new ArrayList<>();
        private final List<AbstractWidget> heads = new ArrayList<>();
        /** The scrolling, clipped form area. */
        final EditorDialog.Body body = new EditorDialog.Body();
        final SlateIconButton undo;
        final SlateIconButton redo;
        final SlateIconButton snap;

        Root(Rect plate) {
            // The container area is the plate inset by 8px, at least 1px each way so a tiny plate
            // still yields a valid widget.
            super(plate.x() + 8, plate.y() + 8, Math.max(1, plate.w() - 16), Math.max(1, plate.h() - 16),
                    Tr.t("panel"));
            this.plate = plate;
            boolean rail = EditSession.collapsed;
            undo = tool(Icon.UNDO, "tool.undo", s::undo);
            redo = tool(Icon.REDO, "tool.redo", s::redo);
            snap = tool(Icon.SNAP, "tool.snap", () -> {
                EditSession.snapping = !EditSession.snapping;
                s.notice(Tr.t(EditSession.snapping ? "snap.on" : "snap.off"));
            });
            // The array lets the add button's action refer to the button itself before
            // construction finishes.
            SlateIconButton[] add = new SlateIconButton[1];
            add[0] = tool(Icon.PLUS, "tool.add", () -> addMenu(add[0]));
            SlateIconButton fold = tool(rail ? Icon.CHEVRON_LEFT : Icon.CHEVRON_RIGHT,
                    rail ? "tool.unfold" : "tool.fold", () -> fold(!EditSession.collapsed));
            if (rail) {
                // Rail buttons are centred across the plate and stacked with a 2px gap, fold
                // first.
                int y = plate.y() + 7;
                for (AbstractWidget w : List.of(fold, undo, redo, snap, add[0])) {
                    w.setX(plate.x() + (plate.w() - TOOL) / 2);
                    w.setY(y);
                    y += TOOL + 2;
                }
                body.visible = false;
                return;
            }
            int x = plate.x() + 6;
            for (AbstractWidget w : List.of(undo, redo, snap, add[0])) {
                w.setX(x);
                w.setY(plate.y() + 6);
                x += TOOL + (w == redo ? 7 : 2); // a wider gap after undo/redo
            }
            fold.setX(plate.right() - 6 - TOOL);
            fold.setY(plate.y() + 6);
            int top = plate.y() + TOP + SUBJECT + 2;
            // The body fills the plate below the subject band, with fading edges.
            body.setX(plate.x() + 8);
            body.setY(top);
            body.setWidth(plate.w() - 12);
            // The body is at least 20px tall even on a short plate.
            body.setHeight(Math.max(20, plate.bottom() - 5 - top));
            body.edgeFades(true);
            // subject inserts heads at the body's index, so the body must stay last for tab and
            // click order.
            children.add(body); // kept last: the subject heads are inserted before it
        }

        private SlateIconButton tool(Icon icon, String name, Runnable press) {
            SlateIconButton b = new SlateIconButton(0, 0, TOOL, icon, Tr.t(name), press);
            children.add(b);
            tools.add(b);
            return b;
        }

        /** The chapter/book tabs for an open chapter, or the rename button for a quest. */
        void subject(Scope scope) {
            // Old heads are removed by identity before new ones are made, so repeated fills never
            // stack tabs.
            children.removeAll(heads);
            heads.clear();
            int x = plate.x() + 8;
            int y = plate.y() + TOP;
            int w = plate.w() - 16;
            if ((scope == Scope.CHAPTER || scope == Scope.BOOK) && s.work() != null) {
                SlateSegmented<Boolean> tab = new SlateSegmented<>(x, y + 3, w, List.of(false, true),
                        EditSession.bookTab, book -> Tr.t(book ? "tab.book" : "tab.chapter"),
                        book -> {
                            // Edits are written back before the tab switch changes what the form
                            // edits.
                            flush();
                            EditSession.bookTab = book;
                        });
                tab.setHeight(18);
                tab.optionTip(book -> Tr.t(book ? "tab.book.tip" : "tab.chapter.tip"));
                heads.add(tab);
            } else if (scope == Scope.QUEST) {
                SlateIconButton rename = new SlateIconButton(x + w - TOOL, y + 3, TOOL, Icon.EDIT,
                        Tr.t("quest.rename"), EditorPanel.this::renameQuest);
                rename.iconSize(8);
                heads.add(rename);
            }
            int at = children.indexOf(body);
            // Without a body, as on the rail, heads go to the end.
            children.addAll(at < 0 ? children.size() : at, heads);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return children;
        }

        /** The focused form field, if the body holds the focus. */
        @Nullable
        AbstractWidget field() {
            return getFocused() == body && body.getFocused() instanceof AbstractWidget w ? w : null;
        }

        void focusField(@Nullable AbstractWidget widget, boolean select) {
            if (widget == null) {
                return;
            }
            s.screen.setFocused(this);
            setFocused(body);
            body.setFocused(widget);
            if (select && widget instanceof EditField e) {
                e.moveCursorToEnd(false);
                // Cursor at the end and highlight at 0 selects the whole value.
                e.setHighlightPos(0); // selects the whole value
            }
        }

        /** Tab order: the bar, the subject heads, then the form's stops. */
        private List<AbstractWidget> stops() {
            List<AbstractWidget> out = new ArrayList<>();
            for (AbstractWidget w : tools) {
                if (w.visible && w.active) {
                    out.add(w);
                }
            }
            for (AbstractWidget w : heads) {
                if (w.visible && w.active) {
                    out.add(w);
                }
            }
            if (form != null && body.visible) {
                for (AbstractWidget w : form.stops()) {
                    if (w.visible && w.active) {
                        out.add(w);
                    }
                }
            }
            return out;
        }

        private void step(int direction) {
            List<AbstractWidget> stops = stops();
            if (stops.isEmpty()) {
                return;
            }
            AbstractWidget at = getFocused() == body ? field()
                    : getFocused() instanceof AbstractWidget w ? w : null;
            // With nothing focused, forward starts at -1 so it lands on index 0 and backward
            // starts at 0 so it wraps to the last stop.
            int i = at == null ? (direction > 0 ? -1 : 0) : stops.indexOf(at);
            // floorMod wraps both ways, so Shift+Tab from the first stop reaches the last.
            i = Math.floorMod(i + direction, stops.size());
            AbstractWidget to = stops.get(i);
            // Form widgets take focus through the body; the tools and heads directly.
            if (form != null && form.stops().contains(to)) {
                focusField(to, true);
            } else {
                // Clearing the body's focus stops a form field from still counting as focused
                // after focus moves to a tool.
                body.setFocused((GuiEventListener) null);
                setFocused(to);
            }
        }

        boolean key(int keyCode, int scanCode, int modifiers) {
            GuiEventListener at = WidgetPopup.deep(getFocused());
            boolean typing = WidgetPopup.typing(getFocused());
            // Escape reverts the focused field's unsaved edit and drops the focus.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Escape with nothing focused returns false so the book can close or act on it.
                if (at == null) {
                    return false; // nothing focused: the book handles it
                }
                if (at instanceof EditField e) {
                    e.revert();
                } else if (at instanceof TextArea a) {
                    a.revert();
                }
                setFocused((GuiEventListener) null);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                step((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
                return true;
            }
            if (typing) {
                // A focused text field gets every key. Ctrl+Z reverts its unsaved edit; with nothing
                // unsaved, Ctrl+Z/Y go to the book.
                boolean ctrl = (modifiers & (Minecraft.ON_OSX
                        ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0;
                if (ctrl && (keyCode == GLFW.GLFW_KEY_Z || keyCode == GLFW.GLFW_KEY_Y)) {
                    boolean dirty = at instanceof EditField e && e.dirty()
                            || at instanceof TextArea a && a.dirty();
                    if (!dirty) {
                        return false; // the session's undo/redo handles it
                    }
                    // Shift+Z counts as redo and is consumed without reverting.
                    if (keyCode == GLFW.GLFW_KEY_Z && (modifiers & GLFW.GLFW_MOD_SHIFT) == 0) {
                        if (at instanceof EditField e) {
                            e.revert();
                        } else if (at instanceof TextArea a) {
                            a.revert();
                        }
                    } // redo is consumed without effect
                    return true;
                }
                // Ctrl+E goes through to the book's key handling.
                if (ctrl && keyCode == GLFW.GLFW_KEY_E) {
                    return false;
                }
                if (at != null) {
                    at.keyPressed(keyCode, scanCode, modifiers);
                }
                // A typing field consumes every key, even ones it ignores, so book shortcuts do
                // not fire while typing.
                return true;
            }
            // A focused widget gets the key first; unused Up/Down step through the stops.
            if (at != null && at.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // Arrows with Ctrl or Alt are left for other handlers.
            if (at != null && (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT)) == 0
                    && (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP)) {
                step(keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1);
                return true;
            }
            return false;
        }

        // ---- focus and mouse routing ----

        @Override
        public void setFocused(boolean focused) {
            if (!focused) {
                // Losing focus from the screen clears the inner focus too; gaining focus keeps
                // whatever was focused.
                setFocused((GuiEventListener) null);
            }
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // The PLATE, not the children's union: the body is clipped, so its own bounds say
            // nothing about the panel.
            return plate.contains(mouseX, mouseY);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!plate.contains(mouseX, mouseY)) {
                return false;
            }
            // The first visible child that takes the click gets the focus.
            boolean taken = false;
            // The loop runs over a copy because a click can rebuild heads and change the list.
            for (AbstractWidget child : new ArrayList<>(children)) {
                if (!child.visible || !child.mouseClicked(mouseX, mouseY, button)) {
                    continue;
                }
                setFocused(child);
                if (button == 0) {
                    // Only the left button starts a drag.
                    setDragging(true);
                }
                taken = true;
                break;
            }
            if (!taken) {
                setFocused((GuiEventListener) null);
            }
            // Everything over the panel is the panel's: nothing clicks through to the book.
            return true;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!plate.contains(mouseX, mouseY)) {
                return false;
            }
            // Only the body scrolls.
            if (body.visible && body.isMouseOver(mouseX, mouseY)) {
                body.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            // Everything over the panel is the panel's: nothing scrolls the book underneath.
            return true;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Follows the screen's side-panel slide, clipped to the plate.
            int slide = s.screen.sidePanelOffset();
            if (slide != 0) {
                g.enableScissor(plate.x(), plate.y(), plate.right(), plate.bottom());
                g.pose().pushPose();
                g.pose().translate(slide, 0, 0);
            }
            Theme.enterPanel();
            try {
                for (AbstractWidget child : children) {
                    if (child.visible) {
                        // The mouse is shifted by the slide so hover matches the drawn position.
                        child.render(g, mouseX - slide, mouseY, partialTick);
                    }
                }
            } finally {
                Theme.exitPanel();
                if (slide != 0) {
                    g.pose().popPose();
                    g.disableScissor();
                }
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
        }
    }
}
