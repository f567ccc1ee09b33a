// Stand-in for Minecraft's CatVariant: a cat's coat, by the texture it is drawn with; the coats the project names.
package net.minecraft.world.entity.animal;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record CatVariant(ResourceLocation texture) {
    /**
     * Only tabby and black are registered in this stub; the game registers eleven coats.
     */
    public static final ResourceKey<CatVariant> TABBY = register("tabby", "tabby");
    public static final ResourceKey<CatVariant> BLACK = register("black", "black");

    private static ResourceKey<CatVariant> register(String name, String texture) {
        ResourceKey<CatVariant> key = ResourceKey.create(Registries.CAT_VARIANT, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.CAT_VARIANT, key,
                new CatVariant(ResourceLocation.withDefaultNamespace("textures/entity/cat/" + texture + ".png")));
        return key;
    }
}
