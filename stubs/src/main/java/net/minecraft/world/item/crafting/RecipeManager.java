// Stand-in for Minecraft's RecipeManager: a level's recipes, looked up against its registries, read from
// the data packs' recipe files.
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
     * shapeless crafting, smelting), with their ingredients (an item tag read out to its items) and result, as
     * the game does on a data pack load.
     */
    public void reload(net.minecraft.server.packs.resources.ResourceManager packs) {
        java.util.List<RecipeHolder<?>> read = new java.util.ArrayList<>();
        packs.listResources("recipe", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring("recipe/".length(), file.getPath().length() - ".json".length());
            try (java.io.Reader in = new java.io.InputStreamReader(resource.open(), java.nio.charset.StandardCharsets.UTF_8)) {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
                String type = o.get("type").getAsString();
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
                com.google.gson.JsonObject result = o.getAsJsonObject("result");
                net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(result.get("id").getAsString())),
                        result.has("count") ? result.get("count").getAsInt() : 1);
                if (type.equals("minecraft:smelting")) {
                    read.add(new RecipeHolder<>(id, new SmeltingRecipe(ingredient(o.get("ingredient")), stack)));
                    return;
                }
                // Every other type is dropped without a word, among them blasting, smoking,
                // campfire cooking, stonecutting, smithing and the special crafting recipes, so
                // getRecipes holds none of those.
                if (!type.equals("minecraft:crafting_shaped") && !type.equals("minecraft:crafting_shapeless")) return;
                net.minecraft.core.NonNullList<Ingredient> ingredients = net.minecraft.core.NonNullList.create();
                if (o.has("pattern")) {
                    com.google.gson.JsonObject key = o.getAsJsonObject("key");
                    // Each pattern character becomes one slot and every row is kept as written, so
                    // a pattern with blank outer rows or columns gives more slots than the game,
                    // which trims them first.
                    for (com.google.gson.JsonElement row : o.getAsJsonArray("pattern")) {
                        for (char c : row.getAsString().toCharArray()) {
                            ingredients.add(c == ' ' ? Ingredient.EMPTY : ingredient(key.get(String.valueOf(c))));
                        }
                    }
                } else {
                    for (com.google.gson.JsonElement e : o.getAsJsonArray("ingredients")) ingredients.add(ingredient(e));
                }
                // The recipe made here only answers its result and ingredients; it matches no
                // grid, unlike the game's shaped and shapeless recipe classes.
                read.add(new RecipeHolder<>(id,
                        new CraftingRecipe() {
                            @Override
                            public net.minecraft.world.item.ItemStack getResultItem(HolderLookup.Provider registries) {
                                return stack;
                            }

                            @Override
                            public net.minecraft.core.NonNullList<Ingredient> getIngredients() {
                                return ingredients;
                            }
                        }));
            } catch (java.io.IOException | RuntimeException unreadable) {
                // The game logs and skips a recipe it cannot read.
            }
        });
        // The recipes read here replace all recipes held before, so any recipe added earlier
        // through replaceRecipes is gone after a reload.
        this.replaceRecipes(read);
    }

    /** An ingredient as a recipe file writes it: {"item": id}, {"tag": id} or a list of those. */
    private static Ingredient ingredient(com.google.gson.JsonElement json) {
        java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement e : json.isJsonArray() ? json.getAsJsonArray() : java.util.List.of(json)) {
            com.google.gson.JsonObject o = e.getAsJsonObject();
            if (o.has("item")) {
                items.add(new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                        net.minecraft.resources.ResourceLocation.parse(o.get("item").getAsString()))));
            } else {
                for (net.minecraft.world.item.Item item : net.minecraft.tags.TagLoader.members(net.minecraft.core.registries.BuiltInRegistries.ITEM,
                        "item", net.minecraft.resources.ResourceLocation.parse(o.get("tag").getAsString()))) {
                    items.add(new net.minecraft.world.item.ItemStack(item));
                }
            }
        }
        return Ingredient.of(items.toArray(net.minecraft.world.item.ItemStack[]::new));
    }

    /** Every recipe, in the order they were taken up. */
    public java.util.Collection<RecipeHolder<?>> getRecipes() {
        return java.util.Collections.unmodifiableCollection(this.byKey.values());
    }

    /** Takes up the recipes a data pack load brings. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        this.byKey.clear();
        for (RecipeHolder<?> r : recipes) this.byKey.put(r.id(), r);
    }
}
