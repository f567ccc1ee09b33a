package dev.galvimex.slate.shops.client;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.shops.SlateShops;
import dev.galvimex.slate.shops.client.ui.ShopsScreen;
import dev.galvimex.slate.shops.net.ShopsNet;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only Shops wiring: the screen and its keybind.
 *
 * <p>Reference this only from client code so dedicated servers never load it.
 */
public final class ShopsClient {

    public static final String SCREEN = "slate_shops:shops";

    /** Opens the shops from anywhere. Unbound by default. */
    public static final class_304 OPEN_KEY = new class_304("key.slate_shops.open",
            class_3675.class_307.field_1668, class_3675.field_16237.method_1444(), "key.categories.slate");

    private static boolean initialised;

    public static synchronized void init() {
        // Guards against running twice: the key, events and factories would otherwise register
        // again.
        if (initialised) {
            return;
        }
        initialised = true;
        // Loads the config before the inventory button's predicate reads it.
        ShopsClientConfig.file();
        SlateKeys.register(OPEN_KEY);

        // inventory row button
        InventoryRow.register(new InventoryRow.Entry(SCREEN, Icon.TAG,
                () -> class_2561.method_43471("slate_shops.ui.title"),
                () -> OPEN_KEY, 150,
                () -> ShopsClientConfig.get().inventoryButton
                        && ShopsState.available() && !ShopsState.newerServer()
                        && ShopsState.may("use"),
                () -> open(null, null), null));

        // the key
        SlateEvents.CLIENT_TICK_END.register(() -> {
            // Drains every queued press each tick; the screen only opens when no other screen is
            // up.
            while (OPEN_KEY.method_1436()) {
                if (class_310.method_1551().field_1755 == null) {
                    open(null, null);
                }
            }
        });

        // forget everything when the connection drops
        SlateEvents.CLIENT_LEFT_SERVER.register(() -> {
            // Both are cleared on disconnect so nothing pending or cached carries over to the next
            // server.
            ShopsActions.clear();
            ShopsState.clear();
        });

        ScreenIds.register(ShopsScreen.class, SCREEN, "Shops");

        CoreActions.SCREEN_FACTORIES.put(SCREEN,
                parent -> new ShopsScreen(parent, null, null));
        // One factory per page, registered as "slate_shops:shops/<page>".
        for (String page : ShopsScreen.PAGES) {
            CoreActions.SCREEN_FACTORIES.put(SCREEN + "/" + page,
                    parent -> new ShopsScreen(parent, page, null));
        }

        // contribute to Slate Server's admin panel, when it is there
        if (SlatePlatform.get().isModLoaded("slate_server")) {
            ServerMenu.init();
        }

        SlateShops.LOGGER.info("[Slate Shops] client ready");
    }

    /** The hub entries this module contributes. */
    public static List<SlateModule.HubEntry> hubEntries() {
        return List.of(
                new SlateModule.HubEntry(class_2561.method_43471("slate_shops.name"), Icon.TAG, () -> open(null, null)));
    }

    /** Open the shops, optionally on a page or straight into a shop. */
    public static void open(@Nullable String page, @Nullable String shop) {
        class_310 mc = class_310.method_1551();
        // Reopening from inside a shops screen keeps its parent, so Back does not return to the
        // old shops screen.
        class_437 parent = mc.field_1755 instanceof ShopsScreen s ? s.parentScreen() : mc.field_1755;
        mc.method_1507(new ShopsScreen(parent, page, shop));
    }

    /**
     * Open on what the server asked for.
     *
     * <p>{@code what} names a page or a shop; anything unknown opens the normal
     * browser.
     */
    public static void onOpen(ShopsNet.Open p) {
        switch (p.what()) {
            case "shop" -> open("browse", p.arg());
            case "admin" -> {
                // Falls back to the module's own admin page when Slate Server is absent or its
                // panel cannot open.
                if (ShopsState.may("admin")
                        && SlatePlatform.get().isModLoaded("slate_server")
                        && ServerMenu.openAdmin()) {
                    return;
                }
                open("admin", null);
            }
            case "mine" -> open("mine", null);
            case "wallet" -> open("wallet", null);
            default -> open("browse", null);
        }
    }

    private ShopsClient() {
    }
}
