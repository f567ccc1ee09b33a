/*
 * Builds the stats screen on top of StatsScreenBase: build() sizes the header, adds a back button,
 * an optional return-to-own-stats button that limits how wide the title may run, a tab strip, and
 * then the content area below it. openTab records the index of the tab being left before the base
 * switches tabs, and tabChanged stores that index with the strip's scroll offset so the next build
 * can make the new strip slide from the old tab. Drawing paints a header band under non-vanilla
 * themes, then the truncated title with a theme-dependent separator, then the active tab's
 * content. replacing() swaps a vanilla stats screen for this one, and preview() opens one filled
 * with sample stats.
 */
package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateTabStrip;
import dev.galvimex.slate.menu.client.stats.data.SampleStats;
import dev.galvimex.slate.menu.mixin.StatsScreenAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3469;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_447;

import org.jetbrains.annotations.Nullable;

/** The stats screen: a bare header with the title, a horizontally scrolling tab strip (icons
 *  while it fits, words only when it doesn't), and the active tab filling the body. */
public final class SlateStatsScreen extends StatsScreenBase {
    private static final int PAD = 12;
    private static final int MAX_W = 880;

    private int headerH = 32;
    private Rect area = new Rect(0, 0, 0, 0);
    private @Nullable SlateTabStrip strip;
    private int slideFrom = -1;
    private double slideScroll;
    private int titleRight;

    public SlateStatsScreen(@Nullable class_437 parent, class_3469 stats, boolean sample, @Nullable StatsTab first) {
        super(parent, stats, sample, first);
    }

    /** What to show for a vanilla stats screen being opened - or null when ours should stand. */
    public static @Nullable class_437 replacing(@Nullable class_437 vanilla) {
        // Anything that is not a vanilla stats screen, or is already one of ours, yields null, so
        // an opened screen of ours is never replaced again.
        if (!(vanilla instanceof class_447) || vanilla instanceof StatsScreenBase) return null;
        StatsScreenAccessor opened = (StatsScreenAccessor) vanilla;
        return new SlateStatsScreen(opened.slate$lastScreen(), opened.slate$stats(), false, StatsScreens.takeFirstTab());
    }

    public static class_437 preview(@Nullable class_437 parent, @Nullable StatsTab first) {
        // Sample stats are registered before the screen is built with an empty stats container and
        // the sample flag set.
        SampleStats.register();
        return new SlateStatsScreen(parent, new class_3469(), true, first);
    }

    @Override
    public boolean onPanel() { return false; }

    @Override
    protected void build() {
        // Short windows (under 300 tall) get a 26-pixel header instead of 32.
        headerH = field_22790 < 300 ? 26 : 32;
        // For example, a width of 1000 gives min(976, 880) = 880 and left = 60, while a width of
        // 400 gives 376 and left = 12.
        int contentW = Math.min(field_22789 - PAD * 2, MAX_W);
        int left = (field_22789 - contentW) / 2;

        add(new SlateIconButton(PAD - 4, (headerH - 20) / 2, 20, Icon.ARROW_LEFT,
                class_2561.method_43471("gui.back"), this::method_25419));

        titleRight = field_22789 - PAD;
        // way back to the own stats while viewing someone else; the tip names who is shown
        if (feed.subject() != null) {
            SlateButton back = new SlateButton(0, 0, 10, 20,
                    class_2561.method_43471("slate_menu.stats.back_to_self"), () -> viewPlayer(null));
            back.variant(SlateButton.Variant.GHOST).icon(Icon.CLOSE).iconSize(8);
            // The button keeps its preferred width but never exceeds half the screen minus
            // padding, with a floor of 24; at width 200 that cap is max(24, 88) = 88.
            int w = Math.min(back.preferredWidth(), Math.max(24, field_22789 / 2 - PAD));
            back.method_25358(w);
            back.method_46421(field_22789 - PAD - w);
            back.method_46419((headerH - 20) / 2);
            back.tip(class_2561.method_43469("slate_menu.stats.back_to_self.tip", feed.shownName()));
            add(back);
            // The title stops 8 pixels short of the button instead of the right padding.
            titleRight = back.method_46426() - 8;
        }

        // A tab missing from the list gives -1 from indexOf, which is clamped to the first tab.
        int at = Math.max(0, tabs.indexOf(tab));
        // icons beside the words while they fit; words alone once that strip overflows
        SlateTabStrip made = new SlateTabStrip(left, headerH, contentW, stripTabs(true), at, this::pick);
        // The strip is rebuilt with words alone when the icon-and-word strip overflows.
        if (made.overflows()) made = new SlateTabStrip(left, headerH, contentW, stripTabs(false), at, this::pick);
        if (slideFrom >= 0 && slideFrom != at) made.animateFrom(slideFrom, slideScroll);
        // The slide is consumed once, so a later rebuild such as a resize does not replay it.
        slideFrom = -1;
        strip = add(made);

        // the content fills the rest below the strip
        int top = headerH + 22 + 6;
        // The body keeps at least 40 pixels of height even on very short windows.
        area = new Rect(left, top, contentW, Math.max(40, field_22790 - top - 8));
        buildContent(area);
    }

    private List<SlateTabStrip.Tab> stripTabs(boolean icons) {
        List<SlateTabStrip.Tab> out = new ArrayList<>(tabs.size());
        for (StatsTab t : tabs) out.add(icons ? new SlateTabStrip.Tab(t.title(), t.icon) : new SlateTabStrip.Tab(t.title()));
        return out;
    }

    private void pick(int i) {
        // Indices outside the tab list are ignored.
        if (i >= 0 && i < tabs.size()) openTab(tabs.get(i));
    }

    @Override
    protected void tabChanged() {
        if (strip != null) {
            // lastIndex is the tab left behind, and the scroll lets the new strip start where the
            // old one was.
            slideFrom = lastIndex;
            slideScroll = strip.scrollOffset();
        }
    }

    private int lastIndex = -1;

    @Override
    public void openTab(StatsTab next) {
        // Must run before super.openTab, while tab still names the old tab.
        lastIndex = tabs.indexOf(tab);
        super.openTab(next);
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
        slateBackground(g, mx, my, delta);
        // one band behind the header when a world or the menu backdrop is behind the screen
        var theme = Theme.current();
        // The band is drawn only under a non-vanilla theme when a world is loaded or the menu
        // backdrop is showing.
        if (!theme.isVanilla() && this.field_22787 != null
                && (this.field_22787.field_1687 != null || MenuBackdrop.active()))
            SlateDraw.rect(g, 0, 0, this.field_22789, headerH, theme.chrome(theme.palette().bg()));
    }

    @Override
    protected void renderFrame(class_332 g, int mx, int my, float delta) {
        var th = Theme.current();
        var pal = th.palette();
        boolean van = th.isVanilla();
        float open = this.open.get();

        // header: the title, a line, and an accent cap under the title.
        // Vanilla draws the title plus its header separator.
        int tx = PAD + 22;
        int ty = SlateDraw.textY(0, headerH);
        var shown = feed.subject() == null ? method_25440()
                : class_2561.method_43469("slate_menu.stats.title.of", method_25440(), feed.shownName());
        // The title is cut to fit between its start and titleRight.
        var cut = SlateDraw.truncate(Fonts.heading(shown), titleRight - tx);
        if (van) {
            g.method_51430(this.field_22793, cut, tx, ty, Colors.scaleAlpha(0xFFFFFFFF, open), true);
            SlateDraw.vanillaSeparator(g, 0, headerH - 2, field_22789, true, MenuBackdrop.worldBehind());
        } else {
            g.method_51430(this.field_22793, cut, tx, ty, Colors.scaleAlpha(pal.text(), open), false);
            SlateDraw.hline(g, 0, headerH - 1, field_22789, pal.border());
            // The accent cap follows the title's width, clamped between 16 and 48 pixels.
            SlateDraw.accentCap(g, tx, headerH - 2, Math.max(16, Math.min(this.field_22793.method_30880(cut), 48)), open);
        }

        drawPhase(g, area, false);
    }

    @Override
    protected @Nullable class_364 tabsWidget() { return strip; }
}
