package dev.galvimex.slate.teams.client;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.action.ActionType;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.hud.TeamsHud;
import dev.galvimex.slate.teams.client.overhaul.OverhaulTeams;
import dev.galvimex.slate.teams.client.ui.TeamsUi;
import dev.galvimex.slate.teams.client.vanilla.VanillaTeams;
import dev.galvimex.slate.teams.compat.TeamsCompat;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.jetbrains.annotations.Nullable;

/**
 * The client entry of Slate Teams: the open actions, the keys, the open screens and the UI entries.
 */
public final class TeamsClient {

    /** The pages of the hub. */
    public static final String OVERVIEW = "overview";
    public static final String MEMBERS = "members";
    public static final String LAND = "land";
    public static final String ALLIES = "allies";
    public static final String WAYPOINTS = "waypoints";
    public static final String BROWSE = "browse";
    public static final String SETTINGS = "settings";

    /** The pages the hub can be opened at, in order. */
    public static final List<String> PAGES = List.of(OVERVIEW, MEMBERS, LAND, ALLIES, WAYPOINTS, BROWSE, SETTINGS);

    /** The keys of the module. */
    public static final class_304 HUB_KEY = new class_304("key.slate_teams.hub", class_3675.class_307.field_1668,
            75, "key.categories.slate");
    public static final class_304 PING_KEY = new class_304("key.slate_teams.ping", class_3675.class_307.field_1668,
            88, "key.categories.slate");
    public static final class_304 CHAT_KEY = new class_304("key.slate_teams.chat", class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(), "key.categories.slate");

    private static boolean initialised;

    /** The page to open at once, waiting for the open screen factory. */
    @Nullable
    private static String pendingPage;

    private TeamsClient() {
    }

    /** Brings the client of Teams up once. */
    public static synchronized void init() {
        // Guarded and synchronized so a second call registers no keys, factories or listeners
        // twice.
        if (initialised) return;
        initialised = true;

        // Loads the config before anything below reads TeamsConfig.get().
        TeamsConfig.file();

        SlateKeys.register(HUB_KEY);
        SlateKeys.register(PING_KEY);
        SlateKeys.register(CHAT_KEY);

        //The open factories. The hub and each of its pages: a page that is asked for opens the hub already on that tab.
        CoreActions.SCREEN_FACTORIES.put("slate_teams:hub", parent -> MenuSlots.create("slate_teams:hub", parent));
        for (String page : PAGES)
            CoreActions.SCREEN_FACTORIES.put("slate_teams:hub/" + page, parent -> {
                // The page is set here so that takePendingPage, read when the hub is built, finds
                // it; the same lambda serves every open of this page.
                pendingPage = page;
                return MenuSlots.create("slate_teams:hub", parent);
            });

        SlateEvents.CLIENT_TICK_END.register(TeamsClient::tick);
        // Leaving a server drops the pending actions first, then the state, which may refill the
        // sample team.
        SlateEvents.CLIENT_LEFT_SERVER.register(() -> {
            TeamActions.reset();
            TeamsState.disconnected();
        });

        TeamsUi.init();
        VanillaTeams.init();
        OverhaulTeams.init();
        TeamsHud.init();

        //The button in the inventory row.
        InventoryRow.register(new InventoryRow.Entry(
                "slate_teams:hub", Icon.TEAM, () -> class_2561.method_43471("slate_teams.hub.team"),
                () -> HUB_KEY, 400,
                () -> TeamsConfig.get().inventoryButton && TeamsState.available(),
                () -> open(null), null));

        TeamsCompat.init();

        //Fills the sample team when the dev harness or the force flag asks for it and no server answered.
        TeamsState.ensurePreview();

        SlateTeams.LOGGER.info("[Slate Teams] client ready");
    }

    private static void tick() {
        // Drains every queued press; a press while another screen is open is used up without
        // opening the hub.
        while (HUB_KEY.method_1436())
            if (class_310.method_1551().field_1755 == null) open(null);
    }

    /** Opens the hub, at the given page when there is one. */
    public static void open(@Nullable String page) {
        // Set before the screen opens so the hub can take it; null opens at its default page.
        pendingPage = page;
        // The current screen is passed as the parent, null when none is open.
        MenuSlots.open("slate_teams:hub", class_310.method_1551().field_1755);
    }

    /** The page that waits for the open screen, once only. */
    @Nullable
    public static String takePendingPage() {
        // Read and clear in one go, so a later open without a page does not reuse a stale one.
        String page = pendingPage;
        pendingPage = null;
        return page;
    }

    /** The entries this module adds to the hub. */
    public static List<SlateModule.HubEntry> hubEntries() {
        return List.of(
                new SlateModule.HubEntry(class_2561.method_43471("slate_teams.hub.team"), Icon.TEAM, () -> open(OVERVIEW)),
                new SlateModule.HubEntry(class_2561.method_43471("slate_teams.hub.land"), Icon.MAP, () -> open(LAND)));
    }

    /** The actions of the module: opening the hub at a page. */
    public static List<ActionType> actions() {
        // A missing page argument falls back to the overview.
        return List.of(new ActionType("slate_teams:open", class_2561.method_43471("slate_teams.action.open"),
                List.of(ActionType.Arg.choice("page", class_2561.method_43471("slate_teams.action.arg.page"),
                        OVERVIEW, PAGES)),
                args -> open(args.getOrDefault("page", OVERVIEW))));
    }
}
