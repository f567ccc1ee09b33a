// Stand-in for Forge's ForgeHooksClient: the client hooks that post Forge's events on the game bus.
package net.minecraftforge.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Posts a boss-bar event on the game bus and returns it.
 */
public class ForgeHooksClient {
    public static CustomizeGuiOverlayEvent.BossEventProgress onCustomizeBossEventProgress(GuiGraphics guiGraphics,
            Window window, LerpingBossEvent bossInfo, int x, int y, int increment) {
        CustomizeGuiOverlayEvent.BossEventProgress event =
                new CustomizeGuiOverlayEvent.BossEventProgress(window, guiGraphics, bossInfo, x, y, increment);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
