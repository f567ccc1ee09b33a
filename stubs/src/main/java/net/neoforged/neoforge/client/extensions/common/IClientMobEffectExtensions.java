// Stand-in for NeoForge's IClientMobEffectExtensions: how an effect shows in the GUI; the default shows it and
// leaves its icon to the game.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() {
    };

    static IClientMobEffectExtensions of(MobEffectInstance instance) {
        // Ignores the effect; NeoForge returns the effect's own extensions.
        return DEFAULT;
    }

    default boolean isVisibleInGui(MobEffectInstance instance) {
        return true;
    }

    /** Draws the icon itself and answers true, or answers false to leave it to the game. */
    default boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics guiGraphics, int x, int y, float z,
                                  float alpha) {
        return false;
    }
}
