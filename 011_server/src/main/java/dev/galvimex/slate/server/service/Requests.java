package dev.galvimex.slate.server.service;

import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.model.TeleportRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Teleport requests: one player asking to go to another
 * ({@code /tpa}) or asking them to come over ({@code /tpahere}).
 *
 * <p>Open requests are kept in a single list and dropped once they
 * are answered, cancelled, expired or one of the players leaves.
 */
public final class Requests {

    /** Most open requests any one player may put out at a time. */
    private static final int MAX_OPEN = 5;

    /** Milliseconds between asks from the same player. */
    private static final long GAP_MS = 2000L;

    private final ServerService s;

    /** One open request. */
    static final class Request {
        /** Who asked. For {@code here} the other player is the one who moves. */
        final UUID from;
        /**
         * Requests stay in the list in the order they were made; incoming() relies on that to pick
         * the newest.
         */
        final UUID to;
        final boolean here;
        /**
         * Milliseconds on the service clock. tick() drops the request once now reaches this value.
         */
        final long expiresAt;

        Request(UUID from, UUID to, boolean here, long expiresAt) {
            this.from = from;
            this.to = to;
            this.here = here;
            this.expiresAt = expiresAt;
        }
    }

    private final List<Request> open = new ArrayList<>();

    Requests(ServerService s) {this.s = s;}

    public OpResult ask(Actor actor, @Nullable ServerService.Target target,
            String wanted, boolean here) {
        ServerRules rules = s.rules();
        if (!rules.requests) return OpResult.fail("disabled");
        if (!s.may(actor, here ? Nodes.TPA_HERE : Nodes.TPA_USE))
            return OpResult.fail("no_permission");
        Session from = s.session(actor);
        if (from == null) return OpResult.fail("player_only");
        if (target == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
        if (target.id().equals(actor.id())) return OpResult.fail("self");
        Session to = target.session();
        if (to == null || !s.visible(actor, to))
            return OpResult.fail("player_offline", target.name());
        if (s.moderation.frozen(from))
            return OpResult.fail("frozen");
        if (!to.record.acceptsRequests)
            return OpResult.fail("requests_off", Text.shown(to.record));

        // Counts only this player's own outgoing requests. A second ask to the same target is
        // refused before the count or the rate limit is checked.
        int mine = 0;
        for (Request r : open) {
            if (!r.from.equals(from.id)) continue;
            if (r.to.equals(to.id)) return OpResult.fail("already_requested", Text.shown(to.record));
            mine++;
        }
        long now = s.now();
        // The cap is checked first, so a refused ask over the cap does not use up the two-second
        // gap for "tpa".
        if (mine >= MAX_OPEN || !from.allow("tpa", GAP_MS, now))
            return OpResult.fail("too_fast");

        // For example, a requestSeconds of 60 gives an expiry 60,000 ms after now. Multiplying by
        // 1000L keeps the sum in long arithmetic.
        open.add(new Request(from.id, to.id, here, now + rules.requestSeconds * 1000L));
        changed(from.id, to.id);

        String asker = Text.shown(from.record);
        class_2561 line = Msg.tr(here ? "slate_server.chat.tpahere_received"
                        : "slate_server.chat.tpa_received", asker, rules.requestSeconds)
                .method_27693(" ")
                .method_10852(Travel.button("slate_server.chat.button.accept", "/tpaccept " + from.name))
                .method_27693(" ")
                .method_10852(Travel.button("slate_server.chat.button.deny", "/tpdeny " + from.name));
        s.notice(to, here ? "tpahere_received" : "tpa_received", 0, line, asker);
        return OpResult.ok(Text.shown(to.record), rules.requestSeconds);
    }

    /** The most recent request waiting for {@code who}, optionally from someone. */
    @Nullable
    private Request incoming(UUID who, @Nullable UUID from) {
        // Keeps overwriting, so the last match in list order wins, and that is the most recently
        // added request.
        Request found = null;
        for (Request r : open) {
            if (r.to.equals(who) && (from == null || r.from.equals(from))) found = r;
        }
        return found;
    }

    public OpResult accept(Actor actor, @Nullable UUID from) {
        if (!s.rules().requests) return OpResult.fail("disabled");
        Session me = s.session(actor);
        if (me == null) return OpResult.fail("player_only");
        Request r = incoming(me.id, from);
        Session other = r == null ? null : s.session(r.from);
        // A request whose asker has no session counts as no request. It stays in the list until
        // left() or tick() removes it.
        if (r == null || other == null) return OpResult.fail("no_request");

        // The request is removed before anything can fail, so a failed teleport still uses it up.
        open.remove(r);
        changed(r.from, r.to);

        /*
         * Whether the requester goes to the accepter or the other way
         * round depends on which kind was asked. Either way one of
         * them moves and the other stays put.
         */
        Session traveller = r.here ? me : other;
        Session host = r.here ? other : me;

        Place place = host.place();
        // By this point the request has already been removed, so a missing place ends it with no
        // retry.
        if (place == null) return OpResult.fail("no_request");

        s.notice(other, "tpa_accepted", 0,
                Msg.tr("slate_server.chat.tpa_accepted", Text.shown(me.record)),
                Text.shown(me.record));

        Teleports.Plan plan = new Teleports.Plan(ServerApi.Cause.REQUEST, "player:" + host.name, place);
        OpResult result = s.teleports.begin(traveller, plan);

        /*
         * When the accepter moves, they get the outcome directly.
         * When the requester moves, a failure or a note is passed
         * on to them in chat and the accepter just sees success.
         */
        if (traveller == me) return result.ok() && result.args().isEmpty()
                ? OpResult.ok(Text.shown(other.record)) : result;
        // Failures and successes that carry args are both passed on to the requester as chat.
        if (!result.ok()) s.say(other, "result:" + result.code(), result.message());
        else if (!result.args().isEmpty()) s.say(other, "result:" + result.code(), result.message());
        return OpResult.ok(Text.shown(other.record));
    }

    public OpResult deny(Actor actor, @Nullable UUID from) {
        if (!s.rules().requests) return OpResult.fail("disabled");
        Session me = s.session(actor);
        if (me == null) return OpResult.fail("player_only");
        Request r = incoming(me.id, from);
        if (r == null) return OpResult.fail("no_request");
        open.remove(r);
        changed(r.from, r.to);
        Session other = s.session(r.from);
        if (other != null) {
            s.notice(other, "tpa_denied", 0,
                    Msg.tr("slate_server.chat.tpa_denied", Text.shown(me.record)),
                    Text.shown(me.record));
        }
        // The asker may be offline; the deny still succeeds and reports an empty name.
        return OpResult.ok(other == null ? "" : Text.shown(other.record));
    }

    /**
     * This works even when requests are disabled, so players can still withdraw asks made earlier.
     */
    public OpResult cancel(Actor actor, @Nullable UUID to) {
        Session me = s.session(actor);
        if (me == null) return OpResult.fail("player_only");
        int n = 0;
        for (var it = open.iterator(); it.hasNext(); ) {
            Request r = it.next();
            if (!r.from.equals(me.id)) continue;
            if (to != null && !r.to.equals(to)) continue;
            it.remove();
            // Each target's list changes. The asker's own list is marked once after the loop, and
            // only when something was removed.
            s.sync.mark(r.to, "requests");
            n++;
        }
        if (n == 0) return OpResult.fail("no_request");
        s.sync.mark(me.id, "requests");
        return OpResult.ok(n);
    }

    public OpResult toggle(Actor actor, @Nullable Boolean on) {
        if (!s.rules().requests) return OpResult.fail("disabled");
        Session me = s.session(actor);
        if (me == null) return OpResult.fail("player_only");
        boolean accepts = on == null ? !me.record.acceptsRequests : on;
        // Setting the value it already has returns success without using up the rate limit.
        if (accepts == me.record.acceptsRequests) return OpResult.ok(accepts);
        if (!me.allow("tptoggle", GAP_MS, s.now())) return OpResult.fail("too_fast");
        me.record.acceptsRequests = accepts;
        s.touch(me.record);
        s.sync.mark(me.id, "self");
        // Every online player is marked, because other players' views show whether this player
        // accepts requests.
        s.sync.markAll("online");
        return OpResult.ok(accepts);
    }

    /** Drop the ones that have run out, telling the asker when both are still here. */
    void tick() {
        // Skips reading the clock when there is nothing to expire.
        if (open.isEmpty()) return;
        long now = s.now();
        for (var it = open.iterator(); it.hasNext(); ) {
            Request r = it.next();
            // The expiry bound is inclusive: a request runs out on the tick where now equals
            // expiresAt.
            if (now < r.expiresAt) continue;
            it.remove();
            changed(r.from, r.to);
            Session from = s.session(r.from);
            Session to = s.session(r.to);
            // Nobody is told when either player has no session.
            if (from != null && to != null) {
                s.notice(from, "tpa_expired", 0,
                        Msg.tr("slate_server.chat.tpa_expired", Text.shown(to.record)),
                        Text.shown(to.record));
            }
        }
    }

    /** A player is gone: drop every request they are part of. */
    void left(UUID player) {
        for (var it = open.iterator(); it.hasNext(); ) {
            Request r = it.next();
            if (!r.from.equals(player) && !r.to.equals(player)) continue;
            it.remove();
            changed(r.from, r.to);
        }
    }

    /** Marks the request lists of both ends as changed. */
    private void changed(java.util.UUID first, java.util.UUID second) {
        s.sync.mark(first, "requests");
        s.sync.mark(second, "requests");
    }

    /** The open requests involving {@code player}, as the panel sees them. */
    TeleportRequest[] view(java.util.UUID player) {
        // Requests whose other player has no session are left out of the result.
        List<TeleportRequest> out = new ArrayList<>(2);
        for (Request r : open) {
            boolean incoming = r.to.equals(player);
            if (!incoming && !r.from.equals(player)) continue;
            Session other = s.session(incoming ? r.from : r.to);
            if (other == null) continue;
            TeleportRequest t = new TeleportRequest();
            t.player = other.id;
            t.name = Text.shown(other.record);
            t.incoming = incoming;
            t.here = r.here;
            t.expiresAt = r.expiresAt;
            out.add(t);
        }
        return out.toArray(new TeleportRequest[0]);
    }

    /** Everyone online with an open ask to {@code player}, by name. */
    List<String> askers(java.util.UUID player) {
        List<String> out = new ArrayList<>(2);
        for (Request r : open) {
            if (!r.to.equals(player)) continue;
            Session from = s.session(r.from);
            if (from != null) out.add(from.name);
        }
        return out;
    }

    int size() {return open.size();}
}
