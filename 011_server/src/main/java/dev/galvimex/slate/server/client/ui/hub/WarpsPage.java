/*
 * Renders a searchable, name-sorted grid of warp cards from ServerState, adding a spawn card and
 * section headers when built in places mode. buildPage makes the action bar, search field and
 * scroll panel, then fill lays out the cards. stateChanged and the search callback rebuild that
 * panel through refill with the same fill. The waiting flag is set on each fill from the travel
 * cooldown and disables the go button on every warp card; tick refills once that cooldown ends.
 */
package dev.galvimex.slate.server.client.ui.hub;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSearchField;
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
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.Warp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/** Searchable warp grid; in places mode it also shows the spawn card. */
public final class WarpsPage extends ServerPage {

    /**
     * In places mode the page uses the map icon, reports no feature, shows the spawn card and
     * section headers, and names each warp's creator.
     */
    private final boolean places;
    /**
     * Null until buildPage adds the scroll panel; stateChanged, tick and the search callback check
     * it before refilling.
     */
    private SlateScrollPanel panel;
    /**
     * Trimmed, lower-case filter text; when empty, every warp is shown.
     */
    private String query = "";
    /**
     * True when the last fill ran while the tp cooldown was still active.
     */
    private boolean waiting;

    public WarpsPage(ServerScreen host, String id, class_2561 title, boolean places) {
        super(host, id, title, places ? Icon.MAP : Icon.PIN);
        this.places = places;
    }

    @Override
    @Nullable
    protected String feature() {
        return places ? null : "warps";
    }

    @Override
    protected void buildPage(SidebarScreen menu, Rect content) {
        Bar bar = new Bar(menu, content);
        if (ServerState.may(Nodes.WARP_SET)) {
            SlateButton create = new SlateButton(0, 0, 110, Txt.t("warp.create_here"),
                    () -> new Forms.WarpForm(null).show())
                    .variant(SlateButton.Variant.PRIMARY).icon(Icon.PLUS);
            // Resized from its starting width of 110 to the label's preferred width plus 14.
            create.method_25358(create.preferredWidth() + 14);
            create.tip(Txt.t("warp.create_here.tip"));
            bar.right(create);
        }

        // Cleared before the search field is wired, so its callback cannot refill the panel from
        // an earlier build; the new panel is assigned below.
        panel = null;
        SlateSearchField search = bar.fill(new SlateSearchField(0, 0, 160, text -> {
            String next = text.trim().toLowerCase(Locale.ROOT);
            // Edits that leave the normalized text unchanged skip the refill, such as a trailing
            // space or a change of case ("Ab" to "ab").
            if (next.equals(query)) return;
            query = next;
            if (panel != null) {
                refill(panel, this::fill);
                panel.snapScroll(0);
            }
        }), 220);
        // Restores the earlier query; if the callback fires for it, the equality check returns
        // early and nothing is refilled.
        search.method_1852(query);
        search.placeholder(Txt.t("warp.search"));

        Rect r = under(content);
        panel = (SlateScrollPanel) menu.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        fill();
    }

    @Override
    public void stateChanged() {
        if (panel == null) {
            super.stateChanged();
            return;
        }
        refill(panel, this::fill);
    }

    /** Tracks the travel cooldown so the disabled buttons flip back in time. */
    public void tick() {
        // Fires once per cooldown: the refill sets waiting back to false, so later ticks do
        // nothing until another fill finds the cooldown active.
        if (panel != null && waiting && Travel.cooldownLeft("tp") <= 0) stateChanged();
    }

    private void fill() {
        int w = panel.innerWidth();
        waiting = Travel.cooldownLeft("tp") > 0;
        int y = 0;

        Place spawn = ServerState.warps().spawn;
        // The spawn section appears when a spawn exists or the viewer may set one, so a viewer who
        // may set spawn can create a missing one.
        if (places && (spawn != null || ServerState.may(Nodes.SPAWN_SET))) {
            y = section(panel, y, w, Txt.t("spawn.section"));
            panel.add(spawn(spawn, w), 0, y);
            y += 44;
        }

        List<Warp> shown = new ArrayList<>();
        for (Warp warp : ServerState.warps().warps) {
            // Matching is a case-insensitive substring test on the name or the description; for
            // example, query "mine" keeps a warp named "Old Mine".
            if (query.isEmpty()
                    || warp.name.toLowerCase(Locale.ROOT).contains(query)
                    || warp.description.toLowerCase(Locale.ROOT).contains(query)) {
                shown.add(warp);
            }
        }
        shown.sort(Comparator.comparing(warp -> warp.name, String.CASE_INSENSITIVE_ORDER));

        if (places) {
            // The header counts all warps, not only those that match the filter.
            y = section(panel, y + 2, w,
                    Txt.t("warp.section", ServerState.warps().warps.size()));
        }

        if (shown.isEmpty()) {
            // none tells a server with no warps at all (pin icon, plus a create hint when allowed)
            // apart from a filter with no matches (search icon, with the query echoed).
            boolean none = ServerState.warps().warps.isEmpty();
            // The empty card fills the rest of the panel and is at least 96 high: a panel height
            // of 300 with y at 60 gives 236.
            int h = Math.max(96, panel.method_25364() - y - 4);
            panel.add(new PaintedCard(w, h, (g, b) -> Ui.empty(g,
                    new Rect(b.x(), b.y(), b.w(), b.h()),
                    none ? Icon.PIN : Icon.SEARCH,
                    Txt.t(none ? "warp.none.title" : "warp.no_match.title"),
                    none ? Txt.t(ServerState.may(Nodes.WARP_SET) ? "warp.none.may" : "warp.none")
                            : Txt.t("warp.no_match", query),
                    b.alpha())).bare(), 0, y);
            panel.setContentHeight(y + h);
            return;
        }

        // Each grid slot gets its card from the sorted list by index; the 68 matches the warp card
        // height.
        y = grid(panel, y, w, shown.size(), 210, 68,
                (index, cardWidth) -> warp(shown.get(index), cardWidth));
        panel.setContentHeight(y + 2);
    }

    private PaintedCard spawn(@Nullable Place spawn, int w) {
        PaintedCard card = new PaintedCard(w, 40, (g, b) -> {
            float a = b.alpha();
            Ui.glyphTile(g, Icon.WORLD, b.x() + 8, b.y() + 7, 26, 0x6FBF5E, a);

            Ui.textFit(g, Fonts.heading(Txt.t("travel.spawn")),
                    b.x() + 42, b.y() + 9, b.w() - 240, Ui.strong(), a);

            // Without a spawn the line shows generic text; otherwise it shows the dimension and
            // Travel.where's text, joined by a dot.
            class_2561 where = spawn == null ? Txt.t("spawn.world")
                    : class_2561.method_43470("")
                            .method_10852(Txt.dimension(spawn.dimension))
                            .method_27693("  ·  ").method_10852(Travel.where(spawn));
            Ui.textFit(g, where, b.x() + 42, b.y() + 21, b.w() - 240, Ui.soft(), a);
        }).flat().narrate(Txt.t("travel.spawn"));

        // Buttons are placed from right to left, starting 8 px inside the edge: set first, then a
        // 6 px gap, then go, whose 76 px width is subtracted where it is added.
        int right = w - 8;
        if (ServerState.may(Nodes.SPAWN_SET)) {
            // Setting spawn goes through a confirm dialog before ServerActions.spawnSet runs.
            SlateButton set = new SlateButton(0, 0, 100, 18, Txt.t("spawn.set_here"),
                    () -> Forms.confirm(Txt.t("spawn.set.title"), Txt.t("spawn.set.body"),
                            Txt.t("spawn.set_here"), () -> ServerActions.spawnSet(null)));
            set.method_25358(set.preferredWidth() + 12);
            right -= set.method_25368();
            card.add(set, right, 11);
            right -= 6;
        }
        if (spawn != null && ServerState.may(Nodes.SPAWN_USE)) {
            SlateButton go = new SlateButton(0, 0, 76, 18, Txt.t("travel.go"), ServerActions::spawnGo);
            go.icon(Icon.ARROW_RIGHT).iconSize(8);
            card.add(go, right - 76, 11);
        }
        return card;
    }

    private PaintedCard warp(Warp warp, int w) {
        // Read once when the card is built and reused by the painter to size the footer.
        boolean maySet = ServerState.may(Nodes.WARP_SET);

        PaintedCard card = new PaintedCard(w, 68, (g, b) -> {
            Theme t = Theme.current();
            Palette ui = t.palette();
            float a = b.alpha();
            // The colour wash covers at most 120 px of the card's left side, at 80% of the card's
            // alpha.
            Ui.wash(g, b.x() + 1, b.y() + 1, Math.min(b.w() - 2, 120), b.h() - 2,
                    warp.color, a * 0.8F);

            Ui.markTile(g, warp.icon, Icon.PIN, b.x() + 8, b.y() + 8, 26, warp.color, a);

            // chipRight draws the dimension chip ending 8 px from the right edge, and its result
            // becomes the right limit for the lock and the name.
            int right = Ui.chipRight(g, Txt.dimension(warp.place.dimension),
                    b.x() + b.w() - 8, b.y() + 7, HomesPage.dimensionColor(warp.place.dimension, ui), a);
            if (warp.restricted) {
                // The lock sits 14 px left of that limit; its tooltip area is given in coordinates
                // relative to the card.
                right -= 14;
                Icons.draw(g, Icon.LOCK, right, b.y() + 9, 8,
                        Colors.scaleAlpha(ui.warning(), a));
                b.tip(right - b.x(), 6, 12, 12, Txt.t("warp.restricted.mark"));
            }

            // The name starts at x 42, so a width of right - b.x() - 48 ends it 6 px before the
            // chip or the lock.
            Ui.textFit(g, Fonts.heading(warp.name), b.x() + 42, b.y() + 9,
                    right - b.x() - 48, Ui.ink(warp.color), a);

            class_2561 about = warp.description.isEmpty() ? Txt.t("warp.no_description")
                    : class_2561.method_43470(warp.description);
            Ui.textFit(g, about, b.x() + 42, b.y() + 21, b.w() - 50,
                    warp.description.isEmpty() ? Ui.caption() : Ui.soft(), a);

            Ui.textFit(g, Travel.where(warp.place), b.x() + 42, b.y() + 32,
                    b.w() - 50, Ui.caption(), a);

            // The creator's name appears only in places mode, and only when it is not empty.
            class_2561 foot = places && !warp.createdByName.isEmpty()
                    ? Txt.t("warp.visits.by", Txt.number(warp.visits), warp.createdByName)
                    : Txt.t("warp.visits", Txt.number(warp.visits));
            // The footer leaves 100 px for the go button, or 122 when the more button is also
            // present.
            Ui.textFit(g, foot, b.x() + 8, b.y() + 50,
                    b.w() - (maySet ? 122 : 100), Ui.caption(), a);
        }).flat().narrate(class_2561.method_43470(warp.name));

        SlateButton go = new SlateButton(0, 0, 76, 16, Txt.t("travel.go"),
                () -> ServerActions.warpGo(warp.name));
        go.icon(Icon.ARROW_RIGHT).iconSize(8);
        boolean mayGo = ServerState.may(Nodes.WARP_USE);
        // Disabled without WARP_USE or during the cooldown; the tip gives the permission denial
        // first.
        go.enabled(mayGo && !waiting);
        if (!mayGo) go.tip(Txt.t("denied"));
        else if (waiting) go.tip(Txt.t("travel.wait.tip"));
        // Sits 8 px from the right edge; the more button at w - 104 leaves a 4 px gap before it.
        card.add(go, w - 84, 46);

        if (maySet) {
            SlateIconButton more = new SlateIconButton(0, 0, 16, Icon.DOTS, Txt.t("more"), null);
            // The menu opens 96 px left of the more button and 17 px below its top; a right-click
            // opens it at the mouse instead.
            more.onPress(() -> menu(warp, more.method_46426() - 96, more.method_46427() + 17));
            card.add(more, w - 104, 46);
            card.onRightClick(() -> menu(warp, Ui.mouseX(), Ui.mouseY()));
        }
        return card;
    }

    private void menu(Warp warp, int x, int y) {
        List<MenuPopup.Item> items = new ArrayList<>();
        items.add(MenuPopup.Item.of(Txt.t("warp.edit"), Icon.EDIT,
                () -> new Forms.WarpForm(warp).show()));
        // Move keeps the warp's name and restricted flag, passes null or -1 for the other fields,
        // and runs only after a confirm.
        items.add(MenuPopup.Item.of(Txt.t("home.move"), Icon.PIN,
                () -> Forms.confirm(Txt.t("warp.move.title", warp.name),
                        Txt.t("warp.move.body", warp.name), Txt.t("home.move"),
                        () -> ServerActions.warpSet(warp.name, null, -1, null,
                                warp.restricted, null))));
        items.add(MenuPopup.Item.sep());
        // Delete is a danger item that sits behind its own delete confirm.
        items.add(MenuPopup.Item.danger(Txt.t("form.delete"), Icon.TRASH,
                () -> Forms.confirmDelete(Txt.t("warp.delete.title", warp.name),
                        Txt.t("warp.delete.body"),
                        () -> ServerActions.warpDelete(warp.name, null))));
        SlateContextMenu.open(x, y, items);
    }
}
