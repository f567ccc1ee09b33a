/*
 * Reads an action's arguments out of its compound tag, bounds them, and hands them to the handler
 * group the service holds for that op. `run` is the entry point: it fails an action with no op,
 * swaps a missing tag for an empty one, and turns any runtime failure inside `dispatch` into a
 * logged `invalid` result. Before any op is matched, `readsTooFast` limits requests that name
 * players not held in memory, using the same per-session gap check that the `players` and `stats`
 * ops apply to their own kinds. `answer` then sends a success's data, if any, before the result
 * itself.
 */
package dev.galvimex.slate.server.service;

import com.google.gson.JsonParseException;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/** Maps an action's op to its handler, after reading and bounding its arguments. */
final class Ops {
    /**
     * Text longer than this is cut rather than rejected: a 1500-character name reaches its handler
     * as its first 1024 characters.
     */
    private static final int MAX_TEXT = 1024;
    /**
     * Only `raw`, and through it `json`, uses this limit, and a longer value is dropped whole
     * rather than cut.
     */
    private static final int MAX_JSON = 30_000;
    /** The lowest gaps allowed between two requests of each kind. */
    private static final long PLAYERS_GAP_MS = 250L;
    /**
     * Checked per session under the kind `stats`, only by the `stats` op.
     */
    private static final long STATS_GAP_MS = 100L;
    /**
     * Checked under the kind `read` for any op, whenever a request names exactly one player not
     * held in memory.
     */
    private static final long READ_GAP_MS = 100L;
    /** The keys a request may name a player by UUID under. */
    private static final String[] PLAYER_IDS = { "id", "owner" };

    /**
     * The source of sessions, the store, the clock and every handler group the ops call into.
     */
    private final ServerService service;

    Ops(ServerService service) {
        this.service = service;
    }

    /** Runs the op named by [op], or fails with `unknown` for an action that names none. */
    OpResult run(Actor actor, @Nullable String op, @Nullable class_2487 data) {
        // A null op fails here, before `dispatch`, so it never reaches the read check.
        if (op == null) return OpResult.fail("unknown");
        try {
            // With an empty tag in place of a missing one, every reader below finds no key and
            // returns its null or default, so no handler needs a null check on the tag.
            return dispatch(actor, op, data == null ? new class_2487() : data);
        } catch (RuntimeException e) {
            // Catching here means a handler or reader that throws still yields an answer,
            // `invalid`, rather than an exception out of `run`.
            SlateServer.LOGGER.warn("[Slate Server] the action {} of {} failed", op, actor.name(), e);
            return OpResult.fail("invalid");
        }
    }

    /** Whether a request names more than one player not held in memory, or names one and comes too soon after the last such read. */
    private boolean readsTooFast(Actor actor, class_2487 data) {
        Session session = service.session(actor);
        // Actors without a session are never limited by this check.
        if (session == null) return false;
        String name = text(data, "player");
        UUID read = null;
        // The loop runs one step past the end of `PLAYER_IDS`; that extra step resolves the
        // trimmed `player` name through the store.
        for (int i = 0; i <= PLAYER_IDS.length; i++) {
            UUID id = i < PLAYER_IDS.length ? uuid(data, PLAYER_IDS[i])
                : name == null ? null : service.store.idOf(name.trim());
            // Missing ids, a repeat of the id already seen, and players held in memory are
            // skipped, so only distinct reads from storage are counted.
            if (id == null || id.equals(read) || service.store.inMemory(id)) continue;
            // A second distinct stored player fails at once without consulting the session: `id` =
            // A and `player` naming B, both not in memory, returns true.
            if (read != null) return true;
            read = id;
        }
        // Thanks to the short-circuit, the session's gap check runs only when exactly one stored
        // player was named.
        return read != null && !session.allow("read", READ_GAP_MS, service.now());
    }

    private OpResult dispatch(Actor actor, String op, class_2487 data) {
        // Because this runs before the switch, the read limit applies to every op, unknown ones
        // included.
        if (readsTooFast(actor, data)) return OpResult.fail("too_fast");
        return switch (op) {
            // Homes, warps, and the journeys to them
            case "home_set" -> service.travel.homeSet(actor, text(data, "name"),
                text(data, "icon"), integer(data, "color"));
            // `string` turns a missing value into an empty string, while `text` passes null
            // through, so only the `text` arguments here can be null.
            case "home_edit" -> service.travel.homeEdit(actor, string(data, "name"), text(data, "rename"),
                text(data, "icon"), integer(data, "color"));
            case "home_delete" -> {
                UUID owner = uuid(data, "owner");
                // A target is looked up only when an owner UUID was sent.
                ServerService.Target target = owner == null ? null : service.target(owner, null);
                // An owner that was sent but matches no player fails with `no_such_player`; with
                // no owner, the handler receives a null target.
                yield owner != null && target == null ? OpResult.fail("no_such_player", owner)
                    : service.travel.homeDelete(actor, string(data, "name"), target);
            }
            case "home_go" -> {
                UUID owner = uuid(data, "owner");
                ServerService.Target target = owner == null ? null : service.target(owner, null);
                yield owner != null && target == null ? OpResult.fail("no_such_player", owner)
                    : service.travel.homeGo(actor, text(data, "name"), target);
            }
            case "back" -> service.travel.back(actor);
            case "spawn_go" -> service.travel.spawnGo(actor);
            case "spawn_set" -> service.travel.spawnSet(actor);
            case "warp_go" -> service.travel.warpGo(actor, string(data, "name"));
            case "warp_set" -> service.travel.warpSet(actor, string(data, "name"),
                text(data, "icon"), integer(data, "color"), text(data, "description"), bool(data, "restricted"));
            case "warp_edit" -> service.travel.warpEdit(actor, string(data, "name"), text(data, "rename"),
                text(data, "icon"), integer(data, "color"), text(data, "description"), bool(data, "restricted"));
            case "warp_delete" -> service.travel.warpDelete(actor, string(data, "name"));
            // Only an explicit true asks the target to come here; a missing or false `here` both
            // give false.
            case "tpa" -> service.requests.ask(actor, target(data), wanted(data),
                Boolean.TRUE.equals(bool(data, "here")));
            case "tpa_accept" -> service.requests.accept(actor, uuid(data, "id"));
            case "tpa_deny" -> service.requests.deny(actor, uuid(data, "id"));
            case "tpa_cancel" -> service.requests.cancel(actor, uuid(data, "id"));
            case "tpa_toggle" -> service.requests.toggle(actor, bool(data, "on"));
            case "rtp" -> service.travel.random(actor, text(data, "dimension"));
            case "tp_cancel" -> service.travel.cancel(actor);
            // Both `x` and `z` are required, or the op fails `invalid` without reaching the
            // handler; a missing `y` is passed as null.
            case "tp_position" -> data.method_10573("x", 99) && data.method_10573("z", 99)
                ? service.travel.position(actor, data.method_10574("x"),
                    data.method_10573("y", 99) ? data.method_10574("y") : null,
                    data.method_10574("z"), text(data, "dimension"))
                : OpResult.fail("invalid");

            // What every player can do for themselves
            case "afk" -> service.people.afk(actor, bool(data, "on"));
            case "nick" -> service.people.nick(actor, string(data, "nick"));
            case "mail_send" -> service.people.mailSend(actor, target(data), wanted(data), string(data, "text"));
            case "mail_read" -> service.people.mailRead(actor, text(data, "id"));
            case "mail_delete" -> service.people.mailDelete(actor, text(data, "id"));
            case "kit_claim" -> service.people.kitClaim(actor, string(data, "kit"));
            case "stats_hide" -> service.people.statsHide(actor, Boolean.TRUE.equals(bool(data, "on")));
            case "open" -> service.people.open(actor, string(data, "what"));
            case "staff_chat" -> service.moderation.staffChat(actor, string(data, "message"));

            // Opening the screen, and the player and card reads
            case "sync" -> {
                Session session = service.session(actor);
                // `sync` needs a session, so actors without one get `player_only`.
                if (session == null) yield OpResult.fail("player_only");
                service.sync.joined(session);
                yield OpResult.OK;
            }
            case "players" -> {
                Session session = service.session(actor);
                // The gap check runs only for actors with a session; others reach the handler
                // every time.
                yield session != null && !session.allow("players", PLAYERS_GAP_MS, service.now())
                    ? OpResult.fail("too_fast") : service.statistics.players(actor);
            }
            case "stats" -> {
                Session asking = service.session(actor);
                if (asking != null && !asking.allow("stats", STATS_GAP_MS, service.now())) yield OpResult.fail("too_fast");
                // With neither an `id` UUID nor a `player` string, the request asks about the
                // actor's own statistics.
                ServerService.Target who = data.method_25928("id") || data.method_10573("player", 8)
                    ? target(data) : service.target(actor.id(), null);
                yield service.statistics.stats(actor, who, wanted(data));
            }
            case "board" -> service.statistics.board(actor, string(data, "key"),
                data.method_10550("offset"), data.method_10573("count", 99) ? data.method_10550("count") : 10);
            case "card" -> service.people.card(actor, target(data), wanted(data));

            // Moderation and administration
            case "punish" -> service.moderation.punish(actor, target(data), wanted(data),
                Punishment.Kind.parse(text(data, "kind")), text(data, "reason"), Math.max(0, data.method_10550("seconds")));
            case "pardon" -> service.moderation.pardon(actor, target(data), wanted(data),
                Punishment.Kind.parse(text(data, "kind")));
            case "note_add" -> service.moderation.noteAdd(actor, target(data), wanted(data), string(data, "text"));
            case "note_delete" -> service.moderation.noteDelete(actor, target(data), wanted(data),
                data.method_10573("index", 99) ? data.method_10550("index") : -1);
            case "player_do" -> service.moderation.playerDo(actor, target(data), wanted(data),
                text(data, "what"), text(data, "value"));
            case "broadcast" -> service.moderation.broadcast(actor, string(data, "text"));
            case "admin_watch" -> service.admin.watch(actor, Boolean.TRUE.equals(bool(data, "on")));
            case "admin_players" -> service.admin.players(actor, text(data, "query"),
                text(data, "filter"), data.method_10550("page"));
            case "admin_player" -> service.admin.player(actor, target(data), wanted(data));
            case "admin_roles" -> service.admin.roles(actor);
            // The role is null when the value is missing, too long or malformed.
            case "role_save" -> service.admin.roleSave(actor, json(data, "role", Role.class));
            case "role_delete" -> service.admin.roleDelete(actor, string(data, "id"));
            case "role_grant" -> service.admin.roleGrant(actor, target(data), wanted(data),
                string(data, "role"), Math.max(0, data.method_10550("seconds")));
            case "role_revoke" -> service.admin.roleRevoke(actor, target(data), wanted(data), string(data, "role"));
            case "admin_kits" -> service.admin.kits(actor);
            case "kit_save" -> service.admin.kitSave(actor, json(data, "kit", Kit.class),
                Boolean.TRUE.equals(bool(data, "from_inventory")));
            case "kit_delete" -> service.admin.kitDelete(actor, string(data, "id"));
            case "kit_give" -> service.admin.kitGive(actor, target(data), wanted(data), string(data, "kit"));
            case "admin_punishments" -> service.admin.punishments(actor, text(data, "filter"),
                Punishment.Kind.parse(text(data, "kind")), data.method_10550("page"));
            case "admin_audit" -> service.admin.audit(actor, text(data, "query"), data.method_10550("page"));
            case "admin_rules" -> service.admin.rules(actor);
            // The value is passed whole and untrimmed, or as null when it is over `MAX_JSON`.
            case "rule_set" -> service.admin.ruleSet(actor, text(data, "rule"), raw(data, "value"));
            case "rules_reload" -> service.admin.rulesReload(actor);
            case "admin_world" -> service.admin.world(actor);
            case "world_set" -> service.admin.worldSet(actor, text(data, "what"),
                text(data, "key"), text(data, "value"), text(data, "dimension"));

            // Reached only after the read check has passed, so an unknown op can still be answered
            // `too_fast`.
            default -> OpResult.fail("unknown");
        };
    }

    /** Answers a player with a [result], sending its data first if it has any. */
    void answer(class_3222 player, ServerNet.Action action, OpResult result) {
        // Data goes out only for a success that carries some, and before the payload, both tied to
        // the same request.
        if (result.ok() && result.data() != null)
            ServerNet.send(player, ServerNet.Reply.of(action.request(), action.op(), result.data()));
        ServerNet.send(player, result.payload(action.request()));
    }

    /** The player named by a request, by UUID if one is given, else by name. */
    private @Nullable ServerService.Target target(class_2487 data) {
        UUID id = uuid(data, "id");
        // A sent UUID wins over the name: if it matches no player, the name is not tried.
        return id != null ? service.target(id, null) : service.target(null, text(data, "player"));
    }

    /** What a failure names the player by, when it found none: the name given, if any, else the UUID. */
    private static String wanted(class_2487 data) {
        // A name is preferred over a UUID: `player` = "Alex" gives "Alex", a lone UUID gives its
        // string form, and neither gives an empty string.
        String name = text(data, "player");
        if (name != null) return name;
        UUID id = uuid(data, "id");
        return id == null ? "" : id.toString();
    }

    private static @Nullable String text(class_2487 data, String key) {
        if (!data.method_10573(key, 8)) return null;
        String value = data.method_10558(key);
        // A 2000-character value comes back as its first 1024 characters.
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    private static String string(class_2487 data, String key) {
        String value = text(data, key);
        return value == null ? "" : value;
    }

    /** An untrimmed value, whole or none at all - a value trimmed to fit would not be the value sent. */
    private static @Nullable String raw(class_2487 data, String key) {
        if (!data.method_10573(key, 8)) return null;
        String value = data.method_10558(key);
        // Past the limit the value is discarded, not shortened.
        return value.length() > MAX_JSON ? null : value;
    }

    /** A JSON value read as the given type, or `null` if it is missing, too long or malformed. */
    private static @Nullable <T> T json(class_2487 data, String key, Class<T> type) {
        String text = raw(data, key);
        if (text == null) return null;
        try {
            // Only parse failures become null here; any other runtime exception from the read
            // reaches `run` and becomes `invalid`.
            return JsonWire.GSON.fromJson(text, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static @Nullable Integer integer(class_2487 data, String key) {
        // Null for a missing key lets handlers tell an absent value from zero.
        return data.method_10573(key, 99) ? data.method_10550(key) : null;
    }

    private static @Nullable Boolean bool(class_2487 data, String key) {
        // Null for a missing key lets handlers tell an absent flag from false.
        return data.method_10573(key, 99) ? data.method_10577(key) : null;
    }

    private static @Nullable UUID uuid(class_2487 data, String key) {
        // The presence check comes first, so a missing key gives null instead of being read.
        return data.method_25928(key) ? data.method_25926(key) : null;
    }
}
