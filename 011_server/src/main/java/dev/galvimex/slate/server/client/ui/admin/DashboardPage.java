/*
 * Shows live server health as a scroll panel of self-painting cards: stat tiles, an mspt bar
 * graph, a per-dimension table and permission-gated action buttons. fill lays the cards out once
 * from ServerState.dashboard(). Each card reads the dashboard again on every paint, so new numbers
 * appear without a rebuild. dashboardChanged and stateChanged call screen.refreshPage only when
 * the layout itself would differ: the panel is missing, the dimension row count changed or the
 * maintenance flag flipped. Until the first dashboard arrives, fill shows a single waiting card
 * instead.
 */
package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.AdminData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * The admin dashboard: server stat tiles, the mspt graph, a per-dimension
 * table and quick actions.
 */
final class DashboardPage extends ServerPage {
    /**
     * Owning admin screen; buildPage calls its watch before the panel is created.
     */
    private final AdminScreen admin;
    /**
     * Set by buildPage and filled by fill; null until the page has been built once, which
     * dashboardChanged treats as a reason to refresh.
     */
    private SlateScrollPanel panel;
    // What `panel` was built against. The tiles repaint themselves, so only a
    // change in the dimension count or the maintenance switch needs a rebuild.
    private int builtDimensions = -1;
    /**
     * Maintenance flag at build time; the maintenance button's label and action are fixed when it
     * is built, so a flip needs a new button.
     */
    private boolean builtMaintenance;

    DashboardPage(AdminScreen admin) {
        super(admin, "dashboard", Txt.adminPage("dashboard"), Icon.SIGNAL);
        this.admin = admin;
    }

    @Override
    protected Perms.Node node() {
        return Nodes.ADMIN_DASHBOARD;
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        admin.watch();
        panel = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(area.x(), area.y(), area.w(), area.h()));
        fill();
    }

    @Override
    public void stateChanged() {
        dashboardChanged();
    }

    @Override
    public void dashboardChanged() {
        AdminData.Dashboard d = ServerState.dashboard();
        // Uses -1 for a missing dashboard, the same value fill records, so the waiting state
        // causes no rebuild until data arrives. Example: built while waiting (-1), then a
        // dashboard with 3 dimensions comes in, 3 != -1, and the page refreshes.
        int dims = d == null ? -1 : d.dimensions.size();
        if (panel == null || dims != builtDimensions
                || ServerState.hello().maintenance != builtMaintenance) screen.refreshPage();
    }

    private void fill() {
        AdminData.Dashboard first = ServerState.dashboard();
        int w = panel.innerWidth();
        // Recorded before the null check so the waiting layout also stores -1 and the current
        // maintenance flag.
        builtDimensions = first == null ? -1 : first.dimensions.size();
        builtMaintenance = ServerState.hello().maintenance;

        if (first == null) {
            // The waiting card fills the panel's height less 4, but is never shorter than 96.
            int h = Math.max(96, panel.method_25364() - 4);
            panel.add(new PaintedCard(w, h, (g, f) -> {
                SlateSpinner.draw(g, f.x() + f.w() / 2 - 6, f.y() + f.h() / 2 - 16, 12,
                        Colors.scaleAlpha(Ui.soft(), f.alpha()));
                Ui.textCentered(g, Txt.t("dash.waiting"), f.x() + f.w() / 2, f.y() + f.h() / 2 + 4, Ui.soft(), f.alpha());
            }).bare(), 0, 0);
            panel.setContentHeight(h);
            return;
        }

        int y = 0;
        // Stat tiles in an adaptive grid.
        List<PaintedCard> tiles = new ArrayList<>();
        // TPS bar share is tps / 20, so 20 TPS fills the bar and 10 TPS fills half.
        tiles.add(tile(Txt.t("dash.tps"),
                d -> String.format(Locale.ROOT, "%.1f", d.tps),
                d -> Txt.t("dash.tps.minute", String.format(Locale.ROOT, "%.1f", d.tpsMinute)),
                d -> (float) (d.tps / 20.0),
                d -> AdminScreen.tpsColor(d.tps, Theme.current().palette())));
        // mspt share is mspt / 50, so a 50 ms tick fills the bar; Ui.bar receives values above 1
        // unchanged when ticks run over.
        tiles.add(tile(Txt.t("dash.mspt"),
                d -> String.format(Locale.ROOT, "%.1f ms", d.mspt),
                d -> Txt.t("dash.mspt.worst", String.format(Locale.ROOT, "%.1f", d.msptWorst)),
                d -> (float) (d.mspt / 50.0),
                d -> AdminScreen.tickColor(d.mspt, Theme.current().palette())));
        tiles.add(tile(Txt.t("dash.players"),
                d -> d.players + " / " + d.maxPlayers,
                d -> Txt.t("dash.players.sub", Math.max(0, d.maxPlayers - d.players)),
                d -> d.maxPlayers <= 0 ? 0F : (float) d.players / d.maxPlayers,
                d -> Ui.strong()));
        tiles.add(tile(Txt.t("dash.memory"),
                d -> Txt.number(d.memoryUsed) + " MB",
                d -> Txt.t("dash.memory.sub", Txt.number(d.memoryMax)),
                d -> d.memoryMax <= 0 ? 0F : (float) d.memoryUsed / d.memoryMax,
                d -> d.memoryMax > 0 && d.memoryUsed > d.memoryMax * 0.9 ? Theme.current().palette().danger()
                        : d.memoryMax > 0 && d.memoryUsed > d.memoryMax * 0.75 ? Theme.current().palette().warning()
                        : Theme.current().palette().success()));
        tiles.add(tile(Txt.t("dash.uptime"),
                d -> Txt.span(d.uptimeMs / 1000),
                d -> d.externalPermissions.isEmpty() ? Txt.t("dash.uptime.sub")
                        : Txt.t("dash.external", d.externalPermissions),
                d -> -1F,
                d -> Ui.strong()));
        // Each cell callback sets the tile's width to the cell width the grid hands in; grid
        // returns the y below the last row.
        y = grid(panel, y, w, tiles.size(), 86, 48, (i, cw) -> {
            tiles.get(i).method_25358(cw);
            return tiles.get(i);
        });

        panel.add(graph(w), 0, y);
        // The graph card is 116 tall; advancing 122 leaves a 6 px gap.
        y += 122;

        panel.add(dimensions(w, first.dimensions.size()), 0, y);
        // Matches the dimension card height of 26 + rows * 18 + 6 plus another 6 of gap. Example:
        // 3 dimensions give an 86 px card and a 92 px advance.
        y += 26 + first.dimensions.size() * 18 + 12;

        // Actions, gated per button.
        List<SlateButton> actions = actions();
        // With no permitted actions, both the section heading and the button grid are left out.
        if (!actions.isEmpty()) {
            y = section(panel, y, w, Txt.t("dash.actions"));
            y = grid(panel, y, w, actions.size(), 130, 20, (i, cw) -> {
                actions.get(i).method_25358(cw);
                return actions.get(i);
            });
        }
        // Adds 2 px below the last element so the bottom edge is not clipped.
        panel.setContentHeight(y + 2);
    }

    /** A stat tile: caption, value, subline and a fill bar (hidden for a negative share). */
    private static PaintedCard tile(class_2561 caption, Function<AdminData.Dashboard, String> value,
                                    Function<AdminData.Dashboard, class_2561> sub,
                                    Function<AdminData.Dashboard, Float> share,
                                    Function<AdminData.Dashboard, Integer> color) {
        // Each tile is created at 104x48; fill's grid callback then sets the width to the cell
        // width.
        return new PaintedCard(104, 48, (g, f) -> {
            AdminData.Dashboard d = ServerState.dashboard();
            // Draws nothing if the dashboard becomes null after the build.
            if (d == null) return;
            float a = f.alpha();
            Ui.textFit(g, caption, f.x() + 8, f.y() + 7, f.w() - 16, Ui.caption(), a);
            Ui.textFit(g, Fonts.heading(value.apply(d)), f.x() + 8, f.y() + 18, f.w() - 16,
                    color.apply(d), a);
            Ui.textFit(g, sub.apply(d), f.x() + 8, f.y() + 30, f.w() - 16, Ui.soft(), a);
            float s = share.apply(d);
            // The bar grows with f.grow() and uses the same colour as the value text.
            if (s >= 0) Ui.bar(g, f.x() + 3, f.y() + f.h() - 5, f.w() - 6, 2, s * f.grow(),
                    color.apply(d), a);
        }).flat().narrate(caption);
    }

    /** The mspt graph: one bar per sample, with the 50ms budget line. */
    private static PaintedCard graph(int w) {
        return new PaintedCard(w, 116, (g, f) -> {
            AdminData.Dashboard d = ServerState.dashboard();
            if (d == null) return;
            Theme t = Theme.current();
            Palette p = t.palette();
            float a = f.alpha();
            Ui.textFit(g, Fonts.heading(Txt.t("dash.graph")), f.x() + 8, f.y() + 7, f.w() / 2, Ui.strong(), a);
            Ui.textRight(g, Txt.t("dash.graph.sub", String.format(Locale.ROOT, "%.1f", d.mspt)),
                    f.x() + f.w() - 8, f.y() + 7, Ui.caption(), a);

            int gx = f.x() + 8, gy = f.y() + 22, gw = f.w() - 16, gh = f.h() - 30;
            Ui.well(g, gx, gy, gw, gh, a);
            float[] h = d.msptHistory;
            // The vertical scale is at least 60 ms, or 110% of the largest sample. Example: a peak
            // of 80 ms gives a top of 88, so the 50 ms line sits at about 57% of the height.
            float top = 60;
            for (float v : h) top = Math.max(top, v * 1.1F);
            int ix = gx + 2, iw = gw - 4, ib = gy + gh - 2, ih = gh - 4;
            int budgetY = ib - Math.round(50F / top * ih);
            int halfY = ib - Math.round(25F / top * ih);
            SlateDraw.hline(g, ix, halfY, iw, Colors.scaleAlpha(
                    Colors.withAlpha(p.textDim(), 48), a));
            // Dashed budget line: a 3 px segment every 6 px at the 50 ms height.
            for (int x = ix; x < ix + iw; x += 6) SlateDraw.hline(g, x, budgetY, 3,
                    Colors.scaleAlpha(Colors.withAlpha(p.warning(), 176), a));

            // Keeps n at least 1 so the hover and column maths never divide by zero when the
            // history is empty.
            int n = Math.max(1, h.length);
            int hot = -1;
            if (f.mouseX() >= ix && f.mouseX() < ix + iw
                    && f.mouseY() >= gy && f.mouseY() < gy + gh) {
                // Maps the mouse x to a sample index, clamped to the last one. Example: with 100
                // samples over 200 px, x offset 50 gives index 25.
                hot = Math.min(n - 1, (f.mouseX() - ix) * n / iw);
            }
            for (int i = 0; i < h.length; i++) {
                // Column edges come from integer division of the whole width, so rounding spreads
                // across columns instead of piling up at the end; the width of x1 - x0 - 1 leaves
                // a 1 px gap, with at least 1 px of bar.
                int x0 = ix + i * iw / n, x1 = ix + (i + 1) * iw / n;
                // A sample above the scale top is capped at full height, and every bar is at least
                // 1 px tall, even for zero.
                int bh = Math.max(1, Math.round(Math.min(top, h[i]) / top * ih * f.grow()));
                int c = AdminScreen.tickColor(h[i], p);
                if (i == hot) c = Colors.brighten(c, 0.35F);
                SlateDraw.rect(g, x0, ib - bh, Math.max(1, x1 - x0 - 1), bh,
                        Colors.scaleAlpha(Colors.withAlpha(c, i == hot ? 255 : 208), a));
            }
            // The budget label sits on a backing panel at the right end of the dashed line.
            class_2561 budget = Txt.t("dash.graph.budget");
            int bw = SlateDraw.width(budget);
            // The vanilla theme uses a fixed translucent black backing; other themes darken their
            // background colour.
            SlateDraw.rect(g, ix + iw - bw - 5, budgetY - 11, bw + 5, 10,
                    Colors.scaleAlpha(t.isVanilla() ? 0xC0000000
                            : Colors.withAlpha(Colors.brighten(p.bg(), -0.25F), 208), a));
            Ui.text(g, budget, ix + iw - bw - 2, budgetY - 10, Colors.withAlpha(p.warning(), 224), a);

            if (hot >= 0 && hot < h.length) f.tip(0, 0, f.w(), f.h(), List.of(
                    class_2561.method_43470(String.format(Locale.ROOT, "%.1f ms", h[hot])),
                    Txt.t("dash.graph.ago", h.length - 1 - hot)
                            .method_27692(class_124.field_1080)));
        }).flat().narrate(Txt.t("dash.graph"));
    }

    /** The per-dimension breakdown table: entities and chunks carry little
     * bars so the heavy dimension reads at a glance. */
    private static PaintedCard dimensions(int w, int rows) {
        return new PaintedCard(w, 26 + rows * 18 + 6, (g, f) -> {
            AdminData.Dashboard d = ServerState.dashboard();
            if (d == null) return;
            Palette p = Theme.current().palette();
            float a = f.alpha();
            // The name column takes 30% of the width but at least 70 px; the four value columns
            // share what is left after 16 px of padding.
            int nameW = Math.max(70, f.w() * 30 / 100);
            int colW = (f.w() - nameW - 16) / 4;
            class_2561[] heads = {Txt.t("dash.dim.players"), Txt.t("dash.dim.entities"),
                    Txt.t("dash.dim.chunks"), Txt.t("dash.dim.block_entities")};
            Ui.textFit(g, Fonts.heading(Txt.t("dash.dim")), f.x() + 8, f.y() + 8, nameW - 8, Ui.strong(), a);
            for (int c = 0; c < 4; c++) {
                Ui.textFit(g, heads[c], f.x() + 8 + nameW + c * colW, f.y() + 8, colW - 4, Ui.caption(), a);
            }
            Ui.rule(g, f.x() + 6, f.y() + 21, f.w() - 12, a);
            // Starts at 1 so the bar ratios never divide by zero. One maximum covers both the
            // entities and the chunks columns, so their bars are on the same scale. Example:
            // entities 400 and chunks 200 leave the chunks bar at half length.
            int most = 1;
            for (AdminData.Dimension dim : d.dimensions) {
                most = Math.max(most, Math.max(dim.entities, dim.chunks));
            }
            for (int i = 0; i < d.dimensions.size(); i++) {
                AdminData.Dimension dim = d.dimensions.get(i);
                int ry = f.y() + 26 + i * 18;
                Ui.textFit(g, Txt.dimension(dim.id), f.x() + 8, ry + 4, nameW - 8,
                        dim.players > 0 ? Ui.strong() : Ui.soft(), a);
                int[] values = {dim.players, dim.entities, dim.chunks, dim.blockEntities};
                for (int c = 0; c < 4; c++) {
                    int cx = f.x() + 8 + nameW + c * colW;
                    Ui.text(g, Txt.number(values[c]), cx, ry + 4,
                            values[c] == 0 ? Ui.caption() : p.textMuted(), a);
                    // Only the entities (1) and chunks (2) columns get bars.
                    if (c == 1 || c == 2) {
                        Ui.bar(g, cx, ry + 14, Math.max(8, colW - 12), 2,
                                (float) values[c] / most * f.grow(),
                                c == 1 ? p.accent() : p.success(), a * 0.9F);
                    }
                }
            }
        }).flat().narrate(Txt.t("dash.dim"));
    }

    private List<SlateButton> actions() {
        List<SlateButton> out = new ArrayList<>();
        // Each button is added only if the matching permission holds, so the list can be empty.
        if (ServerState.may(Nodes.MOD_BROADCAST)) out.add(new SlateButton(0, 0, 100,
                Txt.t("dash.broadcast"), () -> new Forms.Prompt(
                Txt.t("dash.broadcast.title"), Icon.SEND, Txt.t("dash.broadcast.caption"), "", 200,
                Txt.t("dash.broadcast.ok"), v -> true, ServerActions::broadcast).show()).icon(Icon.SEND));
        // Staff chat needs both the server feature and the permission.
        if (ServerState.feature("staff_chat") && ServerState.may(Nodes.MOD_STAFF_CHAT)) {
            out.add(new SlateButton(0, 0, 100, Txt.t("dash.staff"), () -> new Forms.Prompt(
                    Txt.t("dash.staff.title"), Icon.CHAT, Txt.t("dash.staff.caption"), "", 200,
                    Txt.t("mail.send"), v -> true,
                    (v, then) -> ServerActions.send("staff_chat",
                            text("message", v), then)).show()).icon(Icon.CHAT));
        }
        if (ServerState.may(Nodes.ADMIN_MAINTENANCE)) {
            // on is captured when the buttons are built. A later flip triggers a rebuild through
            // dashboardChanged, which creates a button with the new label and action.
            boolean on = ServerState.hello().maintenance;
            SlateButton b = new SlateButton(0, 0, 100,
                    Txt.t(on ? "dash.maintenance.off" : "dash.maintenance.on"), () -> {
                // Turning maintenance off is sent at once; turning it on first asks for
                // confirmation.
                if (on) ServerActions.ruleSet("maintenance", false, AdminScreen.after(() -> {}));
                else Forms.confirm(Txt.t("dash.maintenance.title"), Txt.t("dash.maintenance.body"),
                        Txt.t("dash.maintenance.on"),
                        () -> ServerActions.ruleSet("maintenance", true, AdminScreen.after(() -> {})));
            }).icon(Icon.WRENCH);
            // While maintenance is on, the button is shown in the primary style.
            if (on) b.variant(SlateButton.Variant.PRIMARY);
            out.add(b);
        }
        if (ServerState.may(Nodes.ADMIN_RULES)) out.add(new SlateButton(0, 0, 100,
                Txt.t("dash.reload"), () -> ServerActions.rulesReload(AdminScreen.after(() -> {})))
                .icon(Icon.REFRESH).tip(Txt.t("dash.reload.tip")));
        if (ServerState.may(Nodes.ADMIN_WORLD)) {
            out.add(new SlateButton(0, 0, 100, Txt.t("dash.day"), () -> ServerActions.worldSet(
                    "time", null, "day", null, AdminScreen.after(() -> {}))).icon(Icon.SUN));
            out.add(new SlateButton(0, 0, 100, Txt.t("dash.clear"), () -> ServerActions.worldSet(
                    "weather", null, "clear", null, AdminScreen.after(() -> {}))).icon(Icon.CLOUD));
        }
        return out;
    }

    /**
     * Builds a compound tag with one string entry; staff chat sends its message in this form.
     */
    private static class_2487 text(String key, String value) {
        class_2487 tag = new class_2487();
        tag.method_10582(key, value);
        return tag;
    }

    public void render(SidebarScreen s, class_332 g, Rect area, int mouseX, int mouseY, float partialTick) {
        // The cards paint themselves; nothing to draw here.
    }
}
