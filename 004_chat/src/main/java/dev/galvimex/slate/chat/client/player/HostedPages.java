/*
 * Keeps generated HTML pages in memory and serves them to MCEF's browser through a scheme handler
 * factory registered for https requests to HOST. put registers that factory on its first
 * successful call, stores the page under a random name and returns ORIGIN plus that name. When the
 * browser asks for such an address, the factory turns the URL back into a name with name() and
 * hands the stored bytes to a fresh Answer. remove drops a page by its address, so each put needs
 * a matching remove for its body to leave the map.
 */
package dev.galvimex.slate.chat.client.player;

import com.cinemamod.mcef.MCEF;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;
import org.jetbrains.annotations.Nullable;

// Serves the player's generated pages from an https host inside MCEF's own JCEF, so they load
// under a real origin instead of as data: URLs.
final class HostedPages {
    private static final String HOST = "player-pages.example";
    private static final String ORIGIN = "https://" + HOST + "/";

    /**
     * The factory lambda reads this map whenever the browser requests a page, apart from the put
     * and remove calls that change it.
     */
    private static final Map<String, byte[]> PAGES = new ConcurrentHashMap<>();
    private static boolean registered;

    private HostedPages() {
    }

    // Registers the scheme handler on first use; returns null if registration fails.
    @Nullable
    static String put(String html) {
        if (!registered) {
            // The result is kept, so a failed registration is tried again on the next put.
            registered = MCEF.getApp().getHandle().registerSchemeHandlerFactory(
                "https",
                HOST,
                (browser, frame, scheme, request) ->
                    new Answer(PAGES.get(name(request.getURL())))
            );
            if (!registered) return null;
        }
        // A random UUID gives each page its own name, so removing one page's address leaves other
        // hosted pages alone.
        String name = UUID.randomUUID().toString();
        PAGES.put(name, html.getBytes(StandardCharsets.UTF_8));
        return ORIGIN + name;
    }

    static void remove(String address) {
        PAGES.remove(name(address));
    }

    private static String name(String address) {
        // Example: ORIGIN + "abc?t=1" gives "abc". An address outside ORIGIN gives "", which is
        // never a UUID key, so Answer gets null and serves a 404.
        String rest = address.startsWith(ORIGIN) ? address.substring(ORIGIN.length()) : "";
        int end = rest.indexOf('?');
        return end < 0 ? rest : rest.substring(0, end);
    }

    // Answers one request from an in-memory body, or with 404 when there is none.
    private static final class Answer extends CefResourceHandlerAdapter {
        @Nullable
        private final byte[] body;
        /**
         * Offset into body of the next byte to send; it persists across readResponse calls.
         */
        private int sent;

        Answer(@Nullable byte[] body) {
            this.body = body;
        }

        @Override
        public boolean processRequest(CefRequest request, CefCallback callback) {
            // The body is already in memory, so the request is continued at once.
            callback.Continue();
            return true;
        }

        @Override
        public void getResponseHeaders(CefResponse response, IntRef length, StringRef redirect) {
            response.setMimeType("text/html");
            response.setStatus(body == null ? 404 : 200);
            length.set(body == null ? 0 : body.length);
        }

        @Override
        public boolean readResponse(
            byte[] out, int wanted, IntRef read, CefCallback callback
        ) {
            // Example: a 10-byte body read with wanted = 4 yields 4, 4 and 2 bytes. The next call
            // has count 0 and returns false, which ends the response.
            int count = body == null ? 0 : Math.min(wanted, body.length - sent);
            if (count <= 0) {
                read.set(0);
                return false;
            }
            System.arraycopy(body, sent, out, 0, count);
            sent += count;
            read.set(count);
            return true;
        }
    }
}
