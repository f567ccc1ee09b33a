// Stand-in for Minecraft's RecipeBookComponent: the recipe book beside an inventory, open or closed.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }
}
