/*
 * Builds the land page of the vanilla-styled teams screen: a claim map and, when land data exists,
 * a scrolling list with one cycling button per land rule. build() adds the map first and the rule
 * list only when TeamsView.land() returns data, and records whether that land was solo. refresh()
 * either refills the existing rules in place or falls back to the superclass when land appeared,
 * vanished or changed between solo and team. layout() splits the area between map and rules. Each
 * rule button sends its change through TeamFlows.setLandRule, with a revert that refills the list
 * from the current land data.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.teams.client.ui.kit.LandRuleList;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.ClaimMap;
import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.LandRules;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_5676;
import net.minecraft.class_6379;
import net.minecraft.class_7919;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/**
 * Land, as vanilla would lay it out: the claim map on the left, the land rules on the right.
 */
final class LandTab extends TeamsTab {
    /**
     * Widest the rule column may get; layout also caps it at two fifths of the area width, so a
     * 300-wide area gives the rules 120 rather than 176.
     */
    private static final int RULES_W = 176;

    /**
     * Set by every build, so layout only skips its work before the first build.
     */
    @Nullable
    private ClaimMap map;
    /**
     * Null whenever build found no land; refresh and layout both read that as "no land".
     */
    @Nullable
    private RuleList rules;

    //  Whether the rule list was built for solo land rather than a team's.
    private boolean builtPersonal;

    LandTab(VanillaTeamsScreen screen) {
        super(screen, "land");
    }

    /**
     * The page opens without a team too, because build handles both solo land and the case of no
     * land at all.
     */
    @Override
    protected boolean needsTeam() {
        return false;
    }

    @Override
    protected void build() {
        // The map is added even with no land, so layout always has something to place.
        map = add(new ClaimMap(0, 0, 100, 100));
        TeamData t = TeamsView.land();
        // Set before the null check so refresh can compare against it; with no land it stays
        // false.
        builtPersonal = t != null && t.solo;
        if (t == null) {
            return;
        }
        rules = add(new RuleList(mc));
        rules.fill(t.land);

        //  Solo land gets buttons to found a team or to give the land up.
        if (t.solo) {
            // Founding a team only switches the screen to the overview page.
            class_4185 found = footButton(TeamsText.t("solo.create"), () -> screen.go("overview"));
            found.method_47400(class_7919.method_47407(TeamsText.t("solo.create.desc")));
            class_4185 giveUp = footButton(TeamsText.t("action.give_up"), () -> flows().giveUpLand());
            giveUp.method_47400(class_7919.method_47407(TeamsText.t("solo.give_up.desc")));
        }
    }

    @Override
    void refresh() {
        TeamData t = TeamsView.land();
        //  Same kind of land: refill the rules. Otherwise the page is rebuilt, unless there is still no land.
        if (rules != null && t != null && t.solo == builtPersonal) {
            rules.fill(t.land);
        } else if (rules != null || t != null) {
            super.refresh();
        }
    }

    @Override
    protected void layout(class_8030 area) {
        if (map == null) {
            return;
        }
        // Without a rule list the map takes the whole width.
        int rulesW = rules == null ? 0 : Math.min(RULES_W, area.comp_1196() * 2 / 5);
        map.method_46421(area.method_49620() + 8);
        map.method_46419(area.method_49618() + 6);
        // The map is inset 8 on each side and gives up the rule column plus a 6 gap. For an area
        // 400 wide, rulesW = min(176, 160) = 160 and the map is 400 - 16 - 166 = 218 wide.
        map.method_25358(area.comp_1196() - 16 - (rulesW == 0 ? 0 : rulesW + 6));
        map.method_53533(area.comp_1197() - 12);
        if (rules != null) {
            // The rules are right-aligned 8 in from the area's right edge and share the map's top
            // and height, so in the example above they start 168 left of that edge.
            rules.place(area.method_49621() - 8 - rulesW, area.method_49618() + 6, rulesW, area.comp_1197() - 12);
        }
    }

    /**
     * The land's rules, one cycling button per line.
     */
    private static final class RuleList extends class_4265<RuleList.Entry> {
        /**
         * Width of every rule button; the list also reports it as its row width.
         */
        private int rowWidth = 160;

        RuleList(class_310 mc) {
            // The row height of 24 leaves a 4-pixel gap under each 20-high button; place() sets
            // the bounds again.
            super(mc, 100, 100, 0, 24);
        }

        void place(int x, int y, int width, int height) {
            method_46421(x);
            method_46419(y);
            method_25358(width);
            method_53533(height);
            // Buttons are 14 narrower than the list, with a floor of 60, so a 160-wide list gets
            // 146-wide buttons. Existing buttons are resized here because they were built at the
            // old width.
            rowWidth = Math.max(60, width - 14);
            for (Entry e : method_25396()) {
                e.button.method_25358(rowWidth);
            }
            method_60322();
        }

        void fill(LandRules land) {
            // The scroll offset is read before clearing and restored after refilling, so changing
            // a rule does not throw the list back to the top. Every rule from
            // LandRuleList.forLand() gets a fresh button built from the given land.
            double at = method_25341();
            method_25339();
            for (LandRuleList.Rule rule : LandRuleList.forLand()) {
                method_25321(new Entry(button(rule, land)));
            }
            method_25307(at);
            method_60322();
        }

        private class_339 button(LandRuleList.Rule rule, LandRules land) {
            //  Refills the list from the current land data, so a refused change is shown undone.
            Runnable revert = () -> {
                TeamData t = TeamsView.land();
                if (t != null) {
                    fill(t.land);
                }
            };
            // Each kind builds a cycling button whose callback sends the rule's field and the
            // chosen value as text.
            class_339 b = switch (rule.kind()) {
                case ACCESS -> {
                    //  Personal land uses its own access choices; an ALLIES setting shows as MEMBERS there.
                    boolean own = TeamsView.personal() != null;
                    // For example, personal land with ALLIES stored starts on MEMBERS and cycles
                    // only through LandRuleList.OWN_ACCESS, while team land cycles through every
                    // Access value.
                    Access now = own && rule.access(land) == Access.ALLIES
                            ? Access.MEMBERS : rule.access(land);
                    yield class_5676.method_32606(own ? LandRuleList::ownAccess : TeamsText::access)
                            .method_32620(own ? LandRuleList.OWN_ACCESS : List.of(Access.values()))
                            .method_32619(now)
                            .method_32617(0, 0, rowWidth, 20, rule.label(),
                                    (source, value) -> TeamFlows.setLandRule(
                                            rule.field(), ((Access) value).name(), revert));
                }
                // A switch sends "true" or "false".
                case SWITCH -> class_5676.method_32613(rule.on(land))
                        .method_32617(0, 0, rowWidth, 20, rule.label(),
                                (source, value) -> TeamFlows.setLandRule(
                                        rule.field(), String.valueOf((Boolean) value), revert));
                // The rank choice is limited to CLAIM_RANKS and starts on land.claimRank, not on a
                // value read through the rule.
                case RANK -> class_5676.method_32606(TeamsText::rank)
                        .method_32620(LandRuleList.CLAIM_RANKS)
                        .method_32619(land.claimRank)
                        .method_32617(0, 0, rowWidth, 20, rule.label(),
                                (source, value) -> TeamFlows.setLandRule(
                                        rule.field(), ((Rank) value).name(), revert));
            };
            // A rule with a lock reason is still shown but made inactive, and its tooltip adds the
            // reason on a new line under the description.
            class_2561 why = rule.whyLocked();
            b.field_22763 = why == null;
            b.method_47400(class_7919.method_47407(why == null ? rule.description()
                    : class_2561.method_43473().method_10852(rule.description())
                    .method_27693("\n").method_10852(why)));
            return b;
        }

        public int method_25322() {
            return rowWidth;
        }

        /**
         * The scrollbar sits 6 in from the list's right edge.
         */
        protected int method_25329() {
            return method_46426() + method_25368() - 6;
        }

        /**
         * Left empty, like the next override, so the rule list paints nothing of its own behind
         * the buttons.
         */
        protected void method_57715(class_332 g) {
        }

        protected void method_57713(class_332 g) {
        }

        @Override
        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * Wraps one button. Rendering moves the button to the row's top-left on every frame,
         * because the list decides where each row lands as it scrolls.
         */
        static final class Entry extends class_4265.class_4266<Entry> {
            final class_339 button;

            Entry(class_339 button) {
                this.button = button;
            }

            @Override
            public void method_25343(class_332 g, int index, int top, int left, int width,
                                     int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
                button.method_46421(left);
                button.method_46419(top);
                button.method_25394(g, mouseX, mouseY, partialTick);
            }

            /**
             * The button is the entry's only child for input, and the next override makes it the
             * only one for narration too.
             */
            @Override
            public List<? extends class_364> method_25396() {
                return List.of(button);
            }

            @Override
            public List<? extends class_6379> method_37025() {
                return List.of(button);
            }
        }
    }
}
