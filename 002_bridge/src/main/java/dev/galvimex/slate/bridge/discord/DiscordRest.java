package dev.galvimex.slate.bridge.discord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.Nullable;

/**
 * The bridge's Discord REST client.
 *
 * <p>It honours rate limits instead of dropping work: each request waits out
 * its bucket and retries on a 429, and only gives up on errors a retry cannot
 * fix.
 *
 * <p>Limits are learned from the response headers and kept per route key
 * supplied by the caller.
 */
public final class DiscordRest
{
    public static final String API = "https://discord.com/api/v10";
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Attempts per request before giving up.
     */
    private static final int MAX_TRIES = 5;

    private final HttpClient http;
    private final String api;
    private final String token;
    private final String userAgent;

    /**
     * route key -> epoch ms before which we must not send.
     */
    private final Map<String, Long> blocked = new ConcurrentHashMap<>();
    /** Epoch ms before which <i>everything</i> waits. */
    private volatile long globalUntil;
    /** Milliseconds actually spent waiting out rate limits. */
    private volatile long waitedMs;
    /** How many 429 responses we received. */
    private volatile int limited;

    public DiscordRest(HttpClient http, String api, String token, String version)
    {
        this.http = http;
        // One trailing slash is dropped, so paths beginning with "/" do not produce "//".
        this.api = api.endsWith("/") ? api.substring(0, api.length() - 1) : api;
        this.token = token;
        this.userAgent = "DiscordBot (https://project.example, " + version + ") SlateBridge";
    }

    public String api() { return api; }

    public int limitedCount() { return limited; }

    public long waitedMs() { return waitedMs; }

    /**
     * GET {@code path} on the API base, with the bot token.
     */
    public Reply get(String route, String path) throws IOException, InterruptedException
    {
        return exchange(route, () -> base(api + path, true).GET().build());
    }

    /**
     * Send {@code method} with an optional JSON body against {@code path} on the
     * API base, with the bot token.
     */
    public Reply json(String method, String route, String path, @Nullable JsonObject body)
        throws IOException, InterruptedException
    {
        // The body is encoded once, outside the maker, so every retry resends the same bytes.
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return exchange(route, () -> {
            HttpRequest.Builder b = base(api + path, true);
            if (body != null) b.header("Content-Type", "application/json");
            return b.method(method, HttpRequest.BodyPublishers.ofByteArray(bytes)).build();
        });
    }

    // -- sending --------------------------------------------------------------

    /**
     * POST a message to {@code path} on the API base, with the bot token.
     */
    public Reply multipart(String route, String path, JsonObject payload, List<Upload> files)
        throws IOException, InterruptedException
    {
        return send(route, api + path, true, payload, files);
    }

    /**
     * POST a message to a full webhook URL, without the bot token.
     */
    public Reply webhook(String route, String url, JsonObject payload, List<Upload> files)
        throws IOException, InterruptedException
    {
        return send(route, url, false, payload, files);
    }

    /**
     * Send a message to {@code url}; {@code auth} says whether the bot token is
     * sent too. With files it goes out as {@code multipart/form-data}, otherwise
     * as plain JSON.
     */
    private Reply send(String route, String url, boolean auth, JsonObject payload, List<Upload> files)
        throws IOException, InterruptedException
    {
        if (files.isEmpty())
        {
            byte[] bytes = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
            return exchange(route, () -> base(url, auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes))
                .build());
        }

        // Random bits plus nanoTime make the boundary unlikely to occur inside the payload or file
        // bytes.
        String boundary = "SlateBridge" + Long.toHexString(ThreadLocalRandom.current().nextLong())
            + Long.toHexString(System.nanoTime());
        byte[] body = multipartBody(boundary, payload, files);

        return exchange(route, () -> base(url, auth)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build());
    }

    /**
     * {@code payload_json} first, then {@code files[N]} in upload order.
     */
    static byte[] multipartBody(String boundary, JsonObject payload, List<Upload> files)
    {
        // Presized to the file bytes plus 1024 for headers and JSON, so most bodies need no
        // regrowth.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024 + files.stream().mapToInt(file -> file.bytes().length).sum());
        String dash = "--" + boundary + "\r\n";

        write(out, dash
            + "Content-Disposition: form-data; name=\"payload_json\"\r\n"
            + "Content-Type: application/json\r\n\r\n");
        write(out, GSON.toJson(payload));
        write(out, "\r\n");

        for (int i = 0; i < files.size(); i++)
        {
            Upload f = files.get(i);
            write(out, dash
                + "Content-Disposition: form-data; name=\"files[" + i + "]\"; filename=\"" + quoteName(f.name()) + "\"\r\n"
                + "Content-Type: " + f.contentType() + "\r\n\r\n");
            // File bytes are written raw, not through the UTF-8 string path, so binary content is
            // unchanged.
            out.writeBytes(f.bytes());
            write(out, "\r\n");
        }
        // The closing delimiter has two trailing dashes, which marks the end of the form.
        write(out, "--" + boundary + "--\r\n");

        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s)
    {
        out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A filename that cannot break out of its quotes. */
    public static String quoteName(String name)
    {
        // Quotes, backslashes, CR, LF and slashes become "_", so the name cannot end the quoted
        // header value or inject a header line.
        String n = name == null ? "file" : name.replaceAll("[\"\\\\\\r\\n/]", "_").trim();
        if (n.isEmpty()) n = "file";
        // Keep at most the last 80 characters.
        return n.length() > 80 ? n.substring(n.length() - 80) : n;
    }

    private HttpRequest.Builder base(String url, boolean auth)
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(20))
            .header("User-Agent", userAgent);
        if (auth) b.header("Authorization", "Bot " + token);
        return b;
    }

    // -- the loop -------------------------------------------------------------

    @FunctionalInterface
    private interface RequestMaker { HttpRequest make(); }

    /**
     * Send, waiting out rate limits and retrying transient failures.
     */
    private Reply exchange(String route, RequestMaker maker)
        throws IOException, InterruptedException
    {
        IOException lastFailure = null;
        int serverErrors = 0;
        boolean reconnected = false;

        // Connection retries, 429s and 5xx retries all draw on these same five attempts.
        for (int attempt = 0; attempt < MAX_TRIES; attempt++)
        {
            waitForBucket(route);

            HttpResponse<byte[]> res;
            try
            {
                // The request is rebuilt on each attempt, since a built HttpRequest is tied to the
                // maker's single body.
                res = http.send(maker.make(), HttpResponse.BodyHandlers.ofByteArray());
            }
            catch (ConnectException | HttpConnectTimeoutException e)
            {
                // One retry on a fresh connection; a second failure is thrown.
                if (reconnected) throw e;
                reconnected = true;
                lastFailure = e;
                Thread.sleep(1_000L);
                continue;
            }
            // Headers are recorded before the status is checked, so even a successful reply that
            // empties the bucket delays the next send on this route.
            remember(route, res);

            int status = res.statusCode();
            JsonElement body = parse(res.body());

            if (status == 429)
            {
                limited++;
                JsonObject o = Js.obj(body);
                double after = o == null ? 0d : Js.dbl(o, "retry_after", 0d);
                // A missing or non-positive retry_after falls back to the Retry-After header, then
                // to 1 second.
                if (after <= 0) after = header(res, "Retry-After").map(DiscordRest::parseDouble).orElse(1d);
                // Round up and pad a touch so we wake after the bucket resets.
                long waitMs = (long) Math.ceil(Math.min(after, 60d) * 1000d) + 50;

                // A global 429 stalls every route; otherwise only this route key waits.
                if (o != null && Js.bool(o, "global"))
                    globalUntil = System.currentTimeMillis() + waitMs;
                else
                    blocked.put(route, System.currentTimeMillis() + waitMs);
                continue; // waitForBucket() sleeps and counts it
            }

            // Up to two retries for 502/503/504, sleeping 1 s and then 2 s; a third is returned as
            // it is.
            if ((status == 502 || status == 503 || status == 504) && serverErrors++ < 2)
            {
                Thread.sleep(1_000L * serverErrors);
                continue;
            }

            return new Reply(status, body);
        }

        // If every attempt ended in a 429, the caller gets a synthetic 429 with no body rather
        // than an exception.
        if (lastFailure != null) throw lastFailure;
        return new Reply(429, null);
    }

    /**
     * Block until this route and the global limit may be used, counting the wait.
     */
    private void waitForBucket(String route) throws InterruptedException
    {
        while (true)
        {
            // Global and per-route limits are combined, so the later of the two decides.
            long until = Math.max(globalUntil, blocked.getOrDefault(route, 0L));
            long now = System.currentTimeMillis();
            if (until <= now) return;
            // Sleeps are at most 60 s at a time and the loop rechecks, so a limit moved by another
            // thread is picked up.
            long wait = Math.min(until - now, 60_000L);
            // Updates to these volatile counters are not atomic across threads, so the counts are
            // approximate.
            waitedMs += wait;
            Thread.sleep(wait);
        }
    }

    private void remember(String route, HttpResponse<?> res)
    {
        Optional<String> remaining = header(res, "X-RateLimit-Remaining");
        // A bucket is blocked only when the remaining count is exactly "0"; a missing header
        // leaves the route free.
        if (remaining.isEmpty() || !"0".equals(remaining.get().trim())) return;
        double after = header(res, "X-RateLimit-Reset-After").map(DiscordRest::parseDouble).orElse(1d);
        // No 50 ms pad here, unlike the 429 path; the reset is rounded up to whole milliseconds
        // and capped at 60 s.
        blocked.put(route, System.currentTimeMillis() + (long) Math.ceil(Math.min(after, 60d) * 1000d));
    }

    private static Optional<String> header(HttpResponse<?> res, String name)
    {
        // HttpClient header lookup ignores case, so the lowercase try normally answers; the second
        // is a fallback.
        return res.headers().firstValue(name.toLowerCase(Locale.ROOT))
            .or(() -> res.headers().firstValue(name));
    }

    private static double parseDouble(String s)
    {
        // An unparseable value counts as 1 second, the same default used when a header is missing.
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 1d; }
    }

    private static @Nullable JsonElement parse(byte[] body)
    {
        // An empty or non-JSON body gives null, so callers must handle a Reply without a body.
        if (body == null || body.length == 0) return null;
        try { return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)); }
        catch (Exception e) { return null; }
    }

    /** A file to send alongside the payload. */
    public record Upload(String name, String contentType, byte[] bytes) {}

    public record Reply(int status, @Nullable JsonElement body)
    {
        /**
         * Only 2xx counts as success; the synthetic 429 from an exhausted retry loop is not ok.
         */
        public boolean ok() { return status >= 200 && status < 300; }

        /** Discord error code, or 0. */
        public int code()
        {
            JsonObject o = Js.obj(body);
            return o == null ? 0 : (int) Js.num(o, "code", 0);
        }

        /** Discord's error message with status and code, or just the status. */
        public String message()
        {
            JsonObject o = Js.obj(body);
            String m = o == null ? "" : Js.str(o, "message");
            return m.isEmpty() ? "HTTP " + status
                : m + " (HTTP " + status + (code() != 0 ? ", code " + code() : "") + ")";
        }

        /** The body as an object, or {@code null} if it was not one. */
        public @Nullable JsonObject object() { return Js.obj(body); }

        public @Nullable JsonElement body() { return body; }
    }
}
