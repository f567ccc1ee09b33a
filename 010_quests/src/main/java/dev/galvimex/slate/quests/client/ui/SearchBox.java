/*
 * Wraps a search field and hangs a scrollable result list below it. Each edit reruns
 * QuestSearch.find for up to 40 hits, resets the marked row and view to the top, and opens or
 * folds the list by whether the query is blank. Every frame render closes the list if the field
 * lost focus, places it right-aligned under the field, and stores the graphics and mouse in fields
 * for paint to read inside a CanvasDraw batch. Hover, scrolling and arrow keys move one marked
 * hit; a click or Enter picks it, closes the list, unfocuses the field and passes the hit's key to
 * goTo. The field is rebuilt on resize, while the query lives here and is put back.
 */
package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The quest search: a {@link SlateSearchField} that, once the player types,
 * opens a result list hung below the field. The list is drawn through
 * {@link CanvasDraw#batch} so quest icons and text keep their order.
 */
public final class SearchBox {
    /**
     * ROW is a result row's height, MAX_ROWS the visible window and WIDTH the widest the list
     * gets.
     */
    private static final int ROW = 24, MAX_ROWS = 8, PAD = 3, WIDTH = 236;

    private final Consumer<String> goTo;
    @Nullable private SlateSearchField field;
    private String query = "";
    private List<QuestSearch.Hit> hits = List.of();
    private boolean open;
    /**
     * marked is an absolute index into hits; first is the hit shown in the top row.
     */
    private int marked, first, lastMouseX = Integer.MIN_VALUE, lastMouseY = Integer.MIN_VALUE;
    private final Anim shown = new Anim(0, 150, Ease.OUT_CUBIC);

    // Layout and frame state for the deferred paint.
    private int x, y, w, h;
    /**
     * Set only while render runs the batch and cleared after, so paint has the frame's graphics.
     */
    private GuiGraphics frameG;
    private int frameMouseX, frameMouseY;

    public SearchBox(Consumer<String> goTo) { this.goTo = goTo; }

    /** A fresh field to place on the page; the box keeps the query across rebuilds. */
    public SlateSearchField field(int width) {
        SlateSearchField f = new SlateSearchField(0, 0, width, this::typed);
        f.placeholder(Component.translatable("slate_quests.search.placeholder"));
        f.setMaxLength(64);
        field = f;
        if (!query.isEmpty()) f.text(query);    // resize rebuilds — don't forget the query
        return f;
    }

    /**
     * A null text counts as empty; the marked row and scroll go back to the top on every edit.
     */
    private void typed(String text) {
        query = text == null ? "" : text;
        hits = QuestSearch.find(query, 40);
        marked = 0;
        first = 0;
        open = !query.isBlank();
        shown.set(open ? 1 : 0);
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        shown.set(0);
    }

    private int rows() {
        // At least one row, so the no-results line has room.
        return Math.max(1, Math.min(MAX_ROWS, hits.size()));
    }

    /** Hang the list off the field's right edge, clamped on-screen. */
    private void place(int screenWidth) {
        if (field == null) return;
        w = Math.min(WIDTH, screenWidth - 16);
        // Ten extra pixels hold the count footer. Example: 20 hits give 6 + 192 + 10 = 208.
        h = PAD * 2 + rows() * ROW + (hits.size() > MAX_ROWS ? 10 : 0);
        // Lines the list's right edge up with the field's, kept 8 pixels inside the screen.
        x = Mth.clamp(field.getX() + field.getWidth() - w, 8, Math.max(8, screenWidth - 8 - w));
        y = field.getY() + field.getHeight() + 3;
    }

    public boolean contains(double mouseX, double mouseY) {
        return open && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private int rowAt(double mouseY) {
        int i = (int) Math.floor((mouseY - y - PAD) / (double) ROW);
        // Returns an absolute hit index. Example: first = 5 and the cursor in the third row gives
        // 7.
        return i >= 0 && i < rows() && first + i < hits.size() ? first + i : -1;
    }

    private void pick(int i) {
        if (i < 0 || i >= hits.size()) return;
        String key = hits.get(i).entry().key();
        SlateSounds.click();
        close();
        // With focus gone, keyPressed stops handling keys for the box.
        if (field != null) field.setFocused(false);
        goTo.accept(key);
    }

    /** True when the click lands on the open list; a click outside both list and field closes it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) return false;
        if (contains(mouseX, mouseY)) {
            if (button == 0) pick(rowAt(mouseY));
            return true;
        }
        // A click on the field keeps the list open; returning false lets the click reach other
        // widgets.
        if (field == null || !field.isMouseOver(mouseX, mouseY)) close();
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (!contains(mouseX, mouseY)) return false;
        // A positive scrollY moves the view up one row. Example: with 20 hits first stays within 0
        // to 12, the last full page.
        first = Mth.clamp(first - (int) Math.signum(scrollY), 0, Math.max(0, hits.size() - MAX_ROWS));
        return true;
    }

    public boolean keyPressed(int keyCode) {
        if (field == null || !field.isFocused()) return false;  // not typing — not ours
        if (!open) {
            // Down reopens a folded list when there is still a query.
            if (keyCode == 264 && !query.isBlank()) { open = true; shown.set(1); return true; }
            return false;
        }
        switch (keyCode) {
            case 256 -> { close(); return true; }   // escape folds the list, keeps the query
            // With no hits, pick gets index 0 out of range and does nothing.
            case 257, 335 -> { pick(marked); return true; }
            case 264 -> { mark(marked + 1); return true; }
            case 265 -> { mark(marked - 1); return true; }
            default -> { return false; }
        }
    }

    private void mark(int i) {
        if (hits.isEmpty()) return;
        // Wraps, so down from the last hit goes to the first.
        marked = Math.floorMod(i, hits.size());
        // Scrolls just enough to keep the marked hit visible. Example: marked 9 with first 0 sets
        // first to 2.
        if (marked < first) first = marked;
        else if (marked >= first + MAX_ROWS) first = marked - MAX_ROWS + 1;
    }

    /**
     * Created once, so each frame passes the same Runnable to the batch.
     */
    private final Runnable paint = this::paint;

    /** Closes the list once the field has lost focus, then draws it through a deferred batch. */
    public void render(GuiGraphics g, int mouseX, int mouseY, int screenWidth) {
        if (open && field != null && !field.isFocused()) close();
        float a = shown.get();
        // After close the animation keeps running, so the list fades out before drawing stops.
        if (a <= 0.02f) return;
        // Placed each frame, since the field can move or the screen resize.
        place(screenWidth);
        frameG = g;
        frameMouseX = mouseX;
        frameMouseY = mouseY;
        CanvasDraw.layer(g);
        CanvasDraw.batch(g, paint);
        frameG = null;
    }

    private void paint() {
        GuiGraphics g = frameG;
        int mouseX = frameMouseX, mouseY = frameMouseY;
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        Font font = SlateDraw.font();
        float o = Mth.clamp(shown.get(), 0, 1);
        float a = Math.min(1f, o * 1.4f);
        // The offset shrinks from 4 to 0 as the animation completes.
        int yy = y - Math.round((1 - o) * 4);   // the list slides down into place
        if (van) {
            g.fill(x, yy, x + w, yy + h, Colors.withAlpha(0, Math.round(0xF0 * a)));
            SlateDraw.outline(g, x, yy, w, h, Colors.withAlpha(0xFFFFFF, Math.round(0xFF * a)), 0);
        } else {
            SlateDraw.popupPlate(g, x, yy, w, h, p.surface(), p.borderStrong(), 0.6f, a);
        }

        if (hits.isEmpty()) {
            g.drawString(font, SlateDraw.truncate(Component.translatable("slate_quests.search.none",
                query.trim()), w - 16), x + PAD + 5, yy + PAD + 8,
                Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textMuted(), a), van);
            return;
        }
        // Only while open, so a fading list keeps its marked row.
        if (open && (mouseX != lastMouseX || mouseY != lastMouseY)) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            if (contains(mouseX, mouseY)) {
                int r = rowAt(mouseY);
                // The mouse changes the mark only when it moves, so a mark set by keys holds under
                // a still cursor.
                if (r >= 0) marked = r;
            }
        }
        QuestBook book = QuestsState.book();
        // Stops at the visible window or the end of the hits, whichever comes first.
        for (int i = 0; i < rows() && first + i < hits.size(); i++) {
            BookIndex.Entry e = hits.get(first + i).entry();
            int ry = yy + PAD + i * ROW;
            boolean on = first + i == marked;
            if (on) SlateDraw.pixelRound(g, x + 2, ry, w - 4, ROW - 1,
                Colors.scaleAlpha(van ? 0xFF404040 : p.surfaceHover(), a), van ? 0 : 2);
            Rules.Status status = QuestsState.status(e.key());
            int accent = QuestPainter.accentOf(e.chapter());
            // Centred 11 pixels into the row, matching the slot left of the text column.
            UiBits.medallion(g, e, status, accent, x + PAD + 1 + 11, ry + 11, 0.78f, a);

            int tx = x + PAD + 26;
            int tw = w - PAD * 2 - 26 - 10;    // 10px reserved for the status dot
            g.drawString(font, SlateDraw.truncate(QuestText.title(e), tw),
                tx, ry + 3, Colors.scaleAlpha(on ? (van ? 0xFFFFFFA0 : p.text())
                    : (van ? 0xFFE0E0E0 : p.textMuted()), a), van);
            Component where = QuestText.title(e.chapter());
            // A chapter inside a tree is most findable by where it hangs — search
            // "Diving" and you want "Ocean Gates › Diving".
            if (book != null && e.chapter().isSubtree()) {
                Chapter top = Trees.top(book, e.chapter());
                // The parent title is added only when the top chapter differs from the hit's own
                // chapter.
                if (top != e.chapter()) where = Component.empty().append(QuestText.title(top))
                    .append(" › ").append(where);
            }
            g.drawString(font, SlateDraw.truncate(where, tw),
                tx, ry + 13, Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), van);
            // Drawn in the 10 pixels reserved at the row's right end.
            SlateDraw.pixelCircle(g, x + w - PAD - 6, ry + 11, 2,
                Colors.scaleAlpha(UiBits.statusColor(status, accent), a));
        }
        if (hits.size() > MAX_ROWS) {
            // Example: first = 3 with 20 hits passes 4, 11 and 20.
            Component more = Component.translatable("slate_quests.search.more",
                first + 1, Math.min(hits.size(), first + MAX_ROWS), hits.size());
            SlateDraw.textCentered(g, more, x + w / 2, yy + h - 11,
                Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), van);
        }
    }

}
