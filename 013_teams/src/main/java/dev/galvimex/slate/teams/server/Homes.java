package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.model.TeamData;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Teleports to the team home, with a warmup that cancels when the player moves, changes
 *  dimension or dies, and a cooldown afterwards. */
final class Homes {

    private record Waiting(class_243 from, String dimension, long due, UUID team) {}

    private final TeamService teams;
    private final Map<UUID, Waiting> waiting = new HashMap<>();

    /** When each player's cooldown ends, in absolute millis. */
    private final Object2LongOpenHashMap<UUID> restUntil = new Object2LongOpenHashMap<>();

    /**
     * Squared distance, compared against distanceSquared so no square root is needed: moving more
     * than 0.75 blocks cancels the warmup.
     */
    private static final double STILL = 0.75 * 0.75;

    Homes(final TeamService teams) {
        this.teams = teams;
    }

    /** Start a warmup, or - with a zero warmup - teleport this tick. */
    OpResult start(final class_3222 player, final TeamData team) {
        final UUID id = player.method_5667();
        final long now = System.currentTimeMillis();
        // getLong gives 0 for a player with no cooldown entry, so rest is negative and the check
        // passes.
        final long rest = restUntil.getLong(id) - now;
        if (rest > 0) {
            // Seconds are rounded up, so 1 ms left reads as 1 and 1001 ms reads as 2.
            return OpResult.fail("cooldown", (rest + 999) / 1000);
        }
        if (waiting.containsKey(id)) {
            return OpResult.fail("already_going");
        }
        if (team.home == null) {
            return OpResult.fail("no_home");
        }
        if (teams.level(team.home.dimension) == null) {
            return OpResult.fail("home_gone");
        }

        final int warmup = Math.max(0, teams.cfg().homeWarmupSeconds);
        if (warmup == 0) {
            arrive(player, team);
            return OpResult.OK;
        }
        // The dimension is stored as its id string so it can be compared after the player changes
        // level.
        waiting.put(id, new Waiting(player.method_19538(), player.method_37908().method_27983().method_29177().toString(), now + warmup * 1000L, team.id));
        // overlay=true: shown above the hotbar, not in the chat.
        player.method_7353(Msg.tr("slate_teams.home.warmup", warmup), true);
        return OpResult.ok(warmup);
    }

    /** Drop this player's attempt, if they have one. */
    void cancel(final UUID player) {
        waiting.remove(player);
    }

    void tick() {
        if (waiting.isEmpty()) {
            return;
        }
        final long now = System.currentTimeMillis();
        final Iterator<Map.Entry<UUID, Waiting>> it = waiting.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Waiting> e = it.next();
            final Waiting w = e.getValue();
            // Drop anyone who is no longer online.
            final class_3222 p = teams.online(e.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            final TeamData t = teams.store.ofPlayer(e.getKey());
            // The attempt ends if the player left the team, joined another, or the home was
            // removed during the warmup.
            if (t == null || !t.id.equals(w.team) || t.home == null) {
                it.remove();
                continue;
            }
            final boolean moved = !p.method_37908().method_27983().method_29177().toString().equals(w.dimension)
                    || p.method_19538().method_1025(w.from) > STILL;
            if (moved || p.method_29504()) {
                it.remove();
                p.method_7353(Msg.tr("slate_teams.home.cancelled"), true);
                continue;
            }
            // Movement and death are checked before the due time, so a cancel always wins over
            // arrival on the same tick.
            if (now < w.due) {
                continue;
            }
            // The entry is removed before arrive runs, so the player is not left counted as
            // already going.
            it.remove();
            arrive(p, t);
        }
    }

    private void arrive(final class_3222 player, final TeamData team) {
        final TeamData.Place home = team.home;
        final class_3218 level = home == null ? null : teams.level(home.dimension);
        if (home == null || level == null) {
            // Gone between warmup and arrival. No cooldown is set for this.
            player.method_7353(OpResult.fail("home_gone").message(), true);
            return;
        }
        // Leave the mount first so the player is teleported alone.
        if (player.method_5765()) {
            player.method_5848();
        }
        player.method_14251(level, home.x, home.y, home.z, home.yaw, home.pitch);
        // The cooldown starts only after a teleport that actually happened; a negative config
        // value counts as zero.
        restUntil.put(player.method_5667(), System.currentTimeMillis() + Math.max(0, teams.cfg().homeCooldownSeconds) * 1000L);
        player.method_7353(Msg.tr("slate_teams.home.arrived", team.name), true);
    }
}
