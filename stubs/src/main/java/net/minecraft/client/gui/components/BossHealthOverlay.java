// Stand-in for Minecraft's BossHealthOverlay: the boss bars the server has sent, by id, drawn at the top of
// the HUD (each bar's sprites as grey boxes, its name centred above it).
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class BossHealthOverlay {
    private final Minecraft minecraft;
    /** The bars shown, in the order they came. (Private in the game; a mixin accessor reads it.) */
    protected final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics graphics) {
        int y = 12;
        for (LerpingBossEvent bar : this.events.values()) {
            int x = graphics.guiWidth() / 2 - 91;
            // Only the background sprite; Minecraft also draws the progress fill and notches.
            graphics.blitSprite(ResourceLocation.withDefaultNamespace("boss_bar/" + bar.getColor().getName() + "_background"),
                    x, y, 182, 5);
            graphics.drawString(this.minecraft.font, bar.getName(),
                    graphics.guiWidth() / 2 - this.minecraft.font.width(bar.getName()) / 2, y - 9, 0xFFFFFF);
            y += 19;
            if (y >= graphics.guiHeight() / 3) break;
        }
    }

    public void reset() {
        this.events.clear();
    }
}
