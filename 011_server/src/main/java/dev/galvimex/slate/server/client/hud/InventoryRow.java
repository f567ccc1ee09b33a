package dev.galvimex.slate.server.client.hud;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.ServerClientConfig;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.TeleportRequest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;

/**
 * The hub and admin buttons in the inventory row.
 *
 * <p>Each button is enabled only while Slate Server is available and its own
 * config toggle is on.</p>
 */
public final class InventoryRow {

    /** Registers the rows the server client owns, in the order they read. */
    public static void register() {
        // The menu entry sorts at 100 and the admin entry at 900, so the menu reads first; it also
        // carries the waiting tooltip, which the admin entry leaves null.
        dev.galvimex.slate.core.client.invrow.InventoryRow.register(new dev.galvimex.slate.core.client.invrow.InventoryRow.Entry("slate_server:menu",
                Icon.HOME,
                () -> class_2561.method_43471("slate_server.hub.menu"),
                () -> ServerClient.HUB_KEY,
                100,
                () -> ServerClientConfig.get().inventoryButtons
                        && ServerState.available()
                        // a server that publishes no hub leaves the menu nothing to open
                        && ServerClient.hubAvailable()
                        && !ServerState.newerServer()
                        // the player needs the right to use the hub, unless this is a preview
                        && (ServerState.may(Nodes.HUB_USE) || ServerState.preview()),
                () -> ServerClient.open(null),
                InventoryRow::waiting));

        dev.galvimex.slate.core.client.invrow.InventoryRow.register(new dev.galvimex.slate.core.client.invrow.InventoryRow.Entry("slate_server:admin",
                Icon.SHIELD,
                () -> class_2561.method_43471("slate_server.hub.admin"),
                () -> ServerClient.ADMIN_KEY,
                900,
                // gated on the per-surface toggle and the server's own admin switch
                () -> ServerClientConfig.get().inventoryAdmin
                        && ServerState.available()
                        && ServerClient.adminAvailable()
                        && !ServerState.newerServer(),
                () -> ServerClient.openAdmin(null),
                null));
    }

    /**
     * Tooltip lines for the menu button: incoming teleport requests and unread letters, each line
     * only when its count is above zero; an empty list adds no line.
     */
    private static List<class_2561> waiting() {
        int requests = 0;
        int letters = 0;
        for (TeleportRequest r : ServerState.requests()) if (r.incoming) requests++;
        for (PlayerRecord.Mail m : ServerState.mail()) if (!m.read) letters++;
        // with no mail loaded yet, fall back to the server's unread count
        letters = Math.max(letters, ServerState.mail().isEmpty()
                ? ServerState.self().unreadMail : 0);
        List<class_2561> out = new ArrayList<>();
        // A count of exactly one picks the singular key, so 1 reads "row.requests.one" and 3 reads
        // "row.requests".
        if (requests > 0) out.add(Txt.t(requests == 1 ? "row.requests.one" : "row.requests", requests));
        if (letters > 0) out.add(Txt.t(letters == 1 ? "row.mail.one" : "row.mail", letters));
        return out;
    }

    private InventoryRow() {}
}
