/*
 * Sets up the server panel's client side once: four key bindings, screen factories for the hub and
 * the admin tool (one plain id plus one per page), a tick handler and a disconnect handler. Key
 * presses, server requests, hub entries and layout actions all end in open or openAdmin. These
 * store a pending page and open the menu slot, and the screen takes that page once through
 * takePendingPage or takePendingAdminPage. Whether the hub or admin tool may be offered is read
 * from ServerState's greeting and permissions, and from whether the menu slot has entries.
 */
package dev.galvimex.slate.server.client;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.action.ActionType;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.Loader;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.ServerClientConfig;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.client.hud.ServerHud;
import dev.galvimex.slate.server.client.map.ServerMaps;
import dev.galvimex.slate.server.client.stats.ServerStats;
import dev.galvimex.slate.server.client.ui.ServerUi;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_447;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The server panel's client side: keys, screens, hub entries and actions.
 */
public final class ServerClient {

    /** The hub's pages. */
    public static final String HOMES = "homes";
    public static final String WARPS = "warps";
    public static final String PLAYERS = "players";
    public static final String RANKINGS = "rankings";
    public static final String MAIL = "mail";
    public static final String KITS = "kits";
    public static final String INFO = "info";
    /**
     * The order here is the order of choices offered by the open action, and the list decides
     * which page names from the server are accepted.
     */
    public static final List<String> PAGES = List.of(HOMES, WARPS, PLAYERS, RANKINGS, MAIL, KITS, INFO);

    /** The admin tool's pages. */
    public static final String A_DASHBOARD = "dashboard";
    /**
     * The hub and admin lists share the strings "players" and "kits"; they stay apart because each
     * list only feeds its own screen ids and checks.
     */
    public static final String A_PLAYERS = "players";
    public static final String A_ROLES = "roles";
    public static final String A_PLACES = "places";
    public static final String A_KITS = "kits";
    public static final String A_MODERATION = "moderation";
    public static final String A_RULES = "rules";
    public static final String A_WORLD = "world";
    /**
     * Every name here gets its own screen id, and an admin page sent by the server must appear
     * here or the default page opens.
     */
    public static final List<String> ADMIN_PAGES = List.of(A_DASHBOARD, A_PLAYERS, A_ROLES, A_PLACES, A_KITS,
            A_MODERATION, A_RULES, A_WORLD);

    // The hub and admin keys start unbound until the player binds them.
    public static final class_304 HUB_KEY = new class_304("key.slate_server.hub",
            class_3675.class_307.field_1668, class_3675.field_16237.method_1444(), "key.categories.slate");
    public static final class_304 ADMIN_KEY = new class_304("key.slate_server.admin",
            class_3675.class_307.field_1668, class_3675.field_16237.method_1444(), "key.categories.slate");

    // Y and N answer a request; bound by default on NeoForge only, unbound elsewhere.
    public static final class_304 ACCEPT_KEY = new class_304("key.slate_server.accept",
            class_3675.class_307.field_1668, answerKey(GLFW.GLFW_KEY_Y), "key.categories.slate");
    public static final class_304 DENY_KEY = new class_304("key.slate_server.deny",
            class_3675.class_307.field_1668, answerKey(GLFW.GLFW_KEY_N), "key.categories.slate");

    /**
     * Returns the given key only on NeoForge and the unknown key code elsewhere, so
     * answerKey(GLFW.GLFW_KEY_Y) means Y on NeoForge and unbound on other loaders.
     */
    private static int answerKey(int fallback) {
        return SlatePlatform.get().loader() == Loader.NEOFORGE ? fallback : class_3675.field_16237.method_1444();
    }

    /**
     * Guards init; with init synchronized, a second call waits and then returns at once, so keys
     * and factories are registered only once.
     */
    private static boolean initialised;

    private ServerClient() {}

    /** Runs once. */
    public static synchronized void init() {
        if (initialised) {
            return;
        }
        // Set before any registering, so a nested call to init on the same thread returns early
        // instead of registering twice.
        initialised = true;
        ServerClientConfig.file();

        SlateKeys.register(HUB_KEY);
        SlateKeys.register(ADMIN_KEY);
        SlateKeys.register(ACCEPT_KEY);
        SlateKeys.register(DENY_KEY);

        // This factory leaves pendingPage alone, so a page stored by open() before the slot opens
        // is still there for the screen to take.
        CoreActions.SCREEN_FACTORIES.put("slate_server:hub", parent -> {
            ServerUi.freshPreview();
            return MenuSlots.create("slate_server:hub", parent);
        });
        // One screen id per page; that screen opens on its page.
        for (String page : PAGES) {
            // The loop variable is fresh on each pass, so each lambda keeps its own page;
            // "slate_server:hub/mail" stores "mail" before building the hub screen.
            CoreActions.SCREEN_FACTORIES.put("slate_server:hub/" + page, parent -> {
                ServerUi.freshPreview();
                pendingPage = page;
                return MenuSlots.create("slate_server:hub", parent);
            });
        }
        CoreActions.SCREEN_FACTORIES.put("slate_server:admin", parent -> {
            ServerUi.freshPreview();
            return MenuSlots.create("slate_server:admin", parent);
        });
        for (String page : ADMIN_PAGES) {
            // Same scheme as the hub pages: "slate_server:admin/roles" stores "roles" as the
            // pending admin page.
            CoreActions.SCREEN_FACTORIES.put("slate_server:admin/" + page, parent -> {
                ServerUi.freshPreview();
                pendingAdminPage = page;
                return MenuSlots.create("slate_server:admin", parent);
            });
        }

        SlateEvents.CLIENT_TICK_END.register(ServerClient::tick);
        // Actions are reset first; disconnected then clears the state, fires every change event
        // and refills the sample server if sample data is on.
        SlateEvents.CLIENT_LEFT_SERVER.register(() -> {
            ServerActions.reset();
            ServerState.disconnected();
        });

        ServerUi.init();
        ServerHud.init();
        ServerMaps.init();
        ServerStats.init();
        // Runs after the UI, HUD, map and stats parts are set up, so any sample fill and its
        // change events come once they exist.
        ServerState.ensurePreview();
        SlateServer.LOGGER.info("[Slate Server] client ready");
    }

    private static void tick() {
        // The sample server only runs while the preview is shown.
        if (ServerState.preview()) {
            SampleServer.tick();
        }
        // Loops until method_1436 returns false, so each press counted for this key is handled in
        // this tick.
        while (HUB_KEY.method_1436()) {
            var mc = class_310.method_1551();
            // Opens only while no screen is shown and the hub slot has entries; this check does
            // not ask whether a server has said hello.
            if (mc.field_1755 == null && !MenuSlots.available("slate_server:hub").isEmpty()) {
                open(null);
            }
        }
        while (ADMIN_KEY.method_1436()) {
            var mc = class_310.method_1551();
            if (mc.field_1755 == null && adminAvailable()) {
                openAdmin(null);
            }
        }
    }

    /** A server, real or sample, has said hello and the hub has a menu. */
    public static boolean hubAvailable() {
        // False with no greeting, or while ServerState pretends there is no server, even if a
        // greeting is held.
        return ServerState.available() && !MenuSlots.available("slate_server:hub").isEmpty();
    }

    /** The admin tool too - that is its own door, so its own may. */
    public static boolean adminAvailable() {
        // ServerState.may is false until a greeting arrives, so the admin tool stays hidden until
        // a server, real or sample, grants the admin menu node.
        return ServerState.may(Nodes.ADMIN_MENU) && !MenuSlots.available("slate_server:admin").isEmpty();
    }

    /** Opens the hub, on the given page or the default one. */
    public static void open(@Nullable String page) {
        // With no greeting and sample data on, this fills the sample server before the screen
        // opens, so the screen has state to show.
        ServerState.ensurePreview();
        pendingPage = page;
        // The screen shown now is passed as the parent; from the key handler it is null because
        // keys only open with no screen up.
        MenuSlots.open("slate_server:hub", class_310.method_1551().field_1755);
    }

    /** Opens the admin tool, on the given page or the default one. */
    public static void openAdmin(@Nullable String page) {
        ServerState.ensurePreview();
        pendingAdminPage = page;
        MenuSlots.open("slate_server:admin", class_310.method_1551().field_1755);
    }

    /** The page the next hub screen should open on; taken once. */
    @Nullable
    private static String pendingPage;

    @Nullable
    public static String takePendingPage() {
        // Reading clears the value, so a second call returns null and a later plain hub open falls
        // back to the default page.
        String page = pendingPage;
        pendingPage = null;
        return page;
    }

    @Nullable
    private static String pendingAdminPage;

    @Nullable
    public static String takePendingAdminPage() {
        String page = pendingAdminPage;
        pendingAdminPage = null;
        return page;
    }

    /**
     * The server asked for a screen; it opens if this side may open it.
     */
    public static void onOpen(ServerNet.Open p) {
        var mc = class_310.method_1551();
        // An empty argument counts as none.
        String arg = p.arg().isEmpty() ? null : p.arg();
        switch (p.what()) {
            case "hub" -> {
                if (hubAvailable()) {
                    // A page name not in PAGES, or no name, opens the hub on its default page
                    // instead of being refused.
                    open(arg != null && PAGES.contains(arg) ? arg : null);
                }
            }
            // The rules are on the hub's info page.
            case "rules" -> {
                if (hubAvailable()) {
                    open(INFO);
                }
            }
            case "admin" -> {
                if (adminAvailable()) {
                    // As with the hub, an unknown admin page opens the default one.
                    openAdmin(arg != null && ADMIN_PAGES.contains(arg) ? arg : null);
                }
            }
            case "stats" -> {
                UUID who = null;
                if (arg != null) {
                    try {
                        // A malformed id leaves who null, so the stats screen opens on the
                        // player's own profile.
                        who = UUID.fromString(arg);
                    } catch (IllegalArgumentException ignored) {}
                }
                openStats(who);
            }
            // Unknown requests are only logged at debug level and change nothing.
            default -> SlateServer.LOGGER.debug("[Slate Server] the server asked for a screen this client does not know: {}", p.what());
        }
    }

    /** The stats page, focused on whose profile it should open - {@code null} is the player's own. */
    public static void openStats(@Nullable UUID who) {
        var mc = class_310.method_1551();
        // Without a player in a world nothing opens.
        if (mc.field_1724 == null) {
            return;
        }
        // The player's own id focuses the player's own profile.
        StatsLink.focus(who == null || who.equals(ServerState.selfId()) ? null : who);
        // The stats screen gets the current screen as its parent, so it opens over whatever is
        // shown.
        mc.method_1507(new class_447(mc.field_1755, mc.field_1724.method_3143()));
    }

    public static List<SlateModule.HubEntry> hubEntries() {
        var out = new ArrayList<SlateModule.HubEntry>();
        // An entry is listed only while its door is open, hub first, so the list may be empty, one
        // entry or both.
        if (hubAvailable()) {
            out.add(new SlateModule.HubEntry(
                    class_2561.method_43471("slate_server.hub.menu"), Icon.HOME, () -> open(null)));
        }
        if (adminAvailable()) {
            out.add(new SlateModule.HubEntry(
                    class_2561.method_43471("slate_server.hub.admin"), Icon.SHIELD, () -> openAdmin(null)));
        }
        return out;
    }

    public static List<ActionType> actions() {
        // Each action offers a page choice defaulting to the first page, and getOrDefault covers
        // an argument map without "page".
        return List.of(
                new ActionType("slate_server:open", class_2561.method_43471("slate_server.action.open"),
                        List.of(ActionType.Arg.choice("page", class_2561.method_43471("slate_server.action.arg.page"),
                                HOMES, PAGES)),
                        args -> open(args.getOrDefault("page", HOMES))),
                new ActionType("slate_server:open_admin", class_2561.method_43471("slate_server.action.open_admin"),
                        List.of(ActionType.Arg.choice("page", class_2561.method_43471("slate_server.action.arg.page"),
                                A_DASHBOARD, ADMIN_PAGES)),
                        args -> openAdmin(args.getOrDefault("page", A_DASHBOARD))));
    }
}
