/*
 * Stands in for a title scene whose build is missing or broken, giving a download button, a
 * scenes-folder button and a line on whether Downloads is being watched. The constructor builds
 * all three buttons once, then layoutText wraps the text, picks a layout that fits maxHeight,
 * re-adds the buttons and sets the card height. Drawing rechecks the watch state and the scene's
 * problem every half second and lays out again when either changed. It also calls
 * SceneFetch.asking on every frame, which keeps the scenes folder watched while the card is drawn;
 * opening the page calls SceneFetch.pageOpened, which starts the Downloads watch.
 */
package dev.galvimex.slate.menu.client.overhaul.title;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.stage.builds.BuildSpec;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateCard;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.menu.client.overhaul.title.set.TitleScene;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/// Shown in place of a scene whose build is missing or broken: says what is missing,
/// offers the download page and Slate's own scenes folder, and shows whether
/// Downloads is being watched.
final class SceneFetchCard extends SlateCard {
    static final int WIDTH = 196;

    static final int MIN_WIDTH = 132;

    static final int PAD = 7;

    /**
     * Height in pixels of one wrapped text line, shared by the layout maths and the drawing so
     * both agree.
     */
    private static final int LINE = 10;

    private final TitleScene scene;

    private final SlateButton get;

    private final SlateButton folder;

    private final SlateIconButton folderSign;

    /**
     * Full and brief button labels; layoutText picks between them each time the get button's width
     * changes.
     */
    private final class_2561 getFull;

    private final class_2561 getBrief;

    /**
     * Null when the scene has no build or the build has no download; the get button is then
     * disabled and openPage does nothing.
     */
    @Nullable
    private final String page;

    private List<class_5481> title = List.of();

    private List<class_5481> body = List.of();

    private List<class_5481> foot = List.of();

    /**
     * Snapshot of SceneFetch.watchingDownloads taken at layout time, compared while drawing to
     * notice the watch starting or ending.
     */
    private boolean watching;

    private boolean row;

    /**
     * Snapshot of scene.problem() from the last layout; a change switches the card between the
     * missing and broken wording.
     */
    @Nullable
    private String problem;

    private final int maxHeight;

    SceneFetchCard(int x, int y, int width, int maxHeight, TitleScene scene) {
        // The height of 60 is provisional; layoutText at the end of the constructor sets the real
        // one.
        super(x, y, width, 60);
        this.scene = scene;
        this.maxHeight = maxHeight;
        flat();
        BuildSpec build = scene.build();
        page = build == null || build.download() == null ? null : build.download().page();
        getFull = class_2561.method_43469("slate_menu.overhaul.fetch.get", host(page));
        getBrief = class_2561.method_43470(host(page));
        get = new SlateButton(0, 0, width - PAD * 2, 18,
                getFull, this::openPage).variant(SlateButton.Variant.PRIMARY).icon(Icon.EXTERNAL);
        if (page != null) get.tip(class_2561.method_43470(page));
        class_2561 open = class_2561.method_43471("slate_menu.overhaul.fetch.folder");
        folder = new SlateButton(0, 0, width - PAD * 2, 18,
                fit(open, class_2561.method_43471("slate_menu.overhaul.fetch.folder.short"), width - PAD * 2),
                SceneFetchCard::openFolder).icon(Icon.FOLDER)
                .tip(class_2561.method_43470(BuildSpec.configDir().toAbsolutePath().toString()));
        // Icon-only form of the folder button, used when the buttons share a row.
        folderSign = new SlateIconButton(0, 0, 18,
                Icon.FOLDER, open, SceneFetchCard::openFolder).variant(SlateButton.Variant.SECONDARY)
                .tip(List.of(open, class_2561.method_43470(
                        BuildSpec.configDir().toAbsolutePath().toString()).method_27661().method_27692(class_124.field_1080)));
        // Without a download page there is nothing to open.
        get.field_22763 = page != null;
        layoutText();
    }

    /// The full label when it fits the button beside its icon, the brief one otherwise.
    private static class_2561 fit(class_2561 full, class_2561 brief, int buttonWidth) {
        class_310 game = class_310.method_1551();
        // Holds back 28 pixels for the icon and margins: at the default width of 196 the button is
        // 182 wide, so the full label must measure at most 154.
        return game.field_1772.method_27525(full) <= buttonWidth - 12 - 16 ? full : brief;
    }

    TitleScene scene() {
        return scene;
    }

    /// Just the host of a URL, without a leading "www."; the URL itself if it has none.
    static String host(@Nullable String url) {
        // A missing URL shows as "?" in both labels and the body text.
        if (url == null) return "?";
        try {
            String h = URI.create(url).getHost();
            if (h != null) return h.startsWith("www.") ? h.substring(4) : h;
        } catch (RuntimeException ignored) {
        }
        // A URL that cannot be parsed, or has no host, is shown whole.
        return url;
    }

    private void openPage() {
        if (page == null) return;
        try {
            // The platform opener is tried first; only a RuntimeException from it falls back to
            // the game's own URL opener.
            SlatePlatform.get().openUri(URI.create(page));
        } catch (RuntimeException e) {
            class_156.method_668().method_670(page);
        }
        // Opening the page starts the watch on Downloads.
        SceneFetch.pageOpened();
        // Lays out again at once so the foot line switches to the watching text without waiting
        // for the half-second check.
        layoutText();
    }

    private static void openFolder() {
        Path dir = BuildSpec.configDir();
        // Make sure the folder exists before asking the system to open it.
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        class_156.method_668().method_60932(dir);
    }

    /// Wraps the text and lays out the buttons, picking the first of several
    /// progressively more compact layouts that fits maxHeight.
    private void layoutText() {
        class_310 game = class_310.method_1551();
        class_327 font = game.field_1772;
        int w = method_25368() - PAD * 2;
        problem = scene.problem();
        // Read once here so the chosen foot text and the pulsing dot agree with the same snapshot.
        watching = SceneFetch.watchingDownloads();
        BuildSpec build = scene.build();
        String author = build == null || build.credit() == null ? "?" : build.credit().author();
        class_2561 head = problem != null
                ? class_2561.method_43469("slate_menu.overhaul.fetch.broken", scene.title())
                : class_2561.method_43469("slate_menu.overhaul.fetch.title", scene.title());
        title = font.method_1728(Fonts.heading(head), w - 14);
        class_2561 words;
        if (problem != null) {
            BuildSpec.Found found = build == null ? null : build.find();
            // The file name is taken from the found path when there is one, otherwise from the
            // build's expected .nbt name, and is "?" without a build.
            String file = found != null && found.path() != null
                    ? found.path().getFileName().toString() : build == null ? "?" : build.fileName("nbt");
            words = class_2561.method_43469("slate_menu.overhaul.fetch.broken.body", file, problem);
        } else {
            words = class_2561.method_43469("slate_menu.overhaul.fetch.body", author, host(page));
        }
        List<class_5481> said = font.method_1728(words, w);
        List<class_5481> line = font.method_1728(
                class_2561.method_43471(watching
                        ? "slate_menu.overhaul.fetch.watching" : "slate_menu.overhaul.fetch.auto"), w - 10);

        // A broken file keeps its explanation in every fallback layout.
        boolean keep = problem != null;
        // Tried in order: everything stacked; body dropped unless the file is broken; buttons in
        // one row; watch line dropped; both savings together.
        Fit[] tries = {
            new Fit(true, false, true), new Fit(keep, false, true),
            new Fit(keep, true, true), new Fit(keep, false, false),
            new Fit(keep, true, false),
        };
        // If no layout fits, the most compact one is used anyway, so the card can end up taller
        // than maxHeight.
        Fit chosen = tries[tries.length - 1];
        for (Fit fit : tries) {
            if (heightWith(fit.words() ? said : List.of(), fit.row(), fit.line() ? line : List.of()) <= maxHeight) { chosen = fit; break; }
        }
        body = chosen.words() ? said : List.of();
        foot = chosen.line() ? line : List.of();
        row = chosen.row();

        clearChildren();
        // Top of the buttons: padding, title lines, a 3-pixel gap, body lines and a 6-pixel gap.
        // Two title lines and three body lines give 7 + 20 + 3 + 30 + 6 = 66.
        int y = PAD + title.size() * LINE + 3 + body.size() * LINE + 6;
        // In a row the get button leaves room for the 18-pixel icon button plus a 4-pixel gap.
        int getW = row ? w - 18 - 4 : w;
        get.method_25358(getW);
        get.method_25355(fit(getFull, getBrief, getW));
        add(get, PAD, y);
        // In a row the folder button shrinks to an icon beside the get button.
        if (row) {
            add(folderSign, PAD + w - 18, y);
        } else {
            // The stacked folder button sits one 18-pixel button plus a 4-pixel gap lower.
            y += 22;
            add(folder, PAD, y);
        }
        // 18 for the button and 6 for the gap before the foot line, which keeps this height equal
        // to what heightWith measured.
        y += 24;
        method_53533(y + foot.size() * LINE + PAD - 2);
    }

    /// One layout: whether the body is shown, whether the buttons share a row, and
    /// whether the watch line is shown.
    private record Fit(boolean words, boolean row, boolean line) {}

    /// The card height a layout would need.
    private int heightWith(List<class_5481> words, boolean row, List<class_5481> foot) {
        // Forty pixels is two stacked 18-pixel buttons with a 4-pixel gap, matching the offsets
        // layoutText uses.
        int buttons = row ? 18 : 40;
        return PAD + title.size() * LINE + 3 + words.size() * LINE + 6 + buttons + 6 + foot.size() * LINE + PAD - 2;
    }

    /**
     * Time of the last change check; it starts at zero, so the first frame always checks.
     */
    private long checkedMs;

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        long now = Clock.nowMs();
        // Checks at most every 500 ms, because scene.problem() and the watch state are read from
        // outside the card.
        if (now - checkedMs > 500L) {
            checkedMs = now;
            if (watching != SceneFetch.watchingDownloads()
                    || !Objects.equals(problem, scene.problem())) {
                layoutText();
            }
        }
        // Runs on every frame: each call pushes the scenes-folder watch 4 seconds further out, and
        // SceneFetch rebuilds its wanted list at most once a second.
        SceneFetch.asking();
        super.method_48579(graphics, mouseX, mouseY, partialTick);
    }

    protected void renderContent(class_332 graphics, int x, int y, int w, int h,
                                 int mouseX, int mouseY, float partialTick) {
        Theme theme = Theme.current();
        Palette p = theme.palette();
        boolean vanilla = theme.isVanilla();
        // Every colour below is scaled by this alpha, so the whole card fades with its enter
        // animation.
        float alpha = this.field_22765 * enterProgress();
        class_327 font = class_310.method_1551().field_1772;
        int ink = vanilla ? 0xFFFFFFFF : p.text();
        int muted = vanilla ? 0xFFC8C8C8 : p.textMuted();
        int dim = vanilla ? 0xFFA0A0A0 : p.textDim();
        // The warning colour marks a broken file and the accent colour marks a missing one; the
        // same colour is used for the icon and the pulsing dot.
        int mark = problem != null
                ? (vanilla ? 0xFFFF6060 : p.warning()) : (vanilla ? 0xFFFFFFA0 : theme.accentInk());

        int ty = y + PAD;
        Icon mine = problem != null ? Icon.WARNING : Icon.DOWNLOAD;
        Icons.draw(graphics, mine, x + PAD, ty, 8, Colors.scaleAlpha(mark, alpha));
        for (class_5481 line : title) {
            graphics.method_51430(font, line, x + PAD + 12, ty, Colors.scaleAlpha(ink, alpha), vanilla);
            ty += LINE;
        }
        ty += 3;
        for (class_5481 line : body) {
            graphics.method_51430(font, line, x + PAD, ty, Colors.scaleAlpha(muted, alpha), vanilla);
            ty += LINE;
        }
        // The foot is anchored to the bottom edge. With h = 100 and one foot line it starts at y +
        // 85.
        int fy = y + h - PAD + 2 - foot.size() * LINE;
        // A dot that pulses while Downloads is watched and stays dim otherwise.
        if (watching) {
            // Opacity swings between 0.45 and 1.0, with one full pulse about every 1.63 seconds
            // (2π × 260 ms).
            float breath = 0.45f + 0.55f * (0.5f + 0.5f * (float) Math.sin(Clock.nowMs() / 260.0));
            SlateDraw.rect(graphics, x + PAD + 1, fy + 3, 3, 3, Colors.scaleAlpha(mark, alpha * breath));
        } else {
            // When not watching, the dot stays at a fixed 80% of the card's alpha in the dim
            // colour.
            SlateDraw.rect(graphics, x + PAD + 1, fy + 3, 3, 3, Colors.scaleAlpha(dim, alpha * 0.8f));
        }
        for (class_5481 line : foot) {
            graphics.method_51430(font, line, x + PAD + 10, fy, Colors.scaleAlpha(muted, alpha), vanilla);
            fy += LINE;
        }
    }
}
