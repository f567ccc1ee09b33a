/*
 * Shows an admin player browser that switches between a paged, filtered list and a detail sheet
 * for one player, depending on whether a player id is open. Typing in the search box only arms a
 * tick countdown, and the request is sent when tick() lets it run out, while filter changes and
 * pager clicks request at once. List and sheet fetches share one request counter, so only the most
 * recent request's answer is applied and older ones are dropped. The sheet is rebuilt from the
 * fetched detail each time it arrives, and each button or toggle on it is shown only when the
 * viewer holds its permission node. Buttons are then disabled, with a tooltip, when the player is
 * offline or outranks the viewer.
 */
package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateAvatar;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.dialog.AdminForms;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Players: a paged, debounced browser and a per-player sheet. */
final class AdminPlayersPage extends ServerPage {
    /**
     * Each key is sent as the filter value and also names the label key "aplayers.filter.<key>";
     * "all" counts as no filter when choosing the empty-state message.
     */
    private static final List<String> FILTERS =
            List.of("all", "online", "offline", "muted", "banned", "frozen");

    private final AdminScreen admin;

    private SlateScrollPanel panel;
    private String query = "";
    private String filter = "all";
    /**
     * Zero-based page index of 50 rows. Requests send it, and every answer overwrites it with the
     * page the server returned.
     */
    private int page;
    /**
     * Null until the first list answer, and reset to null whenever a sheet answer arrives, so the
     * next list build fetches fresh rows.
     */
    private AdminData.@Nullable PlayerPage data;
    private boolean loading;
    /**
     * Request counter shared by ask() and reload(). A callback whose captured number no longer
     * matches was superseded and does nothing.
     */
    private int asked;
    /**
     * Ticks left before a typed search is sent; -1 means no search is waiting.
     */
    private int debounce = -1;
    /**
     * Non-null means the sheet for this player is shown instead of the list.
     */
    private @Nullable UUID open;
    private AdminData.@Nullable PlayerDetail detail;
    /** Role catalog, fetched once per sheet (it drives the grant picker). */
    private AdminData.@Nullable RoleSet roleSet;
    /** The last speed set from this sheet, and the player it was set for. */
    private @Nullable UUID paced;
    private @Nullable String pace;

    private SlateIconButton prev;
    private SlateIconButton next;
    /**
     * Zero-width when the bar is too narrow, which makes render() skip the range text.
     */
    private Rect rangeAt = new Rect(0, 0, 0, 0);

    AdminPlayersPage(AdminScreen screen) {
        super(screen, "players", Txt.adminPage("players"), Icon.FRIENDS);
        this.admin = screen;
    }

    @Override protected Perms.Node node() { return Nodes.ADMIN_PLAYERS; }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // Drops the reference to the previous build's panel; whichever builder runs next assigns
        // the new one.
        panel = null;

        // A player handed over by AdminScreen opens straight into its sheet, and clearing detail
        // forces a fresh fetch for it.
        UUID pending = AdminScreen.takePendingPlayer();
        if (pending != null) {
            open = pending;
            detail = null;
        }

        if (open != null) buildSheet(s, area);
        else buildList(s, area);
    }

    @Override public void stateChanged() {
    }

    /** Debounced search: the box fires per keystroke; the wire waits for a pause. */
    public void tick() {
        // The pre-decrement fires once, on the tick that takes the counter from 0 to -1. From 6
        // that is the seventh tick after the last keystroke, and every keystroke rewinds it to 6.
        if (debounce >= 0 && --debounce < 0) {
            // A new search always starts from the first page.
            page = 0;
            ask();
        }
    }

    /** The list: search, filter and pager up top, rows below. */
    private void buildList(SidebarScreen s, Rect area) {
        ServerPage.Bar bar = new ServerPage.Bar(s, area);

        // Pager buttons sit at the right; the range is drawn beside them.
        next = bar.right(new SlateIconButton(0, 0, 18, Icon.CHEVRON_RIGHT, Txt.t("pager.next"), () -> turn(1)));
        prev = bar.right(new SlateIconButton(0, 0, 18, Icon.CHEVRON_LEFT, Txt.t("pager.prev"), () -> turn(-1)));

        SlateDropdown<String> filters = new SlateDropdown<>(0, 0, 92, FILTERS, filter,
                f -> Txt.t("aplayers.filter." + f), f -> {
            // Picking the current filter again costs no request; a new filter resets to page 0 and
            // asks at once, with no debounce.
            if (f.equals(filter)) return;
            filter = f;
            page = 0;
            ask();
        });

        // The range label gets 100 px only when the bar has at least 330 px of room. With 400 px
        // of room the search field width is min(220, 400 - 96 - 100 - 8) = 196.
        int rangeW = bar.room() >= 330 ? 100 : 0;
        SlateSearchField search = bar.fill(new SlateSearchField(0, 0, 160, q -> {
            String typed = q.trim();
            // Whitespace-only edits leave the trimmed query unchanged and so never arm the
            // countdown.
            if (typed.equals(query)) return;
            query = typed;
            debounce = 6;
        }), Math.min(220, bar.room() - 96 - rangeW - 8));
        search.method_1852(query);
        search.placeholder(Txt.t("aplayers.search"));
        bar.left(filters);
        rangeAt = rangeW == 0 ? new Rect(0, 0, 0, 0)
                : new Rect(bar.leftX(), area.y(), Math.max(0, prev.method_46426() - 6 - bar.leftX()), 20);

        Rect r = under(area);
        panel = s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        // Marking loading before the first fill makes the empty card draw a spinner rather than
        // the "no players" message.
        if (data == null) loading = true;
        fillList();
        // Rows kept from an earlier visit are reused; only a missing page triggers a fetch.
        if (data == null) ask();
    }

    /** Pages through the results, clamped to the last page. */
    private void turn(int by) {
        // Last page index from the total. With total 120, (120 - 1) / 50 = 2, so pages 0 to 2;
        // with total 0, -1 / 50 truncates to 0.
        int last = data == null ? 0 : Math.max(0, (data.total - 1) / 50);
        int to = Math.max(0, Math.min(last, page + by));
        // Clamping at either end turns an out-of-range click into a no-op with no request.
        if (to == page) return;
        page = to;
        ask();
    }

    private void ask() {
        loading = true;
        // The answer's captured number is compared against the counter, so only the latest list or
        // sheet request is applied.
        int request = ++asked;
        ServerActions.adminPlayers(query, filter, page, answer -> {
            if (request != asked) return;
            loading = false;
            // An empty answer becomes a fresh PlayerPage instead of null, so the loading spinner
            // stops and the empty state can draw.
            data = answer.map(AdminData.PlayerPage::sanitize).orElseGet(AdminData.PlayerPage::new);
            page = data.page;
            // If the sheet opened while this request was in flight, the rows are stored but not
            // drawn, and the page's own scroll position is left alone.
            if (panel != null && open == null) {
                fillList();
                panel.snapScroll(0);
            }
        });
    }

    private void fillList() {
        panel.clear();
        AdminData.PlayerPage d = data;
        int w = panel.innerWidth();
        // One card stands in for the rows. It shows a spinner while loading, and otherwise an
        // empty state whose wording depends on whether a search or filter is active.
        if (d == null || d.rows.isEmpty()) {
            int h = Math.max(96, panel.method_25364() - 4);
            boolean searching = !query.isEmpty() || !filter.equals("all");
            panel.add(new PaintedCard(w, h, (g, f) -> {
                if (loading) {
                    SlateSpinner.draw(g, f.x() + f.w() / 2 - 6, f.y() + f.h() / 2 - 6, 12, Ui.soft());
                } else {
                    Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()), Icon.SEARCH,
                            Txt.t("aplayers.none.title"),
                            Txt.t(searching ? "aplayers.none" : "aplayers.none.all"), f.alpha());
                }
            }).bare(), 0, 0);
            panel.setContentHeight(h);
            return;
        }
        // Rows are 26 px tall on a 28 px pitch, so ten rows give a content height of 280.
        int y = 0;
        for (AdminData.PlayerRow row : d.rows) {
            panel.add(row(row, w), 0, y);
            y += 28;
        }
        panel.setContentHeight(y);
    }

    private PaintedCard row(AdminData.PlayerRow row, int w) {
        return new PaintedCard(w, 26, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            // Offline wins over AFK, and offline players' heads are drawn at 70% of the card
            // alpha.
            SlateAvatar.Status status = !row.online ? SlateAvatar.Status.OFFLINE
                    : row.afk ? SlateAvatar.Status.AWAY : SlateAvatar.Status.ONLINE;
            Ui.head(g, row.id, row.name, f.x() + 6, f.y() + 5, 16,
                    status, a * (row.online ? 1f : 0.7f));

            // flags right, then the name takes what is left
            int right = f.x() + f.w() - 8;
            // Chips are laid right to left, each placed left of the previous one with a 4 px gap:
            // banned outermost, then muted, frozen, vanished, AFK and finally the role.
            if (row.banned) right = Ui.chipRight(g, Txt.t("flag.banned"), right, f.y() + 7,
                    p.danger(), a) - 4;
            if (row.muted) right = Ui.chipRight(g, Txt.t("flag.muted"), right, f.y() + 7,
                    p.warning(), a) - 4;
            if (row.frozen) right = Ui.chipRight(g, Txt.t("flag.frozen"), right, f.y() + 7,
                    0xFF5BA8E0, a) - 4;
            if (row.vanished) right = Ui.chipRight(g, Txt.t("flag.vanished"), right, f.y() + 7,
                    p.textMuted(), a) - 4;
            if (row.afk) right = Ui.chipRight(g, Txt.t("flag.afk"), right, f.y() + 7,
                    p.warning(), a) - 4;
            // A role with an empty name gets no chip and takes no width.
            if (row.role != null && !row.role.name.isEmpty()) {
                right -= Ui.roleChipWidth(row.role);
                Ui.roleChip(g, row.role, right, f.y() + 7, a);
                right -= 4;
            }
            // Text starts at x+30; the extra 6 px keeps a margin before the leftmost chip.
            int room = right - f.x() - 36;

            // the nick first, then the real name beside it when there is one
            net.minecraft.class_2561 shown = row.nick.isEmpty()
                    ? net.minecraft.class_2561.method_43470(row.name) : Txt.nick(row.nick);
            int used = Ui.textFit(g, shown, f.x() + 30, f.y() + 4,
                    room, row.online ? Ui.strong() : Ui.soft(), a);
            // The real name follows the nick 6 px later and gets only the width the nick left
            // over.
            if (!row.nick.isEmpty()) {
                Ui.textFit(g, net.minecraft.class_2561.method_43470(row.name),
                        f.x() + 36 + used, f.y() + 4, room - used - 6, Ui.caption(), a);
            }

            // Online rows show the dimension when one is known, and offline rows show how long ago
            // the player was seen.
            net.minecraft.class_2561 where = row.online
                    ? (row.dimension.isEmpty() ? Txt.t("aplayers.online")
                    : Txt.t("aplayers.in", Txt.dimension(row.dimension)))
                    : Txt.t("aplayers.seen", Txt.ago(row.lastSeen));
            Ui.textFit(g, where, f.x() + 30, f.y() + 15, room, Ui.caption(), a);
        }).onClick(() -> {
            // Clicking a row swaps the page to that player's sheet; detail is cleared so the sheet
            // fetches it.
            open = row.id;
            detail = null;
            screen.refreshPage();
        }).narrate(net.minecraft.class_2561.method_43470(row.name));
    }

    /** Paints the page range each frame and keeps the pager buttons current. */
    public void render(SidebarScreen s, net.minecraft.class_332 g, Rect area,
                       int mouseX, int mouseY, float partialTick) {
        // Both the range text and the pager button states are updated only while the list is
        // showing, data exists and the range box is at least 60 px wide.
        if (open != null || panel == null || data == null || rangeAt.w() < 60) return;
        int total = data.total;
        prev.field_22763 = page > 0;
        // Next stays enabled while rows remain past this page. With total 120 it is off on page 2,
        // since 3 * 50 = 150 is not below 120.
        next.field_22763 = (page + 1) * 50 < total;
        // On page 1 with 120 players this reads 51 to min(120, 100) = 100 of 120.
        net.minecraft.class_2561 range = total == 0 ? Txt.t("pager.none")
                : Txt.t("pager.range", page * 50 + 1,
                Math.min(total, (page + 1) * 50),
                Txt.number(total));
        // The text is right-aligned against prev but never starts left of the box, and it is
        // truncated to fit the box.
        Ui.text(g, SlateDraw.truncate(range, rangeAt.w()),
                Math.max(rangeAt.x(), rangeAt.right() - SlateDraw.width(range)),
                rangeAt.y() + 6, Ui.caption(), 1f);
    }

    /** The drill-in: identity, live snapshot, actions, and the record. */
    private void buildSheet(SidebarScreen s, Rect area) {
        ServerPage.Bar bar = new ServerPage.Bar(s, area);
        SlateButton back = new SlateButton(0, 0, 80, Txt.t("aplayers.back"), () -> {
            // Leaving the sheet also forgets the remembered speed, so coming back shows no pace.
            open = null;
            detail = null;
            paced = null;
            screen.refreshPage();
        }).variant(SlateButton.Variant.GHOST).icon(Icon.CHEVRON_LEFT);
        back.method_25358(back.preferredWidth() + 12);
        bar.left(back);
        bar.right(new SlateIconButton(0, 0, 18, Icon.REFRESH, Txt.t("refresh"), this::reload));

        Rect r = under(area);
        panel = s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        // A cached detail is redrawn at once; otherwise a spinner holds the place until reload()
        // answers.
        if (detail == null) {
            waiting();
            reload();
        } else fillSheet(detail);
    }

    private void waiting() {
        int h = Math.max(96, panel.method_25364() - 4);
        panel.add(new PaintedCard(panel.innerWidth(), h, (g, f) ->
                SlateSpinner.draw(g, f.x() + f.w() / 2 - 6, f.y() + f.h() / 2 - 6, 12, Ui.soft())).bare(),
                0, 0);
        panel.setContentHeight(h);
    }

    /** Fetches (and refetches) the sheet. Also ensures the role catalog once. */
    private void reload() {
        // The id is captured so an answer for a player who is no longer open can be recognised and
        // ignored.
        UUID who = open;
        if (who == null) return;
        int request = ++asked;
        // The role catalog is requested at most while it is still null, and only for viewers who
        // may manage roles. Its answer redraws the sheet, which does nothing until the detail has
        // arrived.
        if (roleSet == null && ServerState.may(Nodes.ADMIN_ROLES)) {
            ServerActions.adminRoles(answer -> {
                roleSet = answer.map(AdminData.RoleSet::sanitize).orElse(null);
                redraw();
            });
        }
        ServerActions.adminPlayer(who, answer -> {
            // Both checks are needed: a newer list or sheet request may have taken the counter, or
            // the viewer may have gone back or opened someone else.
            if (request != asked || !who.equals(open)) return;
            detail = answer.map(AdminData.PlayerDetail::sanitize).orElse(null);
            // Clearing the list here means the next return to the list fetches it again.
            data = null;
            if (detail == null) {
                // No detail came back: back to the list.
                open = null;
                screen.refreshPage();
                return;
            }
            redraw();
        });
    }

    /** Rebuilds the body in place. */
    private void redraw() {
        if (panel == null || open == null || detail == null) return;
        AdminData.PlayerDetail d = detail;
        // The detail is captured first, so the refill draws the detail as it was when the redraw
        // began.
        refill(panel, () -> fillSheet(d));
    }

    // ---- the sheet -----------------------------------------------------

    /** A short button sized to its label, with an optional icon. */
    private static SlateButton small(net.minecraft.class_2561 label, @org.jetbrains.annotations.Nullable Icon icon, Runnable run) {
        // The 60 px given here is replaced just below by the label's preferred width plus 12; the
        // height stays 18.
        SlateButton b = new SlateButton(0, 0, 60, 18, label, run);
        if (icon != null) b.icon(icon).iconSize(8);
        b.method_25358(b.preferredWidth() + 12);
        return b;
    }

    /** Lays buttons in rows as wide as the panel. Returns the next y. */
    private int flow(int y, int w, List<? extends net.minecraft.class_339> widgets) {
        int x = 0;
        int row = y;
        for (net.minecraft.class_339 b : widgets) {
            // A widget wraps only when it is not first on its row, so one wider than the panel
            // still gets a row to itself at x = 0. At width 200, three 90 px buttons fit as 0 and
            // 94, and the third wraps 22 px down.
            if (x > 0 && x + b.method_25368() > w) {
                x = 0;
                row += 22;
            }
            // Widgets shorter than 18 px are centred in the 18 px row; a 16 px widget moves down 1
            // px.
            panel.add(b, x, row + (18 - Math.min(18, b.method_25364())) / 2);
            x += b.method_25368() + 4;
        }
        // An empty list adds no space; otherwise the next content starts 24 px below the last
        // row's top.
        return widgets.isEmpty() ? y : row + 24;
    }

    private void fillSheet(AdminData.PlayerDetail d) {
        int w = panel.innerWidth();
        java.util.UUID id = d.row.id;
        String name = d.row.name;
        boolean on = d.row.online;
        boolean act = d.mayActOn;
        // Actions that only change the player's own state are also allowed on oneself, even when
        // mayActOn is false.
        boolean can = act || id.equals(ServerState.selfId());
        // Disabled actions say why: the player outranks the viewer, or is away.
        net.minecraft.class_2561 outranked = Txt.t("aplayers.outranked", name);
        net.minecraft.class_2561 away = Txt.t("aplayers.away", name);
        // Offline players get the away message. Online players can only be blocked by rank, so
        // they get the outranked message.
        net.minecraft.class_2561 why = on ? outranked : away;
        int y = 0;

        PaintedCard profile = profile(d, w);
        panel.add(profile, 0, y);
        y += profile.method_25364() + 6;

        // Actions. Going to a player is always offered; the rest need the
        // player online.
        java.util.List<net.minecraft.class_339> doing = new java.util.ArrayList<>();
        if (ServerState.may(Nodes.MOD_TELEPORT)) {
            // Go-to is never disabled; only its tooltip changes when the player is offline.
            doing.add(small(Txt.t("aplayers.goto"), Icon.ARROW_RIGHT,
                    () -> ServerActions.playerDo(id, "goto", null,
                            AdminScreen.after(() -> { }))).tip(Txt.t(on ? "aplayers.goto.tip"
                    : "aplayers.goto.away")));
            // Bringing needs mayActOn itself; acting on oneself does not count here.
            doing.add(gate(small(Txt.t("aplayers.bring"), Icon.DOWNLOAD,
                    () -> ServerActions.playerDo(id, "bring", null,
                            AdminScreen.after(() -> { }))), on && act, why));
        }
        if (ServerState.may(Nodes.MOD_HEAL)) {
            // These effects change the shown health, food or thirst, so a successful call reloads
            // the sheet.
            doing.add(gate(small(Txt.t("aplayers.heal"), Icon.HEART_FILLED,
                    () -> ServerActions.playerDo(id, "heal", null,
                            AdminScreen.after(this::reload))), on && can, why));
            doing.add(gate(small(Txt.t("aplayers.feed"), null,
                    () -> ServerActions.playerDo(id, "feed", null,
                            AdminScreen.after(this::reload))), on && can, why));
            if (ServerState.feature("thirst")) {
                doing.add(gate(small(Txt.t("aplayers.drink"), null,
                        () -> ServerActions.playerDo(id, "drink", null,
                                AdminScreen.after(this::reload))), on && can, why));
            }
        }
        if (ServerState.may(Nodes.MOD_INVSEE)) {
            doing.add(gate(small(Txt.t("aplayers.inventory"), Icon.GRID,
                    () -> ServerActions.playerDo(id, "invsee", null,
                            AdminScreen.after(() -> { }))), on && can, why));
            doing.add(gate(small(Txt.t("aplayers.enderchest"), Icon.LOCK,
                    () -> ServerActions.playerDo(id, "endersee", null,
                            AdminScreen.after(() -> { }))), on && can, why));
        }
        // Stats need a loaded world on this side.
        if (ServerState.feature("stats")) {
            // The button stays visible without a world but is disabled, with the no-world tooltip.
            doing.add(gate(small(Txt.t("players.stats"), Icon.TROPHY,
                    () -> dev.galvimex.slate.server.client.ServerClient
                            .openStats(id)),
                    net.minecraft.class_310.method_1551().field_1724 != null,
                    Txt.t("state.no_world.short")));
        }
        if (ServerState.may(Nodes.ADMIN_KITS)) {
            doing.add(small(Txt.t("aplayers.kit"), Icon.PACK, () -> giveKit(id, name)));
        }
        // The actions heading is added even when no action is permitted, and flow() then adds no
        // space below it.
        y = section(panel, y, w, Txt.t("aplayers.section.do"));
        y = flow(y, w, doing);

        // Settings. The speed dropdown shows the last pace set from this sheet.
        java.util.List<net.minecraft.class_339> state = new java.util.ArrayList<>();
        // The settings continue under the same heading, with no section of their own.
        if (ServerState.may(Nodes.MOD_GAMEMODE)) {
            java.util.List<String> modes = java.util.List.of("survival", "creative", "adventure", "spectator");
            // An unknown game mode from the server shows as survival. Whatever the outcome of a
            // change, the sheet reloads to show the real mode.
            SlateDropdown<String> mode = new SlateDropdown<>(0, 0, 150, modes,
                    modes.contains(d.gameMode) ? d.gameMode : "survival",
                    m -> net.minecraft.class_2561.method_43471("selectWorld.gameMode." + m),
                    m -> ServerActions.playerDo(id, "gamemode", m, AdminScreen.settled(ok -> reload())));
            mode.label(Txt.t("aplayers.gamemode"));
            state.add(gate(mode, on && can, why));
        }
        if (ServerState.may(Nodes.MOD_SPEED)) {
            SlateDropdown<String> speed = new SlateDropdown<>(0, 0, 96,
                    java.util.List.of("1", "2", "3", "5", "10"),
                    id.equals(paced) ? pace : null,
                    v -> net.minecraft.class_2561.method_43470(v + "\u00d7"),
                    v -> ServerActions.playerDo(id, "speed", v, AdminScreen.settled(ok -> {
                        // The shown pace is only what this sheet set. A refused
                        // change clears it rather than claiming a speed it never was.
                        paced = ok ? id : null;
                        pace = v;
                        // A refused change must redraw, because the dropdown already shows the
                        // refused value; a successful one needs no redraw.
                        if (!ok) redraw();
                    })));
            speed.label(Txt.t("aplayers.speed"));
            // The helper tooltip is set only when enabled, since gate() puts the reason tooltip on
            // the disabled dropdown.
            if (on && can) speed.tip(Txt.t("aplayers.speed.tip"));
            state.add(gate(speed, on && can, why));
        }
        if (ServerState.may(Nodes.MOD_FLY)) {
            state.add(gate(toggle("aplayers.fly", d.fly, v -> ServerActions.playerDo(
                    id, "fly", v ? "on" : "off", AdminScreen.settled(ok -> reload()))), on && can, why));
        }
        if (ServerState.may(Nodes.MOD_GOD)) {
            SlateToggle god = toggle("aplayers.god", d.god, v -> ServerActions.playerDo(
                    id, "god", v ? "on" : "off", AdminScreen.settled(ok -> reload())));
            god.tip(Txt.t("aplayers.god.tip"));
            state.add(gate(god, on && can, why));
        }
        if (ServerState.may(Nodes.MOD_VANISH)) {
            state.add(gate(toggle("aplayers.vanish", d.row.vanished,
                    v -> ServerActions.playerDo(id, "vanish", v ? "on" : "off",
                            AdminScreen.settled(ok -> reload()))), on && can, why));
        }
        y = flow(y, w, state);

        // Moderation.
        java.util.List<SlateButton> mod = new java.util.ArrayList<>();
        if (ServerState.may(Nodes.MOD_WARN)) {
            mod.add(punish(d, Punishment.Kind.WARN, false, true));
        }
        // Each flag the player already holds turns its button into a lift action; warnings are
        // never held.
        if (ServerState.may(Nodes.MOD_MUTE)) mod.add(punish(d, Punishment.Kind.MUTE, d.row.muted, true));
        // Kick alone needs the player online; the other punishments also work on offline players.
        if (ServerState.may(Nodes.MOD_KICK)) mod.add(punish(d, Punishment.Kind.KICK, false, on));
        if (ServerState.may(Nodes.MOD_FREEZE)) mod.add(punish(d, Punishment.Kind.FREEZE, d.row.frozen, true));
        if (ServerState.may(Nodes.MOD_BAN)) mod.add(punish(d, Punishment.Kind.BAN, d.row.banned, true));
        if (!mod.isEmpty()) {
            y = section(panel, y + 2, w, Txt.t("aplayers.section.mod"));
            y = flow(y, w, mod);
        }

        // Roles.
        if (ServerState.may(Nodes.ADMIN_ROLES)) {
            // Grant cards are 22 px tall on a 24 px pitch, and the give button adds 26 px below
            // them.
            y = section(panel, y + 2, w, Txt.t("aplayers.section.roles", d.roles.size()));
            for (Role.Grant grant : d.roles) {
                panel.add(grant(d, grant, w), 0, y);
                y += 24;
            }
            SlateButton give = small(Txt.t("aplayers.role.give"), Icon.PLUS,
                    () -> giveRole(d));
            // Granting needs mayActOn even on oneself, unlike the self-allowed actions above.
            panel.add(gate(give, act, outranked), 0, y);
            y += 26;
        }

        // The record: admin notes and punishment history.
        if (ServerState.may(Nodes.MOD_HISTORY)) {
            y = section(panel, y + 2, w, Txt.t("aplayers.section.notes", d.notes.size()));
            for (int i = 0; i < d.notes.size(); i++) {
                // Note cards grow with their wrapped text, so each one advances y by its own
                // height plus 4.
                PaintedCard card = note(d, i, w);
                panel.add(card, 0, y);
                y += card.method_25364() + 4;
            }
            panel.add(small(Txt.t("aplayers.note.add"), Icon.EDIT,
                    () -> new Forms.Prompt(Txt.t("aplayers.note.title", name), Icon.EDIT,
                            Txt.t("aplayers.note.caption"), "", 256,
                            Txt.t("form.save"), v -> true, (v, then) ->
                            ServerActions.noteAdd(id, v, r -> {
                                // The result goes back to the prompt first, and the sheet reloads
                                // only after a successful save.
                                then.accept(r);
                                if (r.ok()) reload();
                            })).show()), 0, y);
            y += 26;

            y = section(panel, y + 2, w, Txt.t("aplayers.section.history", d.punishments.size()));
            if (d.punishments.isEmpty()) {
                panel.add(new PaintedCard(w, 22, (g, f) -> Ui.textFit(g, Txt.t("aplayers.history.none"),
                        f.x() + 8, f.y() + 7, f.w() - 16, Ui.caption(), f.alpha()))
                        .flat(), 0, y);
                y += 26;
            }
            // Newest first.
            for (int i = d.punishments.size() - 1; i >= 0; i--) {
                // History rows advance a fixed 30 px each.
                panel.add(ModerationPage.punishment(d.punishments.get(i), null, null, w, null), 0, y);
                y += 30;
            }
        }

        // Homes, when the viewer may manage other players' homes.
        if (ServerState.may(Nodes.HOME_OTHERS) && !d.homes.isEmpty()) {
            y = section(panel, y + 2, w, Txt.t("aplayers.section.homes", d.homes.size()));
            for (dev.galvimex.slate.server.model.Home home : d.homes) {
                panel.add(home(d, home, w), 0, y);
                y += 26;
            }
        }

        // The 4 px pad keeps the last card's bottom edge clear of the scroll limit.
        panel.setContentHeight(y + 4);
    }

    /** Enables or disables a widget; a disabled one gets a tooltip saying why. */
    private static <T extends net.minecraft.class_339> T gate(T widget, boolean enabled, net.minecraft.class_2561 why) {
        // Only SlateWidget instances can carry the reason tooltip; an enabled widget keeps
        // whatever tooltip it already had.
        widget.field_22763 = enabled;
        if (!enabled && widget instanceof SlateWidget sw) sw.tip(why);
        return widget;
    }

    /** A switch for a player setting, sized to its own words. */
    private static SlateToggle toggle(String key, boolean value, java.util.function.Consumer<Boolean> change) {
        SlateToggle t = new SlateToggle(0, 0, 80, Txt.t(key), value, change).switchFirst();
        // The 80 px passed to the constructor is replaced by the label width plus 36.
        t.method_25358(SlateDraw.width(Txt.t(key)) + 36);
        return t;
    }

    /** The profile card: identity and the live snapshot, a glance. */
    private PaintedCard profile(AdminData.PlayerDetail d, int w) {
        // Offline cards are 24 px shorter, since without the live stats the facts fit in one row.
        return new PaintedCard(w, d.row.online ? 90 : 66, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            dev.galvimex.slate.server.model.AdminData.PlayerRow r = d.row;
            Ui.head(g, r.id, r.name, f.x() + 10, f.y() + 10, 44,
                    !r.online ? SlateAvatar.Status.OFFLINE
                            : r.afk ? SlateAvatar.Status.AWAY : SlateAvatar.Status.ONLINE, a);

            // Identity first; the flags follow right behind the name.
            int tx = f.x() + 64;
            // The heading gets the card width minus 180, and a real name shown beside a nick is
            // capped at 80 px.
            int used = Ui.textFit(g, Fonts.heading(
                    r.nick.isEmpty() ? net.minecraft.class_2561.method_43470(r.name) : Txt.nick(r.nick)),
                    tx, f.y() + 9, f.w() - 180, Ui.strong(), a);
            if (!r.nick.isEmpty()) {
                used += 6 + Ui.textFit(g, net.minecraft.class_2561.method_43470(r.name),
                        tx + used + 6, f.y() + 9, 80, Ui.caption(), a);
            }
            int cx = tx + used + 8;
            // Chips advance left to right with 4 px gaps; frozen comes last, so nothing needs the
            // x after it.
            if (r.role != null) cx += Ui.roleChip(g, r.role, cx, f.y() + 7, a) + 4;
            if (d.operator) cx += Ui.chip(g, Txt.t("flag.operator"), cx, f.y() + 7, p.accentInk(), a) + 4;
            if (r.banned) cx += Ui.chip(g, Txt.t("flag.banned"), cx, f.y() + 7, p.danger(), a) + 4;
            if (r.muted) cx += Ui.chip(g, Txt.t("flag.muted"), cx, f.y() + 7, p.warning(), a) + 4;
            if (r.frozen) Ui.chip(g, Txt.t("flag.frozen"), cx, f.y() + 7, 0xFF5BA8E0, a);

            // Both branches add the last known dimension and coordinates when a place is present;
            // online players get the AFK-aware status, and offline ones get the time since last
            // seen.
            net.minecraft.class_2561 where = r.online
                    ? net.minecraft.class_2561.method_43470("")
                    .method_10852(Txt.t(r.afk ? "aplayers.online.afk" : "aplayers.online"))
                    .method_10852(d.place == null ? net.minecraft.class_2561.method_43473()
                            : net.minecraft.class_2561.method_43470("  \u00b7  ")
                            .method_10852(Txt.dimension(d.place.dimension)).method_27693("  \u00b7  "
                                    + Txt.coords(d.place)))
                    : net.minecraft.class_2561.method_43470("")
                    .method_10852(Txt.t("aplayers.seen", Txt.ago(r.lastSeen)))
                    .method_10852(d.place == null ? net.minecraft.class_2561.method_43473()
                            : net.minecraft.class_2561.method_43470("  \u00b7  ")
                            .method_10852(Txt.dimension(d.place.dimension)).method_27693("  \u00b7  "
                                    + Txt.coords(d.place)));
            Ui.textFit(g, where, tx, f.y() + 22, f.w() - 72,
                    r.online ? p.success() : Ui.soft(), a);

            // Facts
            java.util.List<net.minecraft.class_2561[]> facts = new java.util.ArrayList<>();
            facts.add(new net.minecraft.class_2561[] { Txt.t("aplayers.fact.first"),
                    net.minecraft.class_2561.method_43470(d.firstSeen <= 0 ? "-" : Txt.date(d.firstSeen)) });
            facts.add(new net.minecraft.class_2561[] { Txt.t("aplayers.fact.sessions"),
                    net.minecraft.class_2561.method_43470(Txt.number(d.sessions)) });
            facts.add(new net.minecraft.class_2561[] { Txt.t("aplayers.fact.played"),
                    net.minecraft.class_2561.method_43470(Txt.ticks(d.playTicks)) });
            facts.add(new net.minecraft.class_2561[] { Txt.t("aplayers.fact.afk"),
                    net.minecraft.class_2561.method_43470(Txt.ticks(d.afkTicks)) });
            if (r.online) {
                facts.add(new net.minecraft.class_2561[] { Txt.t("aplayers.fact.health"),
                        net.minecraft.class_2561.method_43470(String.format(java.util.Locale.ROOT, "%.0f / %.0f",
                                d.health, d.maxHealth)) });
                facts.add(new net.minecraft.class_2561[] { Txt.t("aplayers.fact.food"),
                        net.minecraft.class_2561.method_43470(d.food + " / 20") });
                facts.add(new net.minecraft.class_2561[] { Txt.t("aplayers.fact.level"),
                        net.minecraft.class_2561.method_43470(Integer.toString(d.level)) });
                facts.add(new net.minecraft.class_2561[] { Txt.t("aplayers.fact.ping"),
                        net.minecraft.class_2561.method_43470(d.ping + " ms") });
            }
            // Facts fill a grid four columns wide, with a row pitch of 24. Online players have
            // eight facts, so two rows; offline players have four.
            int fw = Math.max(52, (f.w() - 72) / 4);
            for (int i = 0; i < facts.size(); i++) {
                int fx = tx + (i % 4) * fw;
                int fy = f.y() + 37 + (i / 4) * 24;
                // Columns that would start within 40 px of the card's right edge are skipped. At
                // width 200 the column width is 52, so columns 2 and 3 (at x+168 and x+220) are
                // dropped.
                if (fx + 40 > f.x() + f.w()) continue;
                Ui.textFit(g, facts.get(i)[0], fx, fy, fw - 4, Ui.caption(), a);
                Ui.textFit(g, facts.get(i)[1], fx, fy + 11, fw - 4, Ui.strong(), a);
            }
        }).flat().narrate(net.minecraft.class_2561.method_43470(d.row.name));
    }

    private SlateButton punish(AdminData.PlayerDetail d, Punishment.Kind kind, boolean holds, boolean possible) {
        UUID id = d.row.id;
        String name = d.row.name;
        SlateButton b;
        // A held punishment gives a lift button behind a confirmation; otherwise the button opens
        // the punishment form, and bans and kicks use the danger style.
        if (holds) {
            b = small(Txt.t("punish." + kind.key() + ".lift"), Icon.UNLOCK,
                    () -> Forms.confirm(Txt.t("punish." + kind.key() + ".lift.title", name),
                            Txt.t("punish.lift.body"), Txt.t("punish." + kind.key() + ".lift"),
                            () -> ServerActions.pardon(id, kind, AdminScreen.after(this::reload))));
        } else {
            b = small(Txt.t("punish." + kind.key()), null,
                    () -> new AdminForms.PunishForm(id, name, kind, this::reload).show());
            b.variant(kind == Punishment.Kind.BAN || kind == Punishment.Kind.KICK
                    ? SlateButton.Variant.DANGER : SlateButton.Variant.SECONDARY);
        }
        // Rank is checked before presence, so an outranking offline player shows the outranked
        // reason.
        if (!d.mayActOn) gate(b, false, Txt.t("aplayers.outranked", name));
        else if (!possible) gate(b, false, Txt.t("aplayers.away", name));
        return b;
    }

    /** One held role: who gave it, and the way out. */
    private PaintedCard grant(AdminData.PlayerDetail d, Role.Grant grant, int w) {
        Role found = null;
        if (roleSet != null) {
            // Matching is by id; with no catalog loaded, or no match, the raw role id is drawn as
            // a plain soft chip.
            for (Role r : roleSet.roles) if (r.id.equals(grant.role)) found = r;
        }
        final Role role = found;
        PaintedCard card = new PaintedCard(w, 22, (g, f) -> {
            float a = f.alpha();
            int cw = role == null
                    ? Ui.chip(g, net.minecraft.class_2561.method_43470(grant.role),
                            f.x() + 6, f.y() + 5, Ui.soft(), a)
                    : Ui.roleChip(g, new Role.Tag(role), f.x() + 6, f.y() + 5, a);
            // Grants with no granter name show no byline, and the expiry text moves left to follow
            // the chip.
            net.minecraft.class_2561 by = grant.byName.isEmpty()
                    ? net.minecraft.class_2561.method_43473()
                    : Txt.t("aplayers.role.by", grant.byName, Txt.ago(grant.at));
            int used = Ui.textFit(g, by, f.x() + 12 + cw, f.y() + 7, f.w() - cw - 150, Ui.caption(), a);
            // Zero means the grant never expires; a timed grant shows its remaining time in the
            // warning colour.
            net.minecraft.class_2561 until = grant.expiresAt == 0
                    ? Txt.t("time.forever")
                    : Txt.t("aplayers.role.until", Txt.left(grant.expiresAt));
            Ui.textFit(g, until, f.x() + 20 + cw + used, f.y() + 7, f.w() - cw - used - 52,
                    grant.expiresAt == 0 ? Ui.caption() : Theme.current().palette().warning(), a);
        }).flat();
        SlateIconButton take = new SlateIconButton(0, 0, 16, Icon.CLOSE, Txt.t("aplayers.role.take"),
                () -> Forms.confirm(Txt.t("aplayers.role.take.title",
                        role == null ? grant.role : role.name, d.row.name),
                        Txt.t("aplayers.role.take.body"), Txt.t("aplayers.role.take"),
                        () -> ServerActions.roleRevoke(d.row.id, grant.role,
                                AdminScreen.after(this::reload))));
        // Revoking needs mayActOn, with no exception for oneself.
        card.add(gate(take, d.mayActOn, Txt.t("aplayers.outranked", d.row.name)), w - 22, 3);
        return card;
    }

    /** Give a role: open the picker, fetching the catalog if the sheet has not. */
    private void giveRole(AdminData.PlayerDetail d) {
        // Inside this method, open is this local Runnable and not the open-player field.
        Runnable open = () -> {
            java.util.List<Role> can = new java.util.ArrayList<>();
            if (roleSet != null) {
                for (Role r : roleSet.roles) {
                    // The picker offers only roles below the viewer's editable priority, and it
                    // leaves out the everyone role. If the catalog fetch fails, the picker opens
                    // with no roles.
                    if (!r.everyone && r.priority < roleSet.editableBelow) can.add(r);
                }
            }
            new AdminForms.GrantForm(d.row.id, d.row.name, can, this::reload).show();
        };
        if (roleSet != null) {
            open.run();
            return;
        }
        // Only a missing catalog is fetched here, and the fetched catalog is kept for later grant
        // cards and pickers.
        ServerActions.adminRoles(answer -> {
            roleSet = answer.map(AdminData.RoleSet::sanitize).orElse(null);
            open.run();
        });
    }

    /** Give a kit: pick one from the server's list. */
    private void giveKit(UUID id, String name) {
        ServerActions.adminKits(answer -> {
            // The kit list is fetched on every click; a failed fetch opens the picker empty.
            java.util.List<dev.galvimex.slate.server.model.Kit> kits = answer.orElse(java.util.List.of());
            new AdminForms.PickForm<>(Txt.t("aplayers.kit.title", name), Icon.PACK,
                    Txt.t("aplayers.kit.caption"), kits,
                    k -> net.minecraft.class_2561.method_43470(k.name.isEmpty() ? k.id : k.name),
                    Txt.t("aplayers.kit.ok"), (k, then) -> ServerActions.kitGive(id, k.id, then))
                    .show();
        });
    }

    /** One admin note: who wrote it, when, and the way out. */
    private PaintedCard note(AdminData.PlayerDetail d, int index, int w) {
        dev.galvimex.slate.server.model.PlayerRecord.Note note = d.notes.get(index);
        net.minecraft.class_2561 text = net.minecraft.class_2561.method_43470(note.text);
        // The wrapped height sets the card height: text at +6, then the byline 3 px below the
        // text, then padding.
        int th = Ui.wrappedHeight(text, w - 40, 6);
        PaintedCard card = new PaintedCard(w, th + 24, (g, f) -> {
            Ui.wrapped(g, text, f.x() + 8, f.y() + 6, f.w() - 40, 6,
                    Theme.current().palette().text(), f.alpha());
            Ui.textFit(g, Txt.t("aplayers.role.by", note.byName, Txt.ago(note.at)),
                    f.x() + 8, f.y() + 9 + th, f.w() - 16, Ui.caption(), f.alpha());
        }).flat();
        card.add(new SlateIconButton(0, 0, 16, Icon.CLOSE, Txt.t("aplayers.note.delete"),
                () -> Forms.confirmDelete(Txt.t("aplayers.note.delete"),
                        Txt.t("aplayers.note.delete.body"),
                        () -> ServerActions.noteDelete(d.row.id, index,
                                AdminScreen.after(this::reload)))),
                w - 22, 4);
        return card;
    }

    /** One home, acting on the player: go there, or delete it for them. */
    private PaintedCard home(AdminData.PlayerDetail d, dev.galvimex.slate.server.model.Home home, int w) {
        PaintedCard card = new PaintedCard(w, 24, (g, f) -> {
            float a = f.alpha();
            Ui.markTile(g, home.icon, Icon.HOME, f.x() + 4, f.y() + 3, 18, home.color, a);
            int used = Ui.textFit(g, net.minecraft.class_2561.method_43470(home.name),
                    f.x() + 28, f.y() + 8, 90, Ui.ink(home.color), a);
            Ui.textFit(g, net.minecraft.class_2561.method_43470("")
                            .method_10852(Txt.dimension(home.place.dimension))
                            .method_27693("  \u00b7  " + Txt.coords(home.place)),
                    f.x() + 36 + used, f.y() + 8, f.w() - used - 160, Ui.caption(), a);
        }).flat();
        SlateButton delete = small(Txt.t("form.delete"), null,
                () -> Forms.confirm(Txt.t("aplayers.home.delete.title", d.row.name, home.name),
                        Txt.t("home.delete.body"), Txt.t("form.delete"),
                        () -> dev.galvimex.slate.server.client.ServerActions
                                .homeDelete(home.name, d.row.id,
                                        AdminScreen.after(this::reload))));
        delete.variant(SlateButton.Variant.GHOST);
        // Delete is pinned 6 px from the right edge, and go sits 4 px to its left.
        card.add(delete, w - 6 - delete.method_25368(), 3);
        SlateButton go = small(Txt.t("travel.go"), Icon.ARROW_RIGHT,
                () -> dev.galvimex.slate.server.client.ServerActions.homeGo(home.name, d.row.id));
        card.add(go, w - 10 - delete.method_25368() - go.method_25368(), 3);
        return card;
    }

}
