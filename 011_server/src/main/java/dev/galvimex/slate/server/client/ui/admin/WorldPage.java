package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateBadge;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.kit.CommitField;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.AdminData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1074;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/// Admin -> World.
///
///   * Difficulty - an exclusive segmented row (disabled while the difficulty
///           is locked; a hardcore world shows a badge beside it).
///   * Everywhere - set the weather or the time for every dimension at once.
///   * Dimensions - time of day and weather, per dimension.
///   * Gamerules  - boolean toggles and numeric fields, grouped by category,
///           with the rule description and the rule's id as its tooltip.
///
/// Every control sends the command it represents, and a failed one toasts the
/// reason and re-reads the page. The rules list filters with a search field.
final class WorldPage extends ServerPage {

    private static final List<String> DIFFICULTIES = List.of("peaceful", "easy", "normal", "hard");
    private static final List<String> WEATHER = List.of("clear", "rain", "thunder");

    /// The four time words every setter takes, in the order a day reads.
    private static final String[] TIMES = {"day", "noon", "night", "midnight"};

    @Nullable
    private AdminData.WorldInfo info;

    private SlateScrollPanel panel;

    /// The rules filter, lowercase. "" shows everything.
    private String query = "";

    WorldPage(AdminScreen screen) {
        super(screen, "world", Txt.adminPage("world"), Icon.WORLD);
    }

    @Override
    protected Perms.Node node() { return Nodes.ADMIN_WORLD; }

    @Override
    public void stateChanged() {}

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // This clears the old panel before the search callback can fire from setting the field
        // text, so refill never touches a panel that has been removed.
        panel = null;

        ServerPage.Bar bar = new ServerPage.Bar(s, area);
        bar.right(new SlateIconButton(0, 0, 18, Icon.REFRESH, Txt.t("refresh"), this::ask));
        SlateSearchField search = bar.fill(new SlateSearchField(0, 0, 160, q -> {
            String lower = q.trim().toLowerCase(Locale.ROOT);
            // When the query is unchanged after trimming and lowercasing, the rebuild and the
            // scroll reset are skipped, so typing spaces does not jump the list.
            if (lower.equals(query)) return;
            query = lower;
            if (panel != null) {
                refill(panel, this::fill);
                // A new filter puts the list back at the top. The old offset could point past the
                // new, shorter content.
                panel.snapScroll(0.0);
            }
        }), 220);
        // Putting the previous query back into the field keeps the filter in place when the page
        // is rebuilt.
        search.method_1852(query);
        search.placeholder(Txt.t("world.search"));

        Rect r = under(area);
        panel = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        fill();
        // The page asks the server only when there is no answer yet. A rebuild with info already
        // present reuses it, and the refresh button asks again.
        if (info == null) ask();
    }

    private void ask() {
        ServerActions.adminWorld(answer -> {
            // An empty answer clears info, and fill then shows the spinner again.
            info = answer.map(AdminData.WorldInfo::sanitize).orElse(null);
            // Rules that arrive without a name or category key get an empty one.
            if (info != null) {
                for (AdminData.GameRule rule : info.gameRules) {
                    if (rule.nameKey == null) rule.nameKey = "";
                    if (rule.categoryKey == null) rule.categoryKey = "";
                }
            }
            // The answer can arrive after the page has closed or before it is built. In that case
            // panel is null and there is nothing to refill.
            if (panel != null) refill(panel, this::fill);
        });
    }

    /// One world command. A failure toasts the reason and re-reads the page;
    /// `again` re-reads after a success too.
    private void set(String what, @Nullable String key, String value, @Nullable String dimension, boolean again) {
        ServerActions.worldSet(what, key, value, dimension, r -> {
            if (!r.ok()) {
                SlateToasts.show(class_2561.method_43471("slate_server.result.failed"),
                        ServerActions.describe(r), Icon.WARNING);
            }
            // A failure always re-reads the page, so a control that showed the unsent value snaps
            // back to the server's value.
            if (again || !r.ok()) ask();
        });
    }

    private void fill() {
        AdminData.WorldInfo w = info;
        int width = panel.innerWidth();

        if (w == null) {
            // The spinner card fills the visible panel height, but is never shorter than 96
            // pixels.
            int h = Math.max(96, panel.method_25364() - 4);
            panel.add(new PaintedCard(width, h, (g, f) ->
                    SlateSpinner.draw(g, f.x() + f.w() / 2 - 6, f.y() + f.h() / 2 - 6, 12, Ui.soft())).bare(), 0, 0);
            panel.setContentHeight(h);
            return;
        }

        int y = 0;

        // The everything-at-once controls and the per-dimension table are state
        // with no list to search, so a filter hides them outright.
        if (query.isEmpty()) {
            y = section(panel, y, width, Txt.t("world.difficulty"));
            // Disabled while the difficulty is locked, with a tooltip saying why.
            SlateSegmented<String> difficulty = new SlateSegmented<>(0, 0, Math.min(width, 320),
                    DIFFICULTIES, DIFFICULTIES.contains(w.difficulty) ? w.difficulty : "normal",
                    d -> class_2561.method_43471("options.difficulty." + d),
                    d -> {
                        w.difficulty = d; // keep the shown choice on the next refill
                        set("difficulty", null, d, null, false);
                    });
            // A locked difficulty leaves the row inactive, so it cannot send a command.
            difficulty.field_22763 = !w.difficultyLocked;
            if (w.difficultyLocked) difficulty.tip(Txt.t("world.difficulty.locked"));
            panel.add(difficulty, 0, y);
            // The badge sits at x 328, just past the row's maximum width of 320, so it is drawn
            // only when the panel is wide enough to hold it.
            if (w.hardcore && width > 420) {
                panel.add(new SlateBadge(0, 0, Txt.t("world.hardcore"),
                        Theme.current().palette().danger()), 328, y + 5);
            }
            y += 28;

            y = section(panel, y, width, Txt.t("world.time"));
            panel.add(everywhere(w, width), 0, y);
            y += 34;

            for (AdminData.DimensionTime d : w.dimensions) {
                panel.add(dimension(d, width), 0, y);
                y += 26;
            }
            y += 2;
        }

        // Rules grouped by category, in the order the categories first appear.
        // Under a query, a group with no matching rule is not drawn.
        List<String> categories = new ArrayList<>();
        for (AdminData.GameRule rule : w.gameRules) {
            // A linear contains per rule keeps the order in which categories first appear. Rules
            // with a null category were set to "" in ask, so they group together.
            if (!categories.contains(rule.categoryKey)) categories.add(rule.categoryKey);
        }
        int shown = 0;
        for (String category : categories) {
            List<AdminData.GameRule> members = new ArrayList<>();
            for (AdminData.GameRule rule : w.gameRules) {
                if (!rule.categoryKey.equals(category)) continue;
                // The query is already lowercase, so both sides compare in lowercase. A rule
                // matches on its shown name or on its id.
                if (!query.isEmpty() && !name(rule).getString().toLowerCase(Locale.ROOT).contains(query)
                        && !rule.id.toLowerCase(Locale.ROOT).contains(query)) continue;
                members.add(rule);
            }
            if (members.isEmpty()) continue;
            // A category key the client has no text for is shown as the raw key.
            y = section(panel, y + 2, width,
                    Txt.t("world.rules", class_1074.method_4663(category)
                            ? class_2561.method_43471(category) : class_2561.method_43470(category)));
            for (AdminData.GameRule rule : members) {
                panel.add(rule(rule, width), 0, y);
                y += 26;
                shown++;
            }
        }

        // The no-match card appears only under a query. An empty rule list with no query simply
        // draws nothing below the dimensions.
        if (shown == 0 && !query.isEmpty()) {
            panel.add(new PaintedCard(width, 100, (g, f) ->
                    Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()), Icon.SEARCH,
                            Txt.t("world.no_match.title"), Txt.t("rules.no_match", query), f.alpha())).bare(), 0, y);
            y += 100;
        }

        panel.setContentHeight(y + 2);
    }

    // Gamerule ----------------------------------------------------------------------

    /// A rule's translated name, or its id when the client has no text for the
    /// rule's key.
    private static class_2561 name(AdminData.GameRule rule) {
        return !rule.nameKey.isEmpty() && class_1074.method_4663(rule.nameKey)
                ? class_2561.method_43471(rule.nameKey) : class_2561.method_43470(rule.id);
    }

    // Everything ----------------------------------------------------------------------

    private PaintedCard everywhere(AdminData.WorldInfo info, int w) {
        // The current weather is the overworld's, or else the first dimension's.
        AdminData.DimensionTime sky = info.dimensions.isEmpty() ? null : info.dimensions.get(0);
        for (AdminData.DimensionTime d : info.dimensions) {
            // No break here: if the list somehow held several overworld entries, the last one
            // would win.
            if ("minecraft:overworld".equals(d.id)) sky = d;
        }
        // Thunder wins over rain, so a thundering sky that is also raining shows "thunder". With
        // no dimensions at all the choice falls back to "clear".
        String now = sky == null ? "clear" : sky.thundering ? "thunder" : sky.raining ? "rain" : "clear";

        // The title gets a band to be truncated in and no more: at a narrow
        // width there would otherwise be no width left to truncate it to.
        int room = Math.max(40, w - 30 - 326);
        PaintedCard card = new PaintedCard(w, 30, (g, f) -> {
            float a = f.alpha();
            Icons.draw(g, Icon.CLOCK, f.x() + 8, f.y() + 9, 12,
                    Colors.scaleAlpha(Theme.current().palette().accentInk(), a));
            Ui.textFit(g, Fonts.heading(Txt.t("world.everywhere")), f.x() + 26, f.y() + 5, room, Ui.strong(), a);
            Ui.textFit(g, Txt.t("world.everywhere.sub"), f.x() + 26, f.y() + 16, room, Ui.soft(), a);
            f.tip(0, 0, room + 26, f.h(), List.of(Txt.t("world.everywhere"),
                    Txt.t("world.everywhere.tip").method_27692(class_124.field_1080)));
        }).flat().narrate(Txt.t("world.everywhere"));

        // Weather at the right edge, the time buttons to its left.
        SlateSegmented<String> weather = new SlateSegmented<>(0, 0, 150, WEATHER, now,
                v -> Txt.t("world.weather." + v), v -> set("weather", null, v, null, true));
        int x = w - 6 - 150;
        card.add(weather, x, 5);

        // The times fill what is left from the right, dropping the earliest ones
        // when the panel is too narrow for four.
        for (int i = TIMES.length - 1; i >= 0; i--) {
            String time = TIMES[i];
            SlateButton b = new SlateButton(0, 0, 40, 20, Txt.t("world.time." + time),
                    () -> set("time", null, time, null, true));
            b.method_25358(Math.max(36, b.preferredWidth() + 8));
            // The button's width is known only once the preferred width is set, and the 3 pixels
            // are the gap between buttons.
            x -= b.method_25368() + 3;
            if (x < 120) break;
            card.add(b, x, 5);
        }
        return card;
    }

    // Dimensions ----------------------------------------------------------------------

    private static PaintedCard dimension(AdminData.DimensionTime d, int w) {
        // A Minecraft day is 24000 ticks; tick 0 reads as 06:00.
        long tod = Math.floorMod(d.dayTime, 24000L);
        int hour = (int) (((tod / 1000L) + 6) % 24);
        // Each tick is 60/1000 of a minute, so tod 6500 gives 500*60/1000 = 30 minutes, and the
        // clock reads 12:30.
        int minute = (int) ((tod % 1000L) * 60L / 1000L);
        // This shows the moon icon for ticks 13000 up to 22999, which read as 19:00 up to 04:59.
        boolean night = tod >= 13000L && tod < 23000L;
        // The day number divides the raw dayTime, not tod, so the first 24000 ticks count as day
        // 1.
        class_2561 clock = Txt.t("world.clock", d.dayTime / 24000L + 1,
                String.format(Locale.ROOT, "%02d:%02d", hour, minute));
        return new PaintedCard(w, 24, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            Icons.draw(g, d.thundering ? Icon.BOLT : d.raining ? Icon.CLOUD : night ? Icon.MOON : Icon.SUN,
                    f.x() + 8, f.y() + 6, 12, Colors.scaleAlpha(night ? 0xFF9B86E0 : p.warning(), a));
            Ui.textRight(g, clock, f.x() + f.w() - 8, f.y() + 8, Ui.soft(), a);
            Ui.textFit(g, Txt.dimension(d.id), f.x() + 26, f.y() + 8, f.w() - 42
                    - SlateDraw.width(clock), Ui.strong(), a);
        }).flat().narrate(Txt.dimension(d.id));
    }

    // Gamerules ----------------------------------------------------------------------

    private PaintedCard rule(AdminData.GameRule rule, int w) {
        class_2561 name = name(rule);
        // If nameKey is empty this becomes ".description", which the translation check below
        // simply fails to find.
        String descriptionKey = rule.nameKey + ".description";

        // Boolean rules are toggles, numeric ones a committed field.
        class_339 control;
        if (rule.bool) {
            control = new SlateToggle(0, 0, 26, class_2561.method_43473(),
                    Boolean.parseBoolean(rule.value),
                    v -> {
                        // The value is updated before sending so that a refill keeps the choice.
                        // If the command fails, ask overwrites it.
                        rule.value = Boolean.toString(v);
                        set("gamerule", rule.id, rule.value, null, false);
                    });
        } else {
            // A value that cannot be parsed shows as 0 rather than failing the page.
            long value = 0;
            try {
                value = Long.parseLong(rule.value.trim());
            } catch (NumberFormatException ignored) {
            }
            // The field accepts only values in the int range, although the value is parsed as a
            // long.
            control = CommitField.number(64, name, value, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    v -> {
                        rule.value = Long.toString(v);
                        set("gamerule", rule.id, rule.value, null, false);
                    });
        }

        // This leaves room for the 8-pixel margins on both sides and a gap before the control.
        int room = w - control.method_25368() - 22;
        PaintedCard card = new PaintedCard(w, 24, (g, f) -> {
            Ui.textFit(g, name, f.x() + 8, f.y() + 8, room, Ui.strong(), f.alpha());
            // The description teaches what the rule does; the id is what a
            // command is written with. Both answer "what is this" on hover.
            List<class_2561> tip = new ArrayList<>();
            tip.add(name);
            if (class_1074.method_4663(descriptionKey)) {
                tip.add(class_2561.method_43471(descriptionKey).method_27692(class_124.field_1080));
            }
            tip.add(class_2561.method_43470(rule.id).method_27692(class_124.field_1063));
            f.tip(0, 0, room + 8, f.h(), tip);
        }).flat().narrate(name);

        // The control is centered vertically in the card, which is 24 pixels tall.
        card.add(control, w - 8 - control.method_25368(), (24 - control.method_25364()) / 2);
        return card;
    }
}
