// Stand-in for EMI's EmiMain: the viewer's common start.
package dev.emi.emi.platform;

import dev.emi.emi.runtime.EmiLog;

public class EmiMain {
    public static boolean initialized;

    public static void init() {
        initialized = true;
        EmiLog.info("[EMI] initialized");
    }
}
