package dev.galvimex.slate.quests.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Where one holder stands on one quest. */
final class QuestProgress {
    /**
     * One entry per task index; the array grows on write and is never shrunk, so indices past its
     * end read as zero.
     */
    long[] tasks = new long[0];
    boolean done;
    long doneAt;
    long startedAt;
    String doneBy = "";
    String doneById = "";
    int times;
    long readyAt;
    Map<String, Long> claims = new HashMap<>();
    long teamClaims;

    /**
     * Out of range, including negative, reads as zero rather than throwing, so a record from a
     * shorter book stays readable.
     */
    long task(int i) { return i >= 0 && i < tasks.length ? tasks[i] : 0L; }

    void task(int i, long v) {
        // Writing past the end grows the array to exactly i + 1, e.g. length 2 and i = 4 gives
        // length 5 with zeros between; a negative i still throws.
        if (i >= tasks.length) tasks = Arrays.copyOf(tasks, i + 1);
        tasks[i] = v;
    }

    /**
     * Claims are keyed by the uuid's string form so the map writes as plain JSON keys.
     */
    long claimsOf(UUID who) { Long b = claims.get(who.toString()); return b == null ? 0L : b; }
    /**
     * Each reward is one bit of a long, so only reward indices 0 to 63 map to distinct bits; the
     * shift uses reward modulo 64, so 64 lands on bit 0 again.
     */
    void claim(UUID who, int reward) { claims.merge(who.toString(), 1L << reward, (a, b) -> a | b); }

    boolean any() {
        // Whether anything is worth keeping: a record where this is false holds nothing beyond a
        // blank one.
        if (done || times > 0 || teamClaims != 0 || startedAt != 0 || !claims.isEmpty()) return true;
        for (long t : tasks) if (t != 0) return true;
        return false;
    }

    /** Starts the run over: counters, the seal and the seals of the rewards. Times and history survive. */
    void startOver() {
        // Fills in place, so the array keeps its length; doneAt, startedAt, doneBy and times are
        // left as they were.
        Arrays.fill(tasks, 0L);
        done = false;
        readyAt = 0L;
        claims.clear();
        teamClaims = 0L;
    }

    /** A copy; with a player given, only that player's claims are kept. */
    QuestProgress copy(@Nullable UUID only) {
        QuestProgress c = new QuestProgress();
        // The tasks array is cloned so later writes to either record do not show in the other.
        c.tasks = tasks.clone();
        c.done = done;
        c.doneAt = doneAt;
        c.startedAt = startedAt;
        c.doneBy = doneBy;
        c.doneById = doneById;
        c.times = times;
        c.readyAt = readyAt;
        c.teamClaims = teamClaims;
        if (only == null) c.claims.putAll(claims);
        else if (claimsOf(only) != 0L) c.claims.put(only.toString(), claimsOf(only));
        return c;
    }

    /** Merges another record into this one: bits mean progress, so the larger one wins. True when the quest got done by it. */
    boolean merge(QuestProgress other, UUID me) {
        // Grown first so every index of the other record has a slot before the max below.
        if (other.tasks.length > tasks.length) tasks = Arrays.copyOf(tasks, other.tasks.length);
        for (int i = 0; i < other.tasks.length; i++) tasks[i] = Math.max(tasks[i], other.tasks[i]);
        boolean became = false;
        // Only a record not yet done takes the other's completion details; an earlier completion
        // here keeps its own time and names.
        if (other.done && !done) {
            done = true;
            doneAt = other.doneAt;
            doneBy = other.doneBy;
            doneById = other.doneById;
            became = true;
        }
        times = Math.max(times, other.times);
        readyAt = Math.max(readyAt, other.readyAt);
        // The earliest non-zero start wins; zero means unset, so a zero here is replaced and a
        // zero there never overwrites.
        if (startedAt == 0 || (other.startedAt != 0 && other.startedAt < startedAt)) startedAt = other.startedAt;
        // Only this player's claim bits are taken from the other record; other players' claims
        // there are dropped.
        long theirs = other.claimsOf(me);
        if (theirs != 0L) claims.merge(me.toString(), theirs, (a, b) -> a | b);
        teamClaims |= other.teamClaims;
        return became;
    }

    /** Gson writes fields directly, so a foreign or hand-edited file can hold nulls the constructor would have dodged. */
    QuestProgress sanitize() {
        if (tasks == null) tasks = new long[0];
        if (doneBy == null) doneBy = "";
        if (doneById == null) doneById = "";
        if (claims == null) claims = new HashMap<>();
        // Gson can put null values in the map as well as make the map itself null.
        claims.values().removeIf(v -> v == null);
        if (times < 0) times = 0;
        // A done record counts at least one completion, so times never reads 0 next to done.
        if (done && times == 0) times = 1;
        return this;
    }
}
