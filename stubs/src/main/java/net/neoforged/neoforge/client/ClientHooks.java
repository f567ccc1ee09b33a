// Stand-in for NeoForge's ClientHooks: the client hooks that post NeoForge's events on the game bus.
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientHooks {
    public static CustomizeGuiOverlayEvent.BossEventProgress onCustomizeBossEventProgress(GuiGraphics guiGraphics,
            Window window, LerpingBossEvent bossInfo, int x, int y, int increment) {
        return NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(window, guiGraphics, bossInfo, x, y,
                increment));
    }
}
