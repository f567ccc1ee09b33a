// Stand-in for Minecraft's VanillaRegistries: the game's default data registries (biomes, dimension
// types) beside the built-in ones, as a lookup. It holds the vanilla entries the project names, with
// their vanilla values.
package net.minecraft.data.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

public final class VanillaRegistries {
    private VanillaRegistries() {
    }

    public static HolderLookup.Provider createLookup() {
        List<Registry<?>> registries = new ArrayList<>();
        for (Registry<?> builtIn : BuiltInRegistries.REGISTRY) {
            registries.add(builtIn);
        }
        registries.add(dimensionTypes());
        registries.add(biomes());
        return new RegistryAccess.ImmutableRegistryAccess(registries).freeze();
    }

    private static Registry<DimensionType> dimensionTypes() {
        MappedRegistry<DimensionType> registry = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        Registry.register(registry, BuiltinDimensionTypes.OVERWORLD, new DimensionType(OptionalLong.empty(), true, false,
                false, true, 1.0, true, false, -64, 384, 384,
                TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("infiniburn_overworld")),
                BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0.0F,
                new DimensionType.MonsterSettings(false, true, 0, 7, 0)));
        return registry;
    }

    private static Registry<Biome> biomes() {
        MappedRegistry<Biome> registry = new MappedRegistry<>(Registries.BIOME);
        Registry.register(registry, Biomes.PLAINS, new Biome.BiomeBuilder()
                .hasPrecipitation(true)
                .temperature(0.8F)
                .downfall(0.4F)
                .specialEffects(new BiomeSpecialEffects.Builder()
                        .waterColor(4159204)
                        .waterFogColor(329011)
                        .fogColor(12638463)
                        .skyColor(7907327)
                        .build())
                .build());
        return registry;
    }
}
