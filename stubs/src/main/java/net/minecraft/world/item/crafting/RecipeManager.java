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

    /**
     * Reads every data/<namespace>/recipe/<path>.json of the packs whose type the stand-in knows (shaped and
     * shapeless crafting, which keep their result), as the game does on a data pack load.
     */
    public void reload(net.minecraft.server.packs.resources.ResourceManager packs) {
        java.util.List<RecipeHolder<?>> read = new java.util.ArrayList<>();
        packs.listResources("recipe", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring("recipe/".length(), file.getPath().length() - ".json".length());
            try (java.io.Reader in = new java.io.InputStreamReader(resource.open(), java.nio.charset.StandardCharsets.UTF_8)) {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
                String type = o.get("type").getAsString();
                if (!type.equals("minecraft:crafting_shaped") && !type.equals("minecraft:crafting_shapeless")) return;
                com.google.gson.JsonObject result = o.getAsJsonObject("result");
                net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(result.get("id").getAsString())),
                        result.has("count") ? result.get("count").getAsInt() : 1);
                read.add(new RecipeHolder<>(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path),
                        new CraftingRecipe() {
                            @Override
                            public net.minecraft.world.item.ItemStack getResultItem(HolderLookup.Provider registries) {
                                return stack;
                            }
                        }));
            } catch (java.io.IOException | RuntimeException unreadable) {
                // The game logs and skips a recipe it cannot read.
            }
        });
        this.replaceRecipes(read);
    }

    /** Takes up the recipes a data pack load brings. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        this.byKey.clear();
        for (RecipeHolder<?> r : recipes) this.byKey.put(r.id(), r);
    }
}
