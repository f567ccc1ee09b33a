/*
 * Keeps a row of chapter tabs in step with the quest book and draws it in either the dark or the
 * vanilla style. show fixes the tree top and the shown chapter and then calls refresh. refresh
 * rebuilds the Tab list from Trees.branches, and layout turns that list into pixel offsets, a
 * total content width, a marker target and a scroll target. Drawing, hit tests and input all read
 * those offsets through the animated scroll value. Picks are handed to onPick, and the shown
 * chapter only changes when the host calls show again.
 */
package dev.galvimex.slate.quests.client.ui;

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
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.List;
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
 * The tab strip over a quest tree: one tab per branch, an about button,
 * arrow-key stepping and the shown chapter's subtitle as a hint on the
 * right. The host binds it to a tree top and the shown chapter through
 * {@link #show}; tab picks go to {@code onPick}, about clicks to
 * {@code onInfo}.
 */
public final class TreeTabs extends SlateWidget {
    /** Strip height; screens lay their other UI around this. */
    public static final int HEIGHT = 22;

    /**
     * Edge padding of each tab; it also sets the scroll margin, the 20 px side reserve for the
     * about button (5*PAD/2) and the 5 px marker inset (PAD*5/8).
     */
    private static final int PAD = 8;
    /** Px per depth level — how far a subtask tab reads in from its parent. */
    private static final int STEP = 7;
    /**
     * Side of the square about button in px; infoX puts it PAD/2 in from the right edge.
     */
    private static final int INFO = 14;

    /** One tab in the strip, with its hover lift and derived label. */
    private static final class Tab {
        /**
         * Replaced on every refresh; its chapter id is the key used for tab reuse, selection and
         * stepping.
         */
        Trees.Branch branch;
        Component title = Component.empty();
        QuestIcons.Drawable icon = QuestIcons.of((String) null);
        /**
         * A locked tab (false) cannot be picked by click or arrow key, and it shows a lock where
         * the count would go.
         */
        boolean open;
        BookStats.Stat stat = BookStats.Stat.NONE;
        /**
         * Claimable count; above zero it tints the count and adds a line to the tooltip.
         */
        int waiting;
        int accent;
        /**
         * Offset in content coordinates (before scrolling) and width, both written by layout.
         */
        int x, w;
        String count = "";
        /** 0→1 hover-highlight lift. */
        final Anim hover = new Anim(0, 140, Ease.OUT_CUBIC);
    }

    /**
     * Gets the chapter for a click or an arrow step; shownId is left alone here, so the marker
     * moves only after show is called with the new chapter.
     */
    private final Consumer<Chapter> onPick;
    @Nullable
    private final Runnable onInfo;

    /**
     * Kept in the order Trees.branches returns, so list order is screen order left to right.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /** The TOP chapter the strip was built for. */
    @Nullable
    private String topId;
    /** The chapter whose page is shown; null when none is. */
    @Nullable
    private String shownId;

    /** Selection marker position/width and the strip's scroll offset. */
    private final Anim markX = new Anim(0, 240, Ease.OUT_CUBIC);
    private final Anim markW = new Anim(0, 240, Ease.OUT_CUBIC);
    /**
     * Its target is set by layout and by the wheel, and is always clamped to 0..contentW -
     * tabsWidth().
     */
    private final Anim scroll = new Anim(0, 200, Ease.OUT_CUBIC);
    private final Anim infoHover = new Anim(0, 140, Ease.OUT_CUBIC);
    /**
     * Cleared when the top changes, so the next layout snaps the marker instead of sliding it from
     * a tab of another tree.
     */
    private boolean markSet;
    /**
     * A change takes effect only at the next refresh.
     */
    private boolean inlineTabs = true;

    /**
     * Sum of tab widths plus 2 px at each end.
     */
    private int contentW;
    @Nullable
    private Tab hoverTab;
    private boolean hoverInfo;
    /**
     * When the hovered tab or button last changed; tooltips wait 350 ms from this.
     */
    private long hoverSinceMs;

    public TreeTabs(Consumer<Chapter> onPick, @Nullable Runnable onInfo) {
        super(0, 0, 100, HEIGHT, Component.translatable("slate_quests.tabs"));
        this.onPick = onPick;
        this.onInfo = onInfo;
        silent();
    }

    /** Place and size the strip; tabs are laid out again against the new width. */
    public void place(int x, int y, int w) {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(HEIGHT);
        // Runs after the width is set because layout's scroll target depends on tabsWidth(), which
        // reads getWidth().
        layout();
    }

    /** Whether rooms behind inline gateways get a tab of their own. */
    public void inlineTabs(boolean on) {
        inlineTabs = on;
    }

    /**
     * Bind the strip to a view: {@code top} is the tree's root (null = nothing
     * to tab), {@code shown} the chapter on the page. Tabs, marker and scroll
     * reset only when the TOP changes.
     */
    public void show(@Nullable Chapter top, @Nullable String shown) {
        // Also true when top is null, so binding to nothing always clears the strip.
        boolean other = top == null || !top.id.equals(topId);
        topId = top == null ? null : top.id;
        shownId = shown;
        if (other) {
            // With the list cleared, refresh finds no Tab to reuse, so hover animations start
            // fresh for the new tree.
            tabs.clear();
            markSet = false;
            scroll.snap(0);
        }
        // Runs even when only the shown chapter changed, so layout retargets the marker and scroll
        // and the marker slides.
        refresh();
    }

    /**
     * Re-sync tabs to the current book data, reusing existing tab objects per
     * chapter so their hover animations carry over, then lay them out again.
     */
    public void refresh() {
        QuestBook book = QuestsState.book();
        Chapter top = book == null ? null : book.chapter(topId);
        // Snapshot taken before clearing so existing Tab objects can be matched by chapter id
        // below.
        List<Tab> old = new ArrayList<>(tabs);
        tabs.clear();
        // With no book or no resolvable top, the strip stays empty.
        if (book == null || top == null) return;
        for (Trees.Branch b : Trees.branches(book, top, inlineTabs)) {
            Tab tab = null;
            // Linear match per branch; the list size is bounded by Trees.collect's limits.
            for (Tab o : old) {
                if (o.branch.chapter().id.equals(b.chapter().id)) {
                    tab = o;
                    break;
                }
            }
            if (tab == null) tab = new Tab(); // branch not in the strip before
            tab.branch = b;
            tab.title = QuestText.title(b.chapter());
            tab.icon = QuestIcons.of(b.chapter().icon);
            tab.open = BookStats.open(b.chapter());
            tab.stat = BookStats.of(b.chapter());
            tab.waiting = tab.stat.claimable();
            tab.accent = QuestPainter.accentOf(b.chapter());
            // For example, 3 of 5 done gives "3/5".
            tab.count = tab.stat.done() + "/" + tab.stat.total();
            tabs.add(tab);
        }
        layout();
    }

    private void layout() {
        Font font = SlateDraw.font();
        // Tabs start 2 px in; the matching 2 px is added after the last tab.
        int x = 2;
        for (Tab t : tabs) {
            t.x = x;
            // For example, depth 2, a 40 px title and an open "3/5" 15 px wide give
            // 8+14+14+40+6+15+8 = 105; a locked tab reserves 8 px for the lock instead of the
            // count.
            t.w = PAD + t.branch.depth() * STEP + 14
                    + font.width(Fonts.heading(t.title)) + 6
                    + (t.open ? font.width(t.count) : 8) + PAD;
            x += t.w;
        }
        contentW = x + 2;
        Tab sel = selected();
        if (sel != null) {
            // After the first placement, changes animate; the first one snaps.
            if (markSet) {
                markX.set(sel.x);
                markW.set(sel.w);
            } else {
                markX.snap(sel.x);
                markW.snap(sel.w);
                markSet = true;
            }
            int view = tabsWidth();
            float s = scroll.target();
            // Keeps the selected tab in view with a PAD margin. For example, view 200, scroll 0
            // and a tab at 250 with width 60 give 250+60+8 > 200, so the target becomes 118.
            if (sel.x - PAD < s) {
                s = sel.x - PAD;
            } else if (sel.x + sel.w + PAD > s + view) {
                s = sel.x + sel.w + PAD - view;
            }
            scroll.set(Mth.clamp(s, 0, Math.max(0, contentW - view)));
        }
    }

    @Nullable
    private Tab selected() {
        for (Tab t : tabs) {
            // A null shownId matches nothing, so no tab is selected.
            if (t.branch.chapter().id.equals(shownId)) return t;
        }
        return null;
    }

    /** The strip's branches in depth-first, document order. */
    public List<Trees.Branch> branches() {
        List<Trees.Branch> out = new ArrayList<>();
        for (Tab t : tabs) out.add(t.branch);
        return out;
    }

    /**
     * The open tab's chapter {@code direction} steps away from the shown one,
     * skipping locked tabs; null when there is none that way.
     */
    @Nullable
    public Chapter neighbour(int direction) {
        // at stays -1 when the shown chapter has no tab. Stepping +1 then starts at index 0, and
        // stepping -1 starts at -2 and returns null.
        int at = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).branch.chapter().id.equals(shownId)) {
                at = i;
                break;
            }
        }
        // Walks outward in the given direction and returns the first open tab, passing over locked
        // ones.
        for (int i = at + direction; i >= 0 && i < tabs.size(); i += direction) {
            if (tabs.get(i).open) return tabs.get(i).branch.chapter();
        }
        return null;
    }

    private boolean hasInfo() {
        Tab sel = selected();
        return onInfo != null && sel != null && !sel.branch.chapter().description.isEmpty();
    }

    /** The strip's leftish share of the width; the about button + hint own the rest. */
    private int tabsWidth() {
        // 20 px is held back for the about button only when it will be drawn.
        int side = hasInfo() ? 5 * PAD / 2 : 0;
        // The tabs get at least 3/5 of the width and at most the width minus the reserve, and
        // never less than 40 px. For example, width 300, contentW 120 and no button give
        // max(120,180) = 180.
        return Math.max(5 * PAD, Math.min(getWidth() - side, Math.max(contentW, getWidth() * 3 / 5)));
    }

    private int infoX() {
        // For example, x 0 and width 300 give 300-14-4 = 282.
        return getX() + getWidth() - INFO - PAD / 2;
    }

    @Nullable
    private Tab tabAt(double mx, double my) {
        if (my < getY() || my >= getY() + getHeight()) return null;
        if (mx < getX() || mx >= getX() + Math.min(tabsWidth(), getWidth())) return null;
        // Converts screen x to content x using the current animated scroll, not its target, so
        // hits match what is drawn.
        double cx = mx - getX() + scroll.get();
        for (Tab t : tabs) {
            if (cx >= t.x && cx < t.x + t.w) return t;
        }
        return null;
    }

    private boolean overInfo(double mx, double my) {
        // The button occupies a 14 px square starting 3 px below the top of the strip.
        return hasInfo()
                && mx >= infoX()
                && mx < infoX() + INFO
                && my >= getY() + 3
                && my < getY() + 3 + INFO;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The button is tested first and consumes the click even when no tab lies under it.
        if (overInfo(mouseX, mouseY)) {
            SlateSounds.tick();
            if (onInfo != null) onInfo.run();
            return;
        }
        Tab t = tabAt(mouseX, mouseY);
        // Clicking a locked tab or the already-shown tab does nothing and plays no sound.
        if (t != null && t.open && !t.branch.chapter().id.equals(shownId)) {
            SlateSounds.tick();
            onPick.accept(t.branch.chapter());
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, contentW - tabsWidth());
        if (!contains(mouseX, mouseY) || max <= 0) return false;
        // Without a horizontal scroll the vertical wheel moves the strip.
        double d = scrollX != 0 ? scrollX : scrollY;
        // 30 px per wheel unit; a positive delta moves the strip back toward its start.
        scroll.set(Mth.clamp(scroll.target() - (float) d * 30, 0, max));
        return true;
    }

    /** Right/left arrow keys step between open tabs while the strip holds focus. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Other keys, or any key while unfocused, return false so they pass on; arrow keys are
        // consumed even when there is no neighbour.
        if (!isFocused() || (keyCode != 262 && keyCode != 263)) return false;
        // 262 steps to the next tab (+1); 263 steps to the previous one (-1).
        Chapter c = neighbour(keyCode == 262 ? 1 : -1);
        if (c != null) {
            SlateSounds.tick();
            onPick.accept(c);
        }
        return true;
    }

    @Override
    protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Both styles share draw; the flag selects the vanilla look.
        draw(g, mouseX, mouseY, false);
    }

    @Override
    protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY, true);
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, boolean van) {
        Theme t = Theme.current();
        Palette p = t.palette();
        Font font = SlateDraw.font();
        float a = effectiveAlpha();
        // Skips drawing when the strip is practically invisible.
        if (a <= 0.004f) return;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();

        if (van) {
            SlateDraw.vanillaSeparator(g, x, y + h - 2, w, true, Minecraft.getInstance().level != null);
        } else {
            SlateDraw.rect(g, x, y, w, h, Colors.scaleAlpha(t.chrome(p.bg2()), a));
            g.fill(x, y + h - 1, x + w, y + h, Colors.scaleAlpha(p.border(), a));
        }

        // Hover counts only inside the active scissor, so tabs clipped by an enclosing area cannot
        // be hovered.
        boolean inside = isHovered() && g.containsPointInScissor(mouseX, mouseY);
        Tab over = inside ? tabAt(mouseX, mouseY) : null;
        boolean info = inside && overInfo(mouseX, mouseY);
        // Restarts the tooltip delay whenever the hover target changes.
        if (over != hoverTab || info != hoverInfo) {
            hoverTab = over;
            hoverInfo = info;
            hoverSinceMs = Clock.nowMs();
        }
        infoHover.set(info);

        int view = Math.min(tabsWidth(), w);
        // Rounded so tabs land on whole pixels while the scroll animates.
        int s = Math.round(scroll.get());
        Tab sel = selected();
        SlateDraw.scissor(g, x, y, view, h);
        for (Tab tab : tabs) {
            int tx = x + tab.x - s;
            // Set before culling so off-screen tabs still ease their hover back to 0; locked and
            // selected tabs never lift.
            tab.hover.set(tab == over && tab.open && tab != sel);
            // Skips tabs entirely outside the visible strip.
            if (tx + tab.w < x || tx > x + view) continue;
            float hov = tab.hover.get();
            boolean on = tab == sel;
            if (van) {
                SlateDraw.vanillaTab(g, tx, y, tab.w, h, on, on ? 0.6f : hov * 0.6f, a);
            } else if (hov > 0.01f) {
                SlateDraw.pixelRound(g, tx + 2, y + 2, tab.w - 4, h - 6,
                        Colors.scaleAlpha(p.surfaceHover(), a * hov), t.radius());
            }
            // Locked tabs are dimmed and the selected tab gets full text colour; other tabs blend
            // by hover, with the dark style never going below 0.4.
            int fg = !tab.open
                    ? (van ? 0xFF808080 : Colors.withAlpha(p.textDim(), 176))
                    : on ? (van ? 0xFFFFFFFF : p.text())
                    : van ? Colors.lerp(0xFFC0C0C0, 0xFFFFFFFF, hov)
                    : Colors.lerp(p.textDim(), p.textMuted(), Math.max(hov, 0.4f));
            // Unselected vanilla tabs draw their contents 3 px lower.
            int ty = y + (van && !on ? 3 : 0);
            int th = h - 2;
            int cx = tx + PAD;
            // One chevron per depth level, each STEP apart, matching the depth*STEP that layout
            // reserves.
            for (int d = 0; d < tab.branch.depth(); d++) {
                Icons.draw(g, Icon.CHEVRON_RIGHT, cx - 1, ty + (th - 6) / 2 + 1, 6,
                        Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a));
                cx += STEP;
            }
            // The icon is left out while the strip is under half alpha.
            if (a > 0.5f) {
                tab.icon.draw(g, cx + 5, ty + th / 2 + 1, 10,
                        Colors.scaleAlpha(on && !van ? tab.accent : fg, a));
            }
            // The 14 px icon slot and the 6 px gap below mirror layout's width sum.
            cx += 14;
            FormattedCharSequence title = Fonts.heading(tab.title).getVisualOrderText();
            g.drawString(font, title, cx, SlateDraw.textY(ty, th), Colors.scaleAlpha(fg, a), van);
            cx += font.width(title) + 6;

            if (!tab.open) {
                Icons.draw(g, Icon.LOCK, cx, ty + (th - 8) / 2 + 1, 8,
                        Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), a));
                // Locked tabs end with the lock and skip the count.
                continue;
            }
            // Colour priority: claimable rewards, then completion, then dim.
            int cc = tab.waiting > 0
                    ? (van ? 0xFFFFAA00 : p.warning())
                    : tab.stat.complete()
                    ? (van ? 0xFF55FF55 : p.success())
                    : (van ? 0xFF808080 : p.textDim());
            g.drawString(font, tab.count, cx, SlateDraw.textY(ty, th), Colors.scaleAlpha(cc, a), van);
        }

        // The underline marker exists only in the dark style; it follows the animated markX and
        // markW, inset 5 px each side and at least 2 px wide.
        if (sel != null && !van) {
            int mx = x + Math.round(markX.get()) - s;
            int mw = Math.round(markW.get());
            SlateDraw.rect(g, mx + PAD * 5 / 8, y + h - 2, Math.max(2, mw - PAD * 5 / 4), 2,
                    Colors.scaleAlpha(sel.accent, a));
        }
        // Unclipped after the marker so the marker is also clipped to the strip.
        SlateDraw.unscissor(g);

        // 12 px fades show that more tabs lie off the left or right edge.
        if (!van && contentW > view) {
            int shade = Colors.scaleAlpha(t.chrome(p.bg2()), a);
            if (s > 0) SlateDraw.hgradient(g, x, y, 12, h - 1, shade, Colors.withAlpha(shade, 0));
            if (s < contentW - view) {
                SlateDraw.hgradient(g, x + view - 12, y, 12, h - 1, Colors.withAlpha(shade, 0), shade);
            }
        }

        // The subtitle hint: right-aligned in the space right of the strip,
        // truncated to fit.
        int right = hasInfo() ? infoX() - PAD / 2 : x + w - 6;
        // The hint starts 10 px past the tabs, or past the viewport when the tabs overflow.
        int left = x + Math.min(contentW, view) + PAD * 5 / 4;
        // The hint is drawn only when more than 40 px are free and a subtitle exists.
        if (sel != null && right - left > 40 && !sel.branch.chapter().subtitle.isBlank()) {
            FormattedCharSequence sub = SlateDraw.truncate(
                    QuestText.text(sel.branch.chapter().subtitle), right - left);
            // Right-aligned by subtracting the truncated text's width.
            g.drawString(font, sub, right - font.width(sub),
                    SlateDraw.textY(y, h - 2),
                    Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), a), van);
        }

        // The about button closes the row when the shown chapter has a description.
        if (hasInfo()) {
            float hov = infoHover.get();
            int ix = infoX();
            int iy = y + 3;
            if (van) {
                SlateDraw.vanillaButton(g, ix, iy, INFO, INFO, hov, true, a);
            } else if (hov > 0.01f) {
                SlateDraw.pixelRound(g, ix, iy, INFO, INFO,
                        Colors.scaleAlpha(p.surfaceHover(), a * hov), 2);
            }
            Icons.draw(g, Icon.INFO, ix + 3, iy + 3, 8,
                    Colors.scaleAlpha(van ? 0xFFFFFFFF : Colors.lerp(p.textDim(), p.text(), hov), a));
        }
        // Tooltips appear after 350 ms of steady hover; the about button's tooltip wins over a
        // tab's.
        if (Clock.nowMs() - hoverSinceMs > 350) {
            if (info) {
                SlateTooltips.request(Component.translatable("slate_quests.tabs.about"), this);
            } else if (over != null) {
                SlateTooltips.request(tip(over), this);
            }
        }
        // The focus ring is drawn only in the dark style, scaled by focus and alpha.
        if (!van) SlateDraw.focusRing(g, x, y, w, h, focus() * a);
    }

    private List<Component> tip(Tab tab) {
        List<Component> out = new ArrayList<>();
        Chapter c = tab.branch.chapter();
        out.add(Fonts.heading(tab.title));
        if (!tab.open) {
            // A locked tab names its gateway quest when that quest resolves, and otherwise uses
            // the generic locked text.
            BookIndex.Entry way = QuestsState.entry(tab.branch.gateway());
            out.add((way == null
                    ? Component.translatable("slate_quests.tabs.locked")
                    : Component.translatable("slate_quests.tabs.locked.by", QuestText.title(way)))
                    .withStyle(s -> s.withColor(0xE0A458)));
            return out;
        }
        if (!c.subtitle.isBlank()) {
            out.add(QuestText.text(c.subtitle).withStyle(s -> s.withColor(0xA19F97)));
        }
        // Open tabs always list progress, followed by the claimable line when there is one.
        out.add(Component.translatable("slate_quests.rail.progress",
                tab.stat.done(), tab.stat.total()));
        if (tab.waiting > 0) {
            // The singular key is used when exactly one reward is waiting.
            out.add(Component.translatable(tab.waiting == 1
                            ? "slate_quests.rail.waiting.one"
                            : "slate_quests.rail.waiting", tab.waiting)
                    .withStyle(s -> s.withColor(0xE0A458)));
        }
        return out;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // Narration reads only the strip's title, not the individual tabs.
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
