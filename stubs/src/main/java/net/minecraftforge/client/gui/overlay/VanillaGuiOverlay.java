// Stand-in for Forge 47's VanillaGuiOverlay: the game's own HUD layers, each known by its id.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Forge lists more layers; only these exist here.
 */
public enum VanillaGuiOverlay {
    CROSSHAIR, BOSS_EVENT_PROGRESS, PLAYER_HEALTH, ARMOR_LEVEL, FOOD_LEVEL, AIR_LEVEL, MOUNT_HEALTH, JUMP_BAR,
    EXPERIENCE_BAR, ITEM_NAME, HOTBAR, POTION_ICONS;

    private final ResourceLocation id = ResourceLocation.withDefaultNamespace(name().toLowerCase(Locale.ROOT));

    public ResourceLocation id() {
        return this.id;
    }
}
