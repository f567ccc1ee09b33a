package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.teams.client.ui.TeamsHubScreen;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/** The teams hub in the overhaul layout.
 *
 * <p>Adds the camp pages (Team Camp, Members, Land Table) and the customisable pages (Allies,
 * Waypoints, Browse, Settings), and owns the camp scene, roster and land table they share. */
public final class OverhaulTeamsScreen extends TeamsHubScreen {

    @Nullable
    private CampScene camp;
    @Nullable
    private LandTable table;
    private final CampRoster roster = new CampRoster();

    public OverhaulTeamsScreen(@Nullable class_437 parent) {
        super(parent);
    }

    protected boolean overhaulNav() {
        return true;
    }

    @Override
    protected void definePages(List<SidebarPage> pages) {
        // Team Camp, Members, Land, then the customisable pages.
        pages.add(new TeamCampPage(this));
        pages.add(new MembersCampPage(this));
        pages.add(new LandTablePage(this));
        for (String id : List.of("allies", "waypoints", "browse", "settings")) {
            pages.add(customPage(id));
        }
    }

    CampScene camp() {
        // Rebuilt lazily whenever its stage has been closed, so a page never draws into a closed
        // scene.
        if (camp == null || camp.stage.isClosed()) {
            camp = new CampScene(this);
        }
        return camp;
    }

    /** Selection and paging shared by the camp pages. */
    CampRoster roster() {
        return roster;
    }

    LandTable table() {
        if (table == null || table.stage.isClosed()) {
            table = new LandTable(this);
        }
        return table;
    }

    static void rules(SlateScrollPanel panel) {
        landRules(panel);
    }

    @Nullable
    SidebarPage custom(String id) {
        return customPage(id);
    }

    static void followCustom(@Nullable SidebarPage page) {
        follow(page);
    }

    /** Width reserved at the header's right edge by the current page; zero by default. */
    private int headerInset;

    /** Reserves this much of the header's right edge. */
    void headerInset(int px) {
        // Negative values are clamped to zero so the header can never grow past its base right
        // edge.
        headerInset = Math.max(0, px);
    }

    @Override
    protected int headerRight() {
        return super.headerRight() - headerInset;
    }

    @Override
    public void showPage(int index) {
        // The inset belongs to the page that set it; switching pages clears it.
        if (index != currentIndex()) {
            headerInset = 0;
        }
        super.showPage(index);
    }

    @Override
    public void method_25432() {
        super.method_25432();
        if (camp != null) {
            camp.close();
            camp = null;
        }
        if (table != null) {
            table.close();
            table = null;
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25420(g, mouseX, mouseY, partialTick);
        if (!Theme.current().isVanilla() && !MenuBackdrop.worldBehind()) {
            // Non-vanilla themes without the world behind get a dark gradient with a vignette
            // below the header.
            SlateDraw.vgradient(g, 0, 32, field_22789,
                    field_22790 - 32, -16053233,
                    -15067114);
            SlateDraw.vignette(g, 0, 32, field_22789,
                    field_22790 - 32, 0.4F);
        }
    }
}
