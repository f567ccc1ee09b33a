package dev.galvimex.slate.bridge;

import com.google.gson.JsonObject;

import dev.galvimex.slate.bridge.discord.DiscordCache;
import dev.galvimex.slate.bridge.discord.DiscordRest;
import dev.galvimex.slate.bridge.discord.Gateway;
import dev.galvimex.slate.bridge.discord.Js;
import dev.galvimex.slate.bridge.game.Avatars;
import dev.galvimex.slate.bridge.game.DiscordMedia;
import dev.galvimex.slate.bridge.game.PlayerFace;
import dev.galvimex.slate.bridge.game.PublicBlobs;
import dev.galvimex.slate.bridge.game.ServerBlobs;
import dev.galvimex.slate.bridge.game.ToDiscord;
import dev.galvimex.slate.bridge.game.ToMinecraft;
import dev.galvimex.slate.bridge.game.UrlGuard;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.net.blob.BlobPayloads;
import dev.galvimex.slate.core.net.blob.BlobStream;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * One running relay: the Discord side of the bridge. It owns the gateway connection, the REST
 * client and what is known of the guild, carries game lines to Discord (through a webhook per
 * chat channel, events as the bot's own lines) and Discord messages into the game (with their
 * pictures and the writer's face for Slate clients), and collects the pictures, voice messages
 * and files players send so that a chat line can take them along.
 *
 * <p>Network work runs on the relay's own threads: posts to Discord go out one at a time in the
 * order they were made, incoming messages are prepared one at a time, and what reaches players is
 * handed to the server thread. {@link Bridge} runs one for the server; the self-test runs its own.
 */
public final class BridgeRuntime {

    /** Where the relay stands, for {@code /bridge status} and the settings page. */
    public enum Phase {
        /** Logging in and opening the gateway for the first time. */
        CONNECTING,
        /** Up: lines go both ways. */
        CONNECTED,
        /** Was up or tried to be; waiting to try again. */
        RECONNECTING,
        /** Given up; {@link #problem()} says why. */
        FAILED
    }

    /** Who sees the lines that come from Discord. */
    @FunctionalInterface
    public interface Audience {
        /** Every player on the server, and the console. */
        Audience EVERYONE = server -> server.getPlayerList().getPlayers();

        List<ServerPlayer> players(MinecraftServer server);

        /** Whether the server console shows the lines too. */
        default boolean console() {
            return true;
        }
    }

    /**
     * Where Discord is: its REST API, its gateway and its file server. Discord's own unless the
     * system properties {@code slate.bridge.api}, {@code slate.bridge.gateway} and
     * {@code slate.bridge.cdn} point elsewhere, such as at a stand-in on this machine.
     */
    public record Endpoints(String api, String gateway, String cdn) {
        public static final String GATEWAY = "wss://gateway.discord.gg";
        public static final String CDN = "https://cdn.discordapp.com";

        public static Endpoints fromProperties() {
            return new Endpoints(System.getProperty("slate.bridge.api", DiscordRest.API),
                    System.getProperty("slate.bridge.gateway", GATEWAY),
                    System.getProperty("slate.bridge.cdn", CDN));
        }

        /** The endpoints' hosts, each with its port when one is given. */
        public List<String> hosts() {
            List<String> out = new ArrayList<>();
            for (String url : List.of(api, gateway, cdn)) {
                try {
                    URI uri = URI.create(url);
                    // URIs without a host, such as relative ones, add nothing.
                    if (uri.getHost() == null) continue;
                    out.add(uri.getPort() >= 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost());
                } catch (IllegalArgumentException ignored) {
                    // An address that is no URL trusts nothing.
                }
            }
            return out;
        }

        /** Whether this Discord is on this machine: then media is fetched from it alone. */
        public boolean local() {
            for (String host : hosts()) {
                String h = host.toLowerCase(Locale.ROOT);
                // Checked by prefix, so a host with a port such as "localhost:8080" counts too.
                if (h.startsWith("localhost") || h.startsWith("127.") || h.startsWith("[::1]")) return true;
            }
            return false;
        }
    }

    /** A channel's webhook: its id and the address lines are posted to. */
    private record Hook(String id, String url) {}

    /** At most this many pictures of one message are fetched; Slate clients show three. */
    private static final int INLINE = 3;

    private final MinecraftServer server;
    private final BridgeConfig cfg;
    private final Endpoints endpoints;
    private final Audience audience;
    private final String name;

    private final HttpClient http;
    private final DiscordRest rest;
    private final DiscordCache cache = new DiscordCache();
    private final Gateway gateway;
    private final PublicBlobs blobs;
    private final Avatars avatars = new Avatars();
    private final UrlGuard guard;
    private final String userAgent;

    /** The relay's timers (the gateway's heartbeat and retries, setup retries). */
    private final ScheduledExecutorService timer;
    /** Posts to Discord, one at a time, in order. */
    private final ExecutorService out;
    /** Messages from Discord being prepared for the game, one at a time, in order. */
    private final ExecutorService in;

    private volatile Phase phase = Phase.CONNECTING;
    private volatile String problem = "";
    private volatile String botName = "";
    private volatile String botId = "";
    private volatile boolean setUp;
    private volatile boolean everReady;
    private volatile boolean stopped;
    private int setupTries;

    /** Each chat channel's webhook. */
    private final Map<String, Hook> webhooks = new ConcurrentHashMap<>();
    /** What setup learned of each channel, for the status lines. */
    private final Map<String, String> channelNotes = new ConcurrentHashMap<>();
    /** Messages with a link whose preview is awaited, by message id. */
    private final Map<String, CompletableFuture<JsonObject>> previews = new ConcurrentHashMap<>();
    /** The faces each Slate client already has (server thread). */
    private final Map<UUID, Set<String>> facesSent = new HashMap<>();
    private final List<Consumer<ToMinecraft.Line>> shownListeners = new CopyOnWriteArrayList<>();

    private final AtomicInteger fromDiscord = new AtomicInteger();
    private final AtomicInteger toDiscord = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicInteger queued = new AtomicInteger();

    /** The bot's status text as last set; set again only when it changes. */
    private String presence = "";

    /**
     * @param cfg  the settings this relay runs with; not read again from the file
     * @param name names the relay's threads and its log lines
     */
    public BridgeRuntime(MinecraftServer server, BridgeConfig cfg, Endpoints endpoints, Audience audience,
                         String name) {
        this.server = server;
        this.cfg = cfg;
        this.endpoints = endpoints;
        this.audience = audience;
        this.name = name;
        // Redirects are followed by hand, so that the guard sees every address.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        this.rest = new DiscordRest(http, endpoints.api(), cfg.effectiveToken(), SlateBridge.version());
        this.guard = new UrlGuard(endpoints.hosts(), endpoints.local());
        this.userAgent = "SlateBridge/" + SlateBridge.version();
        // The settings are read each time the supplier is asked, not once here.
        this.blobs = new PublicBlobs(() -> cfg.mediaToDiscord || cfg.filesToDiscord);
        this.timer = Executors.newSingleThreadScheduledExecutor(daemon("slate-" + name + "-timer"));
        this.out = Executors.newSingleThreadExecutor(daemon("slate-" + name + "-out"));
        this.in = Executors.newSingleThreadExecutor(daemon("slate-" + name + "-in"));
        // The gateway address is read through the record each time the gateway connects.
        this.gateway = new Gateway(http, cfg.effectiveToken(), Gateway.INTENTS, endpoints::gateway, timer,
                new Gateway.Handler() {
                    @Override
                    public void dispatch(String type, JsonObject data) {
                        BridgeRuntime.this.dispatch(type, data);
                    }

                    @Override
                    public void state(Gateway.State state, String detail) {
                        BridgeRuntime.this.gatewayState(state, detail);
                    }
                });
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            // Daemon threads do not keep the process alive if stop is never called.
            t.setDaemon(true);
            return t;
        };
    }

    // ---- lifecycle -----------------------------------------------------

    /** Logs in, learns the channels, makes the webhooks and opens the gateway, off the calling thread. */
    public void start() {
        BlobStream.tap(blobs);
        // Setup runs on the out thread. Lines queued while it is still going are sent after it,
        // once the webhooks are known.
        out.execute(this::setUp);
    }

    /** Queues "Server started" for the events channels, when the settings want it. */
    public void announceStart() {
        if (wants(ToDiscord.Event.START)) postEvent(ToDiscord.Event.START, "Server started", null);
    }

    /**
     * Takes the relay off the network. With {@code announce}, "Server stopped" goes out first;
     * lines still waiting are given a few seconds.
     */
    public void stop(boolean announce) {
        if (stopped) return;
        // Queued before out is shut down, because the executor rejects anything handed to it
        // afterwards. postEvent does not look at stopped, so setting it on the next line does not
        // drop this line.
        if (announce && wants(ToDiscord.Event.STOP)) postEvent(ToDiscord.Event.STOP, "Server stopped", null);
        stopped = true;
        BlobStream.untap(blobs);
        gateway.stop();
        out.shutdown();
        try {
            // With an announcement the queue gets five seconds to send "Server stopped" and what
            // is before it, otherwise one. Whatever is left after that is dropped.
            if (!out.awaitTermination(announce ? 5 : 1, TimeUnit.SECONDS)) out.shutdownNow();
        } catch (InterruptedException e) {
            out.shutdownNow();
            Thread.currentThread().interrupt();
        }
        in.shutdownNow();
        timer.shutdownNow();
        // cancel(false) does not interrupt; a waiter still blocked sees a CancellationException
        // and shows the message without a preview.
        previews.values().forEach(f -> f.cancel(false));
        previews.clear();
        blobs.clear();
    }

    /** Every second, on the server thread: keeps the bot's status text current. */
    public void tick() {
        if (stopped) return;
        String text = cfg.presence
                .replace("{online}", String.valueOf(server.getPlayerCount()))
                .replace("{max}", String.valueOf(server.getMaxPlayers()));
        // The status is sent to the gateway only when the text changes, not every second. presence
        // is only used on the server thread.
        if (!text.equals(presence)) {
            presence = text;
            gateway.presence(text);
        }
    }

    /** Whether lines go both ways now: logged in, webhooks made, the gateway ready. */
    public boolean ready() {
        // Both must hold: setup done and the gateway up at this moment.
        return phase == Phase.CONNECTED && gateway.state() == Gateway.State.READY;
    }

    /** Drops what was kept for a player who left. */
    public void forget(UUID player) {
        // facesSent is a plain HashMap used on the server thread, so the removal is run there too.
        server.execute(() -> facesSent.remove(player));
    }

    private void setUp() {
        if (stopped) return;
        try {
            DiscordRest.Reply me = rest.get("users/@me", "/users/@me");
            // A refused token will not get better by waiting, so the relay fails at once instead
            // of retrying.
            if (me.status() == 401) {
                fail("Discord refused the bot token (" + me.message() + "): reset the token in the Developer"
                        + " Portal and put the new one in config/slate/bridge.json");
                return;
            }
            if (!me.ok()) {
                retry("Discord did not say who the bot is: " + me.message());
                return;
            }
            botId = Js.str(me.object(), "id");
            botName = Js.str(me.object(), "username");

            for (String channel : cfg.allChannels()) {
                DiscordRest.Reply c = rest.get("channel:" + channel, "/channels/" + channel);
                if (!c.ok()) {
                    // One unreachable channel does not stop setup; its note shows in the status
                    // lines.
                    channelNotes.put(channel, "not reachable: " + c.message());
                    continue;
                }
                JsonObject o = c.object();
                cache.channel(new DiscordCache.Channel(channel, Js.str(o, "name"), Js.str(o, "guild_id"),
                        (int) Js.num(o, "type", 0)));
                // A channel that answers again loses the note from an earlier try.
                channelNotes.remove(channel);
            }
            // Webhooks are made only for chat channels; channels used only for events get none.
            for (String channel : cfg.channels) {
                Hook hook = webhookFor(channel);
                if (hook != null) webhooks.put(channel, hook);
            }
            setUp = true;
            // A successful setup starts the waiting times from 15 seconds again.
            setupTries = 0;
            SlateBridge.LOGGER.info("[Slate Discord Bridge] {}: logged in as {}; opening the gateway", name, botName);
            gateway.start();
        } catch (IOException e) {
            retry("could not reach Discord: " + e);
        } catch (InterruptedException e) {
            // An interrupted setup is not retried.
            Thread.currentThread().interrupt();
        }
    }

    /** The channel's webhook: the configured one, one the bot made before, or a new one. */
    @Nullable
    private Hook webhookFor(String channel) throws IOException, InterruptedException {
        String configured = cfg.webhooks.get(channel);
        if (configured != null) {
            // With a path like "/api/webhooks/123/abc", the split gives "", "api", "webhooks",
            // "123", "abc", and the segment after "webhooks" ("123") is the id.
            String[] parts = URI.create(configured).getPath().split("/");
            // i + 1 < length makes sure a segment follows "webhooks".
            for (int i = 0; i + 1 < parts.length; i++) {
                if (parts[i].equals("webhooks")) return new Hook(parts[i + 1], configured);
            }
            channelNotes.put(channel, "the configured webhook is no webhook address");
            return null;
        }
        DiscordRest.Reply list = rest.get("webhooks:" + channel, "/channels/" + channel + "/webhooks");
        if (list.ok() && list.body() != null && list.body().isJsonArray()) {
            for (var e : list.body().getAsJsonArray()) {
                JsonObject w = Js.obj(e);
                // A webhook is reused only if it has a token (so it can be posted to), has the
                // configured name, and was made by this bot.
                if (w != null && !Js.str(w, "token").isEmpty() && cfg.webhookName.equals(Js.str(w, "name"))
                        && botId.equals(Js.str(Js.obj(w, "user"), "id"))) return hook(w);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", cfg.webhookName);
        DiscordRest.Reply made = rest.json("POST", "webhooks:" + channel, "/channels/" + channel + "/webhooks", body);
        if (!made.ok() || made.object() == null) {
            channelNotes.put(channel, "no webhook (" + made.message() + "): lines go as the bot's");
            return null;
        }
        return hook(made.object());
    }

    private Hook hook(JsonObject w) {
        String id = Js.str(w, "id");
        String url = Js.str(w, "url");
        // When Discord gives no url, the address is built from the API root, the id and the token.
        return new Hook(id, url.isEmpty() ? rest.api() + "/webhooks/" + id + "/" + Js.str(w, "token") : url);
    }

    /** Setup failed in a way that may pass: try again later, waiting longer each time, at most five minutes. */
    private void retry(String why) {
        if (stopped) return;
        // Waits 15 seconds after the first failure and doubles each time: 15, 30, 60, 120, 240,
        // then capped at 300. The shift stops growing at five tries, so the count can never
        // overflow it. setupTries is only touched on the out thread, which is why it needs no
        // volatile.
        long seconds = Math.min(300, 15L << Math.min(setupTries++, 5));
        phase = Phase.RECONNECTING;
        problem = why + "; again in " + seconds + " s";
        SlateBridge.LOGGER.warn("[Slate Discord Bridge] {}: {}", name, problem);
        timer.schedule(() -> {
            // A retry runs setup on the out thread again, not on the timer thread.
            if (!stopped) out.execute(this::setUp);
        }, seconds, TimeUnit.SECONDS);
    }

    private void fail(String why) {
        phase = Phase.FAILED;
        problem = why;
        SlateBridge.LOGGER.error("[Slate Discord Bridge] {}: {}", name, why);
    }

    // ---- what the gateway says -----------------------------------------

    private void gatewayState(Gateway.State state, String detail) {
        switch (state) {
            case READY -> {
                if (!everReady) SlateBridge.LOGGER.info("[Slate Discord Bridge] {}: connected", name);
                everReady = true;
                phase = Phase.CONNECTED;
                // "resumed" is no problem; a frame that could not be read is one.
                if (!detail.isEmpty() && !detail.equals("resumed")) problem = detail;
            }
            case WAITING -> {
                phase = Phase.RECONNECTING;
                problem = detail;
            }
            case FAILED -> fail(detail);
            // Before the first READY the relay is still connecting; after it, every new attempt
            // counts as a reconnect.
            case CONNECTING, IDENTIFYING, RESUMING -> phase = everReady ? Phase.RECONNECTING : Phase.CONNECTING;
            default -> { }
        }
    }

    private void dispatch(String type, JsonObject d) {
        switch (type) {
            case "READY" -> {
                JsonObject user = Js.obj(d, "user");
                // The id from READY replaces the one from setup only when it is present.
                if (!Js.str(user, "id").isEmpty()) botId = Js.str(user, "id");
                // The name from setup is kept when there is one.
                if (botName.isEmpty()) botName = Js.str(user, "username");
            }
            case "GUILD_CREATE", "GUILD_UPDATE" -> cache.guild(d);
            case "GUILD_DELETE" -> cache.guildDeleted(d);
            case "GUILD_ROLE_CREATE", "GUILD_ROLE_UPDATE" -> cache.roleEvent(d);
            case "GUILD_ROLE_DELETE" -> cache.roleDeleted(d);
            case "CHANNEL_CREATE", "CHANNEL_UPDATE", "THREAD_CREATE", "THREAD_UPDATE" -> cache.channelEvent(d);
            case "CHANNEL_DELETE", "THREAD_DELETE" -> cache.channelDeleted(d);
            case "MESSAGE_CREATE" -> received(d);
            case "MESSAGE_UPDATE" -> {
                // The preview Discord adds to a message with a link comes as an update.
                if (Js.arr(d, "embeds").isEmpty()) return;
                // Removing the waiter means only the first update with embeds is used; later
                // updates for the same message are ignored.
                CompletableFuture<JsonObject> waiting = previews.remove(Js.str(d, "id"));
                if (waiting != null) waiting.complete(d);
            }
            default -> { }
        }
    }

    // ---- Discord into the game -----------------------------------------

    /** A message in Discord: what is not for the game is dropped here, the rest prepared off the gateway's thread. */
    private void received(JsonObject m) {
        if (stopped || !cfg.chatToMinecraft) return;
        if (!cfg.channels.contains(Js.str(m, "channel_id"))) return;
        // The bridge's own lines, mirrored through its webhooks or posted by the bot, never come back.
        String webhook = Js.str(m, "webhook_id");
        if (!webhook.isEmpty() && webhooks.values().stream().anyMatch(h -> h.id().equals(webhook))) return;
        JsonObject author = Js.obj(m, "author");
        // Before login botId is empty and this check is skipped.
        if (!botId.isEmpty() && botId.equals(Js.str(author, "id"))) return;
        if (cfg.ignoreBots && Js.bool(author, "bot")) return;
        // Plain messages and replies; joins, pins and the like are no chat.
        long type = Js.num(m, "type", 0);
        if (type != 0 && type != 19) return;

        CompletableFuture<JsonObject> preview = null;
        // The waiter is registered here, before the message reaches the in thread, so that an
        // update which comes before prepare runs still completes it. It is only made when the
        // message has no embeds yet, a wait is configured, and the text may get a preview.
        if (Js.arr(m, "embeds").isEmpty() && cfg.embedWaitMs > 0 && DiscordMedia.mayPreview(Js.str(m, "content"))) {
            preview = new CompletableFuture<>();
            previews.put(Js.str(m, "id"), preview);
        }
        // The lambda needs a variable that is never reassigned.
        CompletableFuture<JsonObject> awaited = preview;
        in.execute(() -> prepare(m, awaited));
    }

    private void prepare(JsonObject m, @Nullable CompletableFuture<JsonObject> preview) {
        JsonObject message = m;
        if (preview != null) {
            try {
                // Blocks the single in thread for up to embedWaitMs. Later messages wait behind
                // this one, so lines keep Discord's order.
                JsonObject update = preview.get(cfg.embedWaitMs, TimeUnit.MILLISECONDS);
                // A copy is changed rather than the message the gateway handed over.
                message = m.deepCopy();
                message.add("embeds", update.get("embeds"));
            } catch (TimeoutException | java.util.concurrent.CancellationException e) {
                // No preview came: the links are guessed at instead.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (java.util.concurrent.ExecutionException e) {
                // Never completed exceptionally.
            } finally {
                // Removed whatever happens, so that a late update finds no waiter and the map does
                // not keep entries for messages already shown.
                previews.remove(Js.str(m, "id"));
            }
        }
        try {
            List<DiscordMedia.Item> items = DiscordMedia.collect(message, endpoints.cdn());
            items.addAll(DiscordMedia.fromLinks(Js.str(message, "content"), items));
            List<DiscordMedia.Fetched> fetched = new ArrayList<>();
            int got = 0;
            for (DiscordMedia.Item item : items) {
                // Once INLINE pictures have arrived, or when media is off, the rest are listed as
                // not fetched so the line can still mention them. Only fetches that brought bytes
                // take up a place, so a failed one does not use a slot.
                if (!cfg.mediaToMinecraft || got >= INLINE) {
                    fetched.add(new DiscordMedia.Fetched(item, null, false, "not fetched"));
                    continue;
                }
                // The limit is in bytes: 512 KB gives 524288.
                DiscordMedia.Fetched f = DiscordMedia.fetch(http, guard, item, cfg.maxMediaKb * 1024, userAgent);
                if (f.bytes() != null) got++;
                fetched.add(f);
            }
            String guildId = Js.str(message, "guild_id");
            Avatars.Avatar face = avatars.get(http, guard, Avatars.url(endpoints.cdn(), Js.obj(message, "author"),
                    Js.obj(message, "member"), guildId), userAgent);
            DiscordCache.Channel channel = cache.channel(Js.str(message, "channel_id"));
            // With one chat channel the line needs no channel name.
            String label = cfg.channels.size() > 1 && channel != null ? "#" + channel.name() : "";
            ToMinecraft.Line line = ToMinecraft.build(message, cfg, cache, fetched, label, cache.guildName(guildId),
                    face);
            // Players and facesSent belong to the server thread, so the line is shown there.
            server.execute(() -> deliver(line));
        } catch (RuntimeException e) {
            // Only this message is lost; the in thread goes on with the next.
            SlateBridge.LOGGER.warn("[Slate Discord Bridge] {}: a Discord message could not be shown: {}", name,
                    e.toString());
        }
    }

    /** On the server thread: the line to everybody in the audience; Slate clients get the face and pictures too. */
    private void deliver(ToMinecraft.Line line) {
        if (stopped) return;
        fromDiscord.incrementAndGet();
        for (ServerPlayer player : audience.players(server)) {
            // Only clients that take blobs get the face, the pictures and the Slate form of the
            // line; everyone else gets the plain one.
            if (SlateNetwork.get().canSendToPlayer(player, BlobPayloads.Start.TYPE)) {
                Avatars.Avatar face = line.avatar();
                // Each face goes to a player only once: add returns false when that player already
                // has this id. forget clears the set when the player leaves.
                if (face != null && facesSent.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(face.id())) {
                    ServerBlobs.send(player, face.id(), "image", face.bytes(), line.author());
                }
                for (ToMinecraft.Relay relay : line.relays()) {
                    ServerBlobs.send(player, relay.id(), "image", relay.bytes(), line.author());
                }
                player.sendSystemMessage(line.slate());
            } else {
                player.sendSystemMessage(line.vanilla());
            }
        }
        if (audience.console()) server.sendSystemMessage(line.vanilla());
        for (Consumer<ToMinecraft.Line> listener : shownListeners) listener.accept(line);
    }

    /** Also hands every line shown in the game to {@code listener}, on the server thread. */
    public void onShown(Consumer<ToMinecraft.Line> listener) {
        shownListeners.add(listener);
    }

    // ---- the game into Discord -----------------------------------------

    /**
     * A chat line to the chat channels, under the speaker's name and face. {@code kind} is how it
     * was said: "chat", "emote" (sent in italics), "say".
     */
    public void chat(@Nullable ServerPlayer player, String kind, String text, String name) {
        if (stopped || !cfg.chatToDiscord) return;
        String words = kind.equals("emote") ? ToDiscord.emote(text) : text;
        ToDiscord.Post post = ToDiscord.chat(words, player == null ? null : player.getUUID(), blobs, cache, cfg);
        if (post.empty()) return;
        // The configured display name with the speaker's name put in, passed through
        // ToDiscord.username.
        String username = ToDiscord.username(cfg.discordName.replace("{name}", name));
        String face = player == null ? null : PlayerFace.url(cfg.avatarUrl, player);
        // Each channel gets its own queued post, so a failure in one does not stop the others.
        for (String channel : cfg.channels) post(channel, post, username, face);
    }

    /** A player's event (a join, a death, an advancement) to the events channels, with the player's face. */
    public void event(ToDiscord.Event kind, String words, ServerPlayer player) {
        if (stopped || !wants(kind)) return;
        postEvent(kind, words, PlayerFace.url(cfg.avatarUrl, player));
    }

    /** An event of a player who is not on the server, known by id and name (either may be missing). */
    public void event(ToDiscord.Event kind, String words, @Nullable UUID id, String name) {
        if (stopped || !wants(kind)) return;
        // When neither an id nor a name is known, no face is sent.
        postEvent(kind, words, id == null && name.isEmpty() ? null : PlayerFace.url(cfg.avatarUrl, id, name, ""));
    }

    private boolean wants(ToDiscord.Event kind) {
        return switch (kind) {
            case JOIN, LEAVE -> cfg.joinLeave;
            case DEATH -> cfg.deaths;
            case ADVANCEMENT, CHALLENGE -> cfg.advancements;
            case START, STOP -> cfg.serverStartStop;
        };
    }

    private void postEvent(ToDiscord.Event kind, String words, @Nullable String face) {
        ToDiscord.Post post = ToDiscord.event(kind, words, face);
        for (String channel : cfg.eventTargets()) post(channel, post, null, null);
    }

    /**
     * Queues one post: through the channel's webhook when a name is given and the channel has
     * one, else as the bot's own line (with the name in front when there is one).
     */
    private void post(String channel, ToDiscord.Post post, @Nullable String username, @Nullable String face) {
        // Counted before the task is handed over and taken back in the task's finally or on
        // rejection, so queued() never goes below zero.
        queued.incrementAndGet();
        try {
            out.execute(() -> {
                try {
                    send(channel, post, username, face);
                } finally {
                    queued.decrementAndGet();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Stopped meanwhile.
            queued.decrementAndGet();
        }
    }

    private void send(String channel, ToDiscord.Post post, @Nullable String username, @Nullable String face) {
        try {
            // Events pass no username, so they always go out as the bot's own line, even in a
            // channel that has a webhook.
            Hook hook = username == null ? null : webhooks.get(channel);
            DiscordRest.Reply reply;
            if (hook != null) {
                // The webhook URL may already carry a query, hence the choice of separator. With
                // wait=true Discord answers with the message or an error, so the reply tells
                // whether the line got through.
                String url = hook.url() + (hook.url().contains("?") ? "&" : "?") + "wait=true";
                reply = rest.webhook("webhook:" + hook.id(), url, ToDiscord.payload(post, username, face), post.files());
            } else {
                ToDiscord.Post own = post;
                if (username != null) {
                    // The speaker's name goes in front in bold, escaped so it cannot change the
                    // formatting.
                    String content = "**" + ToDiscord.escape(username) + "**: " + post.content();
                    if (content.length() > ToDiscord.MAX_CONTENT) {
                        // Cuts one character short of the limit and adds an ellipsis, which keeps
                        // the text at exactly MAX_CONTENT characters.
                        content = content.substring(0, ToDiscord.MAX_CONTENT - 1) + "\u2026";
                    }
                    // Only the text changes; files, embeds and the users to ping are carried over.
                    own = new ToDiscord.Post(content, post.files(), post.embeds(), post.pingUsers());
                }
                reply = rest.multipart("messages:" + channel, "/channels/" + channel + "/messages",
                        ToDiscord.payload(own, null, null), own.files());
            }
            if (reply.ok()) {
                toDiscord.incrementAndGet();
            } else {
                failed.incrementAndGet();
                problem = "Discord refused a line for " + channel + ": " + reply.message();
                SlateBridge.LOGGER.warn("[Slate Discord Bridge] {}: {}", name, problem);
            }
        } catch (IOException e) {
            failed.incrementAndGet();
            problem = "a line for " + channel + " did not get through: " + e;
            SlateBridge.LOGGER.warn("[Slate Discord Bridge] {}: {}", name, problem);
        } catch (InterruptedException e) {
            failed.incrementAndGet();
            Thread.currentThread().interrupt();
        }
    }

    // ---- what the status shows -----------------------------------------

    public Phase phase() {
        return phase;
    }

    /** The last thing that went wrong, or empty. */
    public String problem() {
        return problem;
    }

    public String botName() {
        return botName;
    }

    @Nullable
    public Gateway gateway() {
        return gateway;
    }

    public DiscordRest rest() {
        return rest;
    }

    /** Where the pictures, voice messages and files players send are collected. */
    public PublicBlobs blobs() {
        return blobs;
    }

    /** The webhook's id for a chat channel, or empty when it has none. */
    public String webhookIdOf(String channel) {
        Hook hook = webhooks.get(channel);
        return hook == null ? "" : hook.id();
    }

    /** One line per configured channel: its name and what it is used for, or what is wrong with it. */
    public List<Component> channelLines() {
        List<Component> lines = new ArrayList<>();
        for (String id : cfg.allChannels()) {
            DiscordCache.Channel channel = cache.channel(id);
            String note = channelNotes.get(id);
            List<String> uses = new ArrayList<>();
            // Until setup is done no channel has its webhook yet.
            if (cfg.channels.contains(id)) uses.add(webhooks.containsKey(id) || !setUp ? "chat" : "chat without a webhook");
            if (cfg.eventTargets().contains(id)) uses.add("events");
            String text = "  " + (channel != null && !channel.name().isEmpty() ? "#" + channel.name() : id) + ": "
                    + String.join(", ", uses) + (note == null ? "" : " (" + note + ")");
            // Channels with a note are shown in gold, the others in gray.
            lines.add(Component.literal(text).withStyle(note == null ? ChatFormatting.GRAY : ChatFormatting.GOLD));
        }
        return lines;
    }

    /** Discord messages shown in the game. */
    public int fromDiscord() {
        return fromDiscord.get();
    }

    /** Lines Discord took. */
    public int toDiscord() {
        return toDiscord.get();
    }

    /** Lines Discord refused or that did not get through. */
    public int failed() {
        return failed.get();
    }

    /** Lines waiting to go out. */
    public int queued() {
        return queued.get();
    }
}
