/*
 * Turns each team action into an op string plus an argument compound, and funnels all of them
 * through send. send numbers the request, stores the optional callback in WAITING and dispatches
 * one TeamsNet.Action. When the result arrives, onResult looks up the waiting callback by request
 * number and passes the result to deliver, which runs that callback or, when there is none, toasts
 * only failures. The request counter and the WAITING map are static state shared by every action,
 * and reset clears the map.
 */
package dev.galvimex.slate.teams.client;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.PingData;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.net.TeamsNet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_2487;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side send API: every player action as a typed method that serializes
 * its argument tree and dispatches one {@link TeamsNet.Action}.
 *
 * <p>Results come back asynchronously. A caller who wants the outcome passes a
 * callback; everyone else gets the default handling — failures toast. Requests
 * carry a client-minted id so concurrent actions are never confused.</p>
 *
 * <p>Without a connection or the server channel, every action fails locally
 * with the {@code disabled} code.</p>
 */
public final class TeamActions {

    /**
     * Incremented on every send, including sends that fail locally. After Integer.MAX_VALUE sends
     * it wraps to negative values.
     */
    private static int nextRequest = 1;
    /**
     * Holds only requests sent with a callback. An entry leaves when onResult takes it or when
     * reset clears the map, so a callback whose result never arrives stays until reset.
     */
    private static final Map<Integer, Consumer<TeamsNet.Result>> WAITING = new HashMap<>();

    // --- team lifecycle -----------------------------------------------------

    public static void create(String name, String tag, int color, @Nullable Consumer<TeamsNet.Result> then) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("name", name);
        nbt.method_10582("tag", tag);
        // Masking keeps only the low 24 bits and drops any alpha byte; for example, 0xFFD9805E is
        // sent as 0xD9805E.
        nbt.method_10569("color", color & 0xFFFFFF);
        send("create", nbt, then);
    }

    public static void disband(@Nullable Consumer<TeamsNet.Result> then) {
        send("disband", new class_2487(), then);
    }

    public static void leave(@Nullable Consumer<TeamsNet.Result> then) {
        send("leave", new class_2487(), then);
    }

    public static void rename(String name, @Nullable Consumer<TeamsNet.Result> then) {
        send("rename", string("name", name), then);
    }

    public static void setTag(String tag, @Nullable Consumer<TeamsNet.Result> then) {
        send("set_tag", string("tag", tag), then);
    }

    /**
     * No callback is passed, so a failure falls through deliver to the default toast.
     */
    public static void setColor(int rgb) {
        class_2487 nbt = new class_2487();
        nbt.method_10569("color", rgb & 0xFFFFFF);
        send("set_color", nbt, null);
    }

    public static void setMotto(String motto) {
        send("set_motto", string("motto", motto), null);
    }

    public static void setBanner(BannerData banner) {
        // The banner is sent as a JSON string produced by the shared Gson in JsonWire, rather than
        // as nested fields.
        send("set_banner", string("banner", JsonWire.GSON.toJson(banner)), null);
    }

    public static void setPrivacy(Privacy privacy) {
        // Sent as the enum constant's name, so the receiver has to parse the same names.
        send("set_privacy", string("privacy", privacy.name()), null);
    }

    public static void setFriendlyFire(boolean on) {
        class_2487 nbt = new class_2487();
        nbt.method_10556("on", on);
        send("set_friendly_fire", nbt, null);
    }

    public static void setLandRule(String rule, String value) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("rule", rule);
        nbt.method_10582("value", value);
        send("set_land_rule", nbt, null);
    }

    // --- membership ---------------------------------------------------------

    public static void invite(String playerName, @Nullable Consumer<TeamsNet.Result> then) {
        send("invite", string("player", playerName), then);
    }

    /**
     * Uses the same op as the name overload but a different key: "id" carries a UUID, while
     * "player" carries a name.
     */
    public static void invite(UUID player, @Nullable Consumer<TeamsNet.Result> then) {
        send("invite", id("id", player), then);
    }

    public static void cancelInvite(UUID player) {
        send("cancel_invite", id("id", player), null);
    }

    public static void acceptInvite(UUID team, @Nullable Consumer<TeamsNet.Result> then) {
        send("accept_invite", id("team", team), then);
    }

    public static void declineInvite(UUID team) {
        send("decline_invite", id("team", team), null);
    }

    public static void join(UUID team, @Nullable Consumer<TeamsNet.Result> then) {
        send("join", id("team", team), then);
    }

    public static void cancelRequest(UUID team) {
        send("cancel_request", id("team", team), null);
    }

    public static void acceptRequest(UUID player) {
        send("accept_request", id("id", player), null);
    }

    public static void denyRequest(UUID player) {
        send("deny_request", id("id", player), null);
    }

    public static void kick(UUID player) {
        send("kick", id("id", player), null);
    }

    public static void promote(UUID player) {
        send("promote", id("id", player), null);
    }

    public static void demote(UUID player) {
        send("demote", id("id", player), null);
    }

    public static void transfer(UUID player, @Nullable Consumer<TeamsNet.Result> then) {
        send("transfer", id("id", player), then);
    }

    // --- diplomacy ----------------------------------------------------------

    public static void ally(UUID team) {
        send("ally", id("team", team), null);
    }

    public static void unally(UUID team) {
        send("unally", id("team", team), null);
    }

    // --- places -------------------------------------------------------------

    public static void setHome() {
        send("set_home", new class_2487(), null);
    }

    public static void clearHome() {
        send("clear_home", new class_2487(), null);
    }

    public static void goHome() {
        send("go_home", new class_2487(), null);
    }

    public static void addWaypoint(String name, int x, int y, int z, @Nullable String dimension,
                                   int color, String icon, @Nullable Consumer<TeamsNet.Result> then) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("name", name);
        nbt.method_10569("x", x);
        nbt.method_10569("y", y);
        nbt.method_10569("z", z);
        // When dimension is null, the key is left out entirely rather than sent empty.
        if (dimension != null) nbt.method_10582("dimension", dimension);
        nbt.method_10569("color", color & 0xFFFFFF);
        nbt.method_10582("icon", icon);
        send("add_waypoint", nbt, then);
    }

    public static void editWaypoint(String waypointId, class_2487 changes,
                                    @Nullable Consumer<TeamsNet.Result> then) {
        // Works on a copy, so adding the id does not change the caller's compound; an "id" key
        // already in changes is overwritten.
        class_2487 nbt = changes.method_10553();
        nbt.method_10582("id", waypointId);
        send("edit_waypoint", nbt, then);
    }

    public static void removeWaypoint(String waypointId) {
        send("remove_waypoint", string("id", waypointId), null);
    }

    // --- land ---------------------------------------------------------------

    /** Claims chunks (packed longs); a null {@code dimension} is left out of the request. */
    public static void claim(@Nullable String dimension, Collection<Long> chunks,
                             @Nullable Consumer<TeamsNet.Result> then) {
        send("claim", chunks(dimension, chunks), then);
    }

    public static void unclaim(@Nullable String dimension, Collection<Long> chunks,
                               @Nullable Consumer<TeamsNet.Result> then) {
        send("unclaim", chunks(dimension, chunks), then);
    }

    public static void forceLoad(@Nullable String dimension, Collection<Long> chunks, boolean on,
                                 @Nullable Consumer<TeamsNet.Result> then) {
        class_2487 nbt = chunks(dimension, chunks);
        nbt.method_10556("on", on);
        send("force_load", nbt, then);
    }

    /** Claims chunks as server land (the {@code server} flag set). */
    public static void claimServerLand(@Nullable String dimension, Collection<Long> chunks,
                                       @Nullable Consumer<TeamsNet.Result> then) {
        // Uses the same op as claim, with the server flag added to the chunk arguments.
        class_2487 nbt = chunks(dimension, chunks);
        nbt.method_10556("server", true);
        send("claim", nbt, then);
    }

    /** Unclaims server land (the {@code server} flag set). */
    public static void unclaimServerLand(@Nullable String dimension, Collection<Long> chunks,
                                         @Nullable Consumer<TeamsNet.Result> then) {
        class_2487 nbt = chunks(dimension, chunks);
        nbt.method_10556("server", true);
        send("unclaim", nbt, then);
    }

    // --- information --------------------------------------------------------

    public static void chat(String message) {
        send("chat", string("message", message), null);
    }

    public static void ping(double x, double y, double z, int kind, int entity) {
        class_2487 nbt = new class_2487();
        nbt.method_10549("x", x);
        nbt.method_10549("y", y);
        nbt.method_10549("z", z);
        nbt.method_10569("kind", kind);
        nbt.method_10569("entity", entity);
        // Passing a non-null, empty callback means a failed ping, including the local disabled
        // failure, is swallowed instead of toasting. The preview-mode local add below runs either
        // way.
        send("ping", nbt, r -> { });
        // Preview mode has no server to echo the ping back, so add it locally.
        if (TeamsState.preview()) TeamsState.addPing(new PingData(
                TeamsState.self(), TeamsState.currentDimension(), x, y, z, kind, entity));
    }

    /** Opens the shared stash. */
    public static void openStash() {
        send("open_stash", new class_2487(), null);
    }

    /** Asks the server for a full resync. */
    public static void sync() {
        // Like ping, uses an empty callback so that a failed resync never toasts.
        send("sync", new class_2487(), r -> { });
    }

    // --- core ---------------------------------------------------------------

    public static void send(String op, class_2487 args, @Nullable Consumer<TeamsNet.Result> then) {
        // The number is taken before the connection check, so local failures also use up a number.
        int request = nextRequest++;
        SlateNetwork net = SlateNetwork.get();
        // Both conditions are needed: TeamsState must report a connection, and the server must
        // have registered the Action channel.
        if (!TeamsState.connected() || !net.serverHasChannel(TeamsNet.Action.TYPE)) {
            // Channel-absent fallback: answer as a failure, locally.
            deliver(TeamsNet.Result.fail(request, "disabled"), then);
            return;
        }
        // The callback is registered before the packet goes out, so a result that comes back
        // quickly still finds it.
        if (then != null) WAITING.put(request, then);
        net.sendToServer(new TeamsNet.Action(request, op, args));
    }

    /** Entry from the network receiver: completes the matching request. */
    public static void onResult(TeamsNet.Result result) {
        // remove returns null for an unknown request, for one sent without a callback, or for a
        // second result with the same number, and deliver then falls back to default handling.
        deliver(result, WAITING.remove(result.request()));
    }

    private static void deliver(TeamsNet.Result result, @Nullable Consumer<TeamsNet.Result> then) {
        if (then != null) {
            then.accept(result);
            return;
        }
        // A successful result with no callback is silent.
        if (!result.ok()) {
            SlateToasts.show(class_2561.method_43471("slate_teams.result.failed"),
                    describe(result), Icon.WARNING);
        }
    }

    /** The translated text for a result code. */
    public static class_2561 describe(TeamsNet.Result result) {
        // The translation key is built from the result code; for example, "disabled" gives
        // "slate_teams.result.disabled", and the result's args fill that text's placeholders.
        return class_2561.method_43469("slate_teams.result." + result.code(), result.args().toArray());
    }

    /** Drops all pending callbacks. */
    static void reset() {
        // Dropped callbacks are never called. Results that arrive later for those requests get the
        // default handling.
        WAITING.clear();
    }

    // --- helpers ------------------------------------------------------------

    private static class_2487 string(String key, String value) {
        class_2487 nbt = new class_2487();
        // A null value is sent as an empty string, so setMotto(null) sends "".
        nbt.method_10582(key, value == null ? "" : value);
        return nbt;
    }

    private static class_2487 id(String key, UUID value) {
        class_2487 nbt = new class_2487();
        nbt.method_25927(key, value);
        return nbt;
    }

    private static class_2487 chunks(@Nullable String dimension, Collection<Long> chunks) {
        class_2487 nbt = new class_2487();
        // Copies the collection into a long[] of the same size, unboxing each element, so a null
        // element throws a NullPointerException.
        long[] packed = new long[chunks.size()];
        int i = 0;
        for (Long c : chunks) packed[i++] = c;
        nbt.method_10564("chunks", packed);
        if (dimension != null) nbt.method_10582("dimension", dimension);
        return nbt;
    }

    private TeamActions() {
    }
}
