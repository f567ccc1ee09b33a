package dev.galvimex.slate.core.stage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;

/**
 * The registries a stage's level is made with: the world's while one is loaded, otherwise the
 * game's built-in ones (a stage behind the title screen has no world to ask).
 */
public final class StageRegistries {
    /**
     * Built on first need and kept for the rest of the run; it is only used while no world is
     * loaded.
     */
    @Nullable private static RegistryAccess builtIn;
    @Nullable private static HolderLookup.Provider vanilla;

    /** The registries block entities and the stage level are loaded with. */
    public static RegistryAccess access() {
        ClientLevel level = Minecraft.getInstance().level;
        // The loaded world is checked on every call, so a world that loads later takes over from
        // the cached fallback.
        if (level != null) return level.registryAccess();
        if (builtIn == null) builtIn = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return builtIn;
    }

    /** The biome a stage tints with: plains. */
    public static Holder<Biome> biome() {
        // Throws when the registry in use has no plains entry.
        return lookup().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
    }

    /** The dimension type a stage level has: the overworld's. */
    public static Holder<DimensionType> dimensionType() {
        return lookup().lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(BuiltinDimensionTypes.OVERWORLD);
    }

    /**
     * Same order as access(): the world's registries first, the cached vanilla lookup only without
     * a world.
     */
    private static HolderLookup.Provider lookup() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) return level.registryAccess();
        // Biomes and dimension types are data, not built in; the game's own defaults stand in.
        if (vanilla == null) vanilla = VanillaRegistries.createLookup();
        return vanilla;
    }

    private StageRegistries() {
    }
}
