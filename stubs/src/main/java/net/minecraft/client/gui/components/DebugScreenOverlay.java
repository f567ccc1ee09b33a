// Stand-in for Minecraft's DebugScreenOverlay: the F3 screen, here only whether it is shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    /**
     * Never set, so always false; Minecraft toggles it with F3.
     */
    private boolean shown;

    public boolean showDebugScreen() {
        return shown;
    }

    private boolean fpsCharts;
    private boolean networkCharts;

    /** Whether the frame-time chart shows under the left column (F3 + 2). */
    public boolean showFpsCharts() {
        return shown && fpsCharts;
    }

    /** Whether the network chart shows (F3 + 3). */
    public boolean showNetworkCharts() {
        return shown && networkCharts;
    }
}
