// Stand-in for MCEF's app, which holds JCEF's application: the scheme handler factories its browsers load pages
// through.
package com.cinemamod.mcef;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cef.callback.CefCallback;
import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.handler.CefResourceHandler;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequestStandIn;
import org.cef.network.CefResponseStandIn;

public final class MCEFApp {
    private final Handle handle = new Handle();

    MCEFApp() {
    }

    public Handle getHandle() {
        return handle;
    }

    /**
     * JCEF's application (in MCEF, JCEF's CefApp, which only Chromium's native library can make): keeps the
     * scheme handler factories by scheme and host.
     */
    public static final class Handle {
        private final Map<String, CefSchemeHandlerFactory> factories = new ConcurrentHashMap<>();

        private Handle() {
        }

        public boolean registerSchemeHandlerFactory(String scheme, String domain, CefSchemeHandlerFactory factory) {
            factories.put(key(scheme, domain), factory);
            return true;
        }

        private static String key(String scheme, String domain) {
            return scheme.toLowerCase(Locale.ROOT) + "://" + (domain == null ? "" : domain.toLowerCase(Locale.ROOT));
        }

        /**
         * Loads {@code url} as a browser does, through the factory registered for its scheme and host, and returns
         * the body as text; empty when nothing answers the address.
         */
        String load(String url) {
            URI uri = URI.create(url);
            CefSchemeHandlerFactory factory = factories.get(key(uri.getScheme(), uri.getHost()));
            if (factory == null) factory = factories.get(key(uri.getScheme(), ""));
            CefRequestStandIn request = new CefRequestStandIn(url);
            // No CefBrowser or CefFrame object exists without Chromium.
            CefResourceHandler handler = factory == null ? null : factory.create(null, null, uri.getScheme(), request);
            if (handler == null) return "";
            // Continue is never awaited: headers and body are read at once, and a read of 0 bytes
            // ends the body, where CEF would wait for Continue.
            CefCallback callback = new CefCallback() {
                @Override
                public void Continue() {
                }

                @Override
                public void cancel() {
                }
            };
            if (!handler.processRequest(request, callback)) return "";
            CefResponseStandIn response = new CefResponseStandIn();
            handler.getResponseHeaders(response, new IntRef(), new StringRef());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            IntRef read = new IntRef();
            while (handler.readResponse(buffer, buffer.length, read, callback) && read.get() > 0) {
                body.write(buffer, 0, read.get());
            }
            return body.toString(StandardCharsets.UTF_8);
        }
    }
}
