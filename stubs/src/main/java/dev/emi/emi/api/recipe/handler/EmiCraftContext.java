// Stand-in for EMI's EmiCraftContext: the screen, inventory and kind of a fill or craftability ask.
package dev.emi.emi.api.recipe.handler;

import dev.emi.emi.api.recipe.EmiPlayerInventory;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

// The bound is the raw screen type: callers name EmiCraftContext<AbstractContainerScreen>.
@SuppressWarnings("rawtypes")
public class EmiCraftContext<T extends AbstractContainerScreen> {
    private final T screen;
    private final EmiPlayerInventory inventory;
    private final Type type;
    private final Destination destination;
    private final int amount;

    public EmiCraftContext(T screen, EmiPlayerInventory inventory, Type type) {
        this(screen, inventory, type, Destination.NONE, 1);
    }

    public EmiCraftContext(T screen, EmiPlayerInventory inventory, Type type, Destination destination, int amount) {
        this.screen = screen;
        this.inventory = inventory;
        this.type = type;
        this.destination = destination;
        this.amount = amount;
    }

    public T getScreen() {
        return screen;
    }

    public EmiPlayerInventory getInventory() {
        return inventory;
    }

    public Type getType() {
        return type;
    }

    public Destination getDestination() {
        return destination;
    }

    public int getAmount() {
        return amount;
    }

    public enum Type {
        FILL_BUTTON,
        CRAFTABLE
    }

    public enum Destination {
        NONE,
        CURSOR,
        INVENTORY
    }
}
