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

    /**
     * The built-in registries are copied in as they stand at this call, beside only three
     * dimension types, the plains biome and the banner patterns; Minecraft's lookup is built from
     * its full set of data registries.
     */
    public static HolderLookup.Provider createLookup() {
        List<Registry<?>> registries = new ArrayList<>();
        for (Registry<?> builtIn : BuiltInRegistries.REGISTRY) {
            registries.add(builtIn);
        }
        registries.add(dimensionTypes());
        registries.add(biomes());
        registries.add(bannerPatterns());
        return new RegistryAccess.ImmutableRegistryAccess(registries).freeze();
    }

    private static Registry<DimensionType> dimensionTypes() {
        MappedRegistry<DimensionType> registry = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        Registry.register(registry, BuiltinDimensionTypes.OVERWORLD, new DimensionType(OptionalLong.empty(), true, false,
                false, true, 1.0, true, false, -64, 384, 384,
                TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("infiniburn_overworld")),
                BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0.0F,
                new DimensionType.MonsterSettings(false, true, 0, 7, 0)));
        Registry.register(registry, BuiltinDimensionTypes.NETHER, new DimensionType(OptionalLong.of(18000L), false, true,
                true, false, 8.0, false, true, 0, 256, 128,
                TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("infiniburn_nether")),
                BuiltinDimensionTypes.NETHER_EFFECTS, 0.1F,
                new DimensionType.MonsterSettings(true, false, 11, 15, 0)));
        Registry.register(registry, BuiltinDimensionTypes.END, new DimensionType(OptionalLong.of(6000L), false, false,
                false, false, 1.0, false, false, 0, 256, 256,
                TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("infiniburn_end")),
                BuiltinDimensionTypes.END_EFFECTS, 0.0F,
                new DimensionType.MonsterSettings(false, true, 0, 7, 0)));
        return registry;
    }

    /** The vanilla banner patterns, each drawn from its texture and named by its translation key. */
    private static Registry<net.minecraft.world.level.block.entity.BannerPattern> bannerPatterns() {
        MappedRegistry<net.minecraft.world.level.block.entity.BannerPattern> registry = new MappedRegistry<>(Registries.BANNER_PATTERN);
        for (String name : new String[] {"base", "square_bottom_left", "square_bottom_right", "square_top_left",
                "square_top_right", "stripe_bottom", "stripe_top", "stripe_left", "stripe_right", "stripe_center",
                "stripe_middle", "stripe_downright", "stripe_downleft", "small_stripes", "cross", "straight_cross",
                "triangle_bottom", "triangle_top", "triangles_bottom", "triangles_top", "diagonal_left",
                "diagonal_up_right", "diagonal_up_left", "diagonal_right", "circle", "rhombus", "half_vertical",
                "half_horizontal", "half_vertical_right", "half_horizontal_bottom", "border", "curly_border",
                "gradient", "gradient_up", "bricks", "globe", "creeper", "skull", "flower", "mojang", "piglin",
                "flow", "guster"}) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
            Registry.register(registry, net.minecraft.resources.ResourceKey.create(Registries.BANNER_PATTERN, id),
                    new net.minecraft.world.level.block.entity.BannerPattern(id, "block.minecraft.banner." + name));
        }
        return registry;
    }

    /**
     * Plains carries only its climate and colors here, while Minecraft's plains also has mob
     * spawns, generation features and sounds.
     */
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
