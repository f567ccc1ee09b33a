/*
 * Builds the land page of the teams screen: a claim table view with a rail of icon buttons, plus
 * the land rules in either a docked column or a sliding bottom sheet. build lays out all the
 * widgets for the given area and settles the wide or narrow form once. place then updates the live
 * geometry on every render, and that is what animates the sheet. When teams data is unavailable,
 * the page hosts a custom page instead and forwards render, tick, hide and state changes to it.
 * stateChanged rebuilds the page only when land or personal presence changes; otherwise it
 * restyles the table and refills the rules.
 */
package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSectionHeader;
import dev.galvimex.slate.teams.client.ui.TeamsHubScreen;
import dev.galvimex.slate.teams.client.ui.kit.LandRuleList;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.ClaimMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * The land page: the claim table with its button rail, and the land rules beside it.
 *
 * <p>Wide (with a land to list): the table takes the work area short a strip and the rules
 * sit in a docked column on the right. Narrow: the table takes the whole area and the rules
 * sit in a sheet that slides up from the bottom edge under their header.
 */
final class LandTablePage extends SidebarPage implements TeamsHubScreen.StatePage {
    /**
     * Pixel sizes of the rules header height, the docked rules column width and each rail button.
     */
    private static final int HEADER_H = 20;
    private static final int SIDE_W = 232;
    private static final int BUTTON = 16;

    /** The sheet's open state, remembered across openings. */
    private static boolean sheetOpen;

    private final OverhaulTeamsScreen screen;

    @Nullable private SidebarPage hosted;
    @Nullable private LandTableView view;
    @Nullable private SlateScrollPanel rules;
    @Nullable private SlateSectionHeader header;
    private final List<SlateIconButton> buttons = new ArrayList<>();
    /**
     * Sheet progress from 0 (closed) to 1 (open), eased with OUT_CUBIC; place reads it every
     * frame.
     */
    private final Anim sheet = new Anim(0F, 240, Ease.OUT_CUBIC);
    private boolean wide;
    /**
     * Land and personal presence at build time; stateChanged compares against these to tell
     * whether the layout is out of date.
     */
    private boolean builtWithLand;
    private boolean builtPersonal;
    private Rect area = new Rect(0, 0, 0, 0);

    LandTablePage(OverhaulTeamsScreen screen) {
        super("land", TeamsText.page("land"), Icon.MAP);
        this.screen = screen;
    }

    @Override
    public void build(SidebarScreen s, Rect area) {
        // Every widget reference is reset first, so place and stateChanged never touch widgets
        // from an earlier build.
        screen.headerInset(0);
        this.area = area;
        this.hosted = null;
        this.view = null;
        this.rules = null;
        this.header = null;
        this.buttons.clear();

        if (!TeamsView.available()) {
            hosted = screen.custom("land");
            if (hosted != null) hosted.build(s, area);
            return;
        }
        boolean land = TeamsView.land() != null;
        builtWithLand = land;
        builtPersonal = TeamsView.personal() != null;
        // The wide form needs land and at least 480 px; with 600 px the table gets 600 - 232 - 8 =
        // 360 and the rules column takes the last 232.
        wide = land && area.w() >= 480;
        int tableW = wide ? area.w() - SIDE_W - 8 : area.w();

        LandTable table = screen.table();
        table.dress(TeamsView.team());

        LandTableView v = (LandTableView) s.addPageWidget(
                new LandTableView(new Rect(area.x(), area.y(), tableW, area.h()), table,
                        OverhaulTeams.t("table.title")));
        this.view = v;
        buttons(s, v, table);

        // Without land there are no rules, so the table keeps the whole area.
        if (!land) {
            place();
            return;
        }
        class_2561 title = TeamsText.t(builtPersonal ? "land.rules.own" : "land.rules");
        if (wide) {
            header = (SlateSectionHeader) s.addPageWidget(new SlateSectionHeader(
                    area.right() - SIDE_W, area.y(), SIDE_W, title, 0, false, null));
            rules = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(
                    area.right() - SIDE_W, area.y() + HEADER_H, SIDE_W, area.h() - HEADER_H));
        } else {
            // The sheet snaps instead of animating, so a rebuild shows it in its remembered state
            // without sliding.
            sheet.snap(sheetOpen ? 1F : 0F);
            header = (SlateSectionHeader) s.addPageWidget(new SlateSectionHeader(
                    area.x(), area.bottom() - HEADER_H, area.w(), title,
                    LandRuleList.forLand().size(),
                    !sheetOpen, () -> {
                        sheetOpen = !sheetOpen;
                        sheet.set(sheetOpen ? 1F : 0F);
                    }));
            header.tip(TeamsText.t("land.rules.desc"));
            // The panel starts one pixel tall at the bottom edge; place sizes and shows it from
            // the sheet progress.
            rules = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(
                    area.x(), area.bottom(), area.w(), 1));
        }
        OverhaulTeamsScreen.rules(rules);
        place();
    }

    private void buttons(SidebarScreen s, LandTableView v, LandTable table) {
        // The rail runs down the table's right edge, 4 px in; each button takes 16 px plus a 1 px
        // gap, and groups are split by 3 more.
        int x = v.method_46426() + v.method_25368() - BUTTON - 4;
        int y = v.method_46427() + 4;
        y = button(s, v, x, y, Icon.PLUS, TeamsText.t("map.zoom_in"), () -> table.zoom(1));
        y = button(s, v, x, y, Icon.MINUS, TeamsText.t("map.zoom_out"), () -> table.zoom(-1));
        y = button(s, v, x, y, Icon.COMPASS, TeamsText.t("map.centre"), table::centre) + 3;
        y = button(s, v, x, y, Icon.UNDO, OverhaulTeams.t("table.turn_left"), () -> table.turn(-30F, 0F));
        y = button(s, v, x, y, Icon.REDO, OverhaulTeams.t("table.turn_right"), () -> table.turn(30F, 0F)) + 3;
        // The tool button's press handler needs the button itself, which exists only after button
        // returns, so the handler reads it through this one-slot array.
        final SlateIconButton[] tool = new SlateIconButton[1];
        y = button(s, v, x, y, Icon.SELECTION, TeamsText.t("map.tool.claim"), () -> {
            LandTableView.toggleTool();
            showTool(tool[0]);
        });
        tool[0] = buttons.get(buttons.size() - 1);
        showTool(tool[0]);
        // Pressing the help button does nothing; its tooltip carries the help lines.
        button(s, v, x, y, Icon.QUESTION, OverhaulTeams.t("table.help"), () -> {});
        buttons.get(buttons.size() - 1).tip(List.of(OverhaulTeams.t("table.help"),
                OverhaulTeams.t("table.help.drag").method_27692(class_124.field_1080),
                OverhaulTeams.t("table.help.right").method_27692(class_124.field_1080),
                OverhaulTeams.t("table.help.shift").method_27692(class_124.field_1080),
                OverhaulTeams.t("table.help.view").method_27692(class_124.field_1080),
                OverhaulTeams.t("table.help.keys").method_27692(class_124.field_1080)));
    }

    private int button(SidebarScreen s, LandTableView v, int x, int y, Icon icon,
                       class_2561 label, Runnable press) {
        SlateIconButton b = (SlateIconButton) s.addPageWidget(
                new SlateIconButton(x, y, BUTTON, icon, label, press)
                        .variant(SlateButton.Variant.SECONDARY).iconSize(8).tip(label));
        buttons.add(b);
        v.cover(b);
        return y + BUTTON + 1;
    }

    /** Shows the current drag tool, claim or keep-loaded, on its button. */
    private static void showTool(SlateIconButton button) {
        boolean load = LandTableView.tool() == ClaimMap.Tool.KEEP_LOADED;
        button.setIcon(load ? Icon.BOLT : Icon.SELECTION).toggled(load);
        button.tip(List.of(TeamsText.t(load ? "map.tool.load" : "map.tool.claim"),
                TeamsText.t(load ? "map.tool.load.desc" : "map.tool.claim.desc")
                        .method_27692(class_124.field_1080)));
    }

    /** Lays the live geometry: sheet slide in the narrow form, map edge, button clearances. */
    private void place() {
        LandTableView v = view;
        if (v == null) return;
        if (!wide && rules != null && header != null) {
            // The open height is the rules' content height capped at 62% of the area. With an area
            // 300 high the cap is 186, so 150 px of rules at progress 0.5 opens 75 px and lifts
            // the header and panel by 75.
            int full = Math.min(rules.contentHeight(), Math.round(area.h() * 0.62F));
            int open = Math.round(full * sheet.get());
            header.method_46419(area.bottom() - HEADER_H - open);
            rules.method_46419(area.bottom() - open);
            rules.method_53533(Math.max(1, open));
            // The panel stays hidden until more than 2 px are open, and the table shrinks to end
            // above the header but never below 40 px.
            rules.field_22764 = open > 2;
            v.method_53533(Math.max(40, area.h() - HEADER_H - open - 2));
        }
        // Hide buttons that no longer fit above the table's bottom edge.
        for (SlateIconButton b : buttons) {
            // A button fits only when its bottom is at least 2 px above the table's bottom, which
            // matters once the sheet shrinks the table.
            b.field_22764 = b.method_46427() + b.method_25364() <= v.method_46427() + v.method_25364() - 2;
        }
    }

    @Override
    public void stateChanged() {
        if (hosted != null) {
            OverhaulTeamsScreen.followCustom(hosted);
            return;
        }
        // A change in land or personal presence changes the layout and the rules title, so the
        // whole page is rebuilt; other changes only restyle.
        if (TeamsView.land() != null != builtWithLand
                || TeamsView.personal() != null != builtPersonal) {
            screen.refreshPage();
            return;
        }
        if (view != null) {
            screen.table().dress(TeamsView.team());
        }
        if (rules != null && TeamsView.land() != null) {
            OverhaulTeamsScreen.rules(rules);
        }
    }

    @Override
    public void render(SidebarScreen s, class_332 g, Rect area, int mouseX, int mouseY,
                       float partialTick) {
        if (hosted != null) hosted.render(s, g, area, mouseX, mouseY, partialTick);
        // Runs every frame so the sheet animation and button visibility follow the current
        // progress.
        place();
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
