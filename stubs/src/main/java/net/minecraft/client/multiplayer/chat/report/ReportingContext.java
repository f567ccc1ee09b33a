// Stand-in for Minecraft's ReportingContext: the player-report drafts of this session. No report screen
// exists in the stand-in, so no draft is ever kept, and leaving goes on at once.
package net.minecraft.client.multiplayer.chat.report;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ReportingContext {
    public boolean hasDraftReport() {
        return false;
    }

    /** With no draft to save or discard, runs {@code quitter} straight away. */
    public void draftReportHandled(Minecraft minecraft, Screen screen, Runnable quitter, boolean quitToTitle) {
        quitter.run();
    }
}
