// Stand-in for NeoForge's IClientItemExtensions: an item's own client rendering; the default names no font.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.gui.Font;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    static IClientItemExtensions of(ItemStack stack) {
        // Ignores the stack; NeoForge looks up the item's own extensions.
        return DEFAULT;
    }

    /** The font for the stack in that place, or null for the game's. */
    default Font getFont(ItemStack stack, FontContext context) {
        return null;
    }

    enum FontContext {
        ITEM_COUNT, TOOLTIP, SELECTED_ITEM_NAME
    }
}
