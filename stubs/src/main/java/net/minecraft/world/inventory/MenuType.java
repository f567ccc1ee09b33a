// Stand-in for Minecraft's MenuType: a kind of container menu.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>();
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new);

    // How the client makes its own menu of this kind when the server opens one; none for the kinds no screen shows.
    private final MenuSupplier<T> constructor;

    public MenuType() {
        this(null);
    }

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, net.minecraft.world.entity.player.Inventory playerInventory) {
        // This throws NullPointerException for the GENERIC kinds, which Minecraft builds as
        // ChestMenus.
        return constructor.create(containerId, playerInventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory playerInventory);
    }
}
