package dev.galvimex.slate.server.client;

import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.event.Event;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Hello;
import dev.galvimex.slate.server.model.OnlinePlayer;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.TeleportRequest;
import dev.galvimex.slate.server.model.WarpList;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * What this side knows about the server it is talking to: the greeting, the
 * player's own state, the warps, the requests, the online players, the mail and
 * the admin dashboard. Each part fires its own event when it changes.
 */
public final class ServerState {

    // Fired when the matching part changes.
    /** Anything at all: the connection coming or going, the facts, the warps, the roster. */
    public static final Event<Runnable> CHANGED = new Event<>("SERVER_STATE_CHANGED");
    public static final Event<Runnable> HELLO_CHANGED = new Event<>("SERVER_HELLO_CHANGED");
    public static final Event<Runnable> SELF_CHANGED = new Event<>("SERVER_SELF_CHANGED");
    public static final Event<Runnable> WARPS_CHANGED = new Event<>("SERVER_WARPS_CHANGED");
    public static final Event<Runnable> REQUESTS_CHANGED = new Event<>("SERVER_REQUESTS_CHANGED");
    public static final Event<Runnable> ONLINE_CHANGED = new Event<>("SERVER_ONLINE_CHANGED");
    public static final Event<Runnable> MAIL_CHANGED = new Event<>("SERVER_MAIL_CHANGED");
    /** The dashboard is only kept while the admin tool watches it. */
    public static final Event<Runnable> DASHBOARD_CHANGED = new Event<>("SERVER_DASHBOARD_CHANGED");

    /** A notice from the server, or from the sample one, to show. */
    public static final Event<Consumer<NoticeView>> NOTICE = new Event<>("SERVER_NOTICE");

    public record NoticeView(String key, List<String> args, int color) {}

    /** The server's greeting; {@code null} until one arrives. */
    @Nullable
    private static Hello hello;

    private static SelfState self = new SelfState();
    private static WarpList warps = new WarpList();
    private static List<TeleportRequest> requests = List.of();
    private static List<OnlinePlayer> online = List.of();
    private static List<PlayerRecord.Mail> mail = List.of();
    /** Only kept while the admin tool watches. */
    @Nullable
    private static AdminData.Dashboard dashboard;
    /** Whether the admin tool is watching the dashboard. */
    private static boolean watching;

    /** The state comes from the sample server, not a real one. */
    private static boolean preview;

    /**
     * What to pretend the server is saying, so that states a real server rarely
     * shows can be looked at.
     */
    public enum Pretend {
        NOTHING,
        /** As if no server were there. */
        NO_SERVER,
        /** As if the server spoke a protocol this client has not heard of. */
        NEWER
    }

    private static Pretend pretend = Pretend.NOTHING;

    /** Developer switch: keep the sample server on screen and ignore what a real server sends. */
    private static final boolean FORCE_PREVIEW = Boolean.getBoolean("slate.server.forcePreview");

    private ServerState() {}

    /**
     * A real server has said hello on this connection.
     */
    public static boolean connected() {
        // A hello while the preview is on is the sample's, so it does not count as connected.
        return hello != null && !preview;
    }

    /**
     * The state is filled from the sample server, not from a real one.
     */
    public static boolean preview() {
        return preview;
    }

    /**
     * A server, real or sample, has said hello, unless it is pretended that
     * there is none.
     */
    public static boolean available() {
        // Also true for the sample server; only pretending NO_SERVER hides it.
        return hello != null && pretend != Pretend.NO_SERVER;
    }

    /**
     * The server speaks a newer protocol than this client, or that is pretended.
     */
    public static boolean newerServer() {
        // This client knows protocol 1 at most; any higher number counts as newer.
        return hello != null && (hello.protocol > 1 || pretend == Pretend.NEWER);
    }

    public static Hello hello() {
        // Hands back an empty Hello rather than null, so callers never need a null check.
        return hello != null ? hello : new Hello();
    }

    /** The local player's id. */
    public static UUID selfId() {
        // The player's id while in a world, else the logged-in session's.
        var mc = class_310.method_1551();
        // Off a world, field_1724 is null, so the session's id stands in.
        return mc.field_1724 != null ? mc.field_1724.method_5667() : mc.method_1548().method_44717();
    }

    public static boolean feature(String name) {
        return hello != null && hello.feature(name);
    }

    public static boolean may(Perms.Node node) {
        return hello != null && hello.may(node.id());
    }

    public static boolean may(String node) {
        return hello != null && hello.may(node);
    }

    /** The server's number for a node, or the node's default while no server has said hello. */
    public static int number(Perms.Node node) {
        // Before any hello, permission numbers fall back to each node's default, while may()
        // returns false.
        return hello != null ? hello.number(node.id(), node.defaultNumber()) : node.defaultNumber();
    }

    public static SelfState self() {
        return self;
    }

    public static WarpList warps() {
        return warps;
    }

    /** Teleport requests aimed at this player. */
    public static List<TeleportRequest> requests() {
        return requests;
    }

    /** The online players. */
    public static List<OnlinePlayer> online() {
        return online;
    }

    /** Mail waiting for this player. */
    public static List<PlayerRecord.Mail> mail() {
        return mail;
    }

    /** The admin dashboard, or {@code null} while none is kept. */
    @Nullable
    public static AdminData.Dashboard dashboard() {
        return dashboard;
    }

    /** The admin tool started or stopped watching the dashboard. */
    static void watching(boolean on) {
        watching = on;
        // The dashboard is dropped, and its event fired, only if one was kept, so stopping twice
        // fires once.
        if (!on && dashboard != null) {
            // Nobody watches any more: drop the dashboard.
            dashboard = null;
            DASHBOARD_CHANGED.invoke(Runnable::run);
        }
    }

    // Before a real server is connected, only its hello is taken.
    public static void onState(ServerNet.State p) {
        // The forced preview ignores the real server.
        if (FORCE_PREVIEW) {
            return;
        }
        // Everything but a hello is dropped until a real server is connected, so a late packet
        // cannot write into the sample's state.
        if (!"hello".equals(p.kind()) && !connected()) {
            return;
        }
        switch (p.kind()) {
            case "hello" -> {
                var decoded = JsonWire.decode(p.data(), Hello.class);
                // A packet that does not decode leaves the old state as it is and fires no event.
                if (decoded == null) {
                    return;
                }
                if (preview) {
                    // A real server showed up: the sample goes.
                    clear();
                }
                hello = decoded.sanitize();
                HELLO_CHANGED.invoke(Runnable::run);
            }
            case "self" -> {
                var decoded = JsonWire.decode(p.data(), SelfState.class);
                if (decoded == null) {
                    return;
                }
                self = decoded.sanitize();
                SELF_CHANGED.invoke(Runnable::run);
            }
            case "warps" -> {
                var decoded = JsonWire.decode(p.data(), WarpList.class);
                if (decoded == null) {
                    return;
                }
                warps = decoded.sanitize();
                WARPS_CHANGED.invoke(Runnable::run);
            }
            case "requests" -> {
                var decoded = JsonWire.decode(p.data(), TeleportRequest[].class);
                if (decoded == null) {
                    return;
                }
                // Null entries in the array are skipped; the stored list is an immutable copy.
                var to = new ArrayList<TeleportRequest>(decoded.length);
                for (var r : decoded) {
                    if (r != null) {
                        to.add(r.sanitize());
                    }
                }
                requests = List.copyOf(to);
                REQUESTS_CHANGED.invoke(Runnable::run);
            }
            case "online" -> {
                var decoded = JsonWire.decode(p.data(), OnlinePlayer[].class);
                if (decoded == null) {
                    return;
                }
                var to = new ArrayList<OnlinePlayer>(decoded.length);
                for (var op : decoded) {
                    if (op != null) {
                        to.add(op.sanitize());
                    }
                }
                online = List.copyOf(to);
                ONLINE_CHANGED.invoke(Runnable::run);
            }
            case "mail" -> {
                var decoded = JsonWire.decode(p.data(), PlayerRecord.Mail[].class);
                if (decoded == null) {
                    return;
                }
                var to = new ArrayList<PlayerRecord.Mail>(decoded.length);
                for (var m : decoded) {
                    if (m != null) {
                        to.add(m.sanitize());
                    }
                }
                mail = List.copyOf(to);
                MAIL_CHANGED.invoke(Runnable::run);
            }
            case "dashboard" -> {
                var decoded = JsonWire.decode(p.data(), AdminData.Dashboard.class);
                // A late answer to a question nobody is asking any more.
                if (decoded == null || !watching) {
                    return;
                }
                dashboard = decoded.sanitize();
                DASHBOARD_CHANGED.invoke(Runnable::run);
                // Returns here, so a dashboard change does not fire CHANGED.
                return;
            }
            default -> {
                // Unknown kinds are ignored.
                return;
            }
        }
        // Reached only by the kinds above that did not return, so CHANGED fires after the event
        // for that part.
        CHANGED.invoke(Runnable::run);
    }

    public static void onNotice(ServerNet.Notice p) {
        var view = new NoticeView(p.key(), p.args(), p.color());
        NOTICE.invoke(listener -> listener.accept(view));
    }

    // --- The sample server: fills the state so the screens can be shown
    //     without a real server.

    /** Puts the sample server's answers on the panel. Ignored while a real server is connected. */
    static void installPreview(Hello h, SelfState s, WarpList w, List<TeleportRequest> r,
                               List<OnlinePlayer> o, List<PlayerRecord.Mail> m,
                               @Nullable AdminData.Dashboard d) {
        // A real connection always wins over the sample; only an empty or sample state is
        // overwritten.
        if (hello != null && !preview) {
            return; // a real server is connected
        }
        preview = true;
        hello = h.sanitize();
        self = s.sanitize();
        warps = w.sanitize();
        requests = List.copyOf(r);
        online = List.copyOf(o);
        mail = List.copyOf(m);
        // Any other dashboard is dropped here so that it cannot outlive the watcher.
        dashboard = watching ? d : null; // only kept while watching
        fireAll();
    }

    /** Switch what is being pretended. */
    public static void pretend(Pretend p) {
        // Setting the same value again fires nothing.
        if (pretend == p) {
            return;
        }
        pretend = p;
        // Every part fires, because what is pretended changes how each part reads.
        fireAll();
    }

    /**
     * One part of the sample, on the panel. Ignored unless the preview is shown.
     */
    static void previewPut(String kind, Object value) {
        if (!preview) {
            return;
        }
        switch (kind) {
            case "hello" -> {
                hello = ((Hello) value).sanitize();
                HELLO_CHANGED.invoke(Runnable::run);
            }
            case "self" -> {
                self = ((SelfState) value).sanitize();
                SELF_CHANGED.invoke(Runnable::run);
            }
            case "warps" -> {
                warps = ((WarpList) value).sanitize();
                WARPS_CHANGED.invoke(Runnable::run);
            }
            case "requests" -> {
                // These casts are unchecked; the caller must pass the list type that matches the
                // kind.
                requests = List.copyOf((List<TeleportRequest>) value);
                REQUESTS_CHANGED.invoke(Runnable::run);
            }
            case "online" -> {
                online = List.copyOf((List<OnlinePlayer>) value);
                ONLINE_CHANGED.invoke(Runnable::run);
            }
            case "mail" -> {
                mail = List.copyOf((List<PlayerRecord.Mail>) value);
                MAIL_CHANGED.invoke(Runnable::run);
            }
            // Only kept while watching.
            case "dashboard" -> {
                if (watching) {
                    // Not sanitized, unlike the other parts here.
                    dashboard = (AdminData.Dashboard) value;
                    DASHBOARD_CHANGED.invoke(Runnable::run);
                }
                return;
            }
            default -> {
                return;
            }
        }
        CHANGED.invoke(Runnable::run);
    }

    /** Fills the sample server again, in the named variant. */
    public static void resetPreview(String mood) {
        if (hello != null && !preview) {
            return; // a real server is connected
        }
        try {
            // Cleared first, because installPreview refuses while a hello is set and the preview
            // is off.
            hello = null; // drop the old greeting before refilling
            SampleServer.fill(mood);
        } catch (Exception e) {
            SlateServer.LOGGER.warn("[Slate Server] the sample server could not be made: {}", e.toString());
        }
    }

    /**
     * Plays a scene on the sample server. Ignored unless the preview is shown.
     */
    public static void previewScene(String id) {
        if (preview) {
            SampleServer.scene(id);
        }
    }

    /**
     * A notice as if the sample server had sent it. Ignored unless the preview
     * is shown.
     */
    static void previewNotice(String key, int color, String... args) {
        if (!preview) {
            return;
        }
        var view = new NoticeView(key, List.of(args), color);
        NOTICE.invoke(listener -> listener.accept(view));
    }

    /**
     * The connection ended: everything is cleared, and the sample server is
     * shown if sample data is on.
     */
    static void disconnected() {
        // The forced preview keeps the sample even across disconnects.
        if (FORCE_PREVIEW) {
            return;
        }
        clear();
        fireAll();
        // Runs after clear, because it fills only when hello is null.
        ensurePreview();
    }

    private static void clear() {
        hello = null;
        self = new SelfState();
        warps = new WarpList();
        requests = List.of();
        online = List.of();
        mail = List.of();
        dashboard = null;
        // A new connection starts with nobody watching; the admin tool must ask to watch again.
        watching = false;
        preview = false;
    }

    private static void fireAll() {
        HELLO_CHANGED.invoke(Runnable::run);
        SELF_CHANGED.invoke(Runnable::run);
        WARPS_CHANGED.invoke(Runnable::run);
        REQUESTS_CHANGED.invoke(Runnable::run);
        ONLINE_CHANGED.invoke(Runnable::run);
        MAIL_CHANGED.invoke(Runnable::run);
        // Fires each part's own event before CHANGED, so listeners of CHANGED see every part
        // already updated.
        DASHBOARD_CHANGED.invoke(Runnable::run);
        CHANGED.invoke(Runnable::run);
    }

    /** Fills the sample server when no server has said hello and sample data is on. */
    static void ensurePreview() {
        // Fills only while no hello is held, so it never replaces a real server or an existing
        // sample.
        if (hello == null && (DevHarness.sampleData() || FORCE_PREVIEW)) {
            try {
                SampleServer.fill("full");
            } catch (Exception e) {
                SlateServer.LOGGER.warn("[Slate Server] the sample server could not be made: {}", e.toString());
            }
        }
    }
}
