/*
 * Registers the overhauled teams hub: a screen id for OverhaulTeamsScreen, and the factory
 * MenuSlots uses for the "slate_teams:hub" slot under the OVERHAUL layout. In a development
 * environment, or when either auto-screen system property is set to any value, it also adds named
 * entries to CoreActions.SCREEN_FACTORIES. Those entries adjust preview data or the skin and then
 * open a hub page through open. t builds translatable text for the page classes in this package.
 */
package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/** Client-only registration for the overhauled team screen. */
public final class OverhaulTeams {

    public static void init() {
        ScreenIds.register(OverhaulTeamsScreen.class, "slate_teams:hub_overhaul", "Teams (overhaul layout)");
        MenuSlots.provide("slate_teams:hub", Layout.OVERHAUL, OverhaulTeamsScreen::new);
        // The property checks only test for presence, so even an empty value turns the development
        // screens on.
        if (SlatePlatform.get().isDevelopmentEnvironment()
                || System.getProperty("slate.autoScreens") != null
                || System.getProperty("slate.autoWorldScreens") != null) {
            developmentScreens();
        }
    }

    static class_5250 t(String key, Object... args) {
        // Keys live under the Teams namespace.
        return class_2561.method_43469("slate_teams.overhaul." + key, args);
    }

    /** Development screen factories: the camp at each level, a crowded members page, a live
     * land-table drag, and the overview in each skin. */
    private static void developmentScreens() {
        // Registers twelve entries, "camp/level/1" through "camp/level/12". Each copies its level
        // into l for the lambda.
        for (int level = 1; level <= 12; level++) {
            final int l = level;
            CoreActions.SCREEN_FACTORIES.put("slate_teams:camp/level/" + l,
                    (Function<class_437, class_437>) parent -> {
                        TeamData t = TeamsState.team();
                        // The team is only changed in preview mode. The directory summary for the
                        // same team id gets the level too, so both places show the same value.
                        if (TeamsState.preview() && t != null) {
                            t.level = l;
                            // Partway into the level, so the meter shows progress.
                            t.xp = Math.round(TeamData.xpForLevel(l) * 0.31F);
                            for (TeamSummary s : TeamsState.directory()) {
                                if (s.id.equals(t.id)) {
                                    s.level = l;
                                }
                            }
                        }
                        return open(parent, "overview");
                    });
        }
        CoreActions.SCREEN_FACTORIES.put("slate_teams:camp/crowd",
                (Function<class_437, class_437>) parent -> {
                    TeamData t = TeamsState.team();
                    // The guard uses the team size before anything is added, so nine names are
                    // added to a team of up to 11 members, giving at most 20. A team of 12 or more
                    // is left as it is.
                    if (TeamsState.preview() && t != null && t.members.size() < 12) {
                        long now = System.currentTimeMillis();
                        for (String name : new String[]{"OldHarrow", "Cindermoth", "Waxwing",
                                "Pinebarrow", "Mirelark", "Dunmoss", "Thistlewick", "Greyfinch",
                                "Hobblecreek"}) {
                            TeamData.Member m = new TeamData.Member();
                            // A name-based UUID from "OfflinePlayer:" plus the name, so each fake
                            // member gets the same id every time.
                            m.id = UUID.nameUUIDFromBytes(
                                    ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                            m.name = name;
                            m.rank = Rank.MEMBER;
                            // Ages grow with the team size at the time each member is added. The
                            // first added to a three-member team joined 5 days earlier and was
                            // last seen 3 hours ago.
                            m.joinedAt = now - 86_400_000L * (2 + t.members.size());
                            m.lastSeen = now - 3_600_000L * t.members.size();
                            t.members.add(m);
                        }
                    }
                    return open(parent, "members");
                });
        CoreActions.SCREEN_FACTORIES.put("slate_teams:table/drag",
                (Function<class_437, class_437>) parent -> {
                    // Fakes a drag just north-east of the home chunk (or of the origin without a home).
                    TeamData t = TeamsState.team();
                    // Flooring before the shift by 4 gives the chunk coordinate, including for
                    // negative positions: x = −0.5 floors to −1, and −1 >> 4 is −1.
                    int cx = t != null && t.home != null ? (int) Math.floor(t.home.x) >> 4 : 0;
                    int cz = t != null && t.home != null ? (int) Math.floor(t.home.z) >> 4 : 0;
                    // The fake drag covers chunks cx+1 to cx+5 and cz−4 to cz−1, a five by four
                    // block of chunks.
                    LandTableView.pretendDrag(cx + 1, cz - 4, cx + 5, cz - 1);
                    return open(parent, "land");
                });
        // One entry per skin; opening it switches to the overhaul layout and that skin.
        for (String skin : new String[]{"DARK", "VANILLA"}) {
            CoreActions.SCREEN_FACTORIES.put("slate_teams:look/overhaul/" + skin.toLowerCase(Locale.ROOT),
                    (Function<class_437, class_437>) parent -> {
                        // Changes the layout and skin in the live config, then reloads the theme
                        // and invalidates reskinned screens before opening, so the page is built
                        // with the new look.
                        Slate.config().setLayout(Layout.OVERHAUL);
                        Slate.config().skin = skin;
                        Theme.reload();
                        Reskin.invalidate();
                        return open(parent, "overview");
                    });
        }
    }

    /** Opens a hub page by name; without a factory for it, opens the hub screen itself. */
    private static @Nullable class_437 open(@Nullable class_437 parent, String page) {
        // Looks up the factory under "slate_teams:hub/" plus the page name. Without one, the hub
        // slot creates its default screen, and the requested page is not selected.
        Function<class_437, class_437> factory = (Function) CoreActions.SCREEN_FACTORIES.get("slate_teams:hub/" + page);
        return factory == null ? MenuSlots.create("slate_teams:hub", parent) : factory.apply(parent);
    }

    private OverhaulTeams() {
    }
}
