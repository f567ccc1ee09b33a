package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Claim expiry: a team none of whose members has been here for
 * {@code claimExpiryDays} gives its chunks back to the wilderness. Solo teams
 * that lose their land this way are dropped.
 */
final class Expiry {
    static final long DAY_MS = 86_400_000L;
    /** One hour of server ticks. */
    static final int EVERY_TICKS = 200 * 60 * 6;
    private static final UUID NOBODY = new UUID(0L, 0L);
    private final TeamService teams;

    /**
     * One team as {@link #standings()} sees it.
     */
    record Standing(TeamData team, int chunks, boolean online, long lastSeen, long due) {
    }

    Expiry(TeamService teams) {
        this.teams = teams;
    }

    void seen(TeamData t) {
        t.lastSeen = teams.now();
        teams.store.touch(t);
    }

    /**
     * The recurring check: a team nobody of has been here past the window loses all
     * its claims. Returns the teams whose land was released this pass.
     */
    List<TeamData> run() {
        long now = teams.now();
        int days = teams.cfg().claimExpiryDays;

        List<TeamData> released = List.of();
        List<TeamData> bare = List.of();
        for (TeamData t : teams.store.all()) {
            // A zero or future stamp, or a member online, restarts the clock.
            if (t.lastSeen <= 0 || t.lastSeen > now || teams.anyOnline(t)) {
                t.lastSeen = now;
                teams.store.touch(t);
                continue;
            }
            // A window of zero or less turns expiry off; with 30 days the gap must reach
            // 2,592,000,000 ms.
            if (days <= 0 || now - t.lastSeen < days * DAY_MS) {
                continue;
            }
            int chunks = teams.claims.count(t.id);
            if (chunks == 0) {
                continue; // already empty
            }
            // Whole days, rounded down: 45.9 days away is logged as 45.
            long away = (now - t.lastSeen) / DAY_MS;
            for (ClaimMap.Entry e : teams.claims.of(t)) {
                teams.free(e.dim().id, e.chunk(), e.claim());
            }
            teams.log(t, "expired", NOBODY, "", String.valueOf(away));
            // Sent for each released team, so one pass can push the directory several times.
            teams.sync.directory(false);
            if (released.isEmpty()) {
                released = new ArrayList<>();
            }
            released.add(t);
            if (t.solo) {
                if (bare.isEmpty()) {
                    bare = new ArrayList<>();
                }
                bare.add(t);
            }
            // Only the log line is skipped when not live; the land is freed in both cases.
            if (!teams.live) {
                continue;
            }
            SlateTeams.LOGGER.info("[Slate Teams] the land of {} was given up ({} chunk(s)): no member was here for {} day(s)", t.name,
                    chunks, away);
        }
        // Solo teams are dropped only after the walk over the roster is done.
        for (TeamData t : bare) {
            teams.drop(t);
        }
        return released;
    }

    /**
     * Every team that holds land, soonest due first; teams without a due date
     * come last, then by name.
     */
    List<Standing> standings() {
        long now = teams.now();
        int days = teams.cfg().claimExpiryDays;
        List<Standing> out = new ArrayList<>();
        for (TeamData t : teams.store.all()) {
            int chunks = teams.claims.count(t.id);
            if (chunks == 0) {
                continue;
            }
            boolean online = teams.anyOnline(t);
            // A bad or future stamp is shown as seen now, the same rule run() follows.
            long seen = t.lastSeen > 0 && t.lastSeen <= now ? t.lastSeen : now;
            out.add(
                    new Standing(t, chunks, online, seen,
                            days > 0 && !online ? seen + days * DAY_MS : 0));
        }
        out.sort(Comparator.comparingLong(
                (Standing s) -> s.due() == 0 ? Long.MAX_VALUE : s.due())
                .thenComparing(s -> s.team().name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }
}
