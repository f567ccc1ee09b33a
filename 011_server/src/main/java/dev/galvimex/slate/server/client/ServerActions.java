package dev.galvimex.slate.server.client;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.PlayerCard;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_2487;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The menu's single entry point into the server functions.
 *
 * <p>In preview mode the calls are answered by {@code SampleServer}; otherwise they are sent
 * as a {@link ServerNet.Action} when the server has the channel, and the reply is applied here.
 */
public final class ServerActions {
    /**
     * Request ids start at 1 and are shared by send and ask, so a reply id finds at most one of
     * WAITING or QUESTIONS.
     */
    private static int nextRequest = 1;
    /**
     * Callbacks for sent actions, keyed by request id; an entry is removed when its result arrives
     * or on reset.
     */
    private static final Map<Integer, Consumer<ServerNet.Result>> WAITING = new HashMap<>();
    /**
     * Queries still waiting for a reply or a refusing result, keyed by request id.
     */
    private static final Map<Integer, Question<?>> QUESTIONS = new HashMap<>();

    /**
     * One outstanding query: how to decode its answer, and who to tell when it is refused.
     */
    private record Question<T>(Class<T> type, Consumer<Optional<T>> then,
                               @Nullable Consumer<ServerNet.Result> refused) {
        void answer(@Nullable byte[] data) {
            // A null payload answers the question as empty instead of decoding it.
            T value = data == null ? null : JsonWire.decode(data, type);
            then.accept(Optional.ofNullable(value));
        }

        @Nullable
        public Consumer<ServerNet.Result> refused() { return refused; }
    }

    // --- home / spawn / warp -------------------------------------------------

    /** Set a home. A null name or icon is left out; a negative color too, otherwise it is masked to 24 bits. */
    public static void homeSet(@Nullable String name, @Nullable String icon, int color,
                               @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = new class_2487();
        if (name != null) args.method_10582("name", name);
        if (icon != null) args.method_10582("icon", icon);
        // The mask keeps only the low 24 bits, so 0x12345678 is sent as 0x345678.
        if (color >= 0) args.method_10569("color", color & 0xFFFFFF);
        send("home_set", args, then);
    }

    /** Edit an existing home; {@code changes} is sent as given, with the home's name added. */
    public static void homeEdit(String name, class_2487 changes, @Nullable Consumer<ServerNet.Result> then) {
        // Works on a copy so the caller's compound is not changed by adding the name.
        class_2487 args = changes.method_10553();
        args.method_10582("name", name);
        send("home_edit", args, then);
    }

    /** Remove a home -- the caller's own if {@code owner} is null, the given owner's otherwise. */
    public static void homeDelete(String name, @Nullable UUID owner, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = string("name", name);
        if (owner != null) args.method_25927("owner", owner);
        send("home_delete", args, then);
    }

    // --- home teleports ------------------------------------------------------

    /** Home teleport. A null name or owner is left out of the request. */
    public static void homeGo(@Nullable String name, @Nullable UUID owner) {
        class_2487 args = new class_2487();
        if (name != null) args.method_10582("name", name);
        if (owner != null) args.method_25927("owner", owner);
        send("home_go", args, null);
    }

    /** Teleport back to the place stored for {@code /back}, if any. */
    public static void back() {
        send("back", new class_2487(), null);
    }

    /** Teleport to the configured spawn point. */
    public static void spawnGo() {
        send("spawn_go", new class_2487(), null);
    }

    /** Set the spawn point; the result goes to {@code then}, or a toast when it failed. */
    public static void spawnSet(@Nullable Consumer<ServerNet.Result> then) {
        send("spawn_set", new class_2487(), then);
    }

    public static void warpGo(String name) {
        send("warp_go", string("name", name), null);
    }

    /**
     * Create or overwrite a warp. A negative color and a null icon or description are left out;
     * {@code restricted} is always sent.
     */
    public static void warpSet(String name, @Nullable String icon, int color, @Nullable String description,
                               boolean restricted, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = string("name", name);
        if (icon != null) args.method_10582("icon", icon);
        // Same rule as for homes: negative means no color, otherwise only the low 24 bits are
        // kept.
        if (color >= 0) args.method_10569("color", color & 0xFFFFFF);
        if (description != null) args.method_10582("description", description);
        args.method_10556("restricted", restricted);
        send("warp_set", args, then);
    }

    /** Edit an existing warp; {@code changes} is sent as given, with the warp's name added. */
    public static void warpEdit(String name, class_2487 changes, @Nullable Consumer<ServerNet.Result> then) {
        // Copies the caller's changes before adding the name, as homeEdit does.
        class_2487 args = changes.method_10553();
        args.method_10582("name", name);
        send("warp_edit", args, then);
    }

    public static void warpDelete(String name, @Nullable Consumer<ServerNet.Result> then) {
        send("warp_delete", string("name", name), then);
    }

    // --- tpa -----------------------------------------------------------------

    /** Ask {@code target} for a teleport; {@code here} asks the target to come to the caller. */
    public static void tpa(UUID target, boolean here, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10556("here", here);
        send("tpa", args, then);
    }

    /** Accept a request; {@code from} names the sender and is left out when null. */
    public static void tpaAccept(@Nullable UUID from) {
        send("tpa_accept", optionalId(from), null);
    }

    public static void tpaDeny(@Nullable UUID from) {
        send("tpa_deny", optionalId(from), null);
    }

    /** Withdraw a request; {@code to} is left out when null. */
    public static void tpaCancel(@Nullable UUID to) {
        send("tpa_cancel", optionalId(to), null);
    }

    /** Turn receiving teleport requests on or off. */
    public static void tpaToggle(boolean on) {
        send("tpa_toggle", bool("on", on), null);
    }

    // --- rtp -----------------------------------------------------------------

    /** Teleport to a random position. A null dimension is left out of the request. */
    public static void rtp(@Nullable String dimension) {
        class_2487 args = new class_2487();
        if (dimension != null) args.method_10582("dimension", dimension);
        send("rtp", args, null);
    }

    // --- tp ------------------------------------------------------------------

    /** Cancel a pending teleport; failures are not shown. */
    public static void tpCancel() {
        // An empty callback, unlike null, stops deliver from showing a failure toast.
        send("tp_cancel", new class_2487(), Result -> {});
    }

    /** Teleport to a bare position. A null Y or dimension is left out of the request. */
    public static void tpPosition(@Nullable String dimension, double x, @Nullable Double y, double z) {
        class_2487 args = new class_2487();
        args.method_10549("x", x);
        if (y != null) args.method_10549("y", y);
        args.method_10549("z", z);
        if (dimension != null) args.method_10582("dimension", dimension);
        send("tp_position", args, null);
    }

    // --- small per-player things ---------------------------------------------

    /** Turn AFK on or off. */
    public static void afk(boolean on) {
        send("afk", bool("on", on), null);
    }

    /** Set the caller's nickname. */
    public static void nick(String nickname, @Nullable Consumer<ServerNet.Result> then) {
        send("nick", string("nick", nickname), then);
    }

    /** Send mail to a named player. */
    public static void mailSend(String recipient, String text, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = string("player", recipient);
        args.method_10582("text", text);
        send("mail_send", args, then);
    }

    /** Mark mail as read; a null {@code id} is left out. Failures are not shown. */
    public static void mailRead(@Nullable String id) {
        send("mail_read", optionalString("id", id), Result -> {});
    }

    /** Delete mail; a null {@code id} is left out. */
    public static void mailDelete(@Nullable String id) {
        send("mail_delete", optionalString("id", id), null);
    }

    /** Claim a kit. */
    public static void kitClaim(String kit, @Nullable Consumer<ServerNet.Result> then) {
        send("kit_claim", string("kit", kit), then);
    }

    /** Hide or show the caller's own stats page. */
    public static void statsHide(boolean on) {
        send("stats_hide", bool("on", on), null);
    }

    /** Send an open request for {@code what}. */
    public static void open(String what) {
        send("open", string("what", what), null);
    }

    /** Send a staff chat message. */
    public static void staffChat(String message) {
        send("staff_chat", string("message", message), null);
    }

    // --- players -------------------------------------------------------------

    /** Request a fresh sync; failures are not shown. */
    public static void sync() {
        send("sync", new class_2487(), Result -> {});
    }

    // --- queries -------------------------------------------------------------

    /** Ask the server for the player list; entries missing an id or name are dropped. */
    public static void players(Consumer<Optional<List<StatsLink.PlayerRef>>> then) {
        ask("players", new class_2487(), StatsLink.PlayerRef[].class, answer ->
                then.accept(answer.map(refs -> {
                    List<StatsLink.PlayerRef> out = new ArrayList<>(refs.length);
                    // Null entries and entries missing an id or name are skipped; the others keep
                    // their order.
                    for (StatsLink.PlayerRef r : refs) if (r != null && r.id() != null && r.name() != null) out.add(r);
                    return out;
                })));
    }

    /** Fetch a player's stats. */
    public static void stats(UUID who, Consumer<Optional<StatsLink.Snapshot>> then) {
        stats(who, then, null);
    }

    /** Fetch a player's stats; {@code refused} gets the result when the server refuses. */
    public static void stats(UUID who, Consumer<Optional<StatsLink.Snapshot>> then,
                             @Nullable Consumer<ServerNet.Result> refused) {
        // refused is passed through so a refusing result reaches the caller as well as the empty
        // answer.
        ask("stats", id("id", who), StatsLink.Snapshot.class, answer ->
                // Fill in missing fields so callers never see nulls.
                then.accept(answer.map(s -> new StatsLink.Snapshot(
                s.player() == null ? who : s.player(),
                s.name() == null ? "" : s.name(),
                numbers(s.stats()),
                numbers(s.extras()),
                s.atMs()))),
                refused);
    }

    /** One page of a leaderboard. */
    public static void board(String key, int offset, int limit, Consumer<Optional<StatsLink.Board>> then) {
        class_2487 args = string("key", key);
        args.method_10569("offset", offset);
        args.method_10569("count", limit);
        ask("board", args, StatsLink.Board.class, answer ->
                // Rows missing a player or name are dropped one at a time; the rest of the page stays.
                then.accept(answer.map(b -> {
                    List<StatsLink.Row> rows = new ArrayList<>();
                    if (b.rows() != null) for (StatsLink.Row r : b.rows()) if (whole(r)) rows.add(r);
                    // The total is never less than the rows kept, and a self row missing a player
                    // or name becomes null.
                    return new StatsLink.Board(b.key() == null ? key : b.key(), rows,
                            Math.max(b.total(), rows.size()), whole(b.self()) ? b.self() : null);
                })));
    }

    private static boolean whole(@Nullable StatsLink.Row row) {
        return row != null && row.player() != null && row.name() != null;
    }

    /** Drop null keys and values, and never hand back a null map. */
    private static Map<String, Long> numbers(@Nullable Map<String, Long> sent) {
        Map<String, Long> out = new HashMap<>();
        if (sent != null) sent.forEach((k, v) -> { if (k != null && v != null) out.put(k, v); });
        return out;
    }

    /** Fetch the player card. */
    public static void card(UUID who, Consumer<Optional<PlayerCard>> then) {
        ask("card", id("id", who), PlayerCard.class, then);
    }

    /** Apply a punishment of the given kind; {@code seconds} is only sent when positive. */
    public static void punish(UUID target, Punishment.Kind kind, String reason, int seconds,
                              @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10582("kind", kind.name());
        args.method_10582("reason", reason);
        if (seconds > 0) args.method_10569("seconds", seconds);
        send("punish", args, then);
    }

    /** Lift punishments of one kind. */
    public static void pardon(UUID target, Punishment.Kind kind, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10582("kind", kind.name());
        send("pardon", args, then);
    }

    /** Add a staff note for the player. */
    public static void noteAdd(UUID target, String text, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10582("text", text);
        send("note_add", args, then);
    }

    /** Delete the {@code index}-th note. */
    public static void noteDelete(UUID target, int index) {
        noteDelete(target, index, null);
    }

    public static void noteDelete(UUID target, int index, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10569("index", index);
        send("note_delete", args, then);
    }

    /** Run an action against the player; a null {@code value} is left out. */
    public static void playerDo(UUID target, String what, @Nullable String value,
                                @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10582("what", what);
        if (value != null) args.method_10582("value", value);
        send("player_do", args, then);
    }

    /** Send a broadcast. */
    public static void broadcast(String text, @Nullable Consumer<ServerNet.Result> then) {
        send("broadcast", string("text", text), then);
    }

    // --- administration ------------------------------------------------------

    /** Start or stop watching admin updates; failures are not shown. */
    public static void adminWatch(boolean on) {
        // Local state is switched first, whether or not the request reaches the server.
        ServerState.watching(on);
        send("admin_watch", bool("on", on), Result -> {});
    }

    /** One page of the player list, filtered by {@code query} and {@code filter}. */
    public static void adminPlayers(String query, String filter, int page,
                                    Consumer<Optional<AdminData.PlayerPage>> then) {
        class_2487 args = string("query", query);
        args.method_10582("filter", filter);
        args.method_10569("page", page);
        ask("admin_players", args, AdminData.PlayerPage.class, then);
    }

    /** Details for one player. */
    public static void adminPlayer(UUID target, Consumer<Optional<AdminData.PlayerDetail>> then) {
        ask("admin_player", id("id", target), AdminData.PlayerDetail.class, then);
    }

    /** The role set. */
    public static void adminRoles(Consumer<Optional<AdminData.RoleSet>> then) {
        ask("admin_roles", new class_2487(), AdminData.RoleSet.class, then);
    }

    /** Create or overwrite a role. */
    public static void roleSave(Role role, @Nullable Consumer<ServerNet.Result> then) {
        // The role goes as a JSON string inside the compound, not as separate fields.
        send("role_save", string("role", JsonWire.GSON.toJson(role)), then);
    }

    /** Delete a role. */
    public static void roleDelete(String roleId, @Nullable Consumer<ServerNet.Result> then) {
        send("role_delete", string("id", roleId), then);
    }

    /** Give a role to a player; {@code seconds} is only sent when positive. */
    public static void roleGrant(UUID target, String roleId, int seconds, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10582("role", roleId);
        if (seconds > 0) args.method_10569("seconds", seconds);
        send("role_grant", args, then);
    }

    /** Revoke one assigned role. */
    public static void roleRevoke(UUID target, String roleId, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10582("role", roleId);
        send("role_revoke", args, then);
    }

    /** The whole kit catalogue. */
    public static void adminKits(Consumer<Optional<List<Kit>>> then) {
        ask("admin_kits", new class_2487(), Kit[].class, answer ->
                // Null entries are dropped and the rest sanitized.
                then.accept(answer.map(ks -> {
                    List<Kit> out = new ArrayList<>(ks.length);
                    // Each kept kit is replaced by what sanitize() returns.
                    for (Kit k : ks) if (k != null) out.add(k.sanitize());
                    return out;
                })));
    }

    /** Create or overwrite a kit; {@code fromInventory} is sent as {@code from_inventory}. */
    public static void kitSave(Kit kit, boolean fromInventory, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = string("kit", JsonWire.GSON.toJson(kit));
        args.method_10556("from_inventory", fromInventory);
        send("kit_save", args, then);
    }

    public static void kitDelete(String kitId, @Nullable Consumer<ServerNet.Result> then) {
        send("kit_delete", string("id", kitId), then);
    }

    /** Hand a kit to a player. */
    public static void kitGive(UUID target, String kitId, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = id("id", target);
        args.method_10582("kit", kitId);
        send("kit_give", args, then);
    }

    /** Search punishments; a null {@code kind} is left out. */
    public static void adminPunishments(String filter, @Nullable Punishment.Kind kind, int page,
                                        Consumer<Optional<AdminData.PunishmentPage>> then) {
        class_2487 args = string("filter", filter);
        if (kind != null) args.method_10582("kind", kind.name());
        args.method_10569("page", page);
        ask("admin_punishments", args, AdminData.PunishmentPage.class, then);
    }

    /** Search the staff audit log. */
    public static void adminAudit(String query, int page, Consumer<Optional<AdminData.AuditPage>> then) {
        class_2487 args = string("query", query);
        args.method_10569("page", page);
        ask("admin_audit", args, AdminData.AuditPage.class, then);
    }

    /** The server rules. */
    public static void adminRules(Consumer<Optional<ServerRules>> then) {
        ask("admin_rules", new class_2487(), ServerRules.class, then);
    }

    /**
     * Change one rule. The value travels as a JSON literal, so a toggle sends {@code true}, a
     * number sends {@code 3} and a string sends {@code "00CCBB"}.
     */
    public static void ruleSet(String key, Object value, @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = string("rule", key);
        // Gson turns the value into a JSON literal, so a string arrives with its quotes.
        args.method_10582("value", JsonWire.GSON.toJson(value));
        send("rule_set", args, then);
    }

    /** Ask the server to reload its rules. */
    public static void rulesReload(@Nullable Consumer<ServerNet.Result> then) {
        send("rules_reload", new class_2487(), then);
    }

    /** The world-settings snapshot. */
    public static void adminWorld(Consumer<Optional<AdminData.WorldInfo>> then) {
        ask("admin_world", new class_2487(), AdminData.WorldInfo.class, then);
    }

    /** Push one world change; a null key or dimension is left out. */
    public static void worldSet(String what, @Nullable String key, String value, @Nullable String dimension,
                                @Nullable Consumer<ServerNet.Result> then) {
        class_2487 args = string("what", what);
        if (key != null) args.method_10582("key", key);
        args.method_10582("value", value);
        if (dimension != null) args.method_10582("dimension", dimension);
        send("world_set", args, then);
    }

    // --- plumbing ------------------------------------------------------------

    /**
     * Send an action and report the outcome into {@code then}; without a callback a failure
     * is shown as a toast.
     */
    public static void send(String op, class_2487 args, @Nullable Consumer<ServerNet.Result> then) {
        // The id is taken even in preview or disabled mode, so ids are never reused.
        int requestId = nextRequest++;

        if (ServerState.preview()) {
            // Preview answers at once and never touches WAITING.
            deliver(SampleServer.act(requestId, op, args), then);
            return;
        }

        SlateNetwork net = SlateNetwork.get();
        if (ServerState.connected() && net.serverHasChannel(ServerNet.Action.TYPE)) {
            // With no callback nothing is stored; a later result goes to deliver with null and
            // becomes a toast on failure.
            if (then != null) WAITING.put(requestId, then);
            net.sendToServer(new ServerNet.Action(requestId, op, args));
            return;
        }

        // Nothing to send to: report it as disabled.
        deliver(ServerNet.Result.fail(requestId, "disabled"), then);
    }

    /**
     * Ask the server a question and hand back the typed answer, or empty when there is
     * nothing to ask. In preview mode the answer comes from {@code SampleServer}.
     */
    public static <T> void ask(String op, class_2487 args, Class<T> type, Consumer<Optional<T>> then) {
        ask(op, args, type, then, null);
    }

    public static <T> void ask(String op, class_2487 args, Class<T> type, Consumer<Optional<T>> then,
                               @Nullable Consumer<ServerNet.Result> refused) {
        int requestId = nextRequest++;

        if (ServerState.preview()) {
            // Preview answers are given at once; refused is never called in preview.
            then.accept(Optional.ofNullable(SampleServer.answer(op, args, type)));
            return;
        }

        SlateNetwork net = SlateNetwork.get();
        if (ServerState.connected() && net.serverHasChannel(ServerNet.Action.TYPE)) {
            // The question is stored before sending so a quick reply still finds it.
            QUESTIONS.put(requestId, new Question<>(type, then, refused));
            net.sendToServer(new ServerNet.Action(requestId, op, args));
            return;
        }

        // Nothing to ask: answer empty so the caller can leave its loading state.
        then.accept(Optional.empty());
    }

    /** An answer to an {@link #ask}, matched to its question by request id. */
    public static void onReply(ServerNet.Reply reply) {
        // Removing the entry means a repeated or unknown reply id is ignored.
        Question<?> question = QUESTIONS.remove(reply.request());
        if (question != null) question.answer(reply.data());
    }

    /** A result: closes a pending question as refused, or goes to the waiting callback. */
    public static void onResult(ServerNet.Result result) {
        // A result for a question ends it: the caller gets empty and then the result goes to
        // refused.
        Question<?> question = QUESTIONS.remove(result.request());
        if (question != null) {
            // Nothing more is coming: answer empty and tell the caller why.
            question.answer(null);
            // A null refused falls through to deliver's toast when the result failed.
            deliver(result, question.refused());
            return;
        }
        // A result with no waiting entry still goes to deliver, so a failure shows as a toast.
        deliver(result, WAITING.remove(result.request()));
    }

    private static void deliver(ServerNet.Result result, @Nullable Consumer<ServerNet.Result> then) {
        // A given callback receives every result, success or failure, and no toast is shown.
        if (then != null) {
            then.accept(result);
            return;
        }
        if (!result.ok()) {
            SlateToasts.show(class_2561.method_43471("slate_server.result.failed"),
                    describe(result), Icon.WARNING);
        }
    }

    /** Translate a result code into a message. */
    public static class_2561 describe(ServerNet.Result result) {
        // The code picks the translation key, for example slate_server.result.disabled, and args
        // fill its placeholders.
        return class_2561.method_43469("slate_server.result." + result.code(), result.args().toArray());
    }

    /** Forget outstanding actions and answer open questions as empty. */
    static void reset() {
        // Pending action callbacks are dropped without being called.
        WAITING.clear();
        // Answer waiting questions instead of dropping them, so no caller is left waiting.
        Map<Integer, Question<?>> open = new HashMap<>(QUESTIONS);
        QUESTIONS.clear();
        for (Question<?> q : open.values()) q.answer(null);
    }

    private static class_2487 string(String key, String value) {
        class_2487 nbt = new class_2487();
        // A null value is sent as an empty string.
        nbt.method_10582(key, value == null ? "" : value);
        return nbt;
    }

    private static class_2487 optionalString(String key, @Nullable String value) {
        class_2487 nbt = new class_2487();
        if (value != null) nbt.method_10582(key, value);
        return nbt;
    }

    private static class_2487 bool(String key, boolean value) {
        class_2487 nbt = new class_2487();
        nbt.method_10556(key, value);
        return nbt;
    }

    private static class_2487 id(String key, UUID value) {
        class_2487 nbt = new class_2487();
        nbt.method_25927(key, value);
        return nbt;
    }

    private static class_2487 optionalId(@Nullable UUID value) {
        class_2487 nbt = new class_2487();
        // A null id leaves the compound empty rather than adding an id key.
        if (value != null) nbt.method_25927("id", value);
        return nbt;
    }

    private ServerActions() {
    }
}
