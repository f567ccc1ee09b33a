// Stand-in for Minecraft's Gui: the in-game HUD. It keeps its tick count and the boss bar overlay and, as
// NeoForge's Gui does, how high the left and right stacks of status bars have grown this frame. render
// draws the vanilla HUD's parts in the game's order through GuiGraphics (sprites as grey boxes); the
// renderX methods are the ones mods hook.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Gui {
    private static final ResourceLocation CROSSHAIR_SPRITE = ResourceLocation.withDefaultNamespace("hud/crosshair");
    private static final ResourceLocation HOTBAR_SPRITE = ResourceLocation.withDefaultNamespace("hud/hotbar");
    private static final ResourceLocation HOTBAR_SELECTION_SPRITE = ResourceLocation.withDefaultNamespace("hud/hotbar_selection");

    private final Minecraft minecraft;
    private final BossHealthOverlay bossOverlay;
    private int tickCount;
    /** NeoForge: the height the left (health, armour) and right (food, air) bar stacks have reached. */
    public int leftHeight;
    public int rightHeight;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bossOverlay = new BossHealthOverlay(minecraft);
    }

    /** Draws the HUD: crosshair, hotbar, then the boss bars over the top. */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        if (this.minecraft.options.hideGui) return;
        this.leftHeight = 39;
        this.rightHeight = 39;
        this.renderCrosshair(graphics, delta);
        if (this.minecraft.player != null) {
            this.renderItemHotbar(graphics, delta);
        }
        this.bossOverlay.render(graphics);
    }

    /** Private in the game; Forge's and NeoForge's access transformers open it to their HUD layers. */
    public void renderCrosshair(GuiGraphics graphics, DeltaTracker delta) {
        graphics.blitSprite(CROSSHAIR_SPRITE, (graphics.guiWidth() - 15) / 2, (graphics.guiHeight() - 15) / 2, 15, 15);
    }

    /** Private in the game; Forge's and NeoForge's access transformers open it to their HUD layers. */
    public void renderItemHotbar(GuiGraphics graphics, DeltaTracker delta) {
        Player player = this.minecraft.player;
        int center = graphics.guiWidth() / 2;
        graphics.blitSprite(HOTBAR_SPRITE, center - 91, graphics.guiHeight() - 22, 182, 22);
        graphics.blitSprite(HOTBAR_SELECTION_SPRITE, center - 91 - 1 + player.getInventory().selected * 20,
                graphics.guiHeight() - 22 - 1, 24, 23);
        int y = graphics.guiHeight() - 16 - 3;
        for (int i = 0; i < 9; i++) {
            this.renderSlot(graphics, center - 90 + i * 20 + 2, y, delta, player, player.getInventory().items.get(i), i + 1);
        }
    }

    /** One hotbar item and its count. (Private in the game; mods reach it through an invoker.) */
    protected void renderSlot(GuiGraphics graphics, int x, int y, DeltaTracker delta, Player player, ItemStack stack,
                              int seed) {
        if (stack.isEmpty()) return;
        // seed and delta are ignored, so a freshly picked-up stack has no bounce, unlike the game,
        // which scales it.
        graphics.renderItem(stack, x, y);
        graphics.renderItemDecorations(this.minecraft.font, stack, x, y);
    }

    public void tick(boolean paused) {
        // Only the tick count moves; the game also counts down the action-bar and title timers
        // here.
        if (!paused) this.tickCount++;
    }

    private net.minecraft.network.chat.Component overlayMessage;
    private boolean overlayMessageAnimated;

    /** The action-bar line, shown over the hotbar for a while; animated lines cycle colours. */
    public void setOverlayMessage(net.minecraft.network.chat.Component message, boolean animated) {
        this.overlayMessage = message;
        this.overlayMessageAnimated = animated;
    }

    public int getGuiTicks() {
        return this.tickCount;
    }

    public BossHealthOverlay getBossOverlay() {
        return this.bossOverlay;
    }

    public enum HeartType {
        CONTAINER, NORMAL, POISIONED, WITHERED, ABSORBING, FROZEN
    }

    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();

    public net.minecraft.client.gui.components.ChatComponent getChat() {
        return chat;
    }
}
