/*
 * Tests the Discord REST client against a local HTTP server that replays queued answers, and
 * checks which gateway close codes count as final. Each queued answer is a three-element array:
 * status, body, and Retry-After header value. Once the queue is empty, the server answers 200 with
 * an empty JSON object. The timing assertions check both the client's own waited-time counter and
 * the wall clock.
 */
package dev.galvimex.slate.bridge.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.jupiter.api.Test;

/** How the REST client waits out rate limits and retries, and which gateway closes are final. */
class RestAndGatewayRulesTest {
    /** A server on this machine answering with the statuses and bodies queued, then 200s. */
    static DiscordRest answering(Deque<String[]> answers) throws Exception {
        // Port 0 lets the system pick a free loopback port, so parallel runs do not collide.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The handler runs once per request, so each retry by the client takes the next queued
            // answer in order.
            String[] a = answers.isEmpty() ? new String[]{"200", "{}", ""} : answers.poll();
            // An empty third element sends no Retry-After header, which leaves the body's
            // retry_after as the only wait hint.
            if (!a[2].isEmpty()) ex.getResponseHeaders().add("Retry-After", a[2]);
            byte[] body = a[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The base URL uses the port chosen at bind time.
        return new DiscordRest(HttpClient.newHttpClient(), "http://127.0.0.1:" + server.getAddress().getPort(), "t", "test");
    }

    @Test
    void rateLimitsAreWaitedOutAndServerErrorsRetried() throws Exception {
        Deque<String[]> answers = new ArrayDeque<>();
        answers.add(new String[]{"429", "{\"retry_after\":0.2,\"global\":true}", ""});
        answers.add(new String[]{"429", "{}", "0.3"});
        answers.add(new String[]{"503", "", ""});
        DiscordRest rest = answering(answers);
        long at = System.currentTimeMillis();
        // Trace: a 429 whose body asks for 0.2 s, a 429 whose header asks for 0.3 s, a 503, then
        // the default 200. Only the two 429s count as rate limits.
        DiscordRest.Reply reply = rest.get("r", "/x");
        assertEquals(200, reply.status());
        assertEquals(2, rest.limitedCount());
        // 0.2 s and the header's 0.3 s, each with a pad, then a second's pause for the 503.
        assertTrue(rest.waitedMs() >= 500 && System.currentTimeMillis() - at >= 1500, rest.waitedMs() + " ms");
    }

    @Test
    void fiveRefusalsInARowEndInA429Reply() throws Exception {
        Deque<String[]> answers = new ArrayDeque<>();
        for (int i = 0; i < 5; i++) answers.add(new String[]{"429", "{\"retry_after\":0.01}", ""});
        // Five refusals with a 10 ms wait each exhaust the retries, and the client hands back the
        // last 429 as a reply instead of throwing.
        DiscordRest.Reply reply = answering(answers).get("r", "/x");
        assertEquals(429, reply.status());
        assertEquals("HTTP 429", reply.message());
    }

    @Test
    void onlyRefusalsOfTokenIntentsOrShardingAreFinal() {
        for (int code : new int[]{4004, 4010, 4011, 4012, 4013, 4014}) assertNotNull(Gateway.fatalReason(code));
        // Ordinary WebSocket closes, -1, and the other 4xxx codes get no reason, so they are not
        // final.
        for (int code : new int[]{-1, 1000, 1006, 4000, 4002, 4007, 4008, 4009}) assertNull(Gateway.fatalReason(code));
        assertTrue(Gateway.fatalReason(4014).contains("Message Content Intent"));
    }
}
