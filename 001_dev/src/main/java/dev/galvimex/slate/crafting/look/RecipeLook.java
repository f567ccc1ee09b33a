/*
 * Restyles the recipe screen when Look.slate() is on: one floating panel covers the tab strip and
 * the window, and on it go animated tabs with a sliding underline, a close button, a centered
 * title and a page or recipe count. It also draws the workstation panel and chips, a dashed
 * resolution slot and a favorite star button. Animation state is kept per RecipeScreen in a
 * WeakHashMap, so it goes away with the screen. Each begin must be matched by an end: begin pushes
 * a matrix and slides the content up, and end draws the fading veil and pops. Public hooks mostly
 * report false, zero or the upstream value when the look is off, so the caller keeps its stock
 * behavior.
 */
package dev.galvimex.slate.crafting.look;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.config.SidebarSide;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.runtime.EmiFavorite;
import dev.emi.emi.runtime.EmiFavorites;
import dev.emi.emi.runtime.EmiPersistentData;
import dev.emi.emi.screen.EmiScreenManager;
import dev.emi.emi.screen.RecipeScreen;
import dev.emi.emi.screen.RecipeTab;
import dev.emi.emi.widget.RecipeButtonWidget;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.crafting.tree.TreeDockSeam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;

public final class RecipeLook {

    /**
     * Height of the tab strip drawn above the frame's top edge; the panel, the veil and the close
     * button are all offset upward by this amount.
     */
    private static final int TAB_ROW = 25;
    private static final int TAB_W = 24;
    private static final int CLOSE = 14;
    private static final int CLOSE_ROOM = 16;
    private static final int TITLE_ICON = 12;
    private static final int RISE = 6;
    /**
     * Entrance fade lengths in ms before the theme scales them; SWAP_MS is used when the new
     * screen follows another recipe window within 400 ms.
     */
    private static final int ENTER_MS = 190;
    private static final int SWAP_MS = 110;

    /**
     * Layout snapshot from the screen's slateFrame(); tab and page are indices, and tabPage *
     * tabPageSize gives the index of the first tab shown.
     */
    public record Frame(int x, int y, int width, int height, int minimumWidth, int buttonOff, int tabOff,
            List<RecipeTab> tabs, int tabPage, int tabPageSize, int tab, int page) {}

    /**
     * Animation state for one recipe screen, created lazily by state() and read by both begin and
     * end.
     */
    private static final class State {
        final Anim underline = new Anim(0f, 220, Ease.OUT_CUBIC);
        /**
         * Starts at -1 so the first drawn frame always snaps the underline instead of sliding it
         * in from tab 0.
         */
        int underlinePage = -1;
        final Anim title = new Anim(0f, 140, Ease.OUT_CUBIC);
        final Anim closeHover = new Anim(0f, 140, Ease.OUT_CUBIC);
        final Anim closePress = new Anim(0f, 90, Ease.OUT_CUBIC);
        final Map<Integer, Anim> tabHover = new HashMap<>();
        long closeSince;
        long enteredAt = Clock.nowMs();
        boolean swap;
        /**
         * Number of pushes begin has made that end has not yet popped, so end never pops a matrix
         * it did not push.
         */
        int pushed;
    }

    /**
     * Weak keys let a closed screen's state be collected without any explicit cleanup.
     */
    private static final Map<RecipeScreen, State> STATES = new WeakHashMap<>();
    /**
     * Time of the last window draw, compared when a new State is created to tell a screen swap
     * from a fresh open.
     */
    private static long lastFrameMs;
    private static long resolutionSince;

    private static State state(RecipeScreen screen) {
        return STATES.computeIfAbsent(screen, s -> {
            var st = new State();
            // A state created less than 400 ms after a recipe window last drew counts as a swap:
            // it gets the shorter SWAP_MS fade and skips the upward slide.
            st.swap = Clock.nowMs() - lastFrameMs < 400;
            return st;
        });
    }

    public static int closeRoom() {
        return Look.slate() ? CLOSE_ROOM : 0;
    }

    public static boolean leftTabs() {
        return Look.slate();
    }

    public static int windowX(class_437 screen, int windowWidth) {
        // The tree dock's reserve is capped at the slack beside the window, so the window is never
        // pushed past the right edge; for example, screen 400, window 300 and dock 150 give
        // reserve 100 and anchor 100 + (400 - 100 - 300) / 2 = 100.
        int reserve = Math.min(TreeDockSeam.reserve(screen), Math.max(0, screen.field_22789 - windowWidth));
        int anchor = reserve + (screen.field_22789 - reserve - windowWidth) / 2;
        return anchor;
    }

    private static float entrance(State st) {
        // A duration of zero or less from the theme means no animation, so the entrance counts as
        // complete at once.
        int ms = Theme.current().ms(st.swap ? SWAP_MS : ENTER_MS);
        if (ms <= 0) {
            return 1f;
        }
        // Elapsed time is turned into a 0..1 fraction, clamped at 1, then eased.
        return Ease.OUT_CUBIC.apply(Math.min(1f, (float) (Clock.nowMs() - st.enteredAt) / ms));
    }

    public static void begin(RecipeScreen screen, EmiDrawContext context) {
        if (!Look.slate()) {
            return;
        }
        State st = state(screen);
        context.push();
        st.pushed++;
        if (!st.swap) {
            // Content starts RISE pixels low and rises into place; at an eased progress of 0.5 the
            // offset is round(0.5 * 6) = 3.
            context.matrices().method_46416(0f,
                    Math.round((1f - entrance(st)) * RISE), 0f);
        }
    }

    public static void end(RecipeScreen screen, EmiDrawContext context, boolean veil) {
        State st = STATES.get(screen);
        // Returns without popping when begin never pushed, either because the look was off or
        // because no state exists.
        if (st == null || st.pushed <= 0) {
            return;
        }
        float in = entrance(st);
        // The veil is drawn at z 350 so it sits over the content, and it fades with entrance
        // progress: alpha 232 * (1 - in), so 116 at halfway.
        if (veil && in < 1f) {
            var f = screen.slateFrame();
            class_332 g = context.raw();
            g.method_51448().method_22903();
            g.method_51448().method_46416(0f, 0f, 350f);
            SlateDraw.pixelRound(g, f.x(), f.y() - TAB_ROW, f.width(), f.height() + TAB_ROW,
                    Colors.withAlpha(Look.palette().bg(), Math.round(232f * (1f - in))),
                    Theme.current().radius());
            g.method_51448().method_22909();
        }
        context.pop();
        st.pushed--;
    }

    public static boolean window(RecipeScreen screen, EmiDrawContext context,
                                 int mouseX, int mouseY, float delta) {
        if (!Look.slate()) {
            return false;
        }
        // Updated before the empty-tabs check, so even a screen with no tabs marks the time used
        // to detect the next swap.
        lastFrameMs = Clock.nowMs();
        var f = screen.slateFrame();
        // With no tabs nothing is drawn and the stock window is kept, which also keeps titles()
        // from indexing into an empty list.
        if (f.tabs().isEmpty()) {
            return false;
        }
        State st = state(screen);
        class_332 g = context.raw();
        Theme t = Theme.current();
        Palette p = t.palette();
        int x = f.x();
        int y = f.y();
        int w = f.width();

        SlateDraw.floatingPanel(g, x, y - TAB_ROW, w, f.height() + TAB_ROW, 1f);
        // enterPanel and exitPanel bracket the panel content; finally makes sure exit runs even if
        // drawing throws.
        Theme.enterPanel();
        try {
            tabRow(g, f, st, p, t, mouseX, mouseY, delta);
            closeButton(g, f, st, mouseX, mouseY);
            titles(g, f, st, p, mouseX, mouseY, delta);
        } finally {
            Theme.exitPanel();
        }
        return true;
    }

    private static int tabX(Frame f, int index) {
        // Tab slots start CLOSE_ROOM past tabOff, and the index is made relative to the first tab
        // on the current page; with a page size of 8 on page 1, index 9 lands in slot 1, firstRel
        // + 24.
        int firstRel = f.x() + f.tabOff() + CLOSE_ROOM;
        return firstRel + (index - f.tabPage() * f.tabPageSize()) * TAB_W;
    }

    private static void tabRow(class_332 g, Frame f, State st, Palette p, Theme t,
                               int mouseX, int mouseY, float delta) {
        int y = f.y();
        SlateDraw.hline(g, f.x() + 1, y - 1, f.width() - 2, p.border());
        int first = f.tabPage() * f.tabPageSize();
        int last = Math.min(f.tabs().size(), first + f.tabPageSize());
        // Hover only counts inside the TAB_W-tall band directly above the frame's top edge.
        boolean inRow = mouseY >= y - TAB_W && mouseY < y;

        for (int i = first; i < last; i++) {
            int tx = tabX(f, i);
            boolean hovered = inRow && mouseX >= tx && mouseX < tx + TAB_W;
            // Hover animations are keyed by absolute tab index, so each one keeps its progress
            // across page changes.
            Anim hover = st.tabHover.computeIfAbsent(i, k -> new Anim(0f, 140, Ease.OUT_CUBIC));
            // The active tab never animates a hover, because it already shows the solid active
            // fill.
            hover.set(hovered && i != f.tab());
            float hv = hover.get();
            if (i == f.tab()) {
                SlateDraw.pixelRound(g, tx + 1, y - 23, 22, 20, p.surfaceActive(), t.radius());
            } else if (hv > 0.01f) {
                SlateDraw.pixelRound(g, tx + 1, y - 23, 22, 20,
                        Colors.scaleAlpha(p.surfaceHover(), hv), t.radius());
            }
            f.tabs().get(i).category.render(g, tx + 4, y - 21, delta);
        }

        // Switching pages snaps the underline instead of sweeping across the row.
        if (st.underlinePage != f.tabPage()) {
            st.underline.snap(f.tab());
            st.underlinePage = f.tabPage();
        } else {
            st.underline.set(f.tab());
        }
        float at = st.underline.get();
        // The underline is drawn only while its animated position is within half a slot of the
        // visible page; with first 8 and last 16 that is 7.5 through 15.5.
        if (at >= first - 0.5f && at <= last - 0.5f) {
            // Using the fractional position lets the underline slide smoothly between slots while
            // it animates.
            int ux = f.x() + f.tabOff() + CLOSE_ROOM + Math.round((at - first) * TAB_W);
            SlateDraw.rect(g, ux + 4, y - 2, TAB_W - 8, 2, p.accent());
        }
    }

    private static int closeX(Frame f) {
        // The close button sits 3 px inside the right edge and 5 px below the top of the tab
        // strip.
        return f.x() + f.width() - CLOSE - 3;
    }

    private static int closeY(Frame f) {
        return f.y() - TAB_ROW + 5;
    }

    private static boolean overClose(Frame f, double mouseX, double mouseY) {
        int cx = closeX(f);
        int cy = closeY(f);
        return mouseX >= cx && mouseX < cx + CLOSE
                && mouseY >= cy && mouseY < cy + CLOSE;
    }

    private static void closeButton(class_332 g, Frame f, State st, int mouseX, int mouseY) {
        boolean over = overClose(f, mouseX, mouseY);
        st.closeHover.set(over);
        // The pressed look follows the mouse button state only while the pointer is over the
        // button.
        st.closePress.set(over && class_310.method_1551().field_1729.method_1608());
        int cx = closeX(f);
        int cy = closeY(f);
        float press = st.closePress.get();
        int fg = LookDraw.face(g, cx, cy, CLOSE, CLOSE,
                LookDraw.Tone.GHOST, st.closeHover.get(), press, true, 1f);
        int nudge = LookDraw.nudge(press);
        LookDraw.glyph(g, Icon.CLOSE, cx, cy + nudge, CLOSE, CLOSE, 8, fg);
        // closeSince of 0 means no hover is in progress; the tooltip is requested only after 350
        // ms of unbroken hover.
        if (!over) {
            st.closeSince = 0L;
        } else {
            if (st.closeSince == 0L) {
                st.closeSince = Clock.nowMs();
            }
            if (Clock.nowMs() - st.closeSince > 350) {
                SlateTooltips.request(class_2561.method_43471("slate_crafting.look.close"), (class_339) null);
            }
        }
    }

    private static void titles(class_332 g, Frame f, State st, Palette p,
                               int mouseX, int mouseY, float delta) {
        int x = f.x();
        int y = f.y();
        int cx = x + f.width() / 2;
        var tab = f.tabs().get(f.tab());

        // The hover zone covers the title line across minimumWidth, shifted by buttonOff and inset
        // 19 px on each side, and it is TITLE_ICON tall.
        boolean hovered = mouseX >= x + 19 + f.buttonOff() && mouseY >= y + 5
                && mouseX < x + f.minimumWidth() + f.buttonOff() - 19 && mouseY < y + 5 + TITLE_ICON;
        st.title.set(hovered);
        // The name is truncated to leave a 40 px side margin plus room for the icon and its 4 px
        // gap.
        class_5481 name = SlateDraw.truncate(Fonts.heading(tab.category.getName()),
                f.minimumWidth() - 40 - TITLE_ICON - 4);
        int nameW = SlateDraw.width(name);
        // The icon and the name are centered together as one block on the frame's middle.
        int ix = cx - (TITLE_ICON + nameW) / 2;
        g.method_51448().method_22903();
        g.method_51448().method_46416(ix, y + 5, 0f);
        // The category icon, drawn at 16 px, is scaled by 12/16 so it fits TITLE_ICON.
        g.method_51448().method_22905(12f / 16f, 12f / 16f, 1f);
        tab.category.render(g, 0, 0, delta);
        g.method_51448().method_22909();
        g.method_51430(SlateDraw.font(), name, ix + TITLE_ICON + 4, y + 7,
                Colors.lerp(p.text(), p.accentInk(), st.title.get()), false);
        int pages = tab.getPageCount();
        class_2561 count;
        // With several pages the count reads as a 1-based page number out of the total; with one
        // page it shows the recipe count, using the singular key only when there is exactly 1.
        if (pages > 1) {
            count = class_2561.method_43469("slate_crafting.look.page", f.page() + 1, pages);
        } else {
            int recipes = tab.getPage(0).size();
            count = class_2561.method_43469(recipes == 1
                    ? "slate_crafting.look.recipes.one" : "slate_crafting.look.recipes", recipes);
        }
        SlateDraw.textCentered(g, count, cx, y + 21, p.textMuted());
    }

    public static boolean clicked(RecipeScreen screen, double mouseX, double mouseY, int button) {
        // Only button 0 is handled; any other button falls through to the stock handling.
        if (!Look.slate() || button != 0) {
            return false;
        }
        var f = screen.slateFrame();
        if (overClose(f, mouseX, mouseY)) {
            SlateSounds.click();
            screen.method_25419();
            return true;
        }
        return false;
    }

    public static int buttonGap() {
        return Look.slate() ? 3 : 0;
    }

    public static int buttonColumnBottom(int height, int count, int upstream) {
        if (!Look.slate()) {
            return upstream;
        }
        int columnHeight = count * 14 - 2;
        // Buttons sit at a 14 px pitch in a column centered vertically, and the result is the top
        // of the last one; for height 100 and 3 buttons, (100 - 40) / 2 + 28 = 58.
        return (height - columnHeight) / 2 + (count - 1) * 14;
    }

    public static boolean card(class_332 g, int x, int y, int w, int h) {
        if (!Look.slate()) {
            return false;
        }
        // The card is inset by 1 px at the top and bottom of the given area.
        LookDraw.card(g, x, y + 1, w, h - 2);
        return true;
    }

    // Panel behind the workstation column on the left or right side.
    public static void workstations(EmiDrawContext context, RecipeScreen screen,
                                    Bounds first, int extent, SidebarSide side) {
        // This method does not check Look.slate(); it draws only for a left or right sidebar side.
        if (side != SidebarSide.LEFT && side != SidebarSide.RIGHT) {
            return;
        }
        var f = screen.slateFrame();
        class_332 g = context.raw();
        int pad = 5;
        // On the left the panel starts pad before the first slot; on the right it starts 1 px
        // inside the frame's right edge so the two join. For example, frame edge 300, first.x 305
        // and pad 5 give px 299 and pw 305 + 18 + 5 - 299 = 29.
        int px = side == SidebarSide.LEFT ? first.x() - pad : f.x() + f.width() - 1;
        int pw = first.x() + 18 + pad - px - (side == SidebarSide.LEFT ? 4 : 0);
        SlateDraw.floatingPanel(g, px, first.y() - pad, pw, extent, 1f);
    }

    // Hover chip instead of the stock slot highlight.
    public static SlotWidget workstation(EmiIngredient stack, int x, int y) {
        return new Chip(stack, x, y);
    }

    private static final class Chip extends SlotWidget {
        private final Anim hover = new Anim(0f, 140, Ease.OUT_CUBIC);

        Chip(EmiIngredient stack, int x, int y) {
            super(stack, x, y);
        }

        @Override
        public void drawBackground(class_332 draw, int mouseX, int mouseY, float delta) {
            // With the look off, the stock slot background is drawn unchanged.
            if (!Look.slate()) {
                super.drawBackground(draw, mouseX, mouseY, delta);
                return;
            }
            Bounds b = getBounds();
            hover.set(b.contains(mouseX, mouseY));
            LookDraw.chip(draw, b.x(), b.y(), b.width(), b.height(), hover.get());
        }

        @Override
        public void drawSlotHighlight(class_332 draw, Bounds bounds) {
            // Under the slate look the stock highlight is skipped, because the chip's hover fill
            // already marks the slot.
            if (!Look.slate()) {
                super.drawSlotHighlight(draw, bounds);
            }
        }
    }

    public static boolean resolution(class_339 w, class_332 g, int state) {
        if (!Look.slate()) {
            return false;
        }
        Palette p = Look.palette();
        int x = w.method_46426();
        int y = w.method_46427();
        int width = w.method_25368();
        int height = w.method_25364();
        LookDraw.chip(g, x, y, width, height, w.method_49606() ? 1f : 0f);

        // Dashed ring, colored by the resolution state.
        int ring = state == 18 ? p.danger() : state == 36 ? p.success() : p.accent();
        // Dashes are 2 px long every 4 px, starting 2 px in from the corners; an 18 px edge gets
        // dashes at 2, 6, 10 and 14.
        for (int i = 2; i < width - 2; i += 4) {
            SlateDraw.rect(g, x + i, y, 2, 1, ring);
            SlateDraw.rect(g, x + i, y + height - 1, 2, 1, ring);
        }
        for (int i = 2; i < height - 2; i += 4) {
            SlateDraw.rect(g, x, y + i, 1, 2, ring);
            SlateDraw.rect(g, x + width - 1, y + i, 1, 2, ring);
        }

        // Delayed tooltip listing the resolution controls.
        if (!w.method_49606()) {
            // resolutionSince is one static timer shared by all resolution widgets, unlike the
            // per-screen closeSince.
            resolutionSince = 0L;
        } else {
            if (resolutionSince == 0L) {
                resolutionSince = Clock.nowMs();
            }
            if (Clock.nowMs() - resolutionSince > 350) {
                SlateTooltips.request(List.of(
                        class_2561.method_43471("tooltip.emi.resolution"),
                        class_2561.method_43471("tooltip.emi.select_resolution"),
                        class_2561.method_43471("tooltip.emi.default_resolution"),
                        class_2561.method_43471("tooltip.emi.clear_resolution")), w);
            }
        }
        return true;
    }

    public static boolean hasFavoriteButton(EmiRecipe recipe) {
        // Needs a recipe id and at least one output, since the first output is what gets
        // favorited; any RuntimeException hides the button.
        try {
            return recipe != null && recipe.getId() != null
                    && !recipe.getOutputs().isEmpty()
                    && EmiFavorites.canFavorite(recipe.getOutputs().get(0), recipe);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static RecipeButtonWidget favoriteButton(int x, int y,
                                                    EmiRecipe recipe) {
        return new FavoriteButton(x, y, recipe);
    }

    private static final class FavoriteButton extends RecipeButtonWidget {
        FavoriteButton(int x, int y, EmiRecipe recipe) {
            super(x, y, 0, 0, recipe);
        }

        @Nullable
        private EmiFavorite kept() {
            // Matches by object identity, so only a favorite holding this exact recipe instance
            // counts.
            for (EmiFavorite fav : EmiFavorites.favorites) {
                if (fav.getRecipe() == recipe) {
                    return fav;
                }
            }
            return null;
        }

        @Override
        public void method_25394(class_332 raw, int mouseX, int mouseY, float delta) {
            boolean kept = kept() != null;
            LookButtons.small(this, raw, x, y, kept ? Icon.STAR_FILLED : Icon.STAR,
                    kept ? LookDraw.Tone.ON : LookDraw.Tone.SOLID, true,
                    getBounds().contains(mouseX, mouseY));
        }

        @Override
        public List<class_5684> getTooltip(int mouseX, int mouseY) {
            return List.of(class_5684.method_32662(class_2561.method_43471(kept() != null
                    ? "slate_crafting.look.favorite.remove"
                    : "slate_crafting.look.favorite.add").method_30937()));
        }

        @Override
        public boolean mouseClicked(int mouseX, int mouseY, int button) {
            // Clicking toggles the favorite: removal saves the persistent data directly, and
            // adding goes through addFavorite. Either way the favorites sidebar is then rebuilt.
            EmiFavorite kept = kept();
            if (kept != null) {
                EmiFavorites.favorites.remove(kept);
                EmiPersistentData.save();
            } else {
                var outputs = recipe.getOutputs();
                // With no outputs there is nothing to favorite, so the click is not consumed and
                // no sound plays.
                if (outputs.isEmpty()) {
                    return false;
                }
                EmiFavorites.addFavorite(outputs.get(0), recipe);
            }
            EmiScreenManager.repopulatePanels(SidebarType.FAVORITES);
            playButtonSound();
            return true;
        }
    }

    private RecipeLook() {
    }
}
