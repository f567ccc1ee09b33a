/*
 * Builds the players page of the server screen: a bar with an optional accept-requests toggle and
 * a search field, above a scroll panel that lists pending teleport requests and then online
 * players. buildPage creates the widgets and calls fill, which reads ServerState afresh and adds
 * one PaintedCard per request or player. stateChanged and the search callback only refill the
 * panel through refill; they do not rebuild the page. The lowercased query survives rebuilds and
 * is written back into the new search field. Each player's action buttons depend on features and
 * permission nodes checked when that card is built.
 */
package dev.galvimex.slate.server.client.ui.hub;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateAvatar;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.OnlinePlayer;
import dev.galvimex.slate.server.model.TeleportRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The people screen: pending requests first, then everyone online.
 *
 * <p>One row per person: on the left their head, name, role and flags
 * (you, vanished, away) and how long they have been around; on the right
 * the actions you are allowed to take for them.</p>
 */
final class PlayersPage extends ServerPage {

    /**
     * Null until buildPage adds the scroll panel; the search callback and stateChanged test it
     * before refilling.
     */
    private SlateScrollPanel panel;
    /**
     * Trimmed, lowercased search text, where empty means no filtering; it outlives the widgets so
     * a rebuilt page keeps the filter.
     */
    private String query = "";

    PlayersPage(ServerScreen screen) {
        super(screen, "players", Txt.page("players"), Icon.FRIENDS);
    }

    /** How many requests want an answer, for the page's badge. */
    public int badge() {
        // Only incoming requests count, since outgoing ones wait on the other player and need no
        // answer here.
        int n = 0;
        for (TeleportRequest r : ServerState.requests()) if (r.incoming) n++;
        return n;
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // Cleared first so any search callback fired while the page is being built, such as by
        // restoring the text below, skips refilling a panel from an earlier build.
        panel = null;
        Bar bar = new Bar(s, area);
        if (ServerState.feature("requests")) {
            SlateToggle accept = new SlateToggle(0, 0, 100, Txt.t("players.accept"), ServerState.self().acceptsRequests,
                    ServerActions::tpaToggle);
            // Replaces the constructor's width of 100 with the rendered label width plus 36 pixels
            // for the switch itself.
            accept.method_25358(class_310.method_1551().field_1772.method_27525(Txt.t("players.accept")) + 36);
            accept.tip(Txt.t("players.accept.tip"));
            bar.right(accept);
        }
        // Unchanged text after trimming and lowercasing, such as an added trailing space, returns
        // early; a real change refills the panel and scrolls back to the top because the list
        // length changed.
        SlateSearchField search = bar.fill(new SlateSearchField(0, 0, 160, q -> {
            String typed = q.trim().toLowerCase(Locale.ROOT);
            if (typed.equals(query)) return;
            query = typed;
            if (panel != null) {
                refill(panel, this::fill);
                panel.snapScroll(0);
            }
        }), 220);
        // Restores the filter typed before the page was rebuilt.
        search.method_1852(query);
        search.placeholder(Txt.t("players.search"));

        Rect r = under(area);
        panel = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        fill();
    }

    @Override
    public void stateChanged() {
        // With no panel yet there is nothing to refill, so the superclass handling applies.
        if (panel == null) {
            super.stateChanged();
            return;
        }
        refill(panel, this::fill);
    }

    private void fill() {
        // y is the running top of the next card in panel content coordinates.
        int w = panel.innerWidth();
        int y = 0;

        List<TeleportRequest> requests = new ArrayList<>(ServerState.requests());
        // Sorting on !incoming puts incoming requests first, because false orders before true;
        // within each group the soonest expiry comes first, so a request expiring at 5000 precedes
        // one at 9000.
        requests.sort(Comparator.<TeleportRequest, Boolean>comparing(r -> !r.incoming).thenComparingLong(r -> r.expiresAt));
        if (!requests.isEmpty()) {
            y = section(panel, y, w, Txt.t("players.requests", requests.size()));
            for (TeleportRequest r : requests) {
                // Each request card is 28 high, so advancing by 32 leaves a 4 pixel gap.
                panel.add(request(r, w), 0, y);
                y += 32;
            }
            y += 4;
        }

        UUID self = ServerState.selfId();
        List<OnlinePlayer> players = new ArrayList<>();
        for (OnlinePlayer p : ServerState.online()) {
            // A player is kept when there is no query or when the query appears in either the
            // account name or the plain nickname, both lowercased.
            if (!query.isEmpty()
                    && !p.name.toLowerCase(Locale.ROOT).contains(query)
                    && !Txt.plainNick(p.nick).toLowerCase(Locale.ROOT).contains(query)) continue;
            players.add(p);
        }
        // The viewer's own row sorts first; everyone else follows by plain shown name,
        // case-insensitively.
        players.sort(Comparator.<OnlinePlayer, Boolean>comparing(p -> !p.id.equals(self))
                .thenComparing(p -> Txt.plainNick(p.shownName()), String.CASE_INSENSITIVE_ORDER));

        // The header counts every online player, not just the matches, so it can read 12 while
        // only 3 rows show.
        y = section(panel, y, w, Txt.t("players.online", ServerState.online().size()));
        // When the filter leaves nobody, a 90 pixel empty-state card naming the query takes the
        // place of the rows.
        if (players.isEmpty()) {
            panel.add(new PaintedCard(w, 90, (g, f) -> Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()),
                    Icon.SEARCH, Txt.t("players.no_match.title"), Txt.t("players.no_match", query), f.alpha()))
                    .bare(), 0, y);
            y += 90;
        }
        for (OnlinePlayer p : players) {
            panel.add(player(p, p.id.equals(self), w), 0, y);
            // Player cards are 26 high, so 30 leaves a 4 pixel gap.
            y += 30;
        }
        // Two extra pixels stop the last card from touching the panel's bottom edge.
        panel.setContentHeight(y + 2);
    }

    private PaintedCard request(TeleportRequest r, int w) {
        PaintedCard card = new PaintedCard(w, 28, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            Ui.wash(g, f.x() + 1, f.y() + 1, 100, f.h() - 2, (r.incoming ? p.accent() : p.textDim()) & 0xFFFFFF, a);
            Ui.head(g, r.player, r.name, f.x() + 6, f.y() + 6, 16, null, a);

            // Whole seconds until expiry, floored at 0; at 0 no countdown chip is drawn.
            long left = Math.max(0, (r.expiresAt - System.currentTimeMillis()) / 1000);
            // Room for the text is the card width minus 30 for the head and the button area on the
            // right: 150 for accept and deny, 86 for the single take-back button.
            int room = f.w() - 30 - (r.incoming ? 150 : 86);
            class_2561 line = Txt.t(r.incoming
                    ? (r.here ? "players.request.in_here" : "players.request.in")
                    : (r.here ? "players.request.out_here" : "players.request.out"), r.name);
            // The text is fitted into room minus 40, and the countdown chip goes after it only if
            // the text width plus 40 still fits; it turns to the warning colour at 10 seconds or
            // less.
            int used = Ui.textFit(g, line, f.x() + 30, f.y() + 10, room - 40, Ui.strong(), a);
            if (left > 0 && used + 40 <= room) {
                Ui.chip(g, class_2561.method_43470(Txt.span(left)), f.x() + 36 + used, f.y() + 8,
                        left <= 10 ? p.warning() : p.textMuted(), a);
            }
        }).flat().narrate(class_2561.method_43470(r.name));

        if (r.incoming) {
            // Accept is 70 wide at w-136, so it ends at w-66; deny is 56 wide at w-62 and ends 6
            // pixels from the right edge.
            card.add(new SlateButton(0, 0, 70, 18, Txt.t("players.accept_one"), () -> ServerActions.tpaAccept(r.player))
                    .variant(SlateButton.Variant.PRIMARY).icon(Icon.CHECK).iconSize(8), w - 136, 5);
            card.add(new SlateButton(0, 0, 56, 18, Txt.t("players.deny"), () -> ServerActions.tpaDeny(r.player))
                    .variant(SlateButton.Variant.GHOST), w - 62, 5);
        } else {
            card.add(new SlateButton(0, 0, 70, 18, Txt.t("players.take_back"), () -> ServerActions.tpaCancel(r.player))
                    .variant(SlateButton.Variant.GHOST), w - 76, 5);
        }
        return card;
    }

    private PaintedCard player(OnlinePlayer who, boolean self, int w) {
        // Request actions never appear on the viewer's own row.
        boolean requests = ServerState.feature("requests") && !self;
        boolean mayAsk = requests && ServerState.may(Nodes.TPA_USE);
        boolean mayAskHere = requests && ServerState.may(Nodes.TPA_HERE);
        boolean mail = !self && ServerState.feature("mail") && ServerState.may(Nodes.MAIL_USE);
        // Stats need the feature, plus either the viewer's own row or the STATS_OTHERS node, and
        // also a non-null field_1724.
        boolean stats = ServerState.feature("stats") && (self || ServerState.may(Nodes.STATS_OTHERS))
                && class_310.method_1551().field_1724 != null;

        // Each shown button reserves 20 pixels on the right, which the painter subtracts before
        // laying out chips.
        int buttons = (mayAsk ? 1 : 0) + (mayAskHere ? 1 : 0) + (mail ? 1 : 0) + (stats ? 1 : 0);
        // True when the viewer already has an outgoing request to this player; that disables both
        // ask buttons and switches the ask label.
        boolean asked = ServerState.requests().stream().anyMatch(r -> !r.incoming && r.player.equals(who.id));

        class_2561 shown = Txt.nick(who.shownName());
        String called = Txt.plainNick(who.shownName());

        PaintedCard card = new PaintedCard(w, 26, (g, f) -> {
            Theme t = Theme.current();
            Palette p = t.palette();
            float a = f.alpha();

            // Away players get the away status dot and are drawn at 75 percent opacity.
            Ui.head(g, who.id, who.name, f.x() + 6, f.y() + 5, 16,
                    who.afk ? SlateAvatar.Status.AWAY : SlateAvatar.Status.ONLINE, a * (who.afk ? 0.75f : 1f));

            int tx = f.x() + 30;
            int right = f.x() + f.w() - 8 - buttons * 20;
            // Chips are placed right to left from the button area; each call returns the new left
            // edge, and 4 more pixels keep a gap.
            if (self) right = Ui.chipRight(g, Txt.t("players.you"), right, f.y() + 7, p.textMuted(), a) - 4;
            if (who.vanished) right = Ui.chipRight(g, Txt.t("flag.vanished"), right, f.y() + 7, p.textMuted(), a) - 4;
            if (who.afk) right = Ui.chipRight(g, Txt.t("flag.afk"), right, f.y() + 7, p.warning(), a) - 4;
            if (who.role != null && !who.role.name.isEmpty()) {
                right -= Ui.roleChipWidth(who.role);
                Ui.roleChip(g, who.role, right, f.y() + 7, a);
                right -= 4;
            }

            // Name and subline are both clipped to whatever space the chips left.
            int room = right - tx - 4;
            // The role colour is used only outside the vanilla theme.
            int nameColor = who.role != null && !t.isVanilla() ? Ui.ink(who.role.color) : Ui.strong();
            Ui.textFit(g, shown, tx, f.y() + 4, room, who.afk ? Ui.soft() : nameColor, a);

            // The subline shows time since joining and, when a nickname is set, the account name
            // as well.
            class_2561 sub = who.nick.isEmpty()
                    ? Txt.t("players.since", Txt.since(who.joinedAt))
                    : Txt.t("players.since.nick", who.name, Txt.since(who.joinedAt));
            Ui.textFit(g, sub, tx, f.y() + 15, room, Ui.caption(), a);

            // The tooltip covers only the area left of the chips, so it does not sit over the
            // chips or buttons.
            f.tip(0, 0, right - f.x(), f.h(), List.of(shown,
                    class_2561.method_43470(who.name).method_27692(class_124.field_1080),
                    Txt.t("players.since", Txt.since(who.joinedAt)).method_27692(class_124.field_1080)));
        }).flat().narrate(class_2561.method_43470(who.name));

        // Buttons go right to left from 8 pixels inside the edge at a 20 pixel pitch, in the order
        // stats, mail, ask-here, ask, matching the width reserved above.
        int x = w - 8 - 18;
        if (stats) {
            card.add(new SlateIconButton(0, 0, 18, Icon.TROPHY, Txt.t("players.stats"),
                    () -> ServerClient.openStats(who.id)), x, 4);
            x -= 20;
        }
        if (mail) {
            card.add(new SlateIconButton(0, 0, 18, Icon.SEND, Txt.t("players.mail", called),
                    () -> new Forms.MailForm(who.name).show()), x, 4);
            x -= 20;
        }
        if (mayAskHere) {
            SlateIconButton here = new SlateIconButton(0, 0, 18, Icon.DOWNLOAD, Txt.t("players.ask_here", called),
                    () -> ServerActions.tpa(who.id, true, null));
            // Disabled when the player refuses requests or has already been asked; only the
            // refusal case gets an explanatory tooltip.
            here.enabled(who.acceptsRequests && !asked);
            if (!who.acceptsRequests) here.tip(Txt.t("players.no_requests", called));
            card.add(here, x, 4);
            x -= 20;
        }
        if (mayAsk) {
            SlateIconButton ask = new SlateIconButton(0, 0, 18, Icon.ARROW_RIGHT,
                    Txt.t(asked ? "players.asked" : "players.ask", called),
                    () -> ServerActions.tpa(who.id, false, null));
            ask.enabled(who.acceptsRequests && !asked);
            if (!who.acceptsRequests) ask.tip(Txt.t("players.no_requests", called));
            card.add(ask, x, 4);
        }
        return card;
    }
}
