package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.popup.Popup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.teams.client.TeamsClient;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.hud.TeamsHud;
import dev.galvimex.slate.teams.client.ui.dialog.SlateTeamDialogs;
import dev.galvimex.slate.teams.client.ui.kit.BannerArt;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.ClaimMap;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The Teams hub: a {@link SidebarScreen} with {@link SidebarPage}s down the
 * left.
 *
 * <p>It listens for {@link TeamsState#CHANGED} and walks only the page it is
 * showing.
 */
public class TeamsHubScreen extends SidebarScreen {
    /** A state this screen was opened to show, even with no server behind it. */
    private final TeamsView.Pretend pretend;

    /// A page to open instead of the default one.
    @Nullable
    private String pendingPage;

    /** A dialog to open once, on the first tick. */
    @Nullable
    private Consumer<TeamFlows> pendingDialog;
    /** Any team change marks the screen dirty. */
    private final Runnable changed = () -> dirty = true;
    /** Any claim change marks the screen dirty. */
    private final Consumer<String> claimsChanged = d -> dirty = true;

    /**
     * listening guards the register/unregister pair so build can run many times without adding the
     * listeners twice; dirty is set by either listener and cleared on the next tick.
     */
    private boolean listening, dirty;
    /**
     * The team and server flags as of the last build or rebuild; a tick compares against them to
     * tell a whole-page change from a smaller one.
     */
    private boolean hadTeam, wasAvailable;

    /// Claims, relationships and dialogs for the page that opened them.
    private final TeamFlows flows = new TeamFlows(new SlateTeamDialogs());

    public TeamsHubScreen(@Nullable class_437 parent) {
        super(TeamsText.shared("title"), parent, "slate_teams:hub");
        // Each take clears what it returns, so a later hub screen opens plain instead of reusing
        // this request.
        this.pretend = TeamsView.takePending();
        this.pendingPage = TeamsClient.takePendingPage();
        this.pendingDialog = TeamsUi.takePendingDialog();

        // Build the pages that have state of their own against the state this
        // screen was opened to show.
        TeamsView.apply(pretend);
    }

    /** The modal layer. */
    public TeamFlows flows() {
        return flows;
    }

    /** No page title above the body; the sidebar already names the page. */
    @Override
    protected boolean showPageTitle() {
        return false;
    }

    /** The window title names the current page as well as the suite. */
    @Override
    public class_2561 method_25440() {
        // Before definePages has run there is no current page, so the window title falls back to
        // the suite's own.
        SidebarPage page = pages().isEmpty() ? null : currentPage();
        return page == null ? super.method_25440()
                : class_2561.method_43470(super.method_25440().getString() + " – " + page.title().getString());
    }

    @Override
    protected void definePages(List<SidebarPage> pages) {
        // The order here is the order of the sidebar, top to bottom.
        pages.add(new OverviewPage(this));
        pages.add(new MembersPage(this));
        pages.add(new LandPage(this));
        pages.add(new AlliesPage(this));
        pages.add(new WaypointsPage(this));
        pages.add(new BrowsePage(this));
        pages.add(new SettingsPage(this));
    }

    /** The hub page for a section id, or null for an unknown id. */
    @Nullable
    protected final SidebarPage customPage(String id) {
        // These ids match the ones the sidebar and go() use; a page id not listed here gets no
        // custom page.
        return switch (id) {
            case "overview"  -> new OverviewPage(this);
            case "members"   -> new MembersPage(this);
            case "land"      -> new LandPage(this);
            case "allies"    -> new AlliesPage(this);
            case "waypoints" -> new WaypointsPage(this);
            case "browse"    -> new BrowsePage(this);
            case "settings"  -> new SettingsPage(this);
            default          -> null;
        };
    }

    /** Tells a Teams page that the state changed. */
    protected static void follow(@Nullable SidebarPage page) {
        // A page that is not a TeamsPage is skipped without a call.
        if (page instanceof TeamsPage custom) custom.stateChanged();
    }

    /** Rebuilds the land page's rule cards into the given panel. */
    protected static void landRules(SlateScrollPanel rules) {
        LandPage.refillRules(rules);
    }

    @Override
    protected void build() {
        // Build from the state this screen was opened to show.
        TeamsView.apply(pretend);
        hadTeam = TeamsView.hasTeam();
        wasAvailable = TeamsView.available();

        // The flags are read before super.build so the first tick compares against the state the
        // pages were built from.
        super.build();

        // Listen after the page exists, so the first change finds it.
        if (!listening) {
            listening = true;
            TeamsState.CHANGED.register(changed);
            TeamsState.CLAIMS_CHANGED.register(claimsChanged);
        }

        if (pendingPage != null) {
            // Cleared before showPage so a rebuild that reaches here again does not jump back to
            // the requested page.
            String page = pendingPage;
            pendingPage = null;
            showPage(page);
        }
    }

    @Override
    public void method_25432() {
        // Unregistering stops a closed screen from being marked dirty and kept reachable by the
        // state events.
        super.method_25432();
        if (listening) {
            listening = false;
            TeamsState.CHANGED.unregister(changed);
            TeamsState.CLAIMS_CHANGED.unregister(claimsChanged);
        }
        // Popups are global, so any left open would outlive the screen.
        Popups.closeAll();

        // Drop any pretend state this screen applied.
        TeamsView.apply(TeamsView.Pretend.NOTHING);

        // Show claim borders on the HUD if the claim map was used just now.
        if (System.currentTimeMillis() - ClaimMap.lastUsedMs() < 1500) {
            TeamsHud.showClaimBorders();
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        if (pendingDialog != null) {
            // Cleared before running, so a dialog that triggers a tick or rebuild cannot open a
            // second time.
            var open = pendingDialog;
            pendingDialog = null;
            open.accept(flows);
        }
        // Changes are batched: any number of events between ticks cost one refresh.
        if (!dirty) return;
        dirty = false;

        boolean team = TeamsView.hasTeam();
        boolean available = TeamsView.available();
        if (team != hadTeam || available != wasAvailable) {
            hadTeam = team;
            wasAvailable = available;
            // Popups opened against the old team or server state are closed before the page is
            // rebuilt under them.
            Popups.closeAll();
            // Having a team or a server changed: rebuild the page.
            refreshPage();
            return;
        }

        // Only the visible page is told; other pages pick up the state when they are next built.
        if (currentPage() instanceof TeamsPage page) page.stateChanged();
        else if (currentPage() instanceof StatePage page) page.stateChanged();
    }

    /** The hub does not pause the game. */
    @Override
    public boolean method_25421() {
        return false;
    }

    /** Opens the page with the given id. */
    public void go(String pageId) {
        showPage(pageId);
    }

    /** Keeps the hover from reaching the screen behind a modal popup. */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        Popup top = Popups.top();
        boolean covered = top != null && top.isModal();
        // -1000 puts the pointer far outside every widget, so nothing under a modal popup shows
        // hover.
        super.method_25394(graphics, covered ? -1000 : mouseX, covered ? -1000 : mouseY, partialTick);
    }

    // Right edge of the header strip.
    @Override
    protected int headerRight() {
        return field_22789 - 12;
    }

    /** A page surfaces its own state by this interface when it changes. */
    public interface StatePage {
        void stateChanged();
    }

    /**
     * The page header: PREVIEW chip + team name and presence.
     *
     * <p>Reads {@link TeamsView}, so a pretend state paints its own strip.
     */
    @Override
    protected void renderContent(class_332 g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        TeamData team = TeamsView.team();
        int y = 11;

        // PREVIEW: one chip at the right of the header strip; its explanation
        // is a tooltip.
        int right = headerRight();
        int chipLeft = right;
        if (TeamsView.preview()) {
            // The chip's left edge minus a 6px gap becomes the right limit for the name and
            // presence text.
            chipLeft = TeamsDraw.chipRight(g, TeamsText.t("preview"), right, y - 2, p.warning(), 1f) - 6;
            if (mouseX >= chipLeft && mouseX < right && mouseY >= y - 2 && mouseY < y + 10) {
                SlateTooltips.request(TeamsText.t("preview.desc"), null);
            }
        }

        // Left limit: just past the header title.
        int bannerX = headerTitleX() + field_22793.method_27525(Fonts.heading(method_25440())) + 16;

        if (team == null) {
            if (!TeamsView.available()) return;
            // With personal land, show how much is held; otherwise "No team".
            class_2561 head = TeamsView.personal() != null
                    ? TeamsText.t("solo.header", TeamsText.chunks(TeamsView.held()))
                    : TeamsText.shared("state.no_team");
            // Drawn only if it fits beside the title.
            if (chipLeft - SlateDraw.width(head) > bannerX) {
                TeamsDraw.textRight(g, head, chipLeft, y, p.textDim(), 1f);
            }
            return;
        }

        // Name + presence, both read from the roster the team already carries.
        class_2561 online = TeamsText.t("header.online",
                TeamsView.onlineCount(team), team.members.size());
        int onlineW = SlateDraw.width(online);
        // The name is truncated to the room left; below 24px it is not drawn.
        class_2561 name = Fonts.heading(team.name);
        // 30px leaves room for the dot, the gap and the banner flag left of the name; a negative
        // room clamps to 0.
        int nameW = Math.min(SlateDraw.width(name),
                Math.max(0, chipLeft - bannerX - onlineW - 30));
        // A name under 24px wide would show little beyond the ellipsis, so the whole
        // name-and-presence block is left out.
        if (nameW < 24) return;

        // Drawn right to left: presence ends at the chip, the name ends 14px before presence, the
        // flag sits 12px left of the name.
        int x = chipLeft - onlineW;
        TeamsDraw.text(g, online, x, y, p.textMuted(), 1f);
        int dotY = y + 2;
        // A 4x4 presence dot, 3px left of the online count.
        g.method_25294(x - 7, dotY + 0, x - 3, dotY + 4, p.success());

        x = x - 14 - nameW;
        g.method_51430(field_22793,
                SlateDraw.truncate(name, nameW),
                x, y, TeamsDraw.ink(team.color), t.isVanilla());
        BannerArt.flag(g, team.banner, x - 12, y - 3, 8, 1f);
        // Outlined, not filled: the panel is translucent, so a fill here painted a
        // dark box over whatever the background happened to hold.
        SlateDraw.outline(g, x - 13, y - 4, 10, 18,
                t.isVanilla() ? 0xFF000000 : p.borderStrong(), 0);
    }

}
