package dev.galvimex.slate.server.service;

import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.permission.ExtraNodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3922;
import net.minecraft.class_5321;
import net.minecraft.class_5454;
import net.minecraft.class_5819;
import net.minecraft.class_7924;
import net.minecraft.class_9817;

import org.jetbrains.annotations.Nullable;

/**
 * Player teleports: warmups, cooldowns, the search for a random place to stand and safe landings.
 */
final class Teleports {
    /** Cooldown key for ordinary teleports. */
    static final String COOLDOWN = "tp";
    /** Cooldown key for random teleports. */
    static final String COOLDOWN_RANDOM = "rtp";
    /** Notice keys for teleports that could not be completed. */
    static final String NOTICE_UNSAFE = "teleport_unsafe";
    static final String NOTICE_NO_PLACE = "teleport_no_place";

    /** Candidate spots tried before a random search gives up. */
    static final int SEARCH_TRIES = 24;
    /** Random searches allowed to load chunks at the same time. */
    static final int SEARCHES_AT_ONCE = 8;

    /** Ticks to wait for a candidate's chunk to load. */
    private static final int CANDIDATE_TICKS = 100;
    /** Ticks to wait for the destination chunk to load. */
    private static final int CHUNK_TICKS = 200;
    /** Blocks above and below the target checked for a safe landing. */
    private static final int LANDING_REACH = 8;
    /** Squared distance that counts as moving away during a warmup. */
    private static final double MOVED_SQUARED = 0.25;

    /** Keeps a candidate chunk loaded while a random search checks it. */
    private static final class_3230<class_1923> SEARCHING = class_3230.method_20628("slate_server_random_teleport",
            Comparator.comparingLong(class_1923::method_8324), CHUNK_TICKS);

    private final ServerService s;
    /** Picks search candidates and the facing on arrival. */
    private final class_5819 random = class_5819.method_43047();

    Teleports(ServerService s) {
        this.s = s;
    }

    /** What a teleport request asks for. */
    static final class Plan {
        final ServerApi.Cause cause;
        final String label;
        @Nullable Place to; // null for random teleports
        boolean staff;
        boolean surface;
        /** Set for a random teleport: the dimension to search in. */
        @Nullable String randomDimension;
        /** Run once the player has arrived. */
        @Nullable Runnable arrived;

        Plan(ServerApi.Cause cause, String label, @Nullable Place to) {
            this.cause = cause;
            this.label = label;
            this.to = to;
        }
    }

    /** A teleport waiting for its warmup, a random search or its destination chunk. */
    static final class Pending {
        final ServerApi.Cause cause;
        final String label;
        final long at;
        final int warmup;
        final Place from;
        final String cooldownKey;
        final int cooldownSeconds;
        @Nullable Place to;
        boolean surface;
        @Nullable final Runnable arrived;
        @Nullable Search search;
        int waited;
        boolean asked;

        Pending(Plan plan, long at, int warmup, Place from, String cooldownKey, int cooldownSeconds) {
            this.cause = plan.cause;
            this.label = plan.label;
            this.at = at;
            this.warmup = warmup;
            this.from = from;
            this.cooldownKey = cooldownKey;
            this.cooldownSeconds = cooldownSeconds;
            this.to = plan.to;
            this.surface = plan.surface;
            this.arrived = plan.arrived;
        }
    }

    /** State of a search for a random place within a ring around a center. */
    static final class Search {
        final class_3218 level;
        final int centerX;
        final int centerZ;
        final int min;
        final int max;
        int tries;
        /** The spot being considered, and the chunk held for it. */
        int x;
        int z;
        int waited;
        @Nullable class_1923 held;

        Search(class_3218 level, int centerX, int centerZ, int min, int max) {
            this.level = level;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Starts a teleport: goes right away when possible, otherwise leaves it pending for the tick.
     */
    OpResult begin(Session session, Plan plan) {
        Actor actor = session.actor();
        Place from = session.place();
        if (from == null) {
            return OpResult.fail("player_only");
        }
        if (session.pending != null) {
            return OpResult.fail("already_pending");
        }
        ServerRules rules = s.rules();
        PlayerRecord rec = session.record;
        long now = s.now();
        boolean random = plan.randomDimension != null;
        // A plan without randomDimension must carry a non-null destination, or this line throws.
        String toDimension = random ? plan.randomDimension : plan.to.dimension;
        String key = random ? COOLDOWN_RANDOM : COOLDOWN;
        int warmup = 0;
        int cooldown = 0;
        if (!plan.staff) {
            if (s.moderation.frozen(session)) {
                return OpResult.fail("frozen");
            }
            if (!s.may(actor, Nodes.TP_ANYWHERE)) {
                if (rules.noTeleportDimensions.contains(from.dimension)
                        || rules.noTeleportDimensions.contains(toDimension)) {
                    return OpResult.fail("dimension_closed");
                }
                if (!rules.crossDimension && !from.dimension.equals(toDimension)) {
                    return OpResult.fail("no_cross_dimension");
                }
            }
            Long until = rec.cooldowns.get(key);
            if (until != null && until > now) {
                // Rounds the remaining milliseconds up to whole seconds: 1001 ms left gives 2,
                // exactly 1000 ms gives 1, so the player is never told 0 while the cooldown still
                // runs.
                return OpResult.fail("cooldown", (until - now + 999) / 1000);
            }
            warmup = s.limit(actor, Nodes.TP_WARMUP, rules.warmupSeconds);
            cooldown = random
                    ? s.limit(actor, Nodes.RTP_COOLDOWN, rules.randomCooldownSeconds)
                    : s.limit(actor, Nodes.TP_COOLDOWN, rules.cooldownSeconds);
        }
        class_3218 level = null;
        if (session.player != null) {
            level = level(toDimension);
            if (level == null) {
                return OpResult.fail("dimension_closed");
            }
        }
        // The warmup runs out at an absolute time in milliseconds. A warmup of 3 gives now + 3000.
        // Staff plans keep warmup 0, so their at is now.
        Pending p = new Pending(plan, now + warmup * 1000L, warmup, from, key, cooldown);
        if (random) {
            if (level != null) {
                // The overworld is searched around its spawn, other dimensions around the world border's center.
                class_2338 center = level.method_27983() == class_1937.field_25179
                        ? level.method_43126()
                        : class_2338.method_49637(
                                level.method_8621().method_11964(), 0,
                                level.method_8621().method_11980());
                p.search = new Search(level, center.method_10263(), center.method_10260(),
                        rules.randomMinDistance, rules.randomMaxDistance);
            } else {
                // No player and no level to search: a fixed offset stands in.
                p.to = new Place(toDimension, from.x + rules.randomMinDistance,
                        from.y, from.z, 0, 0);
            }
        }
        // Without warmup, search or surface lookup, try to go right away.
        if (warmup == 0 && p.search == null && !p.surface) {
            // A null result means the destination chunk is not loaded yet. The request then falls
            // through and is stored as pending, so the tick can wait for the chunk.
            OpResult done = tryNow(session, p);
            if (done != null) {
                return done;
            }
        }
        // Only one pending teleport per session is allowed; begin refuses a second request until
        // this one is dropped or completed.
        session.pending = p;
        s.sync.mark(session.id, "self");
        return warmup > 0 ? OpResult.warmup(warmup) : OpResult.OK;
    }

    /**
     * Teleports right away; null when the destination chunk is not loaded yet.
     */
    @Nullable
    private OpResult tryNow(Session session, Pending p) {
        class_3222 player = session.player;
        Place to = p.to;
        if (player == null) {
            go(session, p, null, to);
            return OpResult.OK;
        }
        class_3218 level = level(to.dimension);
        if (level == null) {
            return OpResult.fail("dimension_closed");
        }
        // Shifting right by 4 gives the chunk coordinate, flooring for negatives: block 37 maps to
        // chunk 2, block -1 maps to chunk -1.
        class_2818 chunk = level.method_14178().method_21730(to.blockX() >> 4, to.blockZ() >> 4);
        if (chunk == null) {
            return null; // not loaded yet: left to the tick
        }
        class_243 landing = landing(level, chunk, to, player);
        if (landing == null) {
            return OpResult.fail("unsafe");
        }
        go(session, p, level,
                new Place(to.dimension, landing.field_1352, landing.field_1351, landing.field_1350, to.yaw, to.pitch));
        return OpResult.OK;
    }

    OpResult cancel(Session session) {
        if (session.pending == null) {
            return OpResult.fail("nothing_pending");
        }
        drop(session);
        return OpResult.OK;
    }

    /**
     * Cancels the pending teleport and releases any chunk its search holds.
     */
    void drop(Session session) {
        if (session.pending == null) {
            return;
        }
        if (session.pending.search != null) {
            release(session.pending.search);
        }
        session.pending = null;
        s.sync.mark(session.id, "self");
    }

    /**
     * Taking damage cancels a warmup that has not run out yet.
     */
    void hurt(Session session) {
        Pending p = session.pending;
        // Once the request has been asked, which means it has started searching or waiting for a
        // chunk, damage no longer cancels it.
        if (p != null && p.warmup > 0 && !p.asked) {
            drop(session);
            s.notice(session, "cancelled_hurt", 0, Msg.tr("slate_server.chat.cancelled_hurt"));
        }
    }

    /** Number of random searches that have already started. */
    private int searching() {
        int n = 0;
        for (Session other : s.online()) {
            // Only searches already asked count toward the limit. A request still in its warmup,
            // or queued behind the limit, does not hold a slot.
            if (other.pending != null && other.pending.search != null && other.pending.asked) {
                n++;
            }
        }
        return n;
    }

    /**
     * Marks the request as started and charges its cooldown, once.
     */
    private void ask(Session session, Pending p, long now) {
        // The tick calls this on every tick while a search or chunk wait is going on, so this
        // guard charges the cooldown only once.
        if (p.asked) {
            return;
        }
        p.asked = true;
        charge(session.record, p, now);
        s.touch(session.record);
        s.sync.mark(session.id, "self");
    }

    /**
     * Drops expired cooldowns and starts the request's own.
     */
    private static void charge(PlayerRecord rec, Pending p, long now) {
        // Expired entries are pruned here so the cooldown map does not keep growing with stale
        // keys.
        rec.cooldowns.values().removeIf(until -> until <= now);
        if (p.cooldownSeconds > 0) {
            // The stored value is an absolute end time: a 30 s cooldown becomes now + 30000. A
            // cooldown of zero leaves no entry.
            rec.cooldowns.put(p.cooldownKey, now + p.cooldownSeconds * 1000L);
        }
    }

    /** Advances every pending teleport. */
    void tick() {
        if (s.sessions.isEmpty()) {
            return;
        }
        // Sessions with a pending teleport are collected before any of them is advanced. Dropping
        // or completing one while advancing therefore acts on this fixed list, and sessions
        // dropped meanwhile are skipped below.
        List<Session> waiting = null;
        for (Session session : s.online()) {
            if (session.pending == null) {
                continue;
            }
            if (waiting == null) {
                waiting = new ArrayList<>(2);
            }
            waiting.add(session);
        }
        if (waiting == null) {
            return;
        }
        long now = s.now();
        for (Session session : waiting) {
            if (session.pending == null) {
                continue; // dropped meanwhile
            }
            try {
                tick(session, session.pending, now);
            } catch (RuntimeException e) {
                // One failing teleport must not stop the others.
                SlateServer.LOGGER.error("[Slate Server] the teleport of {} failed", session.name, e);
                drop(session);
            }
        }
    }

    private void tick(Session session, Pending p, long now) {
        Place here = session.place();
        if (here == null) {
            drop(session);
            return;
        }
        // Moving only cancels during a warmup that has not started yet. A squared distance of 0.25
        // equals half a block in any direction, and changing dimension always cancels.
        if (p.warmup > 0 && !p.asked
                && (!here.dimension.equals(p.from.dimension) || distanceSquared(here, p.from) > MOVED_SQUARED)) {
            drop(session);
            s.notice(session, "cancelled_moved", 0, Msg.tr("slate_server.chat.cancelled_moved"));
            return;
        }
        // Nothing else happens until the warmup time has passed.
        if (now < p.at) {
            return;
        }
        if (p.search != null && p.to == null) {
            // Limits how many searches load chunks at the same time.
            if (!p.asked && searching() >= SEARCHES_AT_ONCE) {
                return;
            }
            ask(session, p, now);
            // When search returns false, fail has already dropped the session, so p must not be
            // used any further.
            if (!search(session, p)) {
                return; // the search has failed
            }
        }
        // The search sets p.to only once a candidate column has been accepted.
        if (p.to == null) {
            return; // still searching
        }
        class_3222 player = session.player;
        if (player == null) {
            go(session, p, null, p.to);
            return;
        }
        Place to = p.to;
        class_3218 level = level(to.dimension);
        if (level == null) {
            fail(session, NOTICE_UNSAFE);
            return;
        }
        int cx = to.blockX() >> 4;
        int cz = to.blockZ() >> 4;
        class_2818 chunk = level.method_14178().method_21730(cx, cz);
        if (chunk == null) {
            // Keep asking for the destination chunk until it loads or the wait runs out.
            ask(session, p, now);
            // The chunk is requested again every 4th waiting tick (0, 4, 8, ...), not on every
            // tick.
            if (p.waited % 4 == 0) {
                level.method_14178().method_17297(class_3230.field_19347,
                        new class_1923(cx, cz), 1, player.method_5628());
            }
            // Because the increment comes first, the request fails on the 201st tick without the
            // chunk.
            if (++p.waited > CHUNK_TICKS) {
                fail(session, NOTICE_UNSAFE);
            }
            return;
        }
        Place target = to;
        // A surface request ignores the given height; the block centre of the column, at x + 0.5
        // and z + 0.5, is used instead.
        if (p.surface) {
            // Land on the surface of the target column instead of the given height.
            Double y = spot(level, chunk, to.blockX(), to.blockZ(), true);
            if (y == null) {
                fail(session, NOTICE_UNSAFE);
                return;
            }
            target = new Place(to.dimension, to.blockX() + 0.5, y, to.blockZ() + 0.5, to.yaw, to.pitch);
        }
        class_243 landing = landing(level, chunk, target, player);
        if (landing == null) {
            fail(session, NOTICE_UNSAFE);
            return;
        }
        go(session, p, level,
                new Place(target.dimension, landing.field_1352, landing.field_1351, landing.field_1350,
                        target.yaw, target.pitch));
    }

    private void fail(Session session, String notice) {
        drop(session);
        s.notice(session, notice, 0, Msg.tr("slate_server.notice." + notice + ".body"));
    }

    /**
     * Checks the current candidate once its chunk is loaded and otherwise picks the next one;
     * false once the search has failed.
     */
    private boolean search(Session session, Pending p) {
        Search q = p.search;
        if (q.held != null) {
            class_2818 chunk = q.level.method_14178().method_21730(q.held.field_9181, q.held.field_9180);
            if (chunk == null) {
                // A candidate chunk that stays unloaded for more than CANDIDATE_TICKS ticks is
                // given up. The search then moves on to a new try.
                if (++q.waited <= CANDIDATE_TICKS) {
                    return true;
                }
                release(q);
            } else {
                Double y = spot(q.level, chunk, q.x, q.z, false);
                // The hold is released before the result is used, whether the spot was accepted or
                // rejected, so each candidate's chunk is held only once.
                release(q);
                if (y != null) {
                    p.to = new Place(q.level.method_27983().method_29177().toString(),
                            q.x + 0.5, y, q.z + 0.5,
                            random.method_43057() * 360.0f - 180.0f, 0f);
                    p.search = null;
                    return true;
                }
            }
        }
        // Each candidate uses a try, including candidates outside the border and chunks that never
        // load. After SEARCH_TRIES candidates the search fails with NOTICE_NO_PLACE.
        if (q.tries >= SEARCH_TRIES) {
            fail(session, NOTICE_NO_PLACE);
            return false;
        }
        q.tries++;
        double min = q.min;
        // The outer radius is kept at least 16 blocks beyond the inner one, so the ring is never
        // empty. For example, min 100 and max 50 give an outer radius of 116.
        double max = Math.max(q.min + 16, q.max);
        // Uniform over the ring between min and max.
        double radius = java.lang.Math.sqrt(
                random.method_43058() * (max * max - min * min) + min * min);
        double angle = random.method_43058() * java.lang.Math.PI * 2;
        q.x = q.centerX + (int) java.lang.Math.round(java.lang.Math.cos(angle) * radius);
        q.z = q.centerZ + (int) java.lang.Math.round(java.lang.Math.sin(angle) * radius);
        q.waited = 0;
        // A candidate outside the border holds no chunk, and the next tick draws again.
        if (!q.level.method_8621().method_35317(q.x, q.z)) {
            // Outside the world border: another candidate next tick.
            return true;
        }
        // Keep the candidate's chunk loaded until it has been checked.
        q.held = new class_1923(q.x >> 4, q.z >> 4);
        // The chunk is added with the same ticket type, level and argument that release removes
        // with. If these differed, the hold would never be lifted.
        q.level.method_14178().method_17297(SEARCHING, q.held, 0, q.held);
        return true;
    }

    private static void release(Search q) {
        if (q.held == null) {
            return;
        }
        q.level.method_14178().method_17300(SEARCHING, q.held, 0, q.held);
        q.held = null;
    }

    /** Completes the teleport: moves the player, records the way back and charges the cooldown. */
    private void go(Session session, Pending p, @Nullable class_3218 level, Place to) {
        PlayerRecord rec = session.record;
        Place before = session.place();
        class_3222 player = session.player;
        // Pending is cleared before the player moves. Code that runs during the move or in arrived
        // therefore sees no teleport in progress.
        session.pending = null;
        if (player != null && level != null) {
            move(player, level, to, s.may(session.actor(), ExtraNodes.TP_COMPANIONS));
        } else {
            session.fakePlace = to.copy();
        }
        s.moderation.moved(session, to);
        // The way back is the position just before the move, not p.from, which may be older after
        // a warmup.
        rec.back = before;
        rec.backIsDeath = false;
        // The cooldown is charged here as well. This covers teleports that never went through ask;
        // charge only overwrites the same end time.
        charge(rec, p, s.now());
        s.touch(rec);
        s.sync.mark(session.id, "self");
        if (p.arrived != null) {
            p.arrived.run();
        }
        // The event fires only when the server is live and a real player actually moved from a
        // known place.
        if (s.live && player != null && before != null) {
            ServerApi.TELEPORTED.invoke(l -> l.teleported(player, before, to, p.cause));
        }
    }

    /**
     * Teleports an online player at once, without warmup or cooldown; false when there is no
     * session, level or safe landing.
     */
    boolean now(class_3222 player, Place place, ServerApi.Cause cause) {
        Session session = s.session(player.method_5667());
        class_3218 level = level(place.dimension);
        if (session == null || level == null) {
            return false;
        }
        class_2818 chunk = level.method_8497(place.blockX() >> 4, place.blockZ() >> 4);
        class_243 landing = landing(level, chunk, place, player);
        if (landing == null) {
            return false;
        }
        Plan plan = new Plan(cause, "", place);
        // Any other pending teleport, with its held search chunk, is dropped before this immediate
        // move replaces it.
        drop(session);
        go(session, new Pending(plan, s.now(), 0, session.place(), COOLDOWN, 0), level,
                new Place(place.dimension, landing.field_1352, landing.field_1351, landing.field_1350,
                        place.yaw, place.pitch));
        return true;
    }

    /**
     * Moves the player; with {@code companions}, the animal they ride and the ones they lead
     * on a leash come along.
     */
    private void move(class_3222 player, class_3218 level, Place to, boolean companions) {
        class_1297 mount = null;
        List<class_1297> leashed = new ArrayList<>(0);
        if (companions) {
            class_1297 vehicle = player.method_5854();
            // Only a living, non-player mount with no other passengers that rides nothing itself.
            if (vehicle instanceof class_1309 && !(vehicle instanceof class_3222)
                    && vehicle.method_5685().size() == 1 && vehicle.method_5854() == null) {
                mount = vehicle;
            }
            for (class_1297 e : player.method_51469().method_8333(player, player.method_5829().method_1014(12),
                    x -> x instanceof class_9817 entity && entity.method_60952() == player)) {
                // The mount is excluded from the leashed list so it is not moved twice.
                if (e != mount) {
                    leashed.add(e);
                }
            }
        }
        if (player.method_6113()) {
            player.method_7358(true, true);
        }
        level.method_14178().method_17297(class_3230.field_19347, new class_1923(
                class_2338.method_49637(to.x, to.y, to.z)), 1, player.method_5628());
        // The player is moved first, so companions are placed next to, and reattached to, a player
        // who is already at the destination.
        player.method_14251(level, to.x, to.y, to.z, to.yaw, to.pitch);
        player.method_18799(class_243.field_1353);
        player.method_38785();
        try {
            if (mount != null) {
                class_1297 there = follow(mount, level, to);
                if (there != null) {
                    player.method_5873(there, true);
                }
            }
            for (class_1297 e : leashed) {
                class_1297 there = follow(e, level, to);
                // The leash is attached again only when the entity, which may be a new one after a
                // dimension change, is no longer held by this player.
                if (there instanceof class_9817 entity && entity.method_60952() != player) {
                    entity.method_60964(player, true);
                }
            }
        } catch (RuntimeException e) {
            // A companion that fails to follow does not undo the player's own teleport.
            SlateServer.LOGGER.warn("[Slate Server] an animal could not follow {}: {}",
                    player.method_7334().getName(), e.toString());
        }
    }

    /** Moves an entity to the place; across dimensions this may return a new entity. */
    @Nullable
    private static class_1297 follow(class_1297 e, class_3218 level, Place to) {
        if (e.method_37908() == level) {
            e.method_48105(level, to.x, to.y, to.z, Set.of(), e.method_36454(), e.method_36455());
            e.method_38785();
            return e;
        }
        if (!e.method_61113(e.method_37908(), level)) {
            return null; // cannot change dimension
        }
        return e.method_5731(new class_5454(level, new class_243(to.x, to.y, to.z),
                class_243.field_1353, e.method_36454(), e.method_36455(), class_5454.field_52245));
    }

    /** The loaded level for a dimension id, or null. */
    @Nullable
    class_3218 level(String dimension) {
        class_2960 id = class_2960.method_12829(dimension);
        // An id that cannot be parsed and a dimension that is not loaded both give null.
        return id == null ? null : s.server.method_3847(class_5321.method_29179(class_7924.field_41223, id));
    }

    /**
     * Where to land at the target, or null when it is outside the border or no safe spot is near.
     * Players who cannot be harmed land at the target height, clamped to the world.
     */
    @Nullable
    class_243 landing(class_3218 level, class_1922 chunk, Place to, class_3222 player) {
        if (!level.method_8621().method_35317(to.x, to.z)) {
            return null;
        }
        int min = level.method_31607();
        int max = level.method_31600();
        boolean carefree = player.method_7337() || player.method_7325()
                || player.method_31549().field_7480 || player.method_31549().field_7479
                || s.moderation.god(player);
        if (!s.rules().safeLanding || carefree) {
            // The height is only clamped, between the bottom and 64 above the top. With a top of
            // 320, a y of 500 becomes 384.
            return new class_243(to.x, java.lang.Math.max(min, java.lang.Math.min(max + 64, to.y)), to.z);
        }
        class_2338 base = class_2338.method_49637(to.x, to.y, to.z);
        for (int i = 0; i <= 2 * LANDING_REACH; i++) {
            // Checks 0, +1, -1, +2, -2, ... blocks from the target.
            int dy = i == 0 ? 0 : (i % 2 == 1 ? (i + 1) / 2 : -(i / 2));
            class_2338 feet = base.method_10086(dy);
            // Feet on the bottom row, or at max - 1 or higher, are skipped, so the floor and head
            // checks stay within the world.
            if (feet.method_10264() <= min || feet.method_10264() >= max - 1) {
                continue;
            }
            double y = standable(chunk, feet, false);
            if (!Double.isNaN(y)) {
                return new class_243(to.x, y, to.z);
            }
        }
        return null;
    }

    /**
     * The height to stand at with the feet in this block, or NaN; {@code dry} rejects fluids.
     */
    private static double standable(class_1922 world, class_2338 feet, boolean dry) {
        class_2680 at = world.method_8320(feet);
        class_2680 head = world.method_8320(feet.method_10084());
        // Both the feet and head blocks must be free. The head must also hold no fluid, while the
        // feet may stand in one.
        if (!free(world, feet, at) || !free(world, feet.method_10084(), head) || !head.method_26227().method_15769()) {
            return Double.NaN;
        }
        class_2338 floor = feet.method_10074();
        class_2680 below = world.method_8320(floor);
        // With no fluid at the feet, the player stands on top of the floor's shape. A fluid at the
        // feet means swimming at the feet block's height.
        if (at.method_26227().method_15769()) {
            if (harmful(below) || dry && !below.method_26227().method_15769()) {
                return Double.NaN;
            }
            class_265 shape = below.method_26220(world, floor);
            if (shape.method_1110()) {
                return Double.NaN; // nothing to stand on
            }
            double top = shape.method_1105(class_2350.class_2351.field_11052);
            // A floor taller than a block raises the player, so the block above the head must be free too.
            if (top > 1.0
                    && !free(world, feet.method_10086(2), world.method_8320(feet.method_10086(2)))) {
                return Double.NaN;
            }
            // A floor at y 63 whose shape tops out at 0.5 gives 63.5.
            return floor.method_10264() + top;
        }
        return dry ? Double.NaN : feet.method_10264();
    }

    private static boolean free(class_1922 world, class_2338 pos, class_2680 state) {
        return state.method_26220(world, pos).method_1110() && !harmful(state);
    }

    /**
     * Blocks and fluids that hurt whoever stands in or on them.
     */
    private static boolean harmful(class_2680 state) {
        return state.method_26227().method_15767(class_3486.field_15518)
                || state.method_26164(class_3481.field_21952)
                || state.method_27852(class_2246.field_10092)
                || state.method_27852(class_2246.field_10029)
                || state.method_27852(class_2246.field_27879)
                || state.method_27852(class_2246.field_16999)
                || state.method_27852(class_2246.field_10606)
                || state.method_27852(class_2246.field_28048)
                || state.method_27852(class_2246.field_10316)
                || state.method_27852(class_2246.field_10027)
                || state.method_27852(class_2246.field_10613)
                || state.method_26164(class_3481.field_23799)
                && state.method_28498(class_3922.field_17352)
                && state.method_11654(class_3922.field_17352);
    }

    /** The height to stand at on the surface of a column, or null. */
    @Nullable
    Double spot(class_3218 level, class_2791 chunk, int x, int z, boolean wet) {
        int min = level.method_31607();
        if (level.method_8597().comp_643()) {
            // Dimensions with a ceiling: scan downwards from below the roof.
            int top = java.lang.Math.min(level.method_31600(), min + level.method_32819()) - 2;
            // The scan starts 4 blocks below top, which already sits 2 below the lower of the
            // build limit and the logical height. It stops above min + 1, so the floor checked is
            // never below the world.
            for (int y = top - 4; y > min + 1; y--) {
                double at = standable(chunk, new class_2338(x, y, z), true);
                if (!Double.isNaN(at)) {
                    return at;
                }
            }
            return null;
        }
        // One block above the height reported for the column gives the feet position.
        int y = chunk.method_12005(class_2902.class_2903.field_13203, x & 0xf, z & 0xf) + 1;
        if (y <= min || y >= level.method_31600() - 1) {
            return null;
        }
        class_2338 feet = new class_2338(x, y, z);
        class_2680 below = chunk.method_8320(feet.method_10074());
        if (!below.method_26227().method_15769()) {
            // A fluid surface: only accepted when wet and not lava.
            return wet && !below.method_26227().method_15767(class_3486.field_15518)
                    && free(chunk, feet, chunk.method_8320(feet)) ? Double.valueOf(y) : null;
        }
        // Columns whose top block carries this tag are rejected outright.
        if (below.method_26164(net.minecraft.class_3481.field_15503)) {
            return null;
        }
        double at = standable(chunk, feet, true);
        return Double.isNaN(at) ? null : Double.valueOf(at);
    }

    private static double distanceSquared(Place a, Place b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
