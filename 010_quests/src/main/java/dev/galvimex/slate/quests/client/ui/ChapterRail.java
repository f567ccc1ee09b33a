/*
 * Draws a side list of a quest book's chapters, with an overall progress header above the list.
 * refresh() flattens the book's top chapters into Row entries. It inserts a group header row
 * whenever the group changes and drops hidden locked chapters and chapters under folded groups.
 * Old Row objects are reused by id, so hover and fill animations carry across rebuilds. Rows keep
 * y offsets in content space: draw turns them into screen positions with listTop and the animated
 * scroll, and rowAt does the reverse for hit tests. Clicks and arrow keys only report picks
 * through onPick; selectedId changes only through select, and fold state lives in a static set
 * shared by every rail.
 */
package dev.galvimex.slate.quests.client.ui;

import com.mojang.blaze3d.platform.InputConstants;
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
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The chapter rail: book progress at the top, then the chapters flattened to rows —
 * groups fold, chapters show status and progress.
 */
public final class ChapterRail extends SlateWidget {

    /**
     * Full width; widthFor returns it for screens 580 wide and up.
     */
    public static final int WIDTH = 152;
    /**
     * Compact width; compact() also counts any width up to COMPACT + 6 (40) as compact, and in
     * that mode the head takes this many pixels of height.
     */
    public static final int COMPACT = 34;
    /**
     * Head height in full mode; the list starts this far below getY().
     */
    private static final int HEAD_H = 52;
    /**
     * Also the scroll step for one wheel notch in mouseScrolled.
     */
    private static final int ROW_H = 26;
    private static final int GROUP_H = 18;
    /** Folded group ids; static, so folds outlive hide/show. */
    private static final Set<String> FOLDED = new HashSet<>();

    /** Width that fits the screen: full with text, a sliver when there's no room. */
    public static int widthFor(int screenWidth) {
        // For example, 499 gives 34, 550 gives 128 and 600 gives 152.
        if (screenWidth < 500) return COMPACT;
        return screenWidth < 580 ? 128 : WIDTH;
    }

    /**
     * One flattened list entry, either a group header (chapter null) or a chapter; instances are
     * reused across refresh by id.
     */
    private static final class Row {
        @Nullable Chapter chapter;     // null = group header
        String id = "";                // chapter id, or "group:<id>"
        @Nullable QuestBook.Group group;
        Component title = Component.empty();
        QuestIcons.Drawable icon = QuestIcons.of((String) null);
        /**
         * Offset from the list's top in unscrolled content space, not screen space.
         */
        int y;
        int h;
        int count;                     // group: chapters under it
        /**
         * Whether the chapter can be picked; onClick, neighbour and hover all skip rows where this
         * is false.
         */
        boolean open;
        boolean folded;
        BookStats.Stat stat = BookStats.Stat.NONE;
        int waiting;                   // group: claimable under it
        int accent;
        final Anim hover = new Anim(0f, 140, Ease.OUT_CUBIC);
        final Anim fill = new Anim(0f, 520, Ease.OUT_CUBIC);
        /**
         * Cached tooltip lines, built lazily by tip() and cleared for chapter rows on each
         * refresh.
         */
        @Nullable List<Component> tip;
    }

    private final Consumer<Chapter> onPick;
    private final List<Row> rows = new ArrayList<>();
    private final Map<String, Row> byId = new HashMap<>();
    /**
     * Kept even when no row matches it, so a later refresh can re-apply it.
     */
    @Nullable private String selectedId;
    private final Anim scroll = new Anim(0f, 180, Ease.OUT_CUBIC);
    private final Anim highlight = new Anim(0f, 220, Ease.OUT_CUBIC);
    private final Anim bookFill = new Anim(0f, 700, Ease.OUT_CUBIC);
    /**
     * False until the first selection, which snaps the highlight instead of gliding it from 0.
     */
    private boolean highlightSet;
    private int contentH;
    @Nullable private Row hoverRow;
    /**
     * Time the pointer moved onto hoverRow; draw waits 350 ms from it before requesting a tooltip.
     */
    private long hoverSinceMs;
    /**
     * Set on the first refresh that has a book; the staggered fade-in of rows counts from it.
     */
    private long shownAtMs;
    private BookStats.Stat book = BookStats.Stat.NONE;
    /**
     * Book-wide claimable count, shown as a line in the full head or a dot in the compact head.
     */
    private int waitingAll;

    /**
     * Position and size are placeholders until place() is called.
     */
    public ChapterRail(Consumer<Chapter> onPick) {
        super(0, 0, WIDTH, 100, Component.translatable("slate_quests.rail"));
        this.onPick = onPick;
        silent();
    }

    public void place(int x, int y, int w, int h) {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
        // Snapping, not animating, keeps the scroll inside the new range right after a resize
        // shrinks it.
        scroll.snap(Mth.clamp(scroll.target(), 0f, maxScroll()));
    }

    private boolean compact() {
        return getWidth() <= COMPACT + 6;
    }

    /** Rebuild rows (preserving animations/folds) and book stats. */
    public void refresh() {
        QuestBook b = QuestsState.book();
        // Copy of the previous id map, so rows and their animations survive the rebuild.
        Map<String, Row> old = new HashMap<>(byId);
        rows.clear();
        byId.clear();
        // Book stats are read even without a book, so the head still reflects BookStats.
        book = BookStats.book();
        waitingAll = book.claimable();
        bookFill.set(book.fraction());
        if (b == null) {
            contentH = 0;
            return;
        }
        if (shownAtMs == 0L) shownAtMs = Clock.nowMs();

        String group = null;
        Row header = null;
        boolean folded = false;
        int y = 4;
        for (Chapter c : b.topChapters()) {
            boolean open = BookStats.open(c);
            // Hidden chapters appear only once they are open.
            if (c.hidden && !open) continue;

            // Entering a new group adds its header row
            String g = c.group == null ? "" : c.group;
            // A header is added only when the group differs from the previous chapter's;
            // consecutive chapters of one group share a single header.
            if (!g.equals(group == null ? "" : group) && !g.isEmpty()) {
                group = g;
                folded = FOLDED.contains(g);
                Row r = old.getOrDefault("group:" + g, new Row());
                r.chapter = null;
                r.id = "group:" + g;
                r.group = b.group(g);
                r.title = r.group == null ? Component.literal(g) : QuestText.text(r.group.title);
                r.icon = QuestIcons.of(r.group == null ? null : r.group.icon);
                r.folded = folded;
                r.count = 0;
                r.waiting = 0;
                // The header sits 4 px below the running y, and y then advances past the header
                // plus that gap.
                r.y = y + 4;
                r.h = GROUP_H;
                y += GROUP_H + 4;
                rows.add(r);
                byId.put(r.id, r);
                header = r;
            } else if (g.isEmpty()) {
                group = null;
                folded = false;
                header = null;
            }

            BookStats.Stat deep = BookStats.deep(c);
            // Counting happens before the fold check, so a folded header still shows the number of
            // chapters and claimables under it.
            if (header != null) {
                header.count++;
                header.waiting += deep.claimable();
            }
            if (folded) continue;

            // A reused Row keeps its fill value, so fill.set below animates from the old fraction
            // to the new one.
            Row r = old.getOrDefault(c.id, new Row());
            r.chapter = c;
            r.id = c.id;
            r.title = QuestText.title(c);
            r.icon = QuestIcons.of(c.icon);
            r.open = open;
            r.stat = BookStats.of(c);
            r.waiting = deep.claimable();
            r.accent = QuestPainter.accentOf(c);
            r.fill.set(r.stat.fraction());
            // Dropping the cache makes the tooltip reflect the new stats.
            r.tip = null;
            r.y = y;
            r.h = ROW_H;
            y += ROW_H;
            rows.add(r);
            byId.put(r.id, r);
        }
        // Total content height with 4 px bottom padding; maxScroll is derived from it.
        contentH = y + 4;
        scroll.set(Mth.clamp(scroll.target(), 0f, maxScroll()));
        // Re-applies the stored selection so the highlight follows the row's new y; if the chapter
        // is no longer listed, for example folded away, nothing moves.
        select(selectedId);
    }

    /** Reflect the selection: the highlight glides; scrolls the row into view. */
    public void select(@Nullable String chapterId) {
        selectedId = chapterId;
        Row r = chapterId == null ? null : byId.get(chapterId);
        if (r == null || r.chapter == null) return;
        if (highlightSet) highlight.set(r.y);
        else {
            highlight.snap(r.y);
            highlightSet = true;
        }
        int view = listHeight();
        if (r.y < scroll.target()) scroll.set(Math.max(0, r.y - 4));
        else if (r.y + r.h > scroll.target() + view) scroll.set(Math.min(maxScroll(), r.y + r.h - view + 4));
    }

    /** Prev/next reachable chapter in list order (for arrow navigation). */
    @Nullable
    public Chapter neighbour(int direction) {
        // If the selection is not found, at stays -1: direction 1 then returns the first open
        // chapter, and direction -1 returns null.
        int at = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).chapter != null && rows.get(i).id.equals(selectedId)) {
                at = i;
                break;
            }
        }
        // Steps past group headers and locked chapters until an open chapter or the list end is
        // reached.
        for (int i = at + direction; i >= 0 && i < rows.size(); i += direction) {
            Row r = rows.get(i);
            if (r.chapter != null && r.open) return r.chapter;
        }
        return null;
    }

    // ==================== geometry ====================

    private int listTop() {
        return getY() + (compact() ? COMPACT : HEAD_H);
    }

    private int listHeight() {
        // Clamped to at least 1 so the scrollbar division never divides by zero.
        return Math.max(1, getY() + getHeight() - listTop());
    }

    private int maxScroll() {
        return Math.max(0, contentH - listHeight());
    }

    @Nullable
    private Row rowAt(double mx, double my) {
        // Anything outside the widget or above the list, including the head, hits no row.
        if (mx < getX() || mx >= getX() + getWidth() || my < listTop() || my >= getY() + getHeight()) return null;
        // Converts the pointer to content space by undoing listTop and the current scroll, then
        // scans the rows linearly.
        double cy = my - listTop() + scroll.get();
        for (Row r : rows) {
            if (cy >= r.y && cy < r.y + r.h) return r;
        }
        return null;
    }

    /**
     * Group headers get an empty list that is never cached; chapter lists are cached in r.tip
     * until the next refresh.
     */
    private List<Component> tip(Row r) {
        if (r.tip != null) return r.tip;
        List<Component> out = new ArrayList<>();
        Chapter c = r.chapter;
        if (c == null) return out;
        out.add(Fonts.heading(r.title));
        if (!c.subtitle.isBlank()) out.add(QuestText.text(c.subtitle).withStyle(s -> s.withColor(0xA19F97)));
        // Locked chapters list their unmet requirements instead of description and progress.
        if (!r.open) {
            out.add(Component.translatable("slate_quests.rail.locked").withStyle(s -> s.withColor(0xE0A458)));
            BookIndex index = QuestsState.index();
            int listed = 0;
            for (String need : c.requires) {
                String key = Ids.resolve(c.id, need);
                BookIndex.Entry e = index == null ? null : index.get(key);
                // Requirements missing from the index, or ever completed, are skipped, so only
                // outstanding ones are listed.
                if (e == null || QuestsState.progress().everDone(key)) continue;
                // The first five outstanding requirements are listed; reaching a sixth adds an
                // ellipsis and stops.
                if (listed++ >= 5) {
                    out.add(Component.literal("…"));
                    break;
                }
                out.add(Component.literal("• ").append(QuestText.title(e))
                        .append(Component.literal("  (").append(QuestText.title(e.chapter())).append(")")
                                .withStyle(s -> s.withColor(0x6E6C66))));
            }
        } else {
            for (int i = 0; i < c.description.size() && i < 2; i++) {
                String line = c.description.get(i);
                if (!line.isBlank()) {
                    // Lines over 160 characters are cut to 157 plus an ellipsis; at most the first
                    // two non-blank description lines are shown.
                    out.add(Component.literal(line.length() > 160 ? line.substring(0, 157) + "…" : line)
                            .withStyle(s -> s.withColor(0xA19F97)));
                }
            }
            out.add(Component.translatable("slate_quests.rail.progress", r.stat.done(), r.stat.total()));
            if (r.waiting > 0) {
                out.add(Component.translatable(
                        r.waiting == 1 ? "slate_quests.rail.waiting.one" : "slate_quests.rail.waiting",
                        r.waiting).withStyle(s -> s.withColor(0xE0A458)));
            }
        }
        r.tip = out;
        return out;
    }

    // ==================== interaction ====================

    @Override
    public void onClick(double mouseX, double mouseY) {
        Row r = rowAt(mouseX, mouseY);
        if (r == null) return;
        if (r.chapter == null) {
            // Toggles the fold: remove returns false when the group was not folded, and then it is
            // added.
            String g = r.id.substring("group:".length());
            if (!FOLDED.remove(g)) FOLDED.add(g);
            SlateSounds.tick();
            // Rebuilds the rows at once, so the folded chapters disappear or reappear in this same
            // click.
            refresh();
            return;
        }
        if (!r.open) return; // locked chapters can't be picked
        SlateSounds.tick();
        // The rail does not change selectedId here; it reports the pick, and select must be called
        // to move the highlight.
        if (!r.id.equals(selectedId)) onPick.accept(r.chapter);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (contains(mouseX, mouseY) && maxScroll() > 0) {
            // Positive scrollY (wheel up) lowers the offset by one row height per notch, clamped
            // to the valid range.
            scroll.set(Mth.clamp(scroll.target() - (float) scrollY * ROW_H, 0f, maxScroll()));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The key is consumed while focused even when there is no neighbour, so up and down never
        // fall through to other handlers.
        if (isFocused() && (keyCode == InputConstants.KEY_DOWN || keyCode == InputConstants.KEY_UP)) {
            Chapter c = neighbour(keyCode == InputConstants.KEY_DOWN ? 1 : -1);
            if (c != null) {
                SlateSounds.tick();
                onPick.accept(c);
            }
            return true;
        }
        return false;
    }

    // ==================== render ====================

    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Both render modes share draw; the flag picks vanilla colours and shapes over the theme
        // palette.
        draw(g, mouseX, mouseY, false);
    }

    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, true);
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, boolean van) {
        Theme t = Theme.current();
        Palette p = t.palette();
        SlateDraw.font();
        float a = effectiveAlpha();
        // Skips drawing entirely when the rail is practically invisible.
        if (a <= 0.004f) return;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        boolean compact = compact();

        if (van) {
            SlateDraw.vanillaListBackground(g, x, y, w, h, Minecraft.getInstance().level != null);
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(0xFF000000, a), 0);
        } else {
            SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(t.chrome(p.bg2()), a), t.radius());
            SlateDraw.outline(g, x, y, w, h, Colors.scaleAlpha(p.border(), a), t.radius());
        }

        head(g, van, compact, a);

        // Track which row the pointer rests on, and since when (for tooltips)
        Row over = isHovered() && g.containsPointInScissor(mouseX, mouseY) ? rowAt(mouseX, mouseY) : null;
        // The tooltip timer restarts only when the hovered row changes.
        if (over != hoverRow) {
            hoverRow = over;
            hoverSinceMs = Clock.nowMs();
        }

        int top = listTop();
        int listH = listHeight();
        int s = Math.round(scroll.get());
        SlateDraw.scissor(g, x + 1, top, w - 2, listH - 1);

        Row sel = selectedId == null ? null : byId.get(selectedId);
        if (sel != null && sel.chapter != null) {
            // The sliding selection — paints before rows so content reads on top.
            int hy = top + Math.round(highlight.get()) - s;
            if (van) {
                g.fill(x + 3, hy, x + w - 3, hy + ROW_H - 2, Colors.scaleAlpha(0x50FFFFFF, a));
                SlateDraw.outline(g, x + 3, hy, w - 6, ROW_H - 2, Colors.scaleAlpha(0xFFFFFFFF, a), 0);
            } else {
                SlateDraw.pixelRound(g, x + 4, hy, w - 8, ROW_H - 2, Colors.scaleAlpha(p.surfaceActive(), a), t.radius());
                g.fill(x + 4, hy + 5, x + 6, hy + ROW_H - 7, Colors.scaleAlpha(sel.accent, a));
            }
        }

        long now = Clock.nowMs();
        float motion = t.motion();
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int ry = top + r.y - s;
            // Hover targets are updated for every row, including offscreen ones, so hover fades
            // out after scrolling away; locked chapters never light up.
            r.hover.set(r == over && (r.chapter == null || r.open));
            // Rows entirely outside the visible list are not drawn.
            if (ry + r.h < top || ry > top + listH) continue;

            // Stagger on first show so the rail "appears" in order.
            float in = motion <= 0f ? 1f : Mth.clamp((now - shownAtMs - i * 24f * motion) / (180f * motion), 0f, 1f);
            float ra = a * in;
            // Rows slide in from 8 px left to their place as the fade-in completes.
            int slide = Math.round((1f - Ease.OUT_CUBIC.apply(in)) * -8f);
            if (r.chapter == null) {
                group(g, r, x + slide, ry, w, van, compact, ra);
            } else {
                chapter(g, r, x + slide, ry, w, van, compact, r == sel, ra);
            }
        }

        SlateDraw.unscissor(g);

        if (maxScroll() > 0) {
            // The bar is proportional to the visible fraction with a 12 px minimum: list 200,
            // content 400 gives 100 px, placed by scroll / maxScroll.
            int barH = Math.max(12, listH * listH / Math.max(1, contentH));
            int barY = top + Math.round((listH - barH) * (scroll.get() / maxScroll()));
            g.fill(x + w - 3, barY, x + w - 1, barY + barH,
                    Colors.scaleAlpha(van ? 0xFFC0C0C0 : p.borderStrong(), a));
        }

        // Chapters get the full tooltip after 350 ms; group headers get only their title, and only
        // in compact mode, where titles are not drawn.
        if (over != null && over.chapter != null && Clock.nowMs() - hoverSinceMs > 350L) {
            SlateTooltips.request(tip(over), this);
        } else if (over != null && over.chapter == null && compact && Clock.nowMs() - hoverSinceMs > 350L) {
            SlateTooltips.request(over.title, this);
        }

        // Only the themed mode draws the focus ring.
        if (!van) SlateDraw.focusRing(g, x, y, w, h, focus() * a);
    }

    // ---------- book head ----------

    private void head(GuiGraphics g, boolean van, boolean compact, float a) {
        Theme t = Theme.current();
        Palette p = t.palette();
        Font font = SlateDraw.font();
        int x = getX();
        int y = getY();
        int w = getWidth();
        QuestBook b = QuestsState.book();
        float frac = bookFill.get();
        int accent = van ? 0xFF7FD67F : t.accent();
        int track = van ? 0xFF000000 : p.surfaceActive();

        // In compact mode the ring is centred in the narrow head; otherwise it sits at the left
        // with text beside it.
        int cx = compact ? x + w / 2 : x + 21;
        int cy = compact ? y + 17 : y + 23;
        int r = compact ? 11 : 14;
        // The ring switches to the success colour once the whole book is complete.
        UiBits.ring(g, cx, cy, r, frac, track, book.complete() ? (van ? 0xFF55FF55 : p.success()) : accent, a);
        String percent = Math.round(frac * 100f) + "%";
        if (!compact) {
            g.drawString(font, percent, cx - font.width(percent) / 2 + 1, cy - 4,
                    Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a), van);
        } else if (waitingAll > 0) {
            SlateDraw.pixelCircle(g, cx + r - 1, cy - r + 1, 2, Colors.scaleAlpha(van ? 0xFFFFAA00 : p.warning(), a));
        }

        if (!compact && b != null) {
            int tx = x + 42;
            int tw = w - 42 - 6;
            g.drawString(font, SlateDraw.truncate(Fonts.heading(QuestText.title(b)), tw),
                    tx, y + 9, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a), van);
            g.drawString(font, SlateDraw.truncate(
                            Component.translatable("slate_quests.rail.progress", book.done(), book.total()), tw),
                    tx, y + 21, Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textMuted(), a), van);
            // The waiting line takes the subtitle's place; the subtitle shows only when nothing is
            // claimable.
            if (waitingAll > 0) {
                Component waiting = Component.translatable(
                        waitingAll == 1 ? "slate_quests.rail.waiting.one" : "slate_quests.rail.waiting", waitingAll);
                g.drawString(font, SlateDraw.truncate(waiting, tw), tx, y + 33,
                        Colors.scaleAlpha(van ? 0xFFFFAA00 : p.warning(), a), van);
            } else if (!b.subtitle.isBlank()) {
                SlateDraw.drawScrollingText(g, QuestText.text(b.subtitle), tx, y + 33, tw,
                        Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), van);
            }
        }

        // divider between head and list
        int line = listTop() - 1;
        // Divider drawn one pixel above listTop, at the head's bottom edge.
        g.fill(x + 4, line, x + w - 4, line + 1, Colors.scaleAlpha(van ? 0xFF000000 : p.border(), a));
    }

    // ---------- rows ----------

    private void group(GuiGraphics g, Row r, int x, int y, int w, boolean van, boolean compact, float a) {
        Theme t = Theme.current();
        Palette p = t.palette();
        Font font = SlateDraw.font();
        float hov = r.hover.get();
        // Header text brightens smoothly with the hover animation.
        int fg = Colors.scaleAlpha(van ? Colors.lerp(0xFFC0C0C0, 0xFFFFFFA0, hov)
                : Colors.lerp(p.textDim(), p.textMuted(), hov), a);
        // Compact headers shrink to a plain horizontal rule.
        if (compact) {
            g.fill(x + 8, y + r.h / 2, x + w - 8, y + r.h / 2 + 1, fg);
            return;
        }
        Icons.draw(g, r.folded ? Icon.CHEVRON_RIGHT : Icon.CHEVRON_DOWN, x + 7, y + (GROUP_H - 8) / 2, 8, fg);
        FormattedCharSequence title = SlateDraw.truncate(Fonts.heading(r.title), w - 50);
        g.drawString(font, title, x + 18, y + (GROUP_H - 8) / 2, fg, van);
        int lx = x + 18 + font.width(title) + 5;
        // Folded headers show the hidden chapter count and a dot when anything under them is
        // claimable.
        if (r.folded) {
            String n = Integer.toString(r.count);
            g.drawString(font, n, lx, y + (GROUP_H - 8) / 2, Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), van);
            lx += font.width(n) + 5;
            if (r.waiting > 0) {
                SlateDraw.pixelCircle(g, lx + 2, y + GROUP_H / 2, 2, Colors.scaleAlpha(van ? 0xFFFFAA00 : p.warning(), a));
                lx += 9;
            }
        }
        // The rule runs from after the title or count to the right edge; the max keeps its width
        // from going negative.
        g.fill(lx, y + GROUP_H / 2, Math.max(lx, x + w - 8), y + GROUP_H / 2 + 1,
                Colors.scaleAlpha(van ? 0xFF505050 : p.border(), a));
    }

    private void chapter(GuiGraphics g, Row r, int x, int y, int w, boolean van, boolean compact,
                         boolean selected, float a) {
        Theme t = Theme.current();
        Palette p = t.palette();
        Font font = SlateDraw.font();
        float hov = r.hover.get();
        int rh = ROW_H - 2;
        // Selected rows skip the hover fill because the sliding highlight already covers them.
        if (hov > 0.01f && !selected) {
            if (van) g.fill(x + 3, y, x + w - 3, y + rh, Colors.scaleAlpha(0x30FFFFFF, a * hov));
            else SlateDraw.pixelRound(g, x + 4, y, w - 8, rh, Colors.scaleAlpha(p.surfaceHover(), a * hov), t.radius());
        }
        boolean done = r.stat.complete();
        // Text colour priority: locked dims, selected is full, and other rows blend toward full
        // with hover.
        int text = !r.open ? (van ? 0xFF808080 : p.textDim())
                : selected ? (van ? 0xFFFFFFFF : p.text())
                : (van ? Colors.lerp(0xFFD0D0D0, 0xFFFFFFFF, hov) : Colors.lerp(p.textMuted(), p.text(), hov));

        int ix = compact ? x + w / 2 : x + 17;
        int iy = y + 12;
        // Icons are drawn only once the row's alpha passes one half.
        if (a > 0.5f) {
            r.icon.draw(g, ix, compact ? iy - 2 : iy, 16, Colors.scaleAlpha(text, a));
        }

        int bar = !r.open ? (van ? 0xFF505050 : p.borderStrong())
                : done ? (van ? 0xFF55FF55 : p.success())
                : (van ? 0xFF7FD67F : r.accent);
        // The selected row's track is darkened 30% toward black so it stays visible on the
        // highlight.
        int track = van ? 0xFF000000 : selected ? Colors.mix(p.surfaceActive(), 0xFF000000, 0.3f) : p.surfaceActive();

        if (compact) {
            // a sliver of a row: progress bar, claimable dot and locked mark only
            UiBits.bar(g, x + 7, y + rh - 3, w - 14, 2, r.fill.get(), track, bar, a);
            if (r.waiting > 0) {
                SlateDraw.pixelCircle(g, x + w - 8, y + 4, 2, Colors.scaleAlpha(van ? 0xFFFFAA00 : p.warning(), a));
            }
            if (!r.open) lock(g, x + w - 11, y + rh - 11, a, van);
            return;
        }

        // right side mark: lock / claimable count / done check / progress count
        int right = x + w - 8;
        int markW;
        if (!r.open) {
            lock(g, right - 6, y + 3, a, van);
            markW = 10;
        } else if (r.waiting > 0) {
            String n = r.waiting > 99 ? "99+" : Integer.toString(r.waiting);
            markW = Math.max(11, font.width(n) + 6);
            int c = van ? 0xFFFFAA00 : p.warning();
            SlateDraw.pixelRound(g, right - markW, y + 2, markW, 11, Colors.scaleAlpha(c, a), 3);
            g.drawString(font, n, right - markW + (markW - font.width(n) + 1) / 2, y + 4,
                    Colors.scaleAlpha(0xFF141413, a), false);
        } else if (done) {
            Icons.draw(g, Icon.CHECK, right - 9, y + 3, 8, Colors.scaleAlpha(van ? 0xFF55FF55 : p.success(), a));
            markW = 10;
        } else {
            String n = r.stat.done() + "/" + r.stat.total();
            markW = font.width(n);
            g.drawString(font, n, right - markW, y + 4, Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a), van);
        }

        int tx = x + 30;
        // The title width shrinks by the mark width plus a 5 px gap, so long titles are truncated
        // before the mark.
        int tw = right - markW - 5 - tx;
        g.drawString(font, SlateDraw.truncate(r.title, tw), tx, y + 4, Colors.scaleAlpha(text, a), van);
        // The progress bar spans from the title start to the right margin, under the title and
        // mark.
        UiBits.bar(g, tx, y + 16, right - tx, 2, r.fill.get(), track, bar, a);
    }

    private static void lock(GuiGraphics g, int x, int y, float a, boolean van) {
        Icons.draw(g, Icon.LOCK, x, y, 8, Colors.scaleAlpha(van ? 0xFF808080 : Theme.current().palette().textDim(), a));
    }

    /**
     * Narration gives only the rail's own title, not the chapter rows.
     */
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
