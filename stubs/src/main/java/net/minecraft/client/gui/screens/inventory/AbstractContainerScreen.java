// Stand-in for Minecraft's AbstractContainerScreen: a screen showing a container menu as a centred
// panel (imageWidth x imageHeight at leftPos, topPos) under its title.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected final T menu;
    protected int leftPos;
    protected int topPos;
    private boolean skipNextRelease;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The background and the panel, the widgets, then the slots' stacks and the titles. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(leftPos, topPos, 0.0F);
        for (net.minecraft.world.inventory.Slot slot : menu.slots) {
            if (slot.isActive()) renderSlot(guiGraphics, slot);
        }
        renderLabels(guiGraphics, mouseX, mouseY);
        guiGraphics.pose().popPose();
    }

    /** One slot's stack, at the slot's place in the panel. */
    protected void renderSlot(GuiGraphics guiGraphics, net.minecraft.world.inventory.Slot slot) {
        guiGraphics.renderItem(slot.getItem(), slot.x, slot.y);
    }

    /** Each tick while the screen is open. */
    @Override
    public void tick() {
        super.tick();
        containerTick();
    }

    protected void containerTick() {
    }

    /** A click that no widget took goes to the slot under the pointer, if any. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        for (net.minecraft.world.inventory.Slot slot : menu.slots) {
            double x = mouseX - leftPos - slot.x, y = mouseY - topPos - slot.y;
            if (slot.isActive() && x >= -1 && x < 17 && y >= -1 && y < 17) {
                slotClicked(slot, slot.index, button, hasShiftDown() ? net.minecraft.world.inventory.ClickType.QUICK_MOVE
                        : net.minecraft.world.inventory.ClickType.PICKUP);
                return true;
            }
        }
        // A click outside every slot does nothing here; the game treats one outside the panel as
        // dropping the carried stack.
        return false;
    }

    /** The click goes to the menu, as the game's server would apply it. */
    protected void slotClicked(net.minecraft.world.inventory.Slot slot, int slotId, int mouseButton,
                               net.minecraft.world.inventory.ClickType type) {
        if (slot != null) slotId = slot.index;
        // Applied to the menu directly; the game goes through the game mode, which also sends the
        // click to the server.
        menu.clicked(slotId, mouseButton, type, minecraft.player);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
    }

    public T getMenu() {
        return menu;
    }

    /** The mouse release after a click that opened this screen is not handed on. */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (skipNextRelease) {
            skipNextRelease = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

}
