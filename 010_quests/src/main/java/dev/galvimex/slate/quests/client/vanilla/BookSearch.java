package dev.galvimex.slate.quests.client.vanilla;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.ui.QuestSearch;
import dev.galvimex.slate.quests.client.ui.Trees;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The book's search: a text field in a well, with a results card below it.
 *
 * {@link #renderField} paints the well, the search icon and the field;
 * {@link #renderList} paints the results card while it is shown.
 */
final class BookSearch {
    private static final int ROW = 24;                 // icon + two text lines per row
    private static final int MAX_ROWS = 7;
    private static final int LIST_W = 214;
    private static final int GLASS = 14;               // width reserved for the search icon left of the well

    private final Consumer<String> goTo;
    private final EditBox field;

    private String query = "";
    private List<QuestSearch.Hit> hits = List.of();
    private boolean open;
    private int marked;
    private int first;                                 // scroll offset into hits
    private int lastMouseX = Integer.MIN_VALUE, lastMouseY = Integer.MIN_VALUE;
    private final Anim shown = new Anim(0f, 150, Ease.OUT_CUBIC);
    // 1 while the field has focus.
    private final Anim focus = new Anim(0f, 140, Ease.OUT_CUBIC);

    // Layout: the well is set by place(), the card by lay().
    private int wx, wy, ww;                            // the search well
    private int x, y, w, h;                            // the results card

    private @Nullable Component hinted;
    private boolean hintedVanilla;

    BookSearch(Consumer<String> goTo) {
        this.goTo = goTo;
        // Position and width are set by place().
        field = new EditBox(Minecraft.getInstance().font, 0, 0, 60, 9,
                Component.translatable("slate_quests.vanilla.search"));
        field.setBordered(false);
        field.setMaxLength(64);
        field.setResponder(this::typed);
    }

    EditBox field() {
        return field;
    }

    /** Places the well so it ends at {@code right}; the search icon takes the
     *  first {@link #GLASS} pixels of {@code width}. */
    void place(int right, int top, int width) {
        ww = width - GLASS;
        wx = right - ww;
        wy = top;
        field.setX(wx + 3);
        field.setY(wy + 2);
        field.setWidth(ww - 5);
    }

    /** Left edge of the search widget, icon included. */
    int left() {
        return wx - GLASS;
    }

    private void typed(String text) {
        query = text == null ? "" : text;
        // At most 40 hits are kept, so the footer count never exceeds 40.
        hits = QuestSearch.find(query, 40);
        marked = 0;
        first = 0;
        // Every edit resets the mark and scroll to the top of the new results; a blank query
        // closes the card.
        open = !query.isBlank();        // opens live as you type; blank closes
        shown.set(open ? 1f : 0f);
    }

    boolean isOpen() {
        return open;
    }

    void close() {
        open = false;
        shown.set(0f);
    }

    /** Focuses the field and types {@code text} into it. */
    void demo(String text) {
        field.setFocused(true);
        field.setValue(text);
    }

    private int rows() {
        return Math.max(1, Math.min(MAX_ROWS, hits.size()));
    }

    private void lay(int screenWidth, int bottom) {
        w = Math.min(LIST_W, screenWidth - 16);
        y = wy + 15;                                   // just under the field
        // fit subtracts the card's 16-pixel margin from the space below the field, so a 100-pixel
        // gap gives (100 - 16) / 24 = 3 rows; rows never drops under 1 even when fit is 0 or
        // negative.
        int fit = (bottom - y - 16) / ROW;
        int rows = Math.max(1, Math.min(rows(), fit)); // always room for the empty line
        // Height is 24 per row plus 6 of padding, plus a 10-pixel footer when hits overflow; with
        // 3 of 40 hits shown that is 3 * 24 + 6 + 10 = 88.
        h = rows * ROW + 6 + (hits.size() > rows ? 10 : 0);
        // Right-aligns the card with the well's right edge, then clamps it to an 8-pixel screen
        // margin; the Math.max keeps the upper bound at least 8 when the screen is narrower than
        // the card.
        x = Mth.clamp(wx + ww - w, 8, Math.max(8, screenWidth - 8 - w));
    }

    private int visibleRows() {
        // Recovers the row count from h by undoing lay()'s padding and footer, so it must stay in
        // step with the formula in lay().
        return Math.max(1, (h - 6 - (hits.size() > rows() ? 10 : 0)) / ROW);
    }

    boolean contains(double mouseX, double mouseY) {
        return open && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private int rowAt(double mouseY) {
        // The 3 matches the row inset used when painting (yy + 3), so hit rows line up with drawn
        // rows; floor keeps clicks above the first row negative rather than rounding them to 0.
        int i = (int) Math.floor((mouseY - y - 3) / (double) ROW);
        // Returns -1 for padding, the footer or rows past the end of hits; pick() ignores -1.
        return i >= 0 && i < visibleRows() && first + i < hits.size() ? first + i : -1;
    }

    private void pick(int i) {
        if (i < 0 || i >= hits.size()) {
            return;
        }
        String key = hits.get(i).entry().key();
        SlateSounds.click();
        // Clearing the value fires typed(""), which closes the card; close() then also runs
        // explicitly before focus is dropped and the key handed on.
        field.setValue("");
        close();
        field.setFocused(false);
        goTo.accept(key);
    }

    /** @return whether the search consumed the click */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) {
            return false;
        }
        // Any button on the card is consumed, but only the left button picks a row.
        if (contains(mouseX, mouseY)) {
            if (button == 0) {
                pick(rowAt(mouseY));
            }
            return true;                // clicks on the card are consumed
        }
        // A click on the well or its icon leaves the card open so refocusing the field does not
        // dismiss it.
        if (!overWell(mouseX, mouseY)) {
            close();                    // dismiss-on-miss; the well keeps it open
        }
        return false;                   // the click still does its normal thing
    }

    /** Whether the cursor is over the well or its icon. */
    boolean overWell(double mouseX, double mouseY) {
        return mouseX >= wx - GLASS && mouseX < wx + ww && mouseY >= wy && mouseY < wy + 12;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        // Each scroll event moves one row whatever its size; the upper bound keeps the last page
        // full, and is 0 when every hit fits.
        first = Mth.clamp(first - (int) Math.signum(scrollY), 0, Math.max(0, hits.size() - visibleRows()));
        return true;
    }

    boolean keyPressed(int keyCode) {
        if (!field.isFocused()) {
            return false;
        }
        if (!open) {
            // With the card closed, Down reopens it for a non-blank query instead of moving the
            // cursor.
            if (keyCode == GLFW.GLFW_KEY_DOWN && !query.isBlank()) {
                open = true;            // reopen the results for the current query
                shown.set(1f);
                return true;
            }
            return false;               // editing otherwise behaves normally
        }
        return switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                close();
                yield true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                pick(marked);
                yield true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                mark(marked + 1);
                yield true;
            }
            case GLFW.GLFW_KEY_UP -> {
                mark(marked - 1);
                yield true;
            }
            // Unhandled keys return false so the field still receives typing while the card is
            // open.
            default -> false;           // typing falls through to the field
        };
    }

    private void mark(int i) {
        if (hits.isEmpty()) {
            return;
        }
        // floorMod wraps both ways, so Up from the first hit marks the last one; with 5 hits, -1
        // becomes 4.
        marked = Math.floorMod(i, hits.size());
        int rows = visibleRows();
        // Scrolls just enough to bring the marked row into view, either to the top or the bottom
        // of the window.
        if (marked < first) {
            first = marked;
        } else if (marked >= first + rows) {
            first = marked - rows + 1;
        }
    }

    /** Draws the well, the search icon (a sprite in vanilla, a drawn magnifier
     *  otherwise) and the field. */
    void renderField(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        boolean van = t.isVanilla();
        focus.set(field.isFocused());   // eases the well in when the field is focused
        WindowArt.well(g, wx, wy, ww, 12, focus.get(), 1f);
        if (van) {
            WindowArt.sprite(g, WindowArt.SEARCH, wx - GLASS + 1, wy, 12, 12, 1f);
        } else {
            int ink = Colors.lerp(t.palette().textDim(), t.palette().textMuted(), focus.get());
            SlateDraw.pixelRing(g, wx - 8, wy + 5, 3, ink);
            g.fill(wx - 6, wy + 8, wx - 4, wy + 10, ink);
        }
        // The hint is rebuilt only when it is missing or the theme switches between vanilla and
        // not, since its style depends on that.
        if (hinted == null || hintedVanilla != van) {
            hintedVanilla = van;
            // The alpha byte is masked off because a chat colour takes RGB only.
            int tone = (van ? 0xFFD8D8D8 : t.palette().textDim()) & 0xFFFFFF;
            hinted = Component.translatable("slate_quests.vanilla.search.hint")
                    .withStyle(s -> s.withItalic(van).withColor(tone));
            field.setHint(hinted);
        }
        field.setTextColor(van ? 0xFFFFFF : t.palette().text() & 0xFFFFFF);
        field.render(g, mouseX, mouseY, partialTick);
    }

    /** Frame state handed to the batched paint(). */
    private GuiGraphics frameG;
    private int frameMouseX, frameMouseY;

    private final Runnable paint = this::paint;

    /** Draws the results card while it is shown or fading out. */
    void renderList(GuiGraphics g, int mouseX, int mouseY, int screenWidth, int bottom) {
        // Closing here catches focus lost by any route, not just clicks handled above.
        if (open && !field.isFocused()) {
            close();                    // focus moved elsewhere
        }
        // Below 0.02 the fade-out is treated as finished and nothing is drawn or laid out.
        if (shown.get() <= 0.02f) {
            return;
        }
        lay(screenWidth, bottom);
        // paint() is a shared Runnable with no arguments, so the frame's graphics and mouse are
        // passed through fields; frameG is cleared afterwards so it is not held between frames.
        frameG = g;
        frameMouseX = mouseX;
        frameMouseY = mouseY;
        CanvasDraw.layer(g);
        CanvasDraw.batch(g, paint);
        frameG = null;
    }

    private void paint() {
        GuiGraphics g = frameG;
        int mouseX = frameMouseX;
        int mouseY = frameMouseY;
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Font font = SlateDraw.font();
        // Content alpha runs ahead of the open animation.
        float o = Mth.clamp(shown.get(), 0f, 1f);
        // At o = 0.5 content alpha is already 0.7 and reaches 1 once o is about 0.71.
        float a = Math.min(1f, o * 1.4f);
        // The card sits 4 pixels high when hidden and slides down to y as o reaches 1.
        int yy = y - Math.round((1f - o) * 4f);             // the whole card slides down into place

        // "Nothing found" draws the same card.
        WindowArt.box(g, x, yy - 3, w, h + 6, a);

        if (hits.isEmpty()) {
            g.drawString(font, SlateDraw.truncate(
                            Component.translatable("slate_quests.search.none", query.trim()), w - 16),
                    x + 8, yy + 11, Colors.scaleAlpha(van ? 0xFFAAAAAA : p.textMuted(), a), false);
            return;
        }

        // Comparing with the last seen mouse position stops a still cursor from overriding
        // keyboard marking every frame.
        if (open && (mouseX != lastMouseX || mouseY != lastMouseY)) {
            // only follow actual mouse motion
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            if (contains(mouseX, mouseY)) {
                int r = rowAt(mouseY);
                if (r >= 0) {
                    marked = r;     // hover follows the mouse; keyboard continues from it
                }
            }
        }
        QuestBook book = QuestsState.book();
        int rows = visibleRows();
        for (int i = 0; i < rows && first + i < hits.size(); i++) {
            QuestSearch.Hit hit = hits.get(first + i);
            BookIndex.Entry e = hit.entry();
            int ry = yy + 3 + i * ROW;
            boolean on = first + i == marked;
            if (on) {
                g.fill(x + 2, ry, x + w - 2, ry + ROW - 1, Colors.scaleAlpha(van ? 0xFF404040 : p.surfaceHover(), a));
            }
            Rules.Status status = QuestsState.status(e.key());
            Quest q = e.quest();
            // Only locked secret quests have their title and icon hidden.
            boolean secret = status == Rules.Status.LOCKED
                    && q.visibility == Quest.Visibility.SECRET;
            // the quest's frame, faded while locked or hidden
            boolean locked = status == Rules.Status.LOCKED || status == Rules.Status.HIDDEN;
            WindowArt.frame(g, q.frame, status, QuestPainter.accentOf(e.chapter()),
                    x + 15, ry + 11, 10, locked ? 0.6f : 1f, 0f, a);
            // The icon waits until the card is mostly faded in.
            if (a > 0.6f && !secret) {
                QuestIcons.of(e).draw(g, x + 15, ry + 11, 12f, van ? 0xFF2B2622 : p.text());
            }
            int tx = x + 30;
            int tw = w - 30 - 8;
            g.drawString(font, SlateDraw.truncate(secret ? QuestText.secret() : QuestText.title(e), tw), tx, ry + 3,
                    Colors.scaleAlpha(on ? (van ? 0xFFFFFFA0 : p.text()) : (van ? 0xFFFFFFFF : p.textMuted()), a), van);
            Component where = QuestText.title(e.chapter());
            if (book != null && e.chapter().isSubtree()) {
                Chapter top = Trees.top(book, e.chapter());
                // For a subtree chapter the top chapter is prefixed, for example "Top › Sub"; it
                // is skipped when Trees.top returns the chapter itself.
                if (top != e.chapter()) {
                    where = Component.empty().append(QuestText.title(top)).append(" › ").append(where);
                }
            }
            g.drawString(font, SlateDraw.truncate(where, tw), tx, ry + 13,
                    Colors.scaleAlpha(van ? 0xFFAAAAAA : p.textDim(), a), false);
        }
        if (hits.size() > rows) {
            Component more = Component.translatable("slate_quests.search.more",
                    first + 1, Math.min(hits.size(), first + rows), hits.size());
            SlateDraw.textCentered(g, more, x + w / 2, yy + h - 11,
                    Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), false);
        }
    }
}
