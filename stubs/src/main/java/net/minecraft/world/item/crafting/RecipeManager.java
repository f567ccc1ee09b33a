// Stand-in for Minecraft's RecipeManager: a level's recipes, looked up against its registries. No
// recipes are loaded in the stand-in game yet.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;

public class RecipeManager {
    private final HolderLookup.Provider registries;

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    private final java.util.Map<net.minecraft.resources.ResourceLocation, RecipeHolder<?>> byKey = new java.util.LinkedHashMap<>();

    public java.util.Optional<RecipeHolder<?>> byKey(net.minecraft.resources.ResourceLocation id) {
        return java.util.Optional.ofNullable(this.byKey.get(id));
    }

    /** Takes up the recipes a data pack load brings. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        this.byKey.clear();
        for (RecipeHolder<?> r : recipes) this.byKey.put(r.id(), r);
    }
}
