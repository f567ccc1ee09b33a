// Stand-in for Minecraft's BuiltinStructures: the keys of structures the game ships.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only some of Minecraft's built-in structure keys; Minecraft also has others, such as the
 * desert village and the igloo.
 */
public final class BuiltinStructures {
    public static final ResourceKey<Structure> PILLAGER_OUTPOST = create("pillager_outpost");
    public static final ResourceKey<Structure> MINESHAFT = create("mineshaft");
    public static final ResourceKey<Structure> WOODLAND_MANSION = create("mansion");
    public static final ResourceKey<Structure> JUNGLE_TEMPLE = create("jungle_pyramid");
    public static final ResourceKey<Structure> DESERT_PYRAMID = create("desert_pyramid");
    public static final ResourceKey<Structure> STRONGHOLD = create("stronghold");
    public static final ResourceKey<Structure> OCEAN_MONUMENT = create("monument");
    public static final ResourceKey<Structure> FORTRESS = create("fortress");
    public static final ResourceKey<Structure> END_CITY = create("end_city");
    public static final ResourceKey<Structure> BASTION_REMNANT = create("bastion_remnant");
    public static final ResourceKey<Structure> VILLAGE_PLAINS = create("village_plains");
    public static final ResourceKey<Structure> ANCIENT_CITY = create("ancient_city");
    public static final ResourceKey<Structure> TRIAL_CHAMBERS = create("trial_chambers");

    private BuiltinStructures() {
    }

    private static ResourceKey<Structure> create(String name) {
        return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name));
    }
}
