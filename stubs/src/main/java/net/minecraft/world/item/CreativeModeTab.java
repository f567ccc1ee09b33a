// Stand-in for Minecraft's CreativeModeTab: one tab of the creative inventory, known by its display name.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Type type;

    public CreativeModeTab(Component displayName) {
        this(displayName, Type.CATEGORY);
    }

    public CreativeModeTab(Component displayName, Type type) {
        this.displayName = displayName;
        this.type = type;
    }

    /** What the tab holds: a category of items, or one of the special tabs. */
    public Type getType() {
        return type;
    }

    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** The stack drawn as the tab's icon. */
    private java.util.function.Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
    /** Makes the tab's items; called again each time {@link #getDisplayItems} is read. */
    private java.util.function.Consumer<java.util.List<ItemStack>> items = list -> { };

    public ItemStack getIconItem() {
        return icon.get();
    }

    /** The stacks the tab offers, in order. */
    public java.util.List<ItemStack> getDisplayItems() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        items.accept(out);
        return out;
    }

    /** A category tab shows only when it has items; the special tabs always show. */
    public boolean shouldDisplay() {
        return type != Type.CATEGORY || !getDisplayItems().isEmpty();
    }

    /** Forge 47's (1.20.1) builder of a tab. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builds a tab; the project only asks for one. The game's own tabs ({@link CreativeModeTabs}) are built here. */
    public static class Builder {
        private Component title = Component.empty();
        private Type type = Type.CATEGORY;
        private java.util.function.Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private java.util.function.Consumer<java.util.List<ItemStack>> items = list -> { };

        /**
         * These are package-private, unlike Minecraft's public builder methods, so only this
         * package can build tabs.
         */
        Builder title(Component title) {
            this.title = title;
            return this;
        }

        Builder type(Type type) {
            this.type = type;
            return this;
        }

        Builder icon(java.util.function.Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        Builder displayItems(java.util.function.Consumer<java.util.List<ItemStack>> items) {
            this.items = items;
            return this;
        }

        CreativeModeTab build() {
            CreativeModeTab tab = new CreativeModeTab(title, type);
            tab.icon = icon;
            tab.items = items;
            return tab;
        }
    }
}
