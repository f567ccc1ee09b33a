/*
 * Client-side display toggles, all defaulting to true, kept as public fields in a JsonConfig named
 * server-client; get and save both go through one handle that file() builds lazily.
 */
package dev.galvimex.slate.server;

import dev.galvimex.slate.core.config.JsonConfig;

/** Client-only presentation settings for the server scenes. */
public final class ServerClientConfig {

    /** Inventory-screen integration. */
    public boolean inventoryButtons = true;
    public boolean inventoryAdmin = true;

    /** Notices and toasts. */
    public boolean notices = true;
    public boolean noticeSound = true;
    public boolean requestToast = true;
    public boolean mailToast = true;

    /** HUD elements. */
    public boolean hudWarmup = true;
    public boolean hudStatus = true;
    public boolean mutedNote = true;

    /** Map markers. */
    public boolean mapHomes = true;
    public boolean mapWarps = true;
    public boolean mapSpawn = true;
    public boolean mapDeath = true;

    /** Ask before deleting. */
    public boolean confirmDeletes = true;

    private static JsonConfig<ServerClientConfig> file;

    public static synchronized JsonConfig<ServerClientConfig> file() {
        // Built on the first call only; the method is synchronized so concurrent first calls
        // cannot create two handles.
        if (file == null) file = JsonConfig.of("server-client", ServerClientConfig.class, ServerClientConfig::new);
        return file;
    }

    /**
     * Not synchronized: only creating the handle is guarded, not reading or saving through it.
     */
    public static ServerClientConfig get() {
        return file().get();
    }

    public static void save() {
        file().save();
    }
}
