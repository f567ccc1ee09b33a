package dev.galvimex.slate.teams.client.vanilla;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.TeamsClient;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.hud.TeamsHud;
import dev.galvimex.slate.teams.client.ui.TeamsUi;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.ClaimMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_525;
import net.minecraft.class_8030;
import net.minecraft.class_8087;
import net.minecraft.class_8088;
import net.minecraft.class_8089;

import org.jetbrains.annotations.Nullable;

/**
 * The teams screen in vanilla substance: vanilla's own menu tabs ({@link class_8088}) on top and a row of
 * classic buttons at the bottom — each tab provides its own panel and its own footer buttons, with Done
 * always added last.
 */
public final class VanillaTeamsScreen extends class_437 {
    /** Height of the gap the button row lives in, bottom of the ground. */
    static final int FOOTER_H = 34;
    /** The taller footer used when any tab's buttons need a second row. */
    private static final int TALL_FOOTER_H = 58;
    /** Vanilla's strip-menu seam: a 2px shadow line above the button row. */
    private static final int SEAM = 2;
    /** The last active tab: shared state, like vanilla page state. */
    private static int lastTab;

    /** Baseline 34 for a one-row footer; grows to {@link #TALL_FOOTER_H} when a footer doesn't fit one row. */
    private int footH = FOOTER_H;

    @Nullable
    private final class_437 parent;
    private final TeamsView.Pretend pretend;
    private final TeamFlows flows;
    /** A dialog to open on the first tick. */
    @Nullable
    private Consumer<TeamFlows> pendingDialog;
    /** Where we start on (re)build — {@link #lastTab}, or the requested page's tab. */
    private int startTab;

    private final List<TeamsTab> tabs = new ArrayList<>();
    @Nullable
    private class_8088 tabManager;
    @Nullable
    private class_8089 bar;
    @Nullable
    private class_4185 done;

    /** State changes mark the screen dirty; the next tick refreshes or rebuilds. */
    private final Runnable changed = () -> dirty = true;
    private final Consumer<String> claimsChanged = dimension -> dirty = true;
    private boolean listening;
    private boolean dirty;
    private boolean hadTeam;
    private boolean wasAvailable;

    public VanillaTeamsScreen(@Nullable class_437 parent) {
        super(TeamsText.shared("title"));
        this.parent = parent;
        // Read once at construction and kept, so a re-init applies the same pretend view again.
        this.pretend = TeamsView.takePending();
        this.pendingDialog = TeamsUi.takePendingDialog();
        String page = TeamsClient.takePendingPage();
        // An unknown page id gives indexOf -1, which becomes the first tab.
        this.startTab = page == null ? lastTab : Math.max(0, TeamsClient.PAGES.indexOf(page));
        this.flows = new TeamFlows(new VanillaTeamDialogs(this));
        TeamsView.apply(pretend);
    }

    TeamFlows flows() {
        return flows;
    }

    @Override
    protected void method_25426() {
        // Reapplied on every init, because closing resets it to NOTHING.
        TeamsView.apply(pretend);
        hadTeam = TeamsView.hasTeam();
        wasAvailable = TeamsView.available();
        tabs.clear();
        tabs.add(new TeamTab(this));
        tabs.add(new MembersTab(this));
        tabs.add(new LandTab(this));
        tabs.add(new AlliesTab(this));
        tabs.add(new WaypointsTab(this));
        tabs.add(new BrowseTab(this));
        tabs.add(new SettingsTab(this));
        for (TeamsTab tab : tabs) tab.rebuild();  // built up front so every footer can be measured

        // The whole screen shares one footer height: if any tab's buttons plus Done don't fit one row,
        // every tab gets the taller two-row footer.
        footH = FOOTER_H;
        for (TeamsTab tab : tabs) {
            // Done is 72 wide plus a 4 px gap against a room of width - 12: footer buttons of 200
            // px on a 280 px screen need 276 against 268, so every tab gets the tall footer.
            if (footWidth(tab.foot) + 72 + 4 > field_22789 - 12) footH = TALL_FOOTER_H;
        }

        tabManager = new class_8088(child -> method_37063((class_339) child), this::method_37066);
        bar = class_8089.method_48623(tabManager, field_22789)
                .method_48631(tabs.toArray(new class_8087[0]))
                .method_48627();
        method_37063(bar);

        // 72 wide, matching the 72 reserved for Done in the footer test above.
        done = method_37063(class_4185.method_46430(class_5244.field_24334, b -> method_25419())
                .method_46437(72, 20).method_46431());

        // Clamped because startTab can come from a stale lastTab or a page index.
        bar.method_48987(class_3532.method_15340(startTab, 0, tabs.size() - 1), false);
        // Re-init must not register the listeners twice; method_25432 removes them and clears the
        // flag.
        if (!listening) {
            listening = true;
            TeamsState.CHANGED.register(changed);
            TeamsState.CLAIMS_CHANGED.register(claimsChanged);
        }
        arrange();
    }

    @Override
    protected void method_48640() {
        if (!listening) {
            method_41843(); // not built yet: rebuild instead of arranging
            return;
        }
        arrange();
    }

    private void arrange() {
        if (bar == null || tabManager == null) return;
        bar.method_48618(field_22789);
        bar.method_49613();
        widenTabs(bar);
        int top = bar.method_48202().method_49619();
        // The tab area runs from the bottom of the tab row down to the ground's bottom.
        tabManager.method_48616(new class_8030(0, top, field_22789, groundBottom() - top));
    }

    private int groundBottom() {
        // With a height of 240 and a one-row footer this is 240 - 34 - 2 = 204.
        return field_22790 - footH - SEAM;
    }

    private static int footWidth(List<class_339> row) {
        // Starting at -4 gives n buttons n - 1 gaps: three 60 px buttons make 188, and an empty
        // row gives 0.
        int total = -4;
        for (class_339 w : row) total += w.method_25368() + 4;
        return Math.max(0, total);
    }

    /**
     * Gives every tab button one even width — wide enough for the longest label, capped at
     * ({@code width} - 28) / tabs — and recentres the row. Buttons are never made narrower.
     */
    private void widenTabs(class_8089 bar) {
        List<class_339> buttons = new ArrayList<>();
        for (class_364 child : bar.method_25396()) {
            if (child instanceof class_339 w) buttons.add(w);
        }
        if (buttons.isEmpty()) return;
        int longest = 0;
        for (class_339 b : buttons) {
            longest = Math.max(longest, Math.max(field_22793.method_27525(b.method_25369()),
                    SlateDraw.width(b.method_25369())));
        }
        int given = buttons.get(0).method_25368();
        // The label width plus 18, but no wider than an even share of width - 28: with longest 60,
        // width 400 and 7 tabs this is min(78, 53).
        int each = class_3532.method_28139(Math.min(longest + 18, (field_22789 - 28) / buttons.size()), 2);
        // Compared against the first button only, and only ever widened.
        if (each <= given) return;
        int x = class_3532.method_28139((field_22789 - each * buttons.size()) / 2, 2);
        for (class_339 b : buttons) {
            b.method_25358(each);
            b.method_46421(x);
            x += each;
        }
    }

    /** Place the active tab's buttons plus Done in the button row, centred; the tall footer wraps onto two. */
    void placeFoot(List<class_339> foot) {
        if (done == null) return;
        List<class_339> all = new ArrayList<>(foot);
        all.add(done);
        int gap = 4;
        int room = field_22789 - 12;
        // Only the tall footer has room for a second row.
        int rows = footH > FOOTER_H ? 2 : 1;
        List<List<class_339>> lines = new ArrayList<>();
        List<class_339> line = new ArrayList<>();
        int used = -gap;
        for (class_339 w : all) {
            // Wraps only when the line already holds a button and more rows remain, so a one-row
            // footer keeps everything on one line and squeezes it below.
            if (!line.isEmpty() && used + gap + w.method_25368() > room && lines.size() < rows - 1) {
                lines.add(line);
                line = new ArrayList<>();
                used = -gap;
            }
            line.add(w);
            used += gap + w.method_25368();
        }
        lines.add(line);
        // Centres the rows in the footer, 1 px low: two rows take 44 of 58, so y starts 8 px below
        // the footer top; one row of 20 in 34 also starts 8 px down.
        int y = field_22790 - footH + (footH - (lines.size() * 20 + (lines.size() - 1) * gap)) / 2 + 1;
        for (List<class_339> row : lines) {
            // Squeeze an over-full line's buttons to fit the page rather than running off the edges.
            if (footWidth(row) > room) {
                // Shares the room evenly but never below 40 px, so many buttons can still
                // overflow; a button is only ever narrowed.
                int each = Math.max(40, (room - gap * (row.size() - 1)) / row.size());
                for (class_339 w : row) w.method_25358(Math.min(w.method_25368(), each));
            }
            int x = (field_22789 - footWidth(row)) / 2;
            for (class_339 w : row) {
                w.method_46421(x);
                w.method_46419(y);
                x += w.method_25368() + gap;
            }
            y += 20 + gap;
        }
    }

    @Nullable
    private TeamsTab current() {
        class_8087 tab = tabManager == null ? null : tabManager.method_48614();
        return tab instanceof TeamsTab t ? t : null;
    }

    /** Re-init the screen, restoring the current tab. */
    void remake() {
        TeamsTab tab = current();
        // Kept so the re-init comes back on the same tab.
        if (tab != null) startTab = tabs.indexOf(tab);
        method_41843();
    }

    /** Switch to the tab for the page id. */
    void go(String page) {
        int i = TeamsClient.PAGES.indexOf(page);
        // Page ids index straight into tabs, so TeamsClient.PAGES must follow the tab order built
        // in init.
        if (bar != null && i >= 0 && i < tabs.size()) bar.method_48987(i, true);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        TeamsTab tab = current();
        // lastTab is static, so a newly opened screen starts on the tab last viewed.
        if (tab != null) lastTab = Math.max(0, tabs.indexOf(tab));
        // A pending dialog opens on the first tick.
        if (pendingDialog != null) {
            // Cleared before opening so it runs once; the rest of this tick is skipped.
            Consumer<TeamFlows> open = pendingDialog;
            pendingDialog = null;
            open.accept(flows);
            return;
        }
        if (dirty) {
            dirty = false;
            // Gaining or losing a team, or a change in availability, rebuilds all tabs; any other
            // change only refreshes the active tab.
            boolean structural = TeamsView.hasTeam() != hadTeam || TeamsView.available() != wasAvailable;
            if (structural) remake();
            else if (tab != null) tab.refresh();
        }
        // Read again because remake() may have replaced the tabs.
        tab = current();
        if (tab != null) tab.tick();
    }

    @Override
    public void method_25432() {
        super.method_25432();
        if (listening) {
            listening = false;
            TeamsState.CHANGED.unregister(changed);
            TeamsState.CLAIMS_CHANGED.unregister(claimsChanged);
        }
        TeamsTab tab = current();
        if (tab != null) startTab = tabs.indexOf(tab);
        // Drops the pretend view so it doesn't outlive the screen.
        TeamsView.apply(TeamsView.Pretend.NOTHING);
        // If the claim map was used just before closing, show the claim borders in-world.
        if (System.currentTimeMillis() - ClaimMap.lastUsedMs() < 1500) TeamsHud.showClaimBorders();
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (bar != null && bar.method_48988(keyCode)) {
            return true; // vanilla tab navigation
        }
        if (super.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Enter (main or keypad) goes to the Settings tab.
        return (keyCode == 257 || keyCode == 335) && current() instanceof SettingsTab settings && settings.enter();
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25394(g, mouseX, mouseY, partialTick);
        int line = field_22790 - footH;
        if (Theme.current().isVanilla()) {
            // The vanilla footer separator above the button row.
            RenderSystem.enableBlend();
            g.method_25290(field_22787.field_1687 == null ? class_437.field_49896 : class_437.field_49898,
                    0, line - SEAM, 0, 0, field_22789, SEAM, 32, 2);
            RenderSystem.disableBlend();
        } else {
            // Other themes get a 1 px border line instead of the 2 px seam.
            g.method_25294(0, line - 1, field_22789, line, Theme.current().palette().border());
        }
        TeamsTab tab = current();
        if (tab != null) tab.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25420(g, mouseX, mouseY, partialTick);
        // The ground band runs from under the tab row to the footer seam.
        int top = bar == null ? 24 : bar.method_48202().method_49619();
        // Stops at the separator: 2 px above the footer for the vanilla theme, 1 px otherwise,
        // matching what render draws.
        int bottom = field_22790 - footH - (Theme.current().isVanilla() ? SEAM : 1);
        Ground.band(g, 0, top, field_22789, bottom - top);
    }

    @Override
    protected void method_57735(class_332 g) {
        // The tab row's background (vanilla theme only), then the menu blur below it.
        int top = bar == null ? 24 : bar.method_48202().method_49619();
        if (Theme.current().isVanilla()) {
            g.method_25290(class_525.field_49902, 0, 0, 0, 0, field_22789, top, 16, 16);
        }
        method_57736(g, 0, top, field_22789, this.field_22790);
    }
}
