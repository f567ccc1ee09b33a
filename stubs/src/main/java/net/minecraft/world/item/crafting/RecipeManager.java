// Stand-in for Minecraft's RecipeManager: a level's recipes, looked up against its registries. No
// recipes are loaded in the stand-in game yet.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;

public class RecipeManager {
    private final HolderLookup.Provider registries;

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }
}
