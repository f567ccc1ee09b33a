/*
 * Tracks the state of one connected player, backed either by a live player object or, when
 * `player` is null, by a fake identity built from `id`, `name`, `fakeLevel` and `fakePlace`.
 * `actor()` and `place()` prefer the live player and fall back to the fake values. `allow` is a
 * per-key cooldown kept in the `last` map.
 */
package dev.galvimex.slate.server.service;

import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

final class Session {
    final UUID id;
    final String name;
    @Nullable class_3222 player;
    final PlayerRecord record;
    final long joinedAt;
    long seenBefore;
    final int fakeLevel;
    int levelSeen;
    boolean afk;
    boolean afkManual;
    long afkSince;
    long lastActive;
    long actionSeen;
    float yaw;
    float pitch;
    int afkGrace;
    @Nullable Teleports.Pending pending;
    @Nullable Place fakePlace;
    @Nullable Place frozenAt;
    boolean wasMuted;
    boolean wasFrozen;
    boolean watching;
    long toldAt;
    @Nullable Vitals steady;
    boolean replaced;
    private final Map<String, Long> last = new HashMap<>();

    /**
     * `joinedAt` and `lastActive` both start at `now`; the level, action, yaw and pitch baselines
     * are read only when a player is given, otherwise they stay zero.
     */
    Session(UUID id, String name, @Nullable class_3222 player, PlayerRecord record, long now, int fakeLevel) {
        this.id = id;
        this.name = name;
        this.player = player;
        this.record = record;
        this.joinedAt = now;
        this.lastActive = now;
        this.fakeLevel = fakeLevel;
        if (player != null) {
            this.levelSeen = player.field_13995.method_3835(player.method_7334());
            this.actionSeen = player.method_14219();
            this.yaw = player.method_36454();
            this.pitch = player.method_36455();
        }
    }

    Actor actor() {
        return player != null ? Actor.of(player) : Actor.fake(id, name, fakeLevel);
    }

    @Nullable Place place() {
        class_3222 ply = player;
        // Without a player this returns `fakePlace.copy()` rather than the stored field, or null
        // when no fake place was set.
        if (ply == null) return fakePlace == null ? null : fakePlace.copy();
        return new Place(ply.method_37908().method_27983().method_29177().toString(),
                ply.method_23317(), ply.method_23318(), ply.method_23321(), ply.method_36454(), ply.method_36455());
    }

    /**
     * A call is refused only when a stamp exists, `now` is at or after it, and less than `gapMs`
     * has passed. Refusals do not move the stamp. With last=1000 and gap=500: now=1300 is refused,
     * now=1600 passes and stores 1600. An earlier clock (now=900) also passes and resets the
     * stamp.
     */
    boolean allow(String what, long gapMs, long now) {
        Long last = this.last.get(what);
        if (last != null && now - last < gapMs && now >= last) return false;
        this.last.put(what, now);
        return true;
    }
}
