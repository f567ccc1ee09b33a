/*
 * Shows the claim map together with an editable list of the current land's rules. buildPage picks
 * a layout once per build: if there is land and the area is at least 480 wide, the rules sit in a
 * fixed right column; otherwise they go in a bottom sheet whose height render recomputes every
 * frame through place. Each rule row pairs a label with a segmented picker, toggle or dropdown,
 * and changes go to TeamFlows.setLandRule with a callback that refills the rows. stateChanged
 * rebuilds the whole page only when land or personal status changes; other changes just refill the
 * rows.
 */
package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSectionHeader;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.teams.client.ui.kit.LandRuleList;
import dev.galvimex.slate.teams.client.ui.kit.PaintedCard;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.ClaimMap;
import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.LandRules;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * The Land hub page: the live {@linkplain ClaimMap claim map} and the claim's rules.
 *
 * <p>On a wide window the rule list docks as a right-hand column; on a narrow one it rides a collapsible bottom sheet
 * below the map instead, so the map keeps the full width. Each rule is a row carrying its control - a segmented
 * access picker, a switch, a rank dropdown - and shows a lock with an explanation when it can't be changed.
 */
final class LandPage extends TeamsPage {
    /**
     * Height of the rules section header; in the docked column the rule panel starts this far
     * below the top, and in the sheet the header sits this far above the sheet's top edge.
     */
    private static final int HEADER_H = 20;
    /** The docked rule column's width: wide enough for a rule name beside its control. */
    private static final int SIDE_W = 232;
    /**
     * Rows are stacked with a 2-pixel gap, so each row moves the next one down by 26.
     */
    private static final int ROW_H = 24;

    /** The bottom sheet's open state - survives re-selecting the page. */
    private static boolean sheetOpen;

    /**
     * Sheet openness eased between 0 (closed) and 1 (open); place multiplies the sheet's full
     * height by the current value.
     */
    private final Anim sheet = new Anim(0F, 240, Ease.OUT_CUBIC);
    private @Nullable ClaimMap map;
    private @Nullable SlateScrollPanel rules;
    private @Nullable SlateSectionHeader header;
    private boolean wide;

    /**
     * What the page was built with, so stateChanged can tell a layout change from a plain rule
     * update.
     */
    private boolean builtWithLand, builtPersonal;
    /**
     * Kept from the last build because place lays out the sheet again on every frame.
     */
    private Rect area = new Rect(0, 0, 0, 0);

    LandPage(final TeamsHubScreen hub) {
        super(hub, "land", Icon.MAP);
    }

    @Override
    protected void buildPage(final SidebarScreen s, final Rect area) {
        this.area = area;
        // Cleared first so that a page built without land has no rule panel, which makes place
        // return early and stateChanged skip the refill.
        rules = null;
        header = null;
        final boolean land = TeamsView.land() != null;
        builtWithLand = land;
        builtPersonal = TeamsView.personal() != null;
        // The docked layout needs land, because without land no rules are built. Example: with
        // land and area.w 600, the map gets 600 - 232 - 8 = 360 and the column takes the rest.
        wide = land && area.w() >= 480;

        final int mapW = wide ? area.w() - SIDE_W - 8 : area.w();
        map = s.addPageWidget(new ClaimMap(area.x(), area.y(), mapW, area.h()));
        // Without land the page is only the full-size map.
        if (!land) return;

        final class_2561 title = TeamsText.t(builtPersonal ? "land.rules.own" : "land.rules");
        if (wide) {
            header = s.addPageWidget(new SlateSectionHeader(area.right() - SIDE_W, area.y(), SIDE_W, title, 0,
                    false, null));
            rules = s.addPageWidget(new SlateScrollPanel(area.right() - SIDE_W, area.y() + HEADER_H, SIDE_W,
                    area.h() - HEADER_H));
        } else {
            // Jumps straight to the remembered state so a rebuild does not replay the open or
            // close animation; the toggle below moves the target, and place follows it.
            sheet.snap(sheetOpen ? 1F : 0F);
            header = s.addPageWidget(new SlateSectionHeader(area.x(), area.bottom() - HEADER_H, area.w(), title,
                    LandRuleList.forLand().size(), !sheetOpen, () -> {
                        sheetOpen = !sheetOpen;
                        sheet.set(sheetOpen ? 1F : 0F);
                    }));
            header.tip(TeamsText.t("land.rules.desc"));
            // Starts one pixel tall at the bottom edge; place sets the real height immediately
            // after filling.
            rules = s.addPageWidget(new SlateScrollPanel(area.x(), area.bottom(), area.w(), 1));
        }
        fillRules(rules);
        // Run here as well as in render so the first frame already has the correct sheet layout.
        place();
    }

    @Override
    void stateChanged() {
        // Each test compares whether a value is present now with what it was at build time. A
        // change in either can swap layouts or titles, so the page is rebuilt through super.
        if (TeamsView.land() != null != builtWithLand
                || TeamsView.personal() != null != builtPersonal) {
            super.stateChanged();
            return;
        }
        if (rules != null) refillRules(rules);
    }

    /** Shapes the sheet for this frame's animation - the map gives the rule list whatever it leaves. */
    private void place() {
        if (map == null || wide || rules == null || header == null) return;
        // The open sheet is as tall as its content but no more than 62% of the area. Example:
        // area.h 300 and content 400 give min(400, 186) = 186; halfway through the animation, open
        // = 93.
        final int full = Math.min(rules.contentHeight(),
                Math.round(area.h() * 0.62F));
        final int open = Math.round(full * sheet.get());
        header.method_46419(area.bottom() - HEADER_H - open);
        rules.method_46419(area.bottom() - open);
        // Minimum values keep the sheet at least 1 pixel and the map at least 40 pixels. Example:
        // area.h 300 with open 186 leaves the map 300 - 20 - 186 - 2 = 92.
        rules.method_53533(Math.max(1, open));
        rules.field_22764 = open > 2;
        map.method_53533(Math.max(40, area.h() - HEADER_H - open - 2));
    }

    @Override
    public void render(final SidebarScreen s, final class_332 g, final Rect area,
                       final int mouseX, final int mouseY, final float partialTick) {
        // Layout is redone on each render so the sheet follows the animation.
        place();
    }

    /** Fills {@code rules} with the rule rows of the local land (plus the solo-land section when it's solo). */
    static void fillRules(final SlateScrollPanel rules) {
        final TeamData t = TeamsView.land();
        if (t == null) return;
        final int w = rules.innerWidth();
        int y = 2;
        for (final LandRuleList.Rule rule : LandRuleList.forLand()) {
            rules.add(row(rule, t.land, w, rules), 0, y);
            y += ROW_H + 2;
        }
        if (t.solo) {
            y = ownLand(rules, w, y);
        }
        rules.setContentHeight(y);
    }

    /** The solo land's section: a note, and the buttons to found a team or give the land up. */
    private static int ownLand(final SlateScrollPanel rules, final int w, final int top) {
        // section adds the heading and returns the y below it, where the note starts.
        int y = section(rules, top + 4, w, TeamsText.t("solo.section"));
        final SlateLabel words = new SlateLabel(0, 0, w - 4, TeamsText.t("solo.land_note"))
                .style(SlateLabel.Style.MUTED).wrap(true);
        rules.add(words, 2, y);
        y += words.method_25364() + 6;
        // Looked up once when building; if the open screen is not the hub, flows is null and the
        // give-up button does nothing.
        final TeamFlows flows = class_310.method_1551().field_1755 instanceof TeamsHubScreen hub ? hub.flows() : null;
        // Two buttons share the width with a 6-pixel gap, and give-up takes what is left so odd
        // widths lose no pixel. Example: w 232 gives both buttons 113, with give-up starting at
        // 119.
        final int bw = (w - 6) / 2;
        // Checks the current screen again at click time, because the screen may have changed since
        // the row was built.
        final SlateButton found = new SlateButton(0, 0, bw, TeamsText.t("solo.create"),
                () -> { if (class_310.method_1551().field_1755 instanceof TeamsHubScreen current) current.go("overview"); })
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.PLUS);
        found.tip(TeamsText.t("solo.create.desc"));
        rules.add(found, 0, y);
        final SlateButton giveUp = new SlateButton(0, 0, w - bw - 6, TeamsText.t("action.give_up"),
                () -> { if (flows != null) flows.giveUpLand(); })
                .variant(SlateButton.Variant.DANGER).icon(Icon.TRASH);
        giveUp.tip(TeamsText.t("solo.give_up.desc"));
        rules.add(giveUp, bw + 6, y);
        return y + ROW_H;
    }

    /** Rebuilds the rule rows so the locks and controls reflect the current rules and membership. */
    static void refillRules(final SlateScrollPanel rules) {
        // Passes the rebuild to refill with fillRules as the content step, so the rows are
        // recreated from the current model.
        refill(rules, () -> fillRules(rules));
    }

    private static PaintedCard row(final LandRuleList.Rule rule, final LandRules land, final int w,
                                   final SlateScrollPanel rules) {
        // Null means the rule is editable; otherwise this is the reason shown in the tooltip.
        final class_2561 why = rule.whyLocked();
        final class_339 control = control(rule, land, w, rules);
        control.field_22763 = why == null; // locked rules show a lock that explains; the control is disabled
        final int controlW = control.method_25368();
        final PaintedCard card = new PaintedCard(w, ROW_H, (g, f) -> {
            final Theme th = Theme.current();
            final Palette p = th.palette();
            int room = f.w() - controlW - 16; // text claims only what the control doesn't, so they never meet
            int tx = f.x() + 6;
            if (why != null) {
                // The lock takes 11 pixels, which moves the label right and takes the same amount
                // from its room.
                Icons.draw(g, Icon.LOCK, tx, f.y() + 8, 8, Colors.scaleAlpha(p.textDim(), f.alpha()));
                tx += 11;
                room -= 11;
            }
            TeamsDraw.textFit(g, rule.label(), tx, f.y() + 8, room,
                    why != null ? p.textMuted() : (th.isVanilla() ? 0xFFFFFFFF : p.text()), f.alpha());
            final List<class_2561> tip = new ArrayList<>();
            tip.add(rule.description());
            if (why != null) {
                // The lock reason goes under the description, coloured gray.
                tip.add(why.method_27661().method_27692(class_124.field_1080));
            }
            // The tooltip region stops short of the control, so hovering the control does not show
            // the row's tooltip.
            f.tip(0, 0, f.w() - controlW - 8, f.h(), tip);
        }).flat().narrate(rule.label());
        // Right-aligned 4 pixels from the row edge and centred vertically.
        card.add(control, w - controlW - 4, (ROW_H - control.method_25364()) / 2);
        return card;
    }

    private static class_339 control(final LandRuleList.Rule rule, final LandRules land, final int w,
                                     final SlateScrollPanel rules) {
        // Given to every setLandRule call so the rows can be rebuilt from the current rules.
        final Runnable revert = () -> refillRules(rules);
        return switch (rule.kind()) {
            case ACCESS -> {
                final boolean own = TeamsView.personal() != null;
                // Personal land does not offer ALLIES, so a stored ALLIES value shows as MEMBERS,
                // and the choices come from OWN_ACCESS instead of every Access value.
                final Access now = own && rule.access(land) == Access.ALLIES ? Access.MEMBERS : rule.access(land);
                final Function<Access, class_2561> label =
                        own ? LandRuleList::ownAccessShort : TeamsText::accessShort;
                final Function<Access, class_2561> tip =
                        own ? LandRuleList::ownAccess : TeamsText::access;
                // Width is half the row less 6, kept between 120 and 132; a 232-wide row gives
                // 110, which becomes 120.
                yield new SlateSegmented<Access>(0, 0, Math.min(132, Math.max(120, w / 2 - 6)),
                        own ? LandRuleList.OWN_ACCESS : List.of(Access.values()),
                        now, label, v -> TeamFlows.setLandRule(rule.field(), v.name(), revert))
                        .optionTip(tip);
            }
            // The value is sent as the text "true" or "false".
            case SWITCH -> new SlateToggle(0, 0, 22, class_2561.method_43473(),
                    rule.on(land), v -> TeamFlows.setLandRule(rule.field(), String.valueOf(v), revert));
            // Width is half the row less 20, kept between 84 and 104; a 232-wide row gives 96.
            case RANK -> new SlateDropdown<>(0, 0, Math.min(104, Math.max(84, w / 2 - 20)),
                    LandRuleList.CLAIM_RANKS, land.claimRank, TeamsText::rank,
                    v -> TeamFlows.setLandRule(rule.field(), v.name(), revert));
        };
    }
}
