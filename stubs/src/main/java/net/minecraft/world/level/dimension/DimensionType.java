// Stand-in for Minecraft's DimensionType: the fixed facts of a kind of dimension (height range, sky,
// ceiling, light). The monster settings keep their flags and block-light limit; the light test is a
// plain range.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm,
                            boolean natural, double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks,
                            int minY, int height, int logicalHeight, TagKey<Block> infiniburn,
                            ResourceLocation effectsLocation, float ambientLight,
                            DimensionType.MonsterSettings monsterSettings) {

    /** When monsters may spawn here. */
    public record MonsterSettings(boolean piglinSafe, boolean hasRaids, int monsterSpawnLightTestMin,
                                  int monsterSpawnLightTestMax, int monsterSpawnBlockLightLimit) {
    }
}
