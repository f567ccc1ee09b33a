package dev.galvimex.slate.menu.client.overhaul.stats;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.stage.StageWidget;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.Fmt;
import dev.galvimex.slate.menu.client.pause.PauseActions;
import dev.galvimex.slate.menu.client.stats.StatsScreenBase;
import dev.galvimex.slate.menu.client.stats.StatsScreens;
import dev.galvimex.slate.menu.client.stats.StatsTab;
import dev.galvimex.slate.menu.client.stats.data.SampleStats;
import dev.galvimex.slate.menu.client.stats.data.Summary;
import dev.galvimex.slate.menu.mixin.StatsScreenAccessor;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3469;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_447;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * The statistics screen, overhaul layout: a heading, a word tab bar, and a
 * floating plate holding the stats content, beside a record scene when the
 * window has room for one.
 *
 * <p>
 * It stands in for the vanilla stats screen through {@link #replacing},
 * and {@link #preview} opens it over {@link SampleStats} numbers.
 */
public final class OverhaulStatsScreen extends StatsScreenBase {

    private static final int PANEL_PAD = 6;

    /** The slide animation handed to the word tabs. */
    private final Anim slide = new Anim(0f, 220, Ease.OUT_CUBIC);
    @Nullable
    private RecordScene scene;
    @Nullable
    private WordTabs words;
    /** The scene broke once; never try again. */
    private boolean sceneBroken;
    /** The feed's version the scene last showed, {@link Integer#MIN_VALUE} before. */
    private int sceneVersion = Integer.MIN_VALUE;
    /** The area the scene is given. */
    private Rect stageRect = new Rect(0, 0, 0, 0);
    /** The plate the content floats on. */
    private Rect panel = new Rect(0, 0, 0, 0);
    /** The panel's inside &mdash; what the panels draw within. */
    private Rect area = new Rect(0, 0, 0, 0);
    private int margin;
    private int contentW;
    private int headTop;
    private int headRight;
    /** Short window: the name and the kicker share one line. */
    private boolean compact;
    /** The plate's width, eased toward the content width on each relayout. */
    private final Anim split = new Anim(0f, 320, Ease.OUT_CUBIC);
    private boolean splitSet;
    /** The plate's clip is open and must be closed. */
    private boolean onPlate;
    private boolean inPanel;

    public OverhaulStatsScreen(@Nullable class_437 parent, class_3469 counter, boolean preview, @Nullable StatsTab first) {
        super(parent, counter, preview, first);
    }

    /** Claims the stats slot of the overhaul, and the named entries that open it, one per tab. */
    public static void register() {
        ScreenIds.register(OverhaulStatsScreen.class, "slate_menu:stats_overhaul", "Statistics (Overhaul)");
        MenuSlots.provide("minecraft:stats", Layout.OVERHAUL, OverhaulStatsScreen::replacing);
        CoreActions.SCREEN_FACTORIES.put("slate_menu:stats_overhaul",
                (Function<class_437, class_437>) parent -> StatsScreens.open(parent, null, Layout.OVERHAUL));
        for (StatsTab tab : StatsTab.values()) {
            CoreActions.SCREEN_FACTORIES.put("slate_menu:stats_overhaul/" + tab.id(),
                    (Function<class_437, class_437>) parent -> StatsScreens.open(parent, tab, Layout.OVERHAUL));
        }
    }

    /**
     * Replaces a vanilla stats screen, unless it is already one of ours,
     * keeping its parent screen and its stats.
     */
    @Nullable
    public static class_437 replacing(@Nullable class_437 vanilla) {
        if (!(vanilla instanceof class_447) || vanilla instanceof StatsScreenBase) return null;
        StatsScreenAccessor opened = (StatsScreenAccessor) vanilla;
        return new OverhaulStatsScreen(opened.slate$lastScreen(), opened.slate$stats(), false,
                StatsScreens.takeFirstTab());
    }

    /** A preview over sample numbers. */
    public static class_437 preview(@Nullable class_437 parent, @Nullable StatsTab first) {
        SampleStats.register();
        return new OverhaulStatsScreen(parent, new class_3469(), true, first);
    }

    @Override
    protected void build() {
        // Margin is a 22nd of the window width held to 12..40, e.g. 440 wide gives 20.
        margin = class_3532.method_15340(field_22789 / 22, 12, 40);
        compact = field_22790 < 300;
        int full = Math.min(field_22789 - margin * 2, 640);
        /* The scene only appears when the room left beside the wide column
           is big enough. */
        int narrow = class_3532.method_15340(Math.round(field_22789 * 0.42f), 216, 400);
        int wide = class_3532.method_15340(Math.round(field_22789 * 0.56f), 230, 640);
        // The scene needs a window at least 380 by 170 and 110 pixels left beside the wide column;
        // once the scene has failed it is never asked for again, whatever the size.
        boolean wantScene = !sceneBroken && field_22789 >= 380 && field_22790 >= 170
                && field_22789 - (margin + wide + 10) >= 110;
        // A scene whose stage was closed is made again, and the feed's version is noted so the
        // next tick does not show the same numbers twice.
        if (wantScene && (scene == null || scene.stage().isClosed())) {
            try {
                scene = new RecordScene(this, this, content.summary());
                sceneVersion = feed.version();
            } catch (RuntimeException e) {
                SlateMenu.LOGGER.warn("[Slate Menu] the statistics screen's scene could not be made, left out: {}", e.toString());
                sceneBroken = true;
                scene = null;
                wantScene = false;
            }
        }
        int headW = wantScene ? wide : full;
        /* Overview takes the narrow column; blocks and items take the full
           width when the wide column is too slim for their tables. */
        boolean roomy = (tab == StatsTab.BLOCKS || tab == StatsTab.ITEMS) && wide < 300;
        contentW = !wantScene ? full
                : tab == StatsTab.OVERVIEW ? narrow
                        : roomy ? full : wide;
        // The first layout snaps the plate to its width, so it does not grow in from zero; later
        // layouts ease it from the old width to the new one.
        if (!splitSet) {
            split.snap(contentW);
        } else {
            split.set(contentW);
        }
        splitSet = true;
        StageWidget view = null;
        if (wantScene && scene != null) {
            // The stage starts beside the narrow column, not the content's edge, so when the plate
            // is wider part of the stage lies under it; visible() cuts that part away.
            int stageX = margin + narrow + 10;
            stageRect = new Rect(stageX, 0, field_22789 - stageX, field_22790);
            /* The scene is drawn first, under the plate. */
            StageWidget stage = new StageWidget(stageRect.x(), stageRect.y(), stageRect.w(), stageRect.h(),
                    scene.stage(), method_25440());
            view = stage;
            // Drawn before the plate's own renderable, so the plate covers the scene; the stage is
            // made inactive while nothing of it shows, so it takes no input there.
            method_37060((g, mouseX, mouseY, t) -> {
                Rect shows = visible();
                stage.field_22763 = shows.w() > 0;
                if (scene != null && shows.w() > 0) {
                    scene.frame(stageRect, shows);
                    /* Clipped to the part the plate leaves uncovered. */
                    g.method_44379(shows.x(), shows.y(), shows.right(), shows.bottom());
                    stage.method_25394(g, mouseX, mouseY, t);
                    g.method_44380();
                }
            });
        } else {
            // Without a scene the stage area is emptied and any scene is closed, so a shrunk
            // window frees it.
            stageRect = new Rect(0, 0, 0, 0);
            if (scene != null) {
                scene.close();
                scene = null;
            }
        }
        /* Back at the top-left; when viewing another player, a button back to
           one's own stats at the right of the heading. */
        headTop = compact ? 6 : Math.max(8, margin / 2);
        add(new SlateIconButton(margin - 4, headTop - 4, 16, Icon.ARROW_LEFT,
                class_2561.method_43471("gui.back"), this::method_25419));
        headRight = margin + headW;
        if (feed.subject() != null) {
            SlateButton self = new SlateButton(0, 0, 10, 16,
                    class_2561.method_43471("slate_menu.stats.back_to_self"), () -> viewPlayer(null));
            self.variant(SlateButton.Variant.GHOST).icon(Icon.CLOSE).iconSize(8);
            /* Never wider than half the heading. */
            int w = Math.min(self.preferredWidth(), Math.max(24, headW / 2));
            self.method_25358(w);
            self.method_46421(margin + headW - w);
            self.method_46419(headTop - 4);
            self.tip(class_2561.method_43469("slate_menu.stats.back_to_self.tip", feed.shownName()));
            add(self);
            // The heading's text stops 6 pixels left of the button, so the name cannot run under
            // it.
            headRight = self.method_46426() - 6;
        }
        int y = headTop + (compact ? 13 : 48);
        words = add(new WordTabs(margin, y, headW, tabs, tab,
                slide, this::openTab));
        y += 21;
        /* The plate is as wide as the content. */
        panel = new Rect(margin - PANEL_PAD, y, contentW + PANEL_PAD * 2,
                Math.max(40, field_22790 - y - Math.max(8, margin / 2)));
        area = panel.inset(PANEL_PAD);
        /* Draws the plate, then opens its clip (and the panel theme) around the content. */
        method_37060((g, mouseX, mouseY, t) -> {
            drawPlate(g);
            // The onPlate flag keeps the clip and the panel theme from being opened twice before
            // leavePlate closes them.
            if (onPlate) return;
            onPlate = true;
            // The panel theme is entered only outside the vanilla theme, and inPanel records that
            // so it is exited exactly once.
            inPanel = !Theme.current().isVanilla();
            if (inPanel) Theme.enterPanel();
            // The clip follows plateW(), the eased width, not the panel's final width, so content
            // stays inside the plate while it slides.
            g.method_44379(panel.x(), panel.y(), panel.x() + plateW(), panel.bottom());
        });
        buildContent(area);
        // Closes the clip and theme opened before the content, after the content has drawn.
        method_37060((g, mouseX, mouseY, t) -> leavePlate(g));
        /* Added as a child last; its drawing is done above. */
        if (view != null) method_25429(view);
    }

    /** The plate's drawn width, following the split. */
    private int plateW() {
        // For example a split of 400.4 gives 400 plus 12 padding, 412.
        return Math.round(split.get()) + PANEL_PAD * 2;
    }

    /**
     * The part of the scene's area the plate leaves uncovered, empty when
     * less than 48 pixels are left.
     */
    private Rect visible() {
        // The uncovered part starts 4 pixels past the plate's right edge, or at the stage's own
        // left when the plate is narrower.
        int from = Math.max(stageRect.x(), margin - PANEL_PAD + plateW() + 4);
        int w = stageRect.right() - from;
        // Keeps the height but gives zero width under 48 pixels, which callers read as nothing to
        // show.
        return new Rect(from, stageRect.y(), w < 48 ? 0 : w, stageRect.h());
    }

    /**
     * Safe to call when no plate is open; with a null context only the theme is left, as the
     * scissor belongs to a context no longer drawing.
     */
    private void leavePlate(@Nullable class_332 g) {
        if (!onPlate) return;
        onPlate = false;
        if (g != null) g.method_44380();
        if (inPanel) Theme.exitPanel();
        inPanel = false;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The scene is shown new numbers only when the feed's version moves, not on every tick.
        if (scene != null && feed.version() != sceneVersion) {
            sceneVersion = feed.version();
            try {
                scene.show(new Summary(feed.shown()));
            } catch (RuntimeException e) {
                SlateMenu.LOGGER.warn("[Slate Menu] the statistics screen's scene could not follow the numbers, left out: {}", e.toString());
                // Marks the scene broken before relayout, so build() neither keeps nor remakes it
                // and closes the old one.
                sceneBroken = true;
                /* Lay out again without the scene. */
                relayout();
            }
        }
    }

    @Override
    public void method_25432() {
        super.method_25432();
        /* Close a plate left open. */
        leavePlate(null);
        if (scene != null) {
            scene.close();
            scene = null;
        }
    }

    /** The background, darkened by a gradient and a vignette outside the vanilla theme. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        // The background starts each frame, so a plate left open by an earlier frame is closed
        // first.
        leavePlate(null);
        slateBackground(g, mouseX, mouseY, partialTick);
        float alpha = open.get();
        if (!Theme.current().isVanilla()) {
            SlateDraw.hgradient(g, 0, 0, Math.round(field_22789 * 0.70f), field_22790,
                    Colors.withAlpha(0xFF000000, Math.round(144 * alpha)), 0);
            SlateDraw.vignette(g, 0, 0, field_22789, field_22790, 0.40f * alpha);
        }
    }

    /** The plate's backdrop, drawn before the panels. */
    private void drawPlate(class_332 g) {
        SlateDraw.floatingPanel(g, panel.x(), panel.y() + slide(), plateW(), panel.h(), open.get());
    }

    /** The heading: whose numbers and where from; then the content and the scene's labels. */
    @Override
    protected void renderFrame(class_332 g, int mouseX, int mouseY, float partialTick) {
        Theme theme = Theme.current();
        Palette palette = theme.palette();
        boolean vanillaLook = theme.isVanilla();
        float alpha = open.get();
        // Nearly transparent, so nothing of the heading is drawn.
        if (alpha <= 0.01f) return;
        int slideY = slide();
        int ink = Colors.scaleAlpha(vanillaLook ? 0xFFFFFFFF : palette.text(), alpha);
        int muted = Colors.scaleAlpha(vanillaLook ? 0xFFC8C8C8 : palette.textMuted(), alpha);
        int accent = Colors.scaleAlpha(vanillaLook ? 0xFFE0E0E0 : palette.accentInk(), alpha);
        int x = margin + 16;
        /* Room for the name, up to the heading's right edge. */
        int room = Math.max(40, headRight - x);
        String kicker = method_25440().getString().toUpperCase(java.util.Locale.ROOT);
        net.minecraft.class_2561 where = where();
        if (compact) {
            net.minecraft.class_5481 name = SlateDraw.truncate(Fonts.heading(feed.shownName()), room);
            int headY = headTop + slideY;
            g.method_51430(field_22793, name, x, headY, ink, true);
            /* Kicker and place on one line after the name, split by a
               middot, truncated to fit. */
            net.minecraft.class_5250 rest = net.minecraft.class_2561.method_43470(kicker);
            if (where != null) rest.method_27693(" \u00b7 ").method_10852(where);
            int after = x + field_22793.method_30880(name) + 8;
            // The kicker is only drawn when more than 30 pixels remain after the name.
            if (after < headRight - 30) {
                g.method_51430(field_22793, SlateDraw.truncate(rest, headRight - after), after, headY, muted, true);
            }
        } else {
            g.method_51433(field_22793, kicker, x, headTop + slideY, accent, true);
            int bigY = headTop + 14 + slideY;
            /* The name at double size, held to half the heading's width. */
            net.minecraft.class_5481 name = SlateDraw.truncate(Fonts.heading(feed.shownName()),
                    Math.max(40, (headRight - margin) / 2));
            g.method_51448().method_22903();
            g.method_51448().method_46416(margin, bigY, 0);
            // Scaled around the translated origin, so the name is drawn at 0,0 in scaled space.
            g.method_51448().method_22905(2f, 2f, 1f);
            g.method_51430(field_22793, name, 0, 0, ink, true);
            g.method_51448().method_22909();
            if (where != null) {
                g.method_51430(field_22793, SlateDraw.truncate(where, headRight - margin), margin,
                        bigY + 18 + 4, muted, true);
            }
        }
        drawPhase(g, area, true);
        if (scene != null && stageRect.w() > 0) {
            scene.labels(g, stageRect, visible(), alpha, vanillaLook);
        }
    }

    /**
     * Where the numbers come from: the subject's online state or last seen
     * time, the current world's name, or a note when this is a preview.
     */
    @Nullable
    private net.minecraft.class_2561 where() {
        if (feed.subject() != null) {
            Summary summary = content.summary();
            // A subject who is online shows that note; otherwise a known last seen time, or an
            // offline note when it is zero or less.
            if (feed.subject().online()) {
                return net.minecraft.class_2561.method_43471("slate_menu.stats.note.online");
            }
            return summary.lastSeenMs > 0
                    ? net.minecraft.class_2561.method_43469("slate_menu.stats.last_seen", Fmt.ago(summary.lastSeenMs))
                    : net.minecraft.class_2561.method_43471("slate_menu.stats.note.offline");
        }
        // A world is loaded, so its name is shown; a preview with none shows its note, and any
        // other case gives no place.
        if (field_22787 != null && field_22787.field_1687 != null) {
            return net.minecraft.class_2561.method_43470(PauseActions.worldName());
        }
        return preview ? net.minecraft.class_2561.method_43471("slate_menu.stats.preview") : null;
    }

    @Nullable
    @Override
    protected class_364 tabsWidget() {
        return words;
    }

    @Override
    public boolean onPanel() {
        return true;
    }
}
