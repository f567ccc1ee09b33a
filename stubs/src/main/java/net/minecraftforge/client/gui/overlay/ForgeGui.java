// Stand-in for Forge 47's ForgeGui: the HUD as Forge draws it, layer by layer, with the heights the left and
// right bar stacks have reached (kept on Gui).
package net.minecraftforge.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class ForgeGui extends Gui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return this.minecraft;
    }

    /** Whether the survival bars show: the game mode lets the player be hurt. */
    public boolean shouldDrawSurvivalElements() {
        return this.minecraft.gameMode != null && this.minecraft.gameMode.canHurtPlayer()
                && this.minecraft.getCameraEntity() instanceof net.minecraft.world.entity.player.Player;
    }

    public void setupOverlayRenderState(boolean blend, boolean depthTest) {
        if (blend) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.disableBlend();
        }
        // Forge's also resets the shader colour to white and the shader; this stub does not.
        if (depthTest) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
    }
}
