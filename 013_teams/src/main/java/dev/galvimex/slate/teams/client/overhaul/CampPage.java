package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.teams.client.ui.TeamsHubScreen;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * A tab of the teams hub: the camp scene above, and the page's panel below.
 */
abstract class CampPage extends SidebarPage implements TeamsHubScreen.StatePage {

    /**
     * This screen owns the scene, roster and flows shared by every tab.
     */
    protected final OverhaulTeamsScreen screen;
    /** The area of the camp scene, measured when the page is built. */
    protected Rect view = new Rect(0, 0, 0, 0);
    /** The area below the scene, for the panel. */
    protected Rect below = new Rect(0, 0, 0, 0);
    /** The screen's custom page shown below the scene when there is no team. */
    @Nullable protected SidebarPage hosted;
    /**
     * The screen that last built this page; refresh only acts while this page is its current one.
     */
    @Nullable protected SidebarScreen host;

    CampPage(OverhaulTeamsScreen screen, String id, Icon icon) {
        super(id, TeamsText.page(id), icon);
        this.screen = screen;
    }

    protected TeamFlows flows() { return screen.flows(); }
    protected CampScene scene() { return screen.camp(); }

    /** How the camp is framed for this page. */
    protected abstract CampScene.View framing();

    /** The page's widgets, laid over {@code area}. */
    protected abstract void panel(SidebarScreen s, Rect area, TeamData team);

    /** Drawn over the scene; by default the scene's tags. */
    protected void overlay(class_332 g, int mouseX, int mouseY) {
        scene().drawTags(g, view);
    }

    /** Scroll over the scene. */
    protected void wheel(int direction) {}

    /** A tap on the scene. */
    protected void picked(CampScene.Person who) {}

    /** The scene's share of the height while in a team. */
    protected float sceneShare() { return 0.58f; }

    @Override
    public void build(SidebarScreen s, Rect area) {
        host = s;
        TeamData team = TeamsView.team();
        // Without a team the scene takes a smaller fixed share of 0.42.
        float share = team != null ? sceneShare() : 0.42f;
        // Scene height: a share of the area, at least 56, and at most the width over 2.1.
        int viewH = class_3532.method_15340(Math.round(area.h() * share), 56,
                Math.max(56, Math.round(area.w() / 2.1f)));
        view = new Rect(area.x(), area.y(), area.w(), viewH);
        // The panel starts 6 below the scene and is at least 20 high, even when the area is too
        // short to hold it.
        below = new Rect(area.x(), view.bottom() + 6, area.w(), Math.max(20, area.bottom() - view.bottom() - 6));
        CampScene scene = scene();
        s.addPageWidget(new SceneFrame.View(view, scene.stage, title(), this::wheel));
        s.addPageWidget(new SceneFrame.Overlay(view, this::overlay));

        // The scene is populated after view is measured, because the yard size depends on it.
        populate();
        // Cleared before each build, so a page built in a team stops forwarding to an earlier
        // hosted page.
        hosted = null;
        if (team == null) {
            // Without a team, the screen's custom page for this tab fills the area below.
            hosted = screen.custom(id());
            if (hosted != null) hosted.build(s, below);
        } else {
            panel(s, below, team);
        }
    }

    /**
     * Set the scene up: people, tier, colour, banner, framing, selection.
     */
    protected void populate() {
        CampScene scene = scene();
        TeamData team = TeamsView.team();
        boolean camp = team != null;
        scene.show(camp, CampBuild.Tier.of(camp ? team.level : 1),
                camp ? team.color : 0xFFFFFF, camp ? team.banner : null);
        CampRoster roster = screen.roster();
        roster.refresh();
        List<CampScene.Person> yard = roster.yard(CampScene.fitting(view));
        scene.shape(view);
        scene.people(yard);
        scene.view(framing());
        // Selection is only shown in the yard framing; any other framing clears it.
        scene.select(framing() == CampScene.View.YARD ? roster.chosen() : null);
        scene.onPick(this::picked);
    }

    /** Rebuild this tab (state changed underneath). */
    protected void refresh() {
        if (host != null && host.currentPage() == this) host.refreshPage();
    }

    @Override
    public void stateChanged() {
        // A hosted page is followed in place without a full rebuild; otherwise the whole tab is
        // rebuilt.
        if (hosted != null && TeamsView.team() == null) {
            populate();
            OverhaulTeamsScreen.followCustom(hosted);
        } else {
            refresh();
        }
    }

    @Override
    public void render(SidebarScreen s, class_332 g, Rect area, int mouseX, int mouseY, float partialTick) {
        // The scene plate is drawn under the widgets; the panel widgets draw themselves.
        SceneFrame.plate(g, view);
        if (hosted != null) hosted.render(s, g, below, mouseX, mouseY, partialTick);
    }

    @Override
    public void tick() {
        if (hosted != null) hosted.tick();
    }

    @Override
    public void onHide() {
        if (hosted != null) hosted.onHide();
    }
}
