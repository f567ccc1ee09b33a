// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory; the panel is a grey box.
// Choosing a tab fills the picker with the tab's items (the search tab's filtered by the search box); the
// inventory tab shows the player's own slots and a bin. Taking from the picker copies the stack.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static final ResourceLocation TAB = ResourceLocation.withDefaultNamespace("textures/gui/container/creative_inventory/tab_items.png");
    /** The picker's 45 places. */
    static final SimpleContainer CONTAINER = new SimpleContainer(45);
    // Private in the game; a static @Accessor reads it from the mixin interface, which the accessor agent cannot open.
    public static net.minecraft.world.item.CreativeModeTab selectedTab = CreativeModeTabs.getDefaultTab();
    private net.minecraft.client.gui.components.EditBox searchBox;
    private net.minecraft.world.inventory.Slot destroyItemSlot;
    /** The picker's own slots while the inventory tab shows the player's. */
    private List<Slot> originalSlots;
    private final Player player;

    private void selectTab(net.minecraft.world.item.CreativeModeTab tab) {
        selectedTab = tab;
        menu.items.clear();
        if (tab.getType() == CreativeModeTab.Type.CATEGORY) menu.items.addAll(tab.getDisplayItems());
        if (tab.getType() == CreativeModeTab.Type.INVENTORY) {
            if (originalSlots == null) originalSlots = List.copyOf(menu.slots);
            menu.slots.clear();
            for (Slot own : player.inventoryMenu.slots) {
                Slot copy = new Slot(own.container, own.getContainerSlot(), own.x, own.y);
                copy.index = menu.slots.size();
                menu.slots.add(copy);
            }
            destroyItemSlot = new Slot(new SimpleContainer(1), 0, 173, 112);
            destroyItemSlot.index = menu.slots.size();
            menu.slots.add(destroyItemSlot);
        } else if (originalSlots != null) {
            menu.slots.clear();
            menu.slots.addAll(originalSlots);
            originalSlots = null;
        }
        if (searchBox != null) {
            boolean search = tab.getType() == CreativeModeTab.Type.SEARCH;
            searchBox.visible = search;
            searchBox.setFocused(search);
            if (search) refreshSearchResults();
            else searchBox.setValue("");
        }
    }

    /** The search tab's items whose name holds the search box's text. */
    private void refreshSearchResults() {
        // This stub matches only the lowercased hover name; in the game a leading # searches item
        // tags instead.
        String query = searchBox.getValue().toLowerCase(Locale.ROOT);
        menu.items.clear();
        for (ItemStack stack : CreativeModeTabs.searchTab().getDisplayItems()) {
            if (stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)) menu.items.add(stack);
        }
    }

    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        this.player = player;
        this.imageHeight = 136;
        this.imageWidth = 195;
    }

    /** As the game opens it: for the player, with the world's features and whether the operator tab shows. */
    public CreativeModeInventoryScreen(Player player, FeatureFlagSet enabledFeatures, boolean displayOperatorCreativeTab) {
        // This stub ignores enabledFeatures and displayOperatorCreativeTab, while the game
        // rebuilds the tabs' contents with them.
        this(player);
    }

    @Override
    protected void init() {
        super.init();
        searchBox = new EditBox(font, leftPos + 82, topPos + 6, 80, 9, Component.translatable("itemGroup.search"));
        searchBox.setMaxLength(50);
        searchBox.setBordered(false);
        searchBox.visible = false;
        addWidget(searchBox);
        CreativeModeTab tab = selectedTab;
        selectedTab = CreativeModeTabs.getDefaultTab();
        selectTab(tab);
    }

    /** Back to the survival inventory once the player is no longer in creative. */
    @Override
    public void containerTick() {
        super.containerTick();
        if (minecraft != null && minecraft.gameMode != null && !minecraft.gameMode.hasInfiniteItems()) {
            minecraft.setScreen(new InventoryScreen(player));
        }
    }

    /** A click on the picker takes a copy of its stack; the bin deletes the carried stack. */
    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        // This stub only drops the carried stack here, whatever the click type; in the game a
        // shift-click on the bin empties the whole inventory.
        if (slot != null && slot == destroyItemSlot) {
            menu.setCarried(ItemStack.EMPTY);
            return;
        }
        if (slot == null || slot.container != CONTAINER || type == ClickType.QUICK_CRAFT) {
            super.slotClicked(slot, slotId, button, type);
            return;
        }
        ItemStack carried = menu.getCarried();
        ItemStack there = slot.getItem();
        if (type == ClickType.CLONE) {
            if (carried.isEmpty() && !there.isEmpty()) menu.setCarried(there.copyWithCount(there.getMaxStackSize()));
        } else if (type == ClickType.PICKUP) {
            if (!carried.isEmpty() && ItemStack.isSameItemSameComponents(carried, there)) {
                if (button == 0) carried.grow(1);
                else carried.shrink(1);
            } else if (carried.isEmpty() && !there.isEmpty()) {
                menu.setCarried(there.copy());
            } else {
                menu.setCarried(ItemStack.EMPTY);
            }
        }
    }

    /** Typing goes to the search box on the search tab. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox == null || selectedTab.getType() != CreativeModeTab.Type.SEARCH) return false;
        String before = searchBox.getValue();
        if (!searchBox.charTyped(codePoint, modifiers)) return false;
        if (!before.equals(searchBox.getValue())) refreshSearchResults();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBox != null && selectedTab.getType() == CreativeModeTab.Type.SEARCH) {
            String before = searchBox.getValue();
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
                if (!before.equals(searchBox.getValue())) refreshSearchResults();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(TAB, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, 256, 256);
    }

    /** The creative screen's menu: the items to pick from, 45 picker slots and the hotbar. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        /** The open tab's stacks, in order. */
        public final NonNullList<ItemStack> items = NonNullList.create();

        public ItemPickerMenu(Player player) {
            super((MenuType<?>) null, 0);
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 9; column++) {
                    addSlot(new Slot(CONTAINER, row * 9 + column, 9 + column * 18, 18 + row * 18));
                }
            }
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(player.getInventory(), column, 9 + column * 18, 112));
            }
        }

        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        public boolean stillValid(Player player) {
            return true;
        }
    }
}
