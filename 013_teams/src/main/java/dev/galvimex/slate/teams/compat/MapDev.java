/*
 * Registers dev-only actions in CoreActions.SCREEN_FACTORIES, each a function from the current
 * screen to the screen to show next. Two of them open a map backend's own screen. The rest do
 * their work as a side effect and hand the parent screen back unchanged: they toggle the map
 * switches, log the compat state, drop a ping or push sample data. The feeds build a fixed team
 * and claim layout around the player's chunk. They pass it through the same TeamsState handlers
 * that network messages reach, so the map layers are exercised exactly as with real data.
 */
package dev.galvimex.slate.teams.compat;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.ClaimsUpdate;
import dev.galvimex.slate.teams.model.PingData;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;
import dev.galvimex.slate.teams.net.TeamsNet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * The map dev harness (development environment, sample data or slate.teams.forcePreview): opens a
 * backend's own map screen, flips the map switches, feeds a synthetic directory/team/claim set into
 * the store, drops a ping, and logs what the compat layer detected.
 */
final class MapDev {

    static void init() {
        // If none of the three conditions holds, no action is registered at all, so these keys do
        // nothing in a normal game.
        if (!SlatePlatform.get().isDevelopmentEnvironment() && !DevHarness.sampleData()
                && !Boolean.getBoolean("slate.teams.forcePreview")) {
            return;
        }
        CoreActions.SCREEN_FACTORIES.put("slate_teams:dev/xaero_map",
                parent -> map("xaeroworldmap", parent));
        CoreActions.SCREEN_FACTORIES.put("slate_teams:dev/journeymap_map",
                parent -> map("journeymap", parent));
        CoreActions.SCREEN_FACTORIES.put("slate_teams:dev/map_ping", parent -> {
            ping();
            return parent;
        });
        CoreActions.SCREEN_FACTORIES.put("slate_teams:dev/map_off", parent -> {
            switches(false);
            return parent;
        });
        CoreActions.SCREEN_FACTORIES.put("slate_teams:dev/map_on", parent -> {
            switches(true);
            return parent;
        });
        CoreActions.SCREEN_FACTORIES.put("slate_teams:dev/map_feed", parent -> {
            feed(false);
            return parent;
        });
        CoreActions.SCREEN_FACTORIES.put("slate_teams:dev/map_feed_more", parent -> {
            feed(true);
            return parent;
        });
        CoreActions.SCREEN_FACTORIES.put("slate_teams:dev/map_state", parent -> {
            SlateTeams.LOGGER.info("[Slate Teams] maps: {}", TeamsCompat.describe());
            return parent;
        });
    }

    /**
     * Returns the parent screen in three cases: no bridge is known for the id, the bridge offers
     * no screen, or anything is thrown while opening it. Because Throwable is caught, the action
     * always yields a screen to show.
     */
    private static class_437 map(String id, class_437 parent) {
        try {
            MapBridge bridge = TeamsCompat.bridge(id);
            class_437 map = bridge == null ? null : bridge.mapScreen();
            return map == null ? parent : map;
        } catch (Throwable t) {
            SlateTeams.LOGGER.warn("[Slate Teams] the map screen of {} could not be opened: {}", id, t.toString());
            return parent;
        }
    }

    /**
     * Changes only the config object that TeamsConfig.get() returns; nothing here writes it out.
     * While mapClaims is false, MapClaims.rebuild produces empty dimensions for whatever it
     * rebuilds.
     */
    private static void switches(boolean on) {
        var cfg = TeamsConfig.get();
        cfg.mapTeammates = on;
        cfg.mapClaims = on;
        cfg.mapWaypoints = on;
    }

    private static void ping() {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        // The ping's author is the first teammate if there is one; otherwise it is the player. The
        // loop only ever reads one element before breaking.
        UUID by = TeamsState.self();
        for (TeammateState s : TeamsState.teammates()) {
            by = s.id();
            break;
        }
        // The ping lands 22 blocks towards +x and 14 blocks towards -z from the player, at the
        // player's height.
        TeamsState.onPing(new TeamsNet.Ping(new PingData(by, TeamsState.currentDimension(),
                mc.field_1724.method_23317() + 22, mc.field_1724.method_23318(),
                mc.field_1724.method_23321() - 14, 1, -1)));
    }

    /**
     * A name-based UUID with a fixed prefix returns the same id on every call. The delta feed
     * therefore names the same teams as the baseline, and its removals match the chunks the
     * baseline claimed.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("SlateMapHarness:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param more false: a 3x3 guild square, a rivals ring beside it, a waypoint and a home as a
     *             baseline; true: a delta that grows the guild square, removes the rivals' chunks
     *             and moves the waypoint.
     */
    private static void feed(boolean more) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        String dimension = TeamsState.currentDimension();
        // Every chunk below is placed relative to this chunk, which is the one the player stands
        // in.
        class_1923 at = mc.field_1724.method_31476();
        UUID guild = id("guild");
        UUID rivals = id("rivals");
        UUID mate = id("Mossback");
        // Full TeamData, with members, a waypoint and a home.
        TeamData own = new TeamData();
        own.id = guild;
        own.name = "Harness Guild";
        own.tag = "HG";
        own.color = 0x5CC8A8;
        TeamData.Member me = new TeamData.Member();
        me.id = TeamsState.self();
        me.name = mc.method_1548().method_1676();
        me.rank = Rank.OWNER;
        own.members.add(me);
        TeamData.Member other = new TeamData.Member();
        other.id = mate;
        other.name = "Mossback";
        own.members.add(other);
        TeamData.Waypoint camp = new TeamData.Waypoint();
        camp.id = "camp";
        camp.name = more ? "Lookout" : "Camp";
        camp.dimension = dimension;
        // The waypoint keeps its id "camp", so the delta replaces it rather than adding a new one.
        // For example, x moves from the player's x minus 20 to minus 8.
        camp.x = mc.field_1724.method_31477() - 20 + (more ? 12 : 0);
        camp.y = mc.field_1724.method_31478();
        camp.z = mc.field_1724.method_31479() + 12;
        camp.icon = more ? "compass" : "home";
        camp.color = more ? 0x5BA8E0 : 0xE0A458;
        own.waypoints.add(camp);
        TeamData.Place home = new TeamData.Place();
        home.dimension = dimension;
        home.x = mc.field_1724.method_31477() + 12.5;
        home.y = mc.field_1724.method_31478();
        home.z = mc.field_1724.method_31479() - 9.5;
        own.home = home;
        TeamSummary second = new TeamSummary();
        second.id = rivals;
        second.name = "Rivals";
        second.tag = "RIV";
        second.color = 0xE5484D;
        List<Long> chunks = new ArrayList<>();
        List<Integer> owners = new ArrayList<>();
        List<Long> removed = new ArrayList<>();
        // Guild square: dx runs from -1 to 1 and dz from -1 to 1, giving 9 chunks, or 12 when dz
        // reaches 2 with more. Owner index 0 points at the guild in List.of(guild, rivals).
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= (more ? 2 : 1); dz++) {
                chunks.add(class_1923.method_8331(at.field_9181 + dx, at.field_9180 + dz));
                owners.add(0);
            }
        }
        // Rivals ring: a 3x3 block at dx 2..4 with its centre (3, 0) skipped, giving 8 chunks with
        // owner index 1. The dx 2 column touches the guild square's dx 1 column. With more, the
        // same 8 keys go to removed instead.
        for (int dx = 2; dx <= 4; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 3 && dz == 0) {
                    continue;
                }
                if (more) {
                    removed.add(class_1923.method_8331(at.field_9181 + dx, at.field_9180 + dz));
                } else {
                    chunks.add(class_1923.method_8331(at.field_9181 + dx, at.field_9180 + dz));
                    owners.add(1);
                }
            }
        }
        // flags runs parallel to chunks. Only the player's own chunk, which always lies in the
        // guild square, is marked.
        byte[] flags = new byte[chunks.size()];
        for (int i = 0; i < flags.length; i++) {
            if (chunks.get(i) == at.method_8324()) {
                flags[i] = 1;          // the player's own chunk is a forced claim
            }
        }
        // The directory lists both teams. In MapClaims the rivals' chunks can then resolve to
        // their name and colour rather than to the unknown-owner fallback.
        TeamsState.onDirectory(new TeamsNet.Directory(JsonWire.encode(new TeamSummary[]{
                TeamSummary.of(own, 2, 9), second})));
        TeamsState.onMyTeam(new TeamsNet.MyTeam(JsonWire.encode(own)));
        // Not a baseline when `more` is set: the second feed is the delta path (remove + grow).
        TeamsState.onClaims(new TeamsNet.Claims(new ClaimsUpdate(dimension, !more,
                List.of(guild, rivals), chunks.stream().mapToLong(Long::longValue).toArray(),
                owners.stream().mapToInt(Integer::intValue).toArray(), flags,
                removed.stream().mapToLong(Long::longValue).toArray())));
        // A teammate next to the player, so the marker layers have a mark.
        TeamsState.onTeammates(new TeamsNet.Teammates(List.of(new TeammateState(mate, dimension,
                (float) mc.field_1724.method_23317() + 26, (float) mc.field_1724.method_23318(),
                (float) mc.field_1724.method_23321() + 9,
                0, 20, 20, 0, 20, 0))));
    }

    private MapDev() {}
}
