/*
 * Sets up the client side of the Teams UI. init registers the hub's screen id and menu slot, hooks
 * the terrain tiles into the client tick, and adds the config side only when slate_config is
 * loaded. In development, or when a system property asks for it, it also adds screen factories
 * that open the hub in a fixed state, with a dialog, or under a set layout, skin, team colour or
 * GUI scale. A factory hands its setup to the hub through static slots: TeamsView.pretendNext and
 * pendingDialog. Both are set before the hub is built, because the hub's constructor takes them.
 */
package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.TeamsClient;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.map.TerrainTiles;
import dev.galvimex.slate.teams.client.ui.settings.TeamsSettingsTab;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Client wiring for the Teams UI: the hub's screen id and menu slot, the
 * terrain tiles' tick, the config hand-off and the development screens.
 */
public final class TeamsUi {
    /** A dialog to open once the screen exists. */
    @Nullable private static Consumer<TeamFlows> pendingDialog;

    /**
     * The id string matches the one the hub passes to its superclass. The menu slot builds the hub
     * through its constructor, which takes the parent screen.
     */
    public static void init() {
        ScreenIds.register(TeamsHubScreen.class, "slate_teams:hub", "Teams");
        MenuSlots.provide("slate_teams:hub", Layout.CUSTOM, TeamsHubScreen::new);
        // Runs at the end of every client tick from the moment init is called, whether or not the
        // hub is open.
        SlateEvents.CLIENT_TICK_END.register((Runnable) TerrainTiles::tick);

        // The config side only exists when slate_config is loaded.
        if (SlatePlatform.get().isModLoaded("slate_config")) ConfigSide.init();
        // Screens for visual checks, in development or when asked for by property.
        if (SlatePlatform.get().isDevelopmentEnvironment()
                || System.getProperty("slate.autoScreens") != null
                || System.getProperty("slate.autoWorldScreens") != null) developmentScreens();
    }

    /** The pending dialog, once. */
    @Nullable
    public static Consumer<TeamFlows> takePendingDialog() {
        // Reading and clearing in one step means each pending dialog is handed out at most once. A
        // hub opened later gets null and opens no dialog.
        var d = pendingDialog;
        pendingDialog = null;
        return d;
    }

    /**
     * Screen factories that open the hub in a fixed state, with a dialog, or
     * under a given layout, skin, team colour or GUI scale.
     */
    private static void developmentScreens() {
        // Every section under the no-team and no-server states.
        for (String page : TeamsClient.PAGES) {
            // Each id in TeamsClient.PAGES gets two factories. For example, "land" gives
            // "slate_teams:state/noteam/land" and "slate_teams:state/noserver/land".
            state("slate_teams:state/noteam/" + page, TeamsView.Pretend.NO_TEAM, page);
            state("slate_teams:state/noserver/" + page, TeamsView.Pretend.NO_SERVER, page);
        }

        // The shorter ids, with no page, open on overview.
        state("slate_teams:state/noteam", TeamsView.Pretend.NO_TEAM, "overview");
        state("slate_teams:state/noserver", TeamsView.Pretend.NO_SERVER, "overview");
        // The dialogs, each opened on the first tick of its screen.
        dialog("create", TeamsView.Pretend.NO_TEAM, "overview",
                flows -> flows.dialogs().foundTeam());
        dialog("invite", TeamsView.Pretend.NOTHING, "members",
                flows -> flows.dialogs().invite());
        dialog("waypoint", TeamsView.Pretend.NOTHING, "waypoints",
                flows -> flows.dialogs().waypoint(null));
        // Opens the edit dialog on the first waypoint. With no team or no waypoints the lambda
        // does nothing, and the hub opens with no dialog.
        dialog("waypoint_edit", TeamsView.Pretend.NOTHING, "waypoints", flows -> {
            TeamData t = TeamsView.team();
            if (t != null && !t.waypoints.isEmpty()) flows.dialogs().waypoint(t.waypoints.get(0));
        });
        dialog("banner", TeamsView.Pretend.NOTHING, "settings", flows -> {
            TeamData t = TeamsView.team();
            if (t != null) flows.dialogs().banner(t.banner, ok -> {});
        });
        // Needs at least two members and kicks the last one in the list. A one-member team opens
        // no dialog.
        dialog("kick", TeamsView.Pretend.NOTHING, "members", flows -> {
            TeamData t = TeamsView.team();
            if (t != null && t.members.size() > 1) flows.kick(t.members.get(t.members.size() - 1));
        });
        dialog("disband", TeamsView.Pretend.NOTHING, "settings", TeamFlows::disband);
        dialog("ally", TeamsView.Pretend.NOTHING, "allies", TeamFlows::allyPick);
        dialog("transfer", TeamsView.Pretend.NOTHING, "settings", TeamFlows::transferPick);

        // Each layout under each skin.
        for (var layout : new Layout[] {Layout.CUSTOM, Layout.VANILLA}) {
            // Two layouts times two skins give four factories, such as
            // "slate_teams:look/vanilla/dark".
            for (var skin : new String[] {"DARK", "VANILLA"}) {
                CoreActions.SCREEN_FACTORIES.put(
                        "slate_teams:look/" + layout.name().toLowerCase(Locale.ROOT)
                                + "/" + skin.toLowerCase(Locale.ROOT),
                        (Function<class_437, class_437>) parent -> {
                            // The layout and skin go into the shared config before the hub is
                            // built. The theme and reskin are reloaded first, so the new screen
                            // paints with the new look.
                            Slate.config().setLayout(layout);
                            Slate.config().skin = skin;
                            Theme.reload();
                            Reskin.invalidate();
                            return open(parent, "overview");
                        });
            }
        }

        // Team colours to check against: dark, black, white and the first accent.
        // They only apply to a preview team.
        Map<String, Integer> colours = Map.of(
                "navy", 0x101B5C, "black", 0x0A0A0A, "white", 0xFFFFFF,
                "sample", ((Palette.AccentPreset) Palette.ACCENTS.get(0)).color() & 0xFFFFFF
        );
        // The accent's colour is masked to its low 24 RGB bits, which matches the form of the
        // other three values.
        colours.forEach((name, rgb) ->
                CoreActions.SCREEN_FACTORIES.put(
                        "slate_teams:look/colour/" + name, (Function<class_437, class_437>) parent -> {
                            // The colour is written only for a preview state that has a team;
                            // otherwise overview opens unchanged. Directory entries with the same
                            // id get the same colour, so listings match the team.
                            var t = TeamsState.team();
                            if (TeamsState.preview() && t != null) {
                                t.color = rgb;
                                for (TeamSummary s : TeamsState.directory())
                                    if (s.id.equals(t.id)) s.color = rgb;
                            }
                            return open(parent, "overview");
                        }));

        // GUI scales 0 to 4.
        for (int scale = 0; scale <= 4; scale++) {
            // A final copy of the loop counter, for the lambda to capture.
            final int s = scale;
            CoreActions.SCREEN_FACTORIES.put(
                    "slate_teams:look/scale/" + s, (Function<class_437, class_437>) parent -> {
                        var mc = class_310.method_1551();
                        // Sets the GUI scale option to s before the hub is opened. The loop runs
                        // from 0 through 4.
                        mc.field_1690.method_42474().method_41748(s);
                        mc.method_15993();
                        return open(parent, "overview");
                    });
        }
    }

    /**
     * The pretend state must be queued before open runs, because the hub's constructor takes it
     * with TeamsView.takePending.
     */
    private static void state(String id, TeamsView.Pretend pretend, String page) {
        CoreActions.SCREEN_FACTORIES.put(id, (Function<class_437, class_437>) parent -> {
            TeamsView.pretendNext(pretend);
            return open(parent, page);
        });
    }

    private static void dialog(String name, TeamsView.Pretend pretend, String page,
                               Consumer<TeamFlows> open) {
        CoreActions.SCREEN_FACTORIES.put(
                "slate_teams:dialog/" + name, (Function<class_437, class_437>) parent -> {
                    // Both slots are set before open, because the hub's constructor takes them.
                    // The dialog then runs on the hub's first tick.
                    TeamsView.pretendNext(pretend);
                    pendingDialog = open;
                    return open(parent, page);
                });
    }

    /**
     * Opens the hub on a page through its {@code "slate_teams:hub/<page>"}
     * factory, or the plain hub when there is none.
     */
    private static class_437 open(@Nullable class_437 parent, String page) {
        // Looks up a factory by page id; for example, "members" looks for
        // "slate_teams:hub/members". With no such factory, the plain hub is created through its
        // menu slot.
        var factory = (Function<class_437, class_437>) CoreActions.SCREEN_FACTORIES
                .get("slate_teams:hub/" + page);
        return factory != null ? factory.apply(parent)
                : MenuSlots.create("slate_teams:hub", parent);
    }

    private static final class ConfigSide {
        /**
         * init calls this only when slate_config is loaded. It adds the Teams settings tab and a
         * factory that opens the config hub at "gameplay/teams".
         */
        static void init() {
            TeamsSettingsTab.register();
            CoreActions.SCREEN_FACTORIES.put(
                    "slate_teams:config", (Function<class_437, class_437>) parent ->
                            SlateConfigApi.hub(parent, "gameplay/teams"));
        }
    }

    /**
     * Holds only static wiring and is never instantiated.
     */
    private TeamsUi() {}
}
