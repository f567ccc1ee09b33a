/*
 * Runs the moderation admin page, which has three views: live punishments, the full punishment
 * record, and the admin action log. buildPage lays out a bar holding a view switcher, a kind
 * dropdown or a search field, and pager buttons, then creates the scroll panel. ask sends a server
 * request for the current view, page and filter, and done stores the answer and repaints through
 * fill. The fields view, kind, query, page and loaded carry the state between rebuilds. tick
 * drives the search debounce, and render updates the pager buttons and draws the range text each
 * frame.
 */
package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSegmented;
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
import dev.galvimex.slate.server.model.Punishment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * The moderation page: live punishments under Active, the full record under History and the admin
 * action trail under Audit, fifty rows a page. Each punishment row shows a chip for the kind, who it
 * hit, why and when; rows in the Active view carry a lift button when the operator may pardon that kind.
 */
final class ModerationPage extends ServerPage {
    /**
     * These strings are also joined into translation keys such as "mod.view." plus the view and
     * "mod.none." plus the view, so renaming one means renaming its keys too.
     */
    static final String ACTIVE = "active", HISTORY = "history", AUDIT = "audit";
    /** A view requested from elsewhere; consumed on build. */
    static @Nullable String pendingView;

    /** The kind filter - "all" plus the five punishment kinds. */
    private static final List<String> KINDS = List.of("all", "mute", "ban", "warn", "kick", "freeze");

    /**
     * Same object handed to super, kept with its AdminScreen type so row clicks can call
     * openPlayer.
     */
    private final AdminScreen admin;
    /**
     * Set to null at the start of each build, and done skips repainting while it is null.
     */
    private SlateScrollPanel panel;
    private String view = ACTIVE;
    private String kind = "all";
    private String query = "";
    /**
     * page is zero-based with fifty rows per page. total is the server's row count. asked numbers
     * the requests. debounce is a tick countdown where -1 means idle.
     */
    private int page, total, asked, debounce = -1;
    /**
     * Chooses between the spinner and the empty-state message when there are no rows.
     */
    private boolean loading;
    private List<AdminData.PunishmentRow> punishments = List.of();
    private List<AdminData.AuditEntry> audit = List.of();
    /** Whether the current view has been fetched since it was last switched. */
    private boolean loaded;
    private SlateIconButton prev, next;
    /**
     * Starts zero-wide, so render draws nothing until buildPage has measured the bar.
     */
    private Rect rangeAt = new Rect(0, 0, 0, 0);

    ModerationPage(AdminScreen screen) {
        super(screen, "moderation", Txt.adminPage("moderation"), Icon.SHIELD);
        this.admin = screen;
    }

    /** Active+History read the ledger (mod.history); the audit log is the admin family's. */
    private static List<String> views() {
        // Order matters: the first entry is the fallback view when the current one is no longer
        // permitted.
        List<String> out = new ArrayList<>();
        if (ServerState.may(Nodes.MOD_HISTORY)) {
            out.add(ACTIVE);
            out.add(HISTORY);
        }
        if (ServerState.may(Nodes.ADMIN_AUDIT)) out.add(AUDIT);
        return out;
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // Cleared first so an answer that arrives mid-build only stores its rows and does not
        // paint a panel that is being replaced.
        panel = null;
        List<String> views = views();
        // A requested view applies only if the operator may see it, and it is cleared either way
        // so it is used at most once.
        if (pendingView != null) {
            if (views.contains(pendingView)) {
                view = pendingView;
                loaded = false;
            }
            pendingView = null;
        }
        // If no view is permitted, view stays ACTIVE and no switcher is shown.
        if (!views.contains(view)) {
            view = views.isEmpty() ? ACTIVE : views.get(0);
            loaded = false;
        }
        ServerPage.Bar bar = new ServerPage.Bar(s, area);
        next = bar.right(new SlateIconButton(0, 0, 18, Icon.CHEVRON_RIGHT, Txt.t("pager.next"), () -> turn(1)));
        prev = bar.right(new SlateIconButton(0, 0, 18, Icon.CHEVRON_LEFT, Txt.t("pager.prev"), () -> turn(-1)));
        if (views.size() > 1) {
            // Each option costs its label width plus 16, on top of 12 padding. For example, three
            // labels 40 wide give 12 + 3 × 56 = 180, capped at the bar room minus 120.
            int segW = 12;
            for (String v : views) segW += SlateDraw.width(Txt.t("mod.view." + v)) + 16;
            bar.left(new SlateSegmented<>(0, 0, Math.min(segW, bar.room() - 120), views, view,
                    name -> Txt.t("mod.view." + name), picked -> {
                        // Picking the current view does nothing. Otherwise the page resets, loaded
                        // is cleared, and refreshPage rebuilds the page, which triggers the fetch.
                        if (picked.equals(view)) return;
                        view = picked;
                        page = 0;
                        loaded = false;
                        screen.refreshPage();
                    }));
        }
        // The audit view gets a text search and the punishment views get the kind dropdown, so the
        // two filters never apply together.
        if (view.equals(AUDIT)) {
            SlateSearchField search = bar.fill(new SlateSearchField(0, 0, 140, q -> {
                // The text is trimmed before comparing, so whitespace-only edits do not restart
                // the search. Each real edit resets the countdown to 6 ticks.
                String typed = q.trim();
                if (typed.equals(query)) return;
                query = typed;
                debounce = 6;
            }), 180);
            // The field is recreated on every build, so the stored query is passed back into it.
            search.method_1852(query);
            search.placeholder(Txt.t("mod.audit.search"));
        } else {
            // Changing the kind refetches directly from page 0 without rebuilding the page.
            bar.left(new SlateDropdown<>(0, 0, 92, KINDS, kind, k -> Txt.t("mod.kind." + k), k -> {
                if (k.equals(kind)) return;
                kind = k;
                page = 0;
                ask();
            }));
        }
        // The range label sits between the bar's left cursor and 6 px before prev, clamped to zero
        // width. This is why the pager buttons must be added before this line.
        rangeAt = new Rect(bar.leftX(), area.y(), Math.max(0, prev.method_46426() - 6 - bar.leftX()), 20);

        Rect r = under(area);
        panel = s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        // When unloaded, the old rows are dropped so the spinner card shows instead of another
        // view's rows.
        if (!loaded) {
            loading = true;
            punishments = List.of();
            audit = List.of();
        }
        // fill runs before ask so the spinner is visible while the request is in flight.
        fill();
        if (!loaded) ask();
    }

    /**
     * Does nothing: the lists change only through this page's own requests.
     */
    @Override
    public void stateChanged() {
    }

    public void tick() {
        // The fetch fires on the tick that takes the countdown from 0 to -1, which is the seventh
        // tick after the last edit. While the countdown is at -1 the check short-circuits, so it
        // never decrements further.
        if (debounce >= 0 && --debounce < 0) {
            page = 0;
            ask();
        }
    }

    private void turn(int by) {
        // The last page is (total - 1) / 50. For example, total 120 gives a last page of 2, so
        // turning +1 from page 2 clamps back to 2 and returns. A total of 0 yields page 0 because
        // Java division truncates toward zero.
        int to = Math.max(0, Math.min(Math.max(0, (total - 1) / 50), page + by));
        if (to == page) return;
        page = to;
        ask();
    }

    private void ask() {
        loading = true;
        // Each callback captures its request number and drops itself if a newer request has been
        // sent since. This way only the latest filter, page or view result is ever shown.
        int request = ++asked;
        String wanted = view;
        if (wanted.equals(AUDIT)) {
            ServerActions.adminAudit(query, page, answer -> {
                if (request != asked) return;
                // A missing answer becomes an empty page, so done still clears loading and the
                // empty message replaces the spinner.
                AdminData.AuditPage p = answer.map(AdminData.AuditPage::sanitize).orElseGet(AdminData.AuditPage::new);
                audit = p.rows;
                done(p.total, p.page);
            });
        } else {
            // Active asks for the "active" scope and History for "all", with the same kind filter
            // and page.
            ServerActions.adminPunishments(wanted.equals(ACTIVE) ? "active" : "all", Punishment.Kind.parse(kind),
                    page, answer -> {
                        if (request != asked) return;
                        AdminData.PunishmentPage p =
                                answer.map(AdminData.PunishmentPage::sanitize).orElseGet(AdminData.PunishmentPage::new);
                        punishments = p.rows;
                        done(p.total, p.page);
                    });
        }
    }

    private void done(int total, int page) {
        // The page reported by the server is adopted, and it may differ from the page that was
        // asked for.
        this.total = total;
        this.page = page;
        loading = false;
        loaded = true;
        // Without a panel the rows are only stored. The next build finds loaded set and fills them
        // in.
        if (panel != null) {
            fill();
            // Every new page starts scrolled to the top.
            panel.snapScroll(0);
        }
    }

    private void fill() {
        panel.clear();
        int w = panel.innerWidth();
        boolean log = view.equals(AUDIT);
        if (log ? audit.isEmpty() : punishments.isEmpty()) {
            // The empty card fills the panel height minus 4, but never less than 96.
            int h = Math.max(96, panel.method_25364() - 4);
            panel.add(new PaintedCard(w, h, (g, f) -> {
                if (loading) {
                    SlateSpinner.draw(g, f.x() + f.w() / 2 - 6, f.y() + f.h() / 2 - 6, 12, Ui.soft());
                } else {
                    Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()), log ? Icon.HISTORY : Icon.SHIELD,
                            Txt.t("mod.none." + view + ".title"), Txt.t("mod.none." + view), f.alpha());
                }
            }).bare(), 0, 0);
            panel.setContentHeight(h);
            return;
        }
        // Row pitch is fixed: 24 for 22-high audit cards and 30 for 26-high punishment cards.
        int y = 0;
        if (log) {
            for (AdminData.AuditEntry e : audit) {
                panel.add(entry(e, w), 0, y);
                y += 24;
            }
        } else {
            // The lift button is offered only in the Active view, and only for kinds whose
            // permission the operator holds.
            boolean mayLift = view.equals(ACTIVE);
            for (AdminData.PunishmentRow r : punishments) {
                PaintedCard card = punishment(r.punishment, r.player, r.playerName, w,
                        mayLift && mayLift(r.punishment.kind) ? () -> lift(r) : null);
                // Clicking anywhere on the card opens the punished player.
                card.onClick(() -> admin.openPlayer(r.player));
                panel.add(card, 0, y);
                y += 30;
            }
        }
        panel.setContentHeight(y);
    }

    /** The lift node matching the row's kind - the operator sees only the pardons they hold. */
    private static boolean mayLift(Punishment.Kind kind) {
        // Warn and kick have no lift and fall to false.
        return switch (kind) {
            case MUTE -> ServerState.may(Nodes.MOD_MUTE);
            case BAN -> ServerState.may(Nodes.MOD_BAN);
            case FREEZE -> ServerState.may(Nodes.MOD_FREEZE);
            default -> false;
        };
    }

    /** Asks for confirmation, then pardons and reloads the list. */
    private void lift(AdminData.PunishmentRow r) {
        String key = r.punishment.kind.key();
        // The confirm action pardons the player, and the follow-up reload goes through ask, so it
        // takes a fresh request number and discards any older pending answer.
        Forms.confirm(Txt.t("punish." + key + ".lift.title", r.playerName), Txt.t("punish.lift.body"),
                Txt.t("punish." + key + ".lift"),
                () -> ServerActions.pardon(r.player, r.punishment.kind, AdminScreen.after(this::ask)));
    }

    /** The chip color for each punishment kind. */
    static int kindColor(Punishment.Kind kind, Palette p) {
        // Freeze and kick use fixed ARGB values rather than palette entries, so they do not follow
        // the theme. Warn falls to accentInk.
        return switch (kind) {
            case MUTE -> p.warning();
            case BAN -> p.danger();
            case FREEZE -> 0xFF5BA8E0;
            case KICK -> 0xFFD076C9;
            default -> p.accentInk();
        };
    }

    /**
     * One punishment row. With a player it also shows the head, name and who issued it; without one
     * the reason takes the first line and the issuer the second. A non-null {@code lift} adds a lift button.
     */
    static PaintedCard punishment(Punishment pn, @Nullable UUID player, @Nullable String playerName, int w,
                                  @Nullable Runnable lift) {
        // The painter runs every frame, so the active state and relative times are recomputed from
        // the current clock.
        PaintedCard card = new PaintedCard(w, 26, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            long now = System.currentTimeMillis();
            boolean active = pn.active(now);
            // Lasting kinds that are no longer active draw their chip at 60% alpha, while one-off
            // kinds never fade.
            int cw = Ui.chip(g, Txt.t("punish." + pn.kind.key() + ".word"), f.x() + 6, f.y() + 7,
                    kindColor(pn.kind, p), a * (!active && pn.kind.lasts() ? 0.6F : 1.0F));
            // The text column starts at least 58 px in, or 12 px past a wider chip.
            int tx = f.x() + Math.max(58, cw + 12);
            if (player != null && playerName != null) {
                Ui.head(g, player, playerName, tx, f.y() + 5, 16, null, a);
                Ui.textFit(g, net.minecraft.class_2561.method_43470(playerName), tx + 20, f.y() + 4, 96,
                        Ui.strong(), a);
                Ui.textFit(g, Txt.t("aplayers.role.by", pn.byName, Txt.ago(pn.at)), tx + 20, f.y() + 15, 110,
                        Ui.caption(), a);
                // The head, name and issuer block reserves 124 px before the reason.
                tx += 124;
            }
            // The verdict's state costs a column on the right; the reason floats in what's left.
            net.minecraft.class_2561 state;
            int stateColor;
            // Precedence: a lift wins over everything, one-off kinds show their age, active ones
            // show the time left or "for good" when expiresAt is 0, and everything else reads as
            // over.
            if (pn.liftedAt != 0) {
                state = Txt.t("punish.state.lifted", pn.liftedByName.isEmpty() ? "?" : pn.liftedByName);
                stateColor = Ui.caption();
            } else if (!pn.kind.lasts()) {
                state = Txt.ago(pn.at);
                stateColor = Ui.caption();
            } else if (active) {
                state = pn.expiresAt == 0 ? Txt.t("punish.state.for_good") : Txt.t("punish.state.left", Txt.left(pn.expiresAt));
                stateColor = kindColor(pn.kind, p);
            } else {
                state = Txt.t("punish.state.over");
                stateColor = Ui.caption();
            }
            // 50 px is reserved for the lift button, which sits at w - 50.
            int right = f.x() + f.w() - 8 - (lift != null ? 50 : 0);
            Ui.textRight(g, state, right, f.y() + (player != null ? 9 : 4), stateColor, a);
            // For example, with x 0, width 400 and a lift button, right is 342. A state 60 wide
            // with tx at 58 leaves 342 - 60 - 8 - 58 = 216 for the reason.
            int room = right - SlateDraw.width(state) - 8 - tx;
            net.minecraft.class_2561 reason =
                    pn.reason.isEmpty() ? Txt.t("punish.no_reason") : net.minecraft.class_2561.method_43470(pn.reason);
            if (player != null) {
                Ui.textFit(g, reason, tx, f.y() + 9, room, pn.reason.isEmpty() ? Ui.caption() : Ui.soft(), a);
            } else {
                // Without a player, the reason moves to the top line and the issuer fills the
                // second line out to the right edge.
                Ui.textFit(g, reason, tx, f.y() + 4, room, pn.reason.isEmpty() ? Ui.caption() : Ui.strong(), a);
                Ui.textFit(g, Txt.t("aplayers.role.by", pn.byName, Txt.ago(pn.at)), tx, f.y() + 15, right - tx,
                        Ui.caption(), a);
            }
            // The tooltip lists the reason and the issue date, plus an end date only for lasting
            // kinds with a set expiry.
            List<net.minecraft.class_2561> tip = new ArrayList<>();
            tip.add(reason);
            tip.add(net.minecraft.class_2561.method_43470(Txt.date(pn.at)).method_27692(net.minecraft.class_124.field_1080));
            if (pn.kind.lasts() && pn.expiresAt != 0)
                tip.add(Txt.t("punish.tip.until", Txt.date(pn.expiresAt)).method_27692(net.minecraft.class_124.field_1080));
            // The hover area begins at the text column and is at least 10 wide, so the chip and
            // head are excluded.
            f.tip(tx - f.x(), 0, Math.max(10, right - tx), f.h(), tip);
        }).flat();
        if (lift != null) {
            // The 44-wide ghost button fits inside the 50 px column reserved on the right.
            SlateButton b = new SlateButton(0, 0, 44, 16, Txt.t("punish.lift"), lift).variant(SlateButton.Variant.GHOST);
            card.add(b, w - 50, 5);
        }
        return card;
    }

    private PaintedCard entry(AdminData.AuditEntry e, int w) {
        // The action name selects a translation that receives actor, target and detail. Otherwise
        // the fallback line skips empty parts, so actor A with action kit.give, no target and
        // detail x reads "A: kit.give (x)".
        String key = "slate_server." + "audit." + e.action;
        net.minecraft.class_2561 line = net.minecraft.class_1074.method_4663(key)
                ? net.minecraft.class_2561.method_43469(key, new Object[]{e.actorName, e.targetName, e.detail})
                : net.minecraft.class_2561.method_43470(e.actorName + ": " + e.action
                + (e.targetName.isEmpty() ? "" : " " + e.targetName) + (e.detail.isEmpty() ? "" : " (" + e.detail + ")"));
        PaintedCard card = new PaintedCard(w, 22, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            // Icon and color are both keyed on the action string, using the helpers below.
            Icons.draw(g, auditIcon(e.action), f.x() + 7, f.y() + 7, 8, Colors.scaleAlpha(auditColor(e.action, p), a));
            net.minecraft.class_2561 when = Txt.ago(e.at);
            Ui.textRight(g, when, f.x() + f.w() - 8, f.y() + 7, Ui.caption(), a);
            // The text width leaves the 22 px icon margin plus room for the right-aligned time.
            Ui.textFit(g, line, f.x() + 22, f.y() + 7, f.w() - 38 - SlateDraw.width(when), Ui.strong(), a);
            f.tip(0, 0, f.w(), f.h(), List.of(line,
                    net.minecraft.class_2561.method_43470(Txt.date(e.at)).method_27692(net.minecraft.class_124.field_1080)));
        }).flat();
        // The card opens a player only when the entry has a target and the operator may view
        // players.
        if (e.target != null && ServerState.may(Nodes.ADMIN_PLAYERS)) {
            card.onClick(() -> admin.openPlayer(e.target));
        }
        return card;
    }

    /** The audit row's glyph, chosen by the action's category. */
    private static Icon auditIcon(String action) {
        // The first matching prefix wins, "maintenance" is matched exactly, and anything unmatched
        // gets the user glyph.
        if (action.startsWith("punish")) return Icon.BLOCKED;
        if (action.startsWith("pardon")) return Icon.UNLOCK;
        if (action.startsWith("role")) return Icon.CROWN;
        if (action.startsWith("kit")) return Icon.PACK;
        if (action.startsWith("rule") || action.equals("maintenance")) return Icon.SLIDERS;
        if (action.startsWith("world")) return Icon.WORLD;
        if (action.startsWith("warp") || action.startsWith("spawn") || action.startsWith("home")) return Icon.PIN;
        if (action.startsWith("note")) return Icon.EDIT;
        if (action.equals("broadcast")) return Icon.SEND;
        return Icon.USER;
    }

    /** The glyph color follows the severity of what happened: punishments red, pardons green. */
    private static int auditColor(String action, Palette p) {
        if (action.startsWith("punish")) return p.danger();
        if (action.startsWith("pardon")) return p.success();
        // Role, rule and maintenance changes get the warning color, and everything else is muted.
        if (action.startsWith("role") || action.startsWith("rule") || action.equals("maintenance")) return p.warning();
        return p.textMuted();
    }

    public void render(SidebarScreen s, class_332 g, Rect area, int mouseX, int mouseY, float partialTick) {
        // Before the first build, or when the range area is under 60 px wide, nothing is drawn and
        // the pager buttons keep their previous state.
        if (panel == null) return;
        if (prev == null) return;
        if (rangeAt.w() < 60) return;
        prev.field_22763 = page > 0;
        // Next stays enabled while rows lie beyond this page. For total 120, page 1 gives 100 <
        // 120 and is enabled, while page 2 gives 150 and is disabled.
        next.field_22763 = (page + 1) * 50 < total;
        // For example, page 2 of 120 rows reads 101 to 120 of 120.
        net.minecraft.class_2561 range = total == 0 ? Txt.t("pager.none")
                : Txt.t("pager.range", page * 50 + 1, Math.min(total, (page + 1) * 50), Txt.number(total));
        // The label is right-aligned but never starts left of the area, and it is truncated to fit
        // the area's width.
        Ui.text(g, SlateDraw.truncate(range, rangeAt.w()),
                Math.max(rangeAt.x(), rangeAt.right() - SlateDraw.width(range)), rangeAt.y() + 6, Ui.caption(), 1F);
    }
}
