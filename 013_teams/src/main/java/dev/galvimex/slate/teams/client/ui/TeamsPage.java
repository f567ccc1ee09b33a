package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSeparator;
import dev.galvimex.slate.teams.client.ui.kit.PaintedCard;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * One page of the Teams hub.
 *
 * <p>A page that needs the server shows a "no server" or "no world" panel
 * when Teams is not available, instead of its own body.
 */
abstract class TeamsPage extends SidebarPage {

    protected final TeamsHubScreen screen;

    TeamsPage(TeamsHubScreen screen, String id, Icon icon) {
        super(id, TeamsText.page(id), icon);
        this.screen = screen;
    }

    /// The flows a dialog is opened with.
    protected TeamFlows flows() {
        return screen.flows();
    }

    @Override
    public final void build(SidebarScreen s, Rect area) {
        // A page that returns false from needsServer builds its body even when Teams is
        // unavailable.
        if (!TeamsView.available() && needsServer()) {
            noServer(s, area);
            return;
        }
        buildPage(s, area);
    }

    /** True for every page that needs the server. */
    protected boolean needsServer() {
        return true;
    }

    protected abstract void buildPage(SidebarScreen s, Rect area);

    /** The screen's state changed: redraw whatever depends on the team. */
    void stateChanged() {
        screen.refreshPage();
    }

    /** Teams is not available: say whether there is no server or no world. */
    private void noServer(SidebarScreen s, Rect area) {
        // No client level means no world is loaded; with a world, Teams is missing on the server
        // side.
        boolean inWorld = class_310.method_1551().field_1687 != null;
        class_2561 title = TeamsText.t(inWorld ? "state.no_server.title" : "state.no_world.title");
        class_2561 body = TeamsText.shared(inWorld ? "state.no_server" : "state.no_world");
        s.addPageWidget(empty(area, Icon.TEAM, title, body));
    }

    /** The shared empty panel, sized to its page. */
    protected PaintedCard empty(Rect area, Icon icon,
                                class_2561 title, @Nullable class_2561 body) {
        var card = new PaintedCard(area.w(), area.h(),
                (g, f) -> TeamsDraw.empty(g, new Rect(f.x(), f.y(), f.w(), f.h()), icon, title, body, f.alpha()))
                .bare();
        card.method_46421(area.x());
        card.method_46419(area.y());
        card.narrate(title);
        return card;
    }

    /**
     * No team - the empty panel, with the way out wired up: a button to
     * Overview and one to Browse (or to Land, with personal land).
     */
    protected void noTeam(SidebarScreen s, Rect area, Icon icon, class_2561 body) {
        // With personal land, offer to share it instead of saying there is no team.
        boolean own = TeamsView.personal() != null;
        class_2561 title = own ? TeamsText.t("solo.share") : TeamsText.shared("state.no_team");
        class_2561 words = own ? TeamsText.t("solo.share.desc") : body;

        var card = empty(area, icon, title, words);
        // The button row goes below the wrapped body text, which depends on the text and the page
        // width.
        int by = TeamsDraw.emptyButtonsY(area.h(), words, area.w());

        var found = new SlateButton(0, 0, 96,
                TeamsText.t(own ? "solo.create" : "state.found"),
                () -> screen.go("overview"))
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.PLUS);
        var browse = own
                ? new SlateButton(0, 0, 96, TeamsText.t("solo.land"),
                        () -> screen.go("land")).icon(Icon.MAP)
                : new SlateButton(0, 0, 96, TeamsText.t("state.browse"),
                        () -> screen.go("browse")).icon(Icon.SEARCH);

        // Each button is at least 96px and grows to fit its label with 10px padding.
        found.method_25358(Math.max(96, found.preferredWidth() + 10));
        browse.method_25358(Math.max(96, browse.preferredWidth() + 10));
        int total = found.method_25368() + 6 + browse.method_25368();
        // Centres the two buttons and the 6px gap between them, e.g. a 300px area with 96+6+96
        // starts at 51.
        int ax = (area.w() - total) / 2;

        card.add(found, ax, by);
        card.add(browse, ax + found.method_25368() + 6, by);
        s.addPageWidget(card);
    }

    /** A caption over the next region of a scroll body; returns the y below it. */
    protected static int section(SlateScrollPanel panel, int y, int w, class_2561 caption) {
        panel.add(new SlateSeparator(0, 0, w, caption), 0, y);
        // 14 is the height given to a separator caption.
        return y + 14;
    }

    /** Clear a scroll body and rebuild it without losing where it was looking. */
    protected static void refill(SlateScrollPanel panel, Runnable fill) {
        // Scroll is read before clear, which may reset it, then restored after the new content
        // sets the height.
        double at = panel.scrollAmount();
        panel.clear();
        fill.run();
        panel.snapScroll(at);
    }
}
