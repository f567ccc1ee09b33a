package dev.galvimex.slate.shops.client;

import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ui.admin.AdminPages;
import dev.galvimex.slate.shops.client.ui.AdminShopsPage;

/** Integration with Slate Server: shops as an admin page. */
final class ServerMenu {

    /** The admin page id. */
    static final String PAGE = "shops";

    static void init() {
        // The page shows only while the shops are available and the server granted the admin
        // right.
        AdminPages.add(new AdminPages.Extra(
                PAGE,
                () -> ShopsState.available() && ShopsState.may("admin"),
                screen -> new AdminShopsPage(PAGE, screen)));
    }

    /**
     * Open Slate Server's admin panel on the shops page.
     *
     * @return true when the panel was opened
     */
    static boolean openAdmin() {
        // Without the admin panel, false lets the caller open its own admin page instead.
        if (!ServerClient.adminAvailable()) {
            return false;
        }
        ServerClient.openAdmin(PAGE);
        return true;
    }

    private ServerMenu() {
    }
}
