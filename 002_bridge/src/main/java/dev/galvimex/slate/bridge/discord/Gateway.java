package dev.galvimex.slate.bridge.discord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * The Discord gateway: the single long-lived websocket the bridge receives
 * through.
 *
 * <p>It does the usual protocol work: the HELLO heartbeat, the identify, the
 * resume, the heartbeat watchdog, the close-code table and the reconnect
 * backoff. On top of that:
 *
 * <ol>
 *   <li><b>Resume where possible.</b> Reconnects resume the session when one
 *       exists, with an exponential backoff between failed attempts.</li>
 *   <li><b>Counted identifies.</b> Every new session is remembered, and a new
 *       session that would take the token past the hourly or daily threshold
 *       is not opened: the gateway pauses, says so, and connects again once
 *       the window allows it.</li>
 *   <li><b>A 4002 right after the status line</b> is reported with the frame
 *       that caused it, and the status line is not sent again.</li>
 *   <li><b>Fatal close codes</b> (a refused token, required sharding, refused
 *       intents) end in {@link State#FAILED} with the reason printed plainly,
 *       instead of a loop of the same refusal.</li>
 * </ol>
 *
 * Runs on the JDK's built-in {@link java.net.http.WebSocket}. States are
 * announced through {@link Handler}.
 *
 * <p>Deliberately plain: one session, no compression, no sharding.
 */
public final class Gateway {

    /** Where the bot stands with the gateway. */
    public enum State {
        STOPPED,
        CONNECTING,
        IDENTIFYING,
        RESUMING,
        READY,
        /** Reconnecting, or paused before the next attempt. */
        WAITING,
        /** Gone for good; will not come back by itself. */
        FAILED
    }

    /** What the gateway reports. */
    public interface Handler {
        /** A dispatch (READY, MESSAGE_CREATE, ...). */
        void dispatch(String type, JsonObject data);

        /** The gateway's standing changed, and why. */
        void state(State state, String detail);
    }

    /** GUILDS (1 << 0), GUILD_MESSAGES (1 << 9) and MESSAGE_CONTENT (1 << 15). */
    public static final int INTENTS = (1 << 0) | (1 << 9) | (1 << 15);

    // ---- identify throttling -----------------------------------------------------------

    /**
     * Discord resets tokens that churn, so new sessions are limited to
     * {@value IDENTIFIES_HOUR} a rolling hour and {@value IDENTIFIES_DAY} a day.
     */
    private static final int IDENTIFIES_HOUR = 30;

    private static final int IDENTIFIES_DAY = 150;

    private static final long HOUR_MS = 60L * 60L * 1000L;
    private static final long DAY_MS = 24L * HOUR_MS;

    // ---- backoff and watchdog ----------------------------------------------------------

    /** A connection that stayed up this long resets the backoff. */
    private static final long STEADY_MS = 60_000L;

    /** Five minutes is the most a single retry ever waits. */
    private static final long MAX_PAUSE_MS = 5L * 60_000L;

    // ---- shared ------------------------------------------------------------------------

    private static final Gson WIRE = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final HttpClient http;
    private final String token;
    private final int intents;
    private final Supplier<String> gatewayUrl;
    private final ScheduledExecutorService scheduler;
    private final Handler handler;

    private final Object lock = new Object();

    private volatile State state = State.STOPPED;
    private volatile boolean stopping;

    /** Bumped on every connect/reconnect; a stale socket's callbacks ignore themselves. */
    private volatile int generation;

    private @Nullable WebSocket socket;

    /** The outbound send chain (the JDK rejects overlapping sends; this serializes them). */
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    private @Nullable ScheduledFuture<?> heartbeat;
    private @Nullable ScheduledFuture<?> retry;

    // ---- session state -----------------------------------------------------------------

    private volatile long sequence = -1L;
    private volatile boolean acked = true;
    private volatile long beatSentAt;
    private volatile long latencyMs = -1L;
    private volatile @Nullable String sessionId;
    private volatile @Nullable String resumeUrl;

    // ---- pacing ------------------------------------------------------------------------

    private int failures;
    private long lastIdentify;

    /** The identifies actually sent, as {@code currentTimeMillis}. */
    private final ArrayDeque<Long> identifies = new ArrayDeque<>();

    /** When the current connection became ready; zero while it has not. */
    private long steadySince;

    /** The opcode last sent; a 4002 is reported against it. */
    private volatile int lastSentOp = -1;

    /** Set once Discord closed with 4002 right after a status update; no more are sent. */
    private volatile boolean presenceRefused;

    /** The last close code and what it meant, for the operator. */
    private volatile String lastClose = "";

    /** The custom status to show, or {@code null} for none. */
    private volatile @Nullable String presence;

    public Gateway(HttpClient http, String token, int intents, Supplier<String> gatewayUrl,
            ScheduledExecutorService scheduler, Handler handler) {
        this.http = http;
        this.token = token;
        this.intents = intents;
        this.gatewayUrl = gatewayUrl;
        this.scheduler = scheduler;
        this.handler = handler;
    }

    public State state() {
        return this.state;
    }

    public long latencyMs() {
        return this.latencyMs;
    }

    /** The last close code and what it meant, for the console. */
    public String lastClose() {
        return this.lastClose;
    }

    // ---- lifecycle ---------------------------------------------------------------------

    public void start() {
        synchronized (this.lock) {
            this.stopping = false;
            connect(false);
        }
    }

    public void stop() {
        final WebSocket ws;
        synchronized (this.lock) {
            this.stopping = true;
            this.generation++;
            cancelTimers();
            ws = this.socket;
            this.socket = null;
            set(State.STOPPED, "");
        }
        if (ws != null) {
            // A clean close, bounded: the server never waits on Discord's handshake.
            try {
                // The close is bounded at 2 s and always followed by abort, so a peer that never
                // answers cannot keep the socket open.
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "server stopping")
                        .orTimeout(2, TimeUnit.SECONDS)
                        .whenComplete((r, e1) -> ws.abort());
            } catch (final Exception e) {
                ws.abort();
            }
        }
    }

    /**
     * Sets the bot's custom status; null or blank text clears it. Sent at once
     * when the connection is ready, otherwise after the next READY.
     */
    public void presence(final @Nullable String text) {
        this.presence = text == null || text.isBlank() ? null : text;
        // When the connection is not READY, the text is only stored and is sent after the next
        // READY.
        if (this.state == State.READY && !this.presenceRefused) {
            sendPresence();
        }
    }

    /**
     * An op-3; activities always stays present (possibly empty), so that a
     * cleared status replaces the old one. A 4002 shortly after sending this
     * is handled in {@link #closed}, which stops further status updates.
     */
    private void sendPresence() {
        final JsonObject d = new JsonObject();
        d.add("since", JsonNull.INSTANCE);
        final JsonArray activities = new JsonArray();
        final String text = this.presence;
        if (text != null) {
            final JsonObject a = new JsonObject();
            a.addProperty("name", "Custom Status");
            a.addProperty("type", 4); // custom status
            // Status text longer than 128 characters is cut to its first 128.
            a.addProperty("state", text.length() > 128 ? text.substring(0, 128) : text);
            activities.add(a);
        }
        d.add("activities", activities);
        d.addProperty("status", "online");
        d.addProperty("afk", false);
        send(op(3, d));
    }

    // ---- connecting --------------------------------------------------------------------

    /** Opens a socket: a resume when asked and possible, a fresh identify otherwise. */
    private void connect(final boolean resume) {
        if (this.stopping)
            return;
        // Each connect gets a new generation. Callbacks from earlier sockets compare against it
        // and drop out, so at most one socket is ever current.
        final int gen = ++this.generation;
        cancelTimers();
        // A new connection starts as acknowledged, so the first scheduled beat does not mistake a
        // stale flag from the old socket for a zombie.
        this.acked = true;

        // The resume URL from READY is used only for resumes. Fresh identifies always go back to
        // the supplier's address.
        final String base = resume && this.resumeUrl != null ? this.resumeUrl : this.gatewayUrl.get();
        if (base == null || base.isBlank()) {
            scheduleRetry("no gateway address", false);
            return;
        }
        final URI uri;
        try {
            final String sep = base.contains("?") ? "&" : base.endsWith("/") ? "?" : "/?";
            uri = URI.create(base + sep + "v=10&encoding=json");
        } catch (final IllegalArgumentException e) {
            set(State.FAILED, "the gateway address is not a URL");
            return;
        }
        set(State.CONNECTING, resume ? "resuming" : "");
        this.http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .buildAsync(uri, new Listener(gen, resume))
                .whenComplete((ws, error) -> {
                    synchronized (this.lock) {
                        // If a stop or a newer connect bumped the generation during the handshake,
                        // the socket that just opened belongs to nobody and is aborted.
                        if (gen != this.generation) {
                            // Superseded while the handshake ran.
                            if (ws != null)
                                ws.abort();
                            return;
                        }
                        if (error != null)
                            scheduleRetry("could not connect: " + rootMessage(error), resume);
                    }
                });
    }

    private final class Listener implements WebSocket.Listener {
        private final int gen;
        private final boolean resume;

        /** Fragments of the message being assembled; only ever grows on the socket's own thread. */
        private final StringBuilder text = new StringBuilder();

        Listener(final int gen, final boolean resume) {
            this.gen = gen;
            this.resume = resume;
        }

        @Override
        public void onOpen(final WebSocket ws) {
            synchronized (Gateway.this.lock) {
                if (this.gen != Gateway.this.generation) {
                    ws.abort();
                    return;
                }
                Gateway.this.socket = ws;
                // A fresh socket starts a fresh send chain, independent of the last one's.
                Gateway.this.sendChain = CompletableFuture.completedFuture(null);
            }
            // The JDK delivers nothing until messages are requested. One is requested here and one
            // after each onText, so delivery runs one message at a time.
            ws.request(1);
        }

        @Override
        public @Nullable CompletionStage<?> onText(final WebSocket ws, final CharSequence data, final boolean last) {
            // Frames can arrive in fragments. Text builds up until last is set, and only then is
            // the whole message parsed.
            this.text.append(data);
            if (last) {
                final String message = this.text.toString();
                this.text.setLength(0);
                try {
                    Gateway.this.receive(this.gen, ws, this.resume, message);
                } catch (final Exception e) {
                    // One bad frame never tears a healthy connection down.
                    Gateway.this.handler.state(Gateway.this.state, "a gateway message could not be read: " + rootMessage(e));
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public @Nullable CompletionStage<?> onClose(final WebSocket ws, final int code, final @Nullable String reason) {
            Gateway.this.closed(this.gen, code, reason == null ? "" : reason);
            return null;
        }

        @Override
        public void onError(final WebSocket ws, final Throwable error) {
            Gateway.this.closed(this.gen, -1, rootMessage(error));
        }
    }

    // ---- the protocol -------------------------------------------------------------------

    private void receive(final int gen, final WebSocket ws, final boolean resume, final String message) {
        // A socket that is being replaced may still deliver messages. Handling them would touch
        // the new session's sequence and timers.
        if (gen != this.generation)
            return; // a stale socket's last words
        final JsonElement parsed = JsonParser.parseString(message);
        final JsonObject root = Js.obj(parsed);
        if (root == null)
            return;
        final int op = (int) Js.num(root, "op", -1);
        final JsonElement s = root.get("s");
        // The sequence is updated for every message that carries one, before the opcode is
        // handled, so a heartbeat or resume sent in response already uses it.
        if (s != null && s.isJsonPrimitive())
            this.sequence = s.getAsLong();

        switch (op) {
            case 0 -> dispatch(Js.str(root, "t"), Js.obj(root, "d"));
            // Asked beats skip the zombie check. The server expects an immediate answer whether or
            // not the previous beat was acknowledged.
            case 1 -> beat(gen, true); // answer a server-requested heartbeat at once
            case 7 -> reconnect(gen, "Discord asked for a reconnect", true);
            case 9 -> invalidSession(gen, root.has("d") && root.get("d").isJsonPrimitive() && root.get("d").getAsBoolean());
            case 10 -> hello(gen, Js.obj(root, "d"), resume);
            case 11 -> {
                this.acked = true;
                if (this.beatSentAt > 0)
                    this.latencyMs = System.currentTimeMillis() - this.beatSentAt;
            }
            default -> {
                // Other opcodes are ignored.
            }
        }
    }

    /** HELLO: start the heartbeat, then resume or identify. */
    private void hello(final int gen, final @Nullable JsonObject d, final boolean resume) {
        // The interval is at least 1 s, and 41_250 ms is used when HELLO lacks a value, so a zero
        // or missing interval never schedules a busy loop.
        final long interval = Math.max(1_000, Js.num(d, "heartbeat_interval", 41_250));
        synchronized (this.lock) {
            if (gen != this.generation)
                return;
            if (this.heartbeat != null)
                this.heartbeat.cancel(false);
            // A random first beat, then the interval.
            final long first = (long) (interval * ThreadLocalRandom.current().nextDouble(0.1, 1.0));
            this.heartbeat = this.scheduler.scheduleAtFixedRate(() -> beat(gen, false),
                    first, interval, TimeUnit.MILLISECONDS);
        }
        // A resume needs a session id. Without one, even a requested resume falls back to
        // identify.
        if (resume && this.sessionId != null) {
            set(State.RESUMING, "");
            final JsonObject r = new JsonObject();
            r.addProperty("token", this.token);
            r.addProperty("session_id", this.sessionId);
            r.addProperty("seq", this.sequence);
            send(op(6, r));
        } else {
            identify(gen);
        }
    }

    /**
     * How long a new session must wait before it may identify, or zero to go
     * ahead. Counts the identifies already made: a new session that would take
     * the token past the hourly or daily threshold is not opened. A resume
     * never comes here.
     */
    private long identifyPause(final long now) {
        synchronized (this.identifies) {
            // Entries older than a day are dropped first. The deque stays in send order because
            // identify only ever appends the current time.
            while (!this.identifies.isEmpty() && now - this.identifies.peekFirst() > DAY_MS)
                this.identifies.pollFirst();
            // Once the daily count is reached the pause is a full hour, not the exact time until
            // the oldest entry expires, so this check simply runs again after that hour.
            if (this.identifies.size() >= IDENTIFIES_DAY)
                return HOUR_MS;
            int lastHour = 0;
            // The hourly count is a scan rather than a second deque. With at most IDENTIFIES_DAY
            // entries the scan is cheap.
            for (final long at : this.identifies)
                if (now - at <= HOUR_MS)
                    lastHour++;
            return lastHour >= IDENTIFIES_HOUR ? HOUR_MS : 0;
        }
    }

    /**
     * Sends the IDENTIFY, at least 5.5 seconds after the previous one and
     * only when the thresholds above allow; otherwise the connection is
     * dropped and retried after the pause.
     */
    private void identify(final int gen) {
        // Keeps identifies at least 5.5 s apart. The deferred call checks the generation, so if
        // the socket was replaced during the wait it does nothing.
        final long wait = this.lastIdentify + 5_500 - System.currentTimeMillis();
        if (wait > 0) {
            this.scheduler.schedule(() -> {
                if (gen == this.generation)
                    identify(gen);
            }, wait, TimeUnit.MILLISECONDS);
            return;
        }
        final long now = System.currentTimeMillis();
        // Only checked once the 5.5 s spacing has passed. Resumes never reach this point, so they
        // are never counted or paused.
        final long paused = identifyPause(now);
        if (paused > 0) {
            synchronized (this.lock) {
                if (gen != this.generation || this.stopping)
                    return;
                // Bumping the generation makes the socket's late close and heartbeat callbacks
                // ignore themselves. The abort then cannot trigger a second, competing retry
                // through closed().
                this.generation++;
                cancelTimers();
                final WebSocket ws = this.socket;
                this.socket = null;
                if (ws != null)
                    ws.abort();
                final int today;
                synchronized (this.identifies) {
                    today = this.identifies.size();
                }
                set(State.WAITING, "too many new sessions lately (" + today + " today, last close: "
                        + (this.lastClose.isEmpty() ? "none" : this.lastClose) + "); paused for "
                        + Math.max(1, paused / 60_000) + " min so that Discord does not reset the bot's token");
                // The scheduled connect runs only if no other connect, stop or reconnect has
                // bumped the generation since this pause began.
                final int next = this.generation;
                this.retry = this.scheduler.schedule(() -> {
                    synchronized (this.lock) {
                        if (next == this.generation)
                            connect(false);
                    }
                }, paused, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // Recorded before the frame goes out. An identify dropped because no socket is up still
        // counts toward the thresholds, which keeps the estimate on the safe side.
        synchronized (this.identifies) {
            this.identifies.addLast(now);
        }
        this.lastIdentify = now;
        set(State.IDENTIFYING, "");
        final JsonObject props = new JsonObject();
        props.addProperty("os", System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT));
        props.addProperty("browser", "slate_bridge");
        props.addProperty("device", "slate_bridge");
        final JsonObject d = new JsonObject();
        d.addProperty("token", this.token);
        d.addProperty("intents", this.intents);
        d.add("properties", props);
        d.addProperty("large_threshold", 50);
        send(op(2, d));
    }

    private void dispatch(final String type, final @Nullable JsonObject d) {
        final JsonObject data = d == null ? new JsonObject() : d;
        if ("READY".equals(type)) {
            this.sessionId = Js.str(data, "session_id");
            final String url = Js.str(data, "resume_gateway_url");
            this.resumeUrl = url.isEmpty() ? null : url;
            this.steadySince = System.currentTimeMillis();
            set(State.READY, "");
            if (this.presence != null && !this.presenceRefused)
                sendPresence();
        } else if ("RESUMED".equals(type)) {
            this.steadySince = System.currentTimeMillis();
            set(State.READY, "resumed");
        }
        this.handler.dispatch(type, data);
    }

    /**
     * Sends a heartbeat, or, when the last one was never answered, gives the
     * connection up for dead and reconnects with a resume.
     */
    private void beat(final int gen, final boolean asked) {
        if (gen != this.generation || this.stopping)
            return;
        // Only a scheduled beat can declare the connection dead: the previous beat was never
        // acknowledged within one interval.
        if (!asked && !this.acked) {
            reconnect(gen, "no heartbeat acknowledgement (a zombie connection)", true);
            return;
        }
        this.acked = false;
        this.beatSentAt = System.currentTimeMillis();
        final JsonObject o = new JsonObject();
        o.addProperty("op", 1);
        // Before any sequence has been seen, the heartbeat carries an explicit JSON null. The
        // serializeNulls setting on WIRE keeps that null in the frame.
        if (this.sequence >= 0)
            o.addProperty("d", this.sequence);
        else
            o.add("d", null);
        send(o);
    }

    private void invalidSession(final int gen, final boolean resumable) {
        // A non-resumable invalid session clears every piece of resume state, so the retry
        // identifies.
        if (!resumable) {
            this.sessionId = null;
            this.resumeUrl = null;
            this.sequence = -1;
        }
        // Wait 1-5 seconds before another try.
        final long pause = ThreadLocalRandom.current().nextLong(1_000, 5_000);
        synchronized (this.lock) {
            if (gen != this.generation)
                return;
            final WebSocket ws = this.socket;
            this.generation++;
            cancelTimers();
            this.socket = null;
            if (ws != null)
                ws.abort();
            set(State.WAITING, resumable ? "the session is to be resumed" : "the session ended; identifying anew");
            // The retry is scheduled without a generation check, but cancelTimers cancels it on
            // any later stop or reconnect.
            final boolean resume = resumable && this.sessionId != null;
            this.retry = this.scheduler.schedule(() -> {
                synchronized (this.lock) {
                    connect(resume);
                }
            }, pause, TimeUnit.MILLISECONDS);
        }
    }

    /** A deliberate reconnect: closes the socket and connects again shortly, resuming when a session exists. */
    private void reconnect(final int gen, final String why, final boolean resume) {
        synchronized (this.lock) {
            if (gen != this.generation)
                return;
            final WebSocket ws = this.socket;
            this.generation++;
            cancelTimers();
            this.socket = null;
            this.lastClose = why;
            if (ws != null) {
                try {
                    ws.sendClose(4000, "reconnect").orTimeout(2, TimeUnit.SECONDS).whenComplete((r, e1) -> ws.abort());
                } catch (final Exception e) {
                    ws.abort();
                }
            }
            set(State.WAITING, why);
            this.retry = this.scheduler.schedule(() -> {
                synchronized (this.lock) {
                    connect(resume && this.sessionId != null);
                }
            }, 250, TimeUnit.MILLISECONDS);
        }
    }

    /** The socket went away (any code, or an error that surfaced as one). */
    private void closed(final int gen, final int code, final String reason) {
        synchronized (this.lock) {
            if (gen != this.generation || this.stopping)
                return;
            this.generation++;
            cancelTimers();
            this.socket = null;

            // Negative codes stand for transport errors and use the error text alone. Real codes
            // read like "4000 reason".
            this.lastClose = code < 0 ? reason : code + (reason.isEmpty() ? "" : " " + reason);

            final @Nullable String fatal = fatalReason(code);
            if (fatal != null) {
                set(State.FAILED, fatal);
                return;
            }

            if (code == 4002) {
                final int op = this.lastSentOp;
                // The opcode is the last one sent at any point, not necessarily the frame that
                // caused the close.
                this.lastClose = this.lastClose + " after Slate sent " + opName(op);
                // After a 4002 that followed a status update, no further status is sent on this or
                // any later connection.
                if (op == 3)
                    this.presenceRefused = true;
            }

            boolean resume = this.sessionId != null;
            // Session gone: identify anew.
            if (code == 4007 || code == 4009) {
                this.sessionId = null;
                this.resumeUrl = null;
                this.sequence = -1;
                resume = false;
            }
            scheduleRetry(code < 0 ? "connection lost: " + reason
                    : code == 1006 ? "connection lost (1006)"
                    : "closed by Discord (" + this.lastClose + ")", resume);
        }
    }

    /** Why a close code means the connection is not retried, or null when it may be. */
    static @Nullable String fatalReason(final int code) {
        return switch (code) {
            case 4004 -> "Discord refused the bot token (4004): reset the token in the Developer Portal and put the new one in config/slate/bridge.json";
            case 4012 -> "Discord no longer speaks this gateway version (4012)";
            case 4013 -> "Discord refused the intents (4013)";
            case 4014 -> "the Message Content intent is not allowed for this bot (4014): Developer Portal, your application, Bot, turn on Message Content Intent";
            case 4010, 4011 -> "Discord asks for sharding (" + code + "): the bot is in too many servers for one connection";
            default -> null;
        };
    }

    /** Exponential backoff with jitter; a long healthy run resets it. */
    private void scheduleRetry(final String why, final boolean resume) {
        if (this.stopping)
            return;
        if (this.steadySince > 0 && System.currentTimeMillis() - this.steadySince >= STEADY_MS)
            this.failures = 0;
        // Cleared on every retry, so a run of failed connects never counts as steady until a new
        // READY or RESUMED sets it again.
        this.steadySince = 0;
        // The exponent is capped at 9, so 1_000L << n never exceeds 512 s before MAX_PAUSE_MS
        // clamps it. Attempts 0, 1, 2 give bases of 1, 2 and 4 s, and from attempt 9 on the base
        // is 300 s.
        final int n = Math.min(this.failures++, 9);
        // With base 4_000 the delay falls between 2_000 and 4_000 ms. The +1 makes the upper bound
        // inclusive and keeps nextLong's bound positive even when base / 2 is zero.
        final long base = Math.min(MAX_PAUSE_MS, 1_000L << n);
        // Half the span fixed, half random, so servers never sync up.
        final long delay = (base / 2) + ThreadLocalRandom.current().nextLong((base / 2) + 1);
        set(State.WAITING, why + "; again in " + Math.max(1, delay / 1_000) + " s");
        final int gen = this.generation;
        this.retry = this.scheduler.schedule(() -> {
            synchronized (this.lock) {
                if (gen == this.generation)
                    connect(resume && this.sessionId != null);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void cancelTimers() {
        if (this.heartbeat != null) {
            this.heartbeat.cancel(false);
            this.heartbeat = null;
        }
        if (this.retry != null) {
            this.retry.cancel(false);
            this.retry = null;
        }
    }

    // ---- wire --------------------------------------------------------------------------

    private static JsonObject op(final int op, final JsonElement d) {
        final JsonObject o = new JsonObject();
        o.addProperty("op", op);
        o.add("d", d);
        return o;
    }

    /** Sends a frame down the current connection, in order; dropped while no socket is up. */
    private void send(final JsonObject message) {
        final String text = WIRE.toJson(message);
        // Recorded even when the frame is then dropped for want of a socket.
        this.lastSentOp = (int) Js.num(message, "op", -1);
        synchronized (this.lock) {
            final WebSocket ws = this.socket;
            if (ws == null)
                return;
            // handle() swallows a failure from an earlier send, so one failed frame does not block
            // every later frame on the same socket.
            this.sendChain = this.sendChain.handle((r, e) -> null)
                    .thenCompose(v -> ws.sendText(text, true));
        }
    }

    private void set(final State s, final String detail) {
        this.state = s;
        this.handler.state(s, detail);
    }

    /** What Slate sent Discord with opcode {@code op}, in words, for the 4002 report. */
    private static String opName(final int op) {
        return switch (op) {
            case 1 -> "a heartbeat (op 1)";
            case 2 -> "its identify (op 2)";
            case 3 -> "the bot's status line (op 3), which is left out from now on";
            case 6 -> "a resume (op 6)";
            default -> "op " + op;
        };
    }

    /** The deepest cause of a throwable, as its class name and message. */
    static String rootMessage(final Throwable t) {
        Throwable c = t;
        // The self-cause check stops the loop on a throwable that names itself as its cause.
        while (c.getCause() != null && c.getCause() != c)
            c = c.getCause();
        final String m = c.getMessage();
        return c.getClass().getSimpleName() + (m == null || m.isBlank() ? "" : ": " + m);
    }
}
