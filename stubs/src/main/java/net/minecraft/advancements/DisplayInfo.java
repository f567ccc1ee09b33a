// Stand-in for Minecraft's DisplayInfo: how an advancement shows (icon, texts, frame, place in its tab).
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Holds an advancement's icon, texts, background, type and toast, chat and hidden flags, all fixed
 * at construction; only the x and y place changes, starting at 0 until setLocation sets it.
 */
public class DisplayInfo {
    private final ItemStack icon;
    private final Component title;
    private final Component description;
    private final Optional<ResourceLocation> background;
    private final AdvancementType type;
    private final boolean showToast;
    private final boolean announceChat;
    private final boolean hidden;
    private float x;
    private float y;

    public DisplayInfo(ItemStack icon, Component title, Component description, Optional<ResourceLocation> background,
                       AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.background = background;
        this.type = type;
        this.showToast = showToast;
        this.announceChat = announceChat;
        this.hidden = hidden;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Component getTitle() { return this.title; }
    public Component getDescription() { return this.description; }
    public ItemStack getIcon() { return this.icon; }
    public Optional<ResourceLocation> getBackground() { return this.background; }
    public AdvancementType getType() { return this.type; }
    public float getX() { return this.x; }
    public float getY() { return this.y; }
    public boolean shouldShowToast() { return this.showToast; }
    public boolean shouldAnnounceChat() { return this.announceChat; }
    public boolean isHidden() { return this.hidden; }
}
