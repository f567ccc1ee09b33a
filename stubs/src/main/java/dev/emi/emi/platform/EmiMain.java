// Stand-in for EMI's EmiMain: the viewer's common start. On a client it also takes the part of EMI's
// client start that the stand-in needs: once the client is in a world (and so has the server's recipes)
// the viewer reloads its stacks and recipes, and when the client leaves it forgets them.
package dev.emi.emi.platform;

import dev.emi.emi.runtime.EmiLog;
import dev.emi.emi.runtime.EmiReloadManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

public class EmiMain {
    public static boolean initialized;

    public static void init() {
        initialized = true;
        EmiLog.info("[EMI] initialized");
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> EmiReloadManager.reload());
            ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> EmiReloadManager.clear());
        }
    }
}
