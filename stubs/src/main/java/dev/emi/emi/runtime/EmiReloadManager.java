// Stand-in for EMI's EmiReloadManager: whether the viewer has loaded its recipes and stacks, and
// what its reload is doing.
package dev.emi.emi.runtime;

import net.minecraft.network.chat.Component;

public class EmiReloadManager {
    /** -1 not loaded, 0 loading, 1 loaded. */
    private static volatile int status = -1;
    /** When a slow reload starts to worry the player, in milliseconds. */
    public static volatile long reloadWorry = Long.MAX_VALUE;
    public static volatile Component reloadStep = Component.empty();

    public static boolean isLoaded() {
        return status == 1;
    }

    public static int getStatus() {
        return status;
    }

    static void setStatus(int value) {
        status = value;
    }
}
