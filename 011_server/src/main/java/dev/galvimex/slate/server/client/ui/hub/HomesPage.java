/*
 * Builds the homes page and keeps it current. buildPage lays out a top bar (a count label, plus
 * the set-home button when the homes feature is on) above a scroll panel, then calls fill(). fill
 * reads ServerState and Travel afresh each time and stacks, top to bottom, an optional
 * pending-teleport card, a grid of travel shortcut cards, and the homes section, advancing a
 * running y. stateChanged rebuilds through refill, and tick polls Travel so it refills only when
 * something shown has gone stale. The three travel flags are written by fill and read by tick and
 * by home(), so fill records them before it builds any home card.
 */
package dev.galvimex.slate.server.client.ui.hub;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Travel;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.SelfState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/** Homes — the travel shortcuts on top (back, spawn, random-teleport), every home
 *  as a card with its icon/colour/dimension/coordinates, a Go button and a menu, and the
 *  "set a home here" button. A pending delayed teleport shows as a countdown bar. */
final class HomesPage extends ServerPage {
    /**
     * Null until buildPage runs; stateChanged and tick both check it, so neither touches the page
     * before it is laid out.
     */
    private SlateScrollPanel panel;
    private SlateLabel count;
    /**
     * Created in buildPage even when the homes feature is off and the button is never added to the
     * bar, because fill updates it either way.
     */
    private SlateButton set;

    /** Travel state as of the last fill; tick() refills once it changes. */
    private boolean hadPending, waitingTp, waitingRtp;

    HomesPage(ServerScreen screen) {
        super(screen, "homes", Txt.page("homes"), Icon.HOME);
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        var bar = new Bar(s, area);
        set = new SlateButton(0, 0, 110, Txt.t("home.set_here"),
                () -> new Forms.HomeForm(null).show())
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.PLUS);
        set.method_25358(set.preferredWidth() + 14);
        // The button is placed before the label so that bar.room() already excludes its width.
        if (ServerState.feature("homes")) bar.right(set);
        // The label takes the room left in the bar minus 8, but never less than 40, and stays
        // empty until fill sets its text.
        count = bar.left(new SlateLabel(0, 0, Math.max(40, bar.room() - 8), class_2561.method_43473())
                .style(SlateLabel.Style.MUTED));

        var r = under(area);
        panel = s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        // fill runs only after panel, count and set all exist, since it reads panel.innerWidth()
        // and writes to the other two.
        fill();
    }

    @Override
    public void stateChanged() {
        // Before buildPage there is no panel to refill, so the base class handles the change.
        if (panel == null) { super.stateChanged(); return; }
        refill(panel, this::fill);
    }

    /** React to the pending-teleport bar appearing/vanishing and to travel cooldowns
     *  running out, without refilling the whole list on every frame. */
    public void tick() {
        if (panel == null) return;
        // Each condition compares against what the last fill recorded. For example, if waitingTp
        // was true and the "tp" cooldown reaches 0, this refills once; that fill records waitingTp
        // as false, so later ticks do not refill again.
        if (hadPending != Travel.pending()
                || (waitingTp && Travel.cooldownLeft("tp") <= 0)
                || (waitingRtp && Travel.cooldownLeft("rtp") <= 0)) {
            stateChanged();
        }
    }

    private void fill() {
        SelfState me = ServerState.self();
        int w = panel.innerWidth();
        int max = ServerState.number(Nodes.HOMES_MAX);
        boolean on = ServerState.feature("homes");
        boolean may = ServerState.may(Nodes.HOME_SET);
        // With a limit of 3 and 3 homes the player is full; a limit of 0 makes every player full.
        boolean full = me.homes.size() >= max;

        count.text(on ? Txt.t("home.count", me.homes.size(), max) : class_2561.method_43473());
        // The button is usable only when the player has permission and a free slot.
        set.field_22763 = may && !full;
        // Denial takes precedence over the full message, so a player lacking permission never sees
        // the limit.
        set.tip(!may ? Txt.t("denied")
                : (full ? Txt.t("home.full", max) : Txt.t("home.set_here.tip")));

        int y = 0;
        // This is the value tick compares against Travel.pending() to notice the bar appearing or
        // vanishing.
        hadPending = Travel.pending();
        if (hadPending) {
            panel.add(pending(w), 0, y);
            // The 32-high pending card plus a 6-pixel gap.
            y += 38;
        }

        /* Travel shortcuts. Each one only appears when its feature is on, the player
         * may use it and it has somewhere to go. */
        List<PaintedCard> ways = new ArrayList<>();
        // Snapshotted per fill: these decide whether a card or Go button is clickable, while the
        // subtitle suppliers re-read the cooldown on every paint.
        waitingTp = Travel.cooldownLeft("tp") > 0;
        waitingRtp = Travel.cooldownLeft("rtp") > 0;

        // Back needs somewhere to return to, so it is hidden while me.back is null.
        if (ServerState.feature("back") && ServerState.may(Nodes.BACK_USE) && me.back != null) {
            ways.add(way(Icon.UNDO, Txt.t("travel.back"),
                    waiting("tp", () -> class_2561.method_43470("")
                            .method_10852(me.backIsDeath ? Txt.t("travel.back.death") : Txt.t("travel.back.last"))
                            .method_27693(", ").method_10852(Travel.far(me.back))),
                    0xE8553A, !waitingTp, ServerActions::back));
        }
        if (ServerState.feature("spawn") && ServerState.may(Nodes.SPAWN_USE)
                && ServerState.warps().spawn != null) {
            ways.add(way(Icon.WORLD, Txt.t("travel.spawn"),
                    waiting("tp", () -> Travel.where(ServerState.warps().spawn)),
                    0x6FBF5E, !waitingTp, ServerActions::spawnGo));
        }
        if (ServerState.feature("random_teleport") && ServerState.may(Nodes.RTP_USE)) {
            ways.add(way(Icon.SPARKLE, Txt.t("travel.random"),
                    waiting("rtp", () -> Txt.t("travel.random.sub")),
                    0x9B6BD6, !waitingRtp, () -> ServerActions.rtp(null)));
        }
        if (!ways.isEmpty()) {
            // Cells are at least 150 wide and 34 high; the lambda stretches each prebuilt card to
            // the cell width cw the grid chooses.
            y = grid(panel, y, w, ways.size(), 150, 34,
                    (i, cw) -> {
                        ways.get(i).method_25358(cw);
                        return ways.get(i);
                    });
            y += 2;
        }

        // With homes switched off, the page ends after the shortcuts and no homes section is
        // drawn.
        if (!on) {
            panel.setContentHeight(y);
            return;
        }

        y = section(panel, y + 2, w, Txt.t("home.section", me.homes.size()));
        if (me.homes.isEmpty()) {
            // The empty-state message depends on whether the player may set a home.
            panel.add(new PaintedCard(w, 86, (g, f) ->
                    Ui.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()), Icon.HOME,
                            Txt.t("home.none.title"),
                            Txt.t(may ? "home.none" : "home.none.denied"), f.alpha())).bare(),
                    0, y);
            // The 86-high empty card plus a 4-pixel gap.
            y += 90;
        } else {
            // Home cards need at least 190 pixels of width each and are 56 high.
            y = grid(panel, y, w, me.homes.size(), 190, 56,
                    (i, cw) -> home(me.homes.get(i), cw));
        }
        panel.setContentHeight(y + 2);
    }

    /**
     * Builds the full-width countdown card for a delayed teleport, with a cancel button on the
     * right.
     */
    private PaintedCard pending(int w) {
        var card = new PaintedCard(w, 32, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            // Masking with 0xFFFFFF drops the accent's alpha byte, so the wash receives plain RGB
            // and takes its opacity from a.
            Ui.wash(g, f.x() + 1, f.y() + 1, f.w() - 2, f.h() - 2, (p.accent() & 0xFFFFFF), a);
            Ui.glyphTile(g, Travel.pendingIcon(), f.x() + 6, f.y() + 6, 20, p.accentInk(), a);
            // Text room is the card width minus 34 on the left for the icon and 76 on the right
            // for the cancel button.
            int room = f.w() - 34 - 76;
            // Locale.ROOT keeps a dot as the decimal separator in every locale; 1500 ms left
            // renders as "1.5".
            Ui.textFit(g, Txt.t("travel.pending", Travel.pendingTarget(),
                    String.format(Locale.ROOT, "%.1f", Travel.pendingLeftMs() / 1000f)),
                    f.x() + 32, f.y() + 6, room, Ui.strong(), a);
            Ui.textFit(g, Txt.t("travel.pending.cancels"), f.x() + 32, f.y() + 17, room,
                    p.textMuted(), a);
            // A 2-pixel progress bar sits 3 pixels above the card's bottom edge and is filled by
            // Travel.pendingProgress().
            Ui.bar(g, f.x() + 2, f.y() + f.h() - 3, f.w() - 4, 2,
                    Travel.pendingProgress(), p.accent(), a);
        }).flat().narrate(Txt.t("travel.pending.cancels"));
        // The 64-wide cancel button is placed at w - 70, leaving a 6-pixel right margin.
        card.add(new SlateButton(0, 0, 64, 18, class_2561.method_43471("gui.cancel"),
                ServerActions::tpCancel).variant(SlateButton.Variant.SECONDARY), w - 70, 7);
        return card;
    }

    /**
     * Wraps a subtitle so that, while the named cooldown is running, it shows the remaining wait
     * instead; because it is evaluated on each paint, the countdown updates without a refill.
     */
    private static Supplier<class_2561> waiting(String what, Supplier<class_2561> sub) {
        return () -> {
            long left = Travel.cooldownLeft(what);
            return left > 0 ? Txt.t("travel.wait", Txt.span(left)) : sub.get();
        };
    }

    /**
     * Builds one 150×34 shortcut card. When not ready it is drawn at 55% opacity and made flat
     * with no click action; when ready, a click runs go.
     */
    private static PaintedCard way(Icon icon, class_2561 title, Supplier<class_2561> sub,
                                   int rgb, boolean ready, Runnable go) {
        var card = new PaintedCard(150, 34, (g, f) -> {
            float a = f.alpha() * (ready ? 1f : 0.55f);
            Ui.glyphTile(g, icon, f.x() + 6, f.y() + 7, 20, rgb, a);
            Ui.textFit(g, Fonts.heading(title), f.x() + 32, f.y() + 7, f.w() - 38, Ui.strong(), a);
            Ui.textFit(g, sub.get(), f.x() + 32, f.y() + 18, f.w() - 38, Ui.soft(), a);
            // The tooltip repeats the title and adds the subtitle with a class_124 format applied,
            // so it also shows the live wait.
            f.tip(0, 0, f.w(), f.h(), List.of(title, sub.get().method_27661().method_27692(class_124.field_1080)));
        }).narrate(title);
        if (ready) card.onClick(go);
        else card.flat();
        return card;
    }

    /**
     * Builds one home card; the permissions are read when the card is built, so they only change
     * on the next refill.
     */
    private PaintedCard home(Home home, int w) {
        boolean may = ServerState.may(Nodes.HOME_USE);
        boolean set = ServerState.may(Nodes.HOME_SET);
        var card = new PaintedCard(w, 56, (g, f) -> {
            Theme t = Theme.current();
            float a = f.alpha();
            /* The home's own colour washes the left edge — a card per home at a glance. */
            Ui.wash(g, f.x() + 1, f.y() + 1, Math.min(f.w() - 2, 120), f.h() - 2, home.color, a * 0.8F);
            Ui.markTile(g, home.icon, Icon.HOME, f.x() + 8, f.y() + 8, 26, home.color, a);

            /* The dimension chip goes first so it keeps its own width and the name
             * truncates against *it* rather than its raw untrimmed text. */
            class_2561 dim = Txt.dimension(home.place.dimension);
            // chipRight draws the chip against the right margin and returns its left edge, which
            // bounds the name's width to chipLeft - f.x() - 48.
            int chipLeft = Ui.chipRight(g, dim, f.x() + f.w() - 8, f.y() + 7,
                    dimensionColor(home.place.dimension, t.palette()), a);
            Ui.textFit(g, Fonts.heading(home.name), f.x() + 42, f.y() + 9,
                    chipLeft - f.x() - 48, Ui.ink(home.color), a);
            Ui.textFit(g, Travel.where(home.place), f.x() + 42, f.y() + 21, f.w() - 50,
                    Ui.soft(), a);
        }).flat().narrate(class_2561.method_43470(home.name));

        SlateButton go = new SlateButton(0, 0, 76, 16, Txt.t("travel.go"),
                () -> ServerActions.homeGo(home.name, null));
        go.icon(Icon.ARROW_RIGHT).iconSize(8);
        // Go is disabled when the player lacks permission or the "tp" cooldown was running at the
        // last fill; the tip states which, with denial first.
        go.enabled(may && !waitingTp);
        if (!may) go.tip(Txt.t("denied"));
        else if (waitingTp) go.tip(Txt.t("travel.wait.tip"));
        // The 76-wide Go button sits 8 pixels from the right edge on the card's lower row.
        card.add(go, w - 84, 34);

        // The edit menu is offered only to players who may set homes, through either the dots
        // button or a right-click.
        if (set) {
            SlateIconButton more = new SlateIconButton(0, 0, 16, Icon.DOTS, Txt.t("more"), null);
            // The menu opens offset 96 to the left and 17 below the button's own position values.
            more.onPress(() -> menu(home, more.method_46426() - 96, more.method_46427() + 17));
            card.add(more, w - 104, 34);
            /* A right-click on the card is the shortcut, not the only way in. */
            card.onRightClick(() -> menu(home, Ui.mouseX(), Ui.mouseY()));
        }
        return card;
    }

    /** The dimension's mark colour — success for the overworld, danger for the nether,
     *  violet for the end, muted for anything else. */
    static int dimensionColor(String dimension, Palette p) {
        // The end colour is a fixed opaque ARGB value whose RGB matches the random-teleport card's
        // colour; the other cases come from the palette.
        return switch (dimension) {
            case "minecraft:overworld" -> p.success();
            case "minecraft:the_nether" -> p.danger();
            case "minecraft:the_end" -> 0xFF9B6BD6;
            default -> p.textMuted();
        };
    }

    /**
     * Opens the per-home menu at x, y: edit opens the home form with this home, move asks for
     * confirmation and then calls homeSet with only the name, and delete sits below a separator as
     * a danger item behind its own delete confirmation.
     */
    private void menu(Home home, int x, int y) {
        List<MenuPopup.Item> items = new ArrayList<>();
        items.add(MenuPopup.Item.of(Txt.t("home.edit"), Icon.EDIT,
                () -> new Forms.HomeForm(home).show()));
        items.add(MenuPopup.Item.of(Txt.t("home.move"), Icon.PIN,
                () -> Forms.confirm(Txt.t("home.move.title", home.name),
                        Txt.t("home.move.body", home.name), Txt.t("home.move"),
                        () -> ServerActions.homeSet(home.name, null, -1, null))));
        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.danger(Txt.t("form.delete"), Icon.TRASH,
                () -> Forms.confirmDelete(Txt.t("home.delete.title", home.name),
                        Txt.t("home.delete.body"), () -> ServerActions.homeDelete(home.name, null, null))));
        SlateContextMenu.open(x, y, items);
    }
}
