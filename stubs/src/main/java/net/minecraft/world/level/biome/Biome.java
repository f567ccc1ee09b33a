// Stand-in for Minecraft's Biome: a biome's climate and colours; grass and leaf tints come from the
// colour maps by temperature and downfall.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;

public final class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final BiomeSpecialEffects specialEffects;

    private Biome(boolean hasPrecipitation, float temperature, float downfall, BiomeSpecialEffects specialEffects) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.specialEffects = specialEffects;
    }

    public int getWaterColor() {
        return this.specialEffects.getWaterColor();
    }

    /**
     * Ignores x and z and any grass colour override or modifier, which Minecraft applies; the tint
     * always comes from the colour map by clamped temperature and downfall.
     */
    public int getGrassColor(double x, double z) {
        return GrassColor.get(clamp(this.temperature), clamp(this.downfall));
    }

    /**
     * Any foliage colour override is ignored here, unlike Minecraft.
     */
    public int getFoliageColor() {
        return FoliageColor.get(clamp(this.temperature), clamp(this.downfall));
    }

    private static double clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /** Collects a biome's climate and colours. */
    public static class BiomeBuilder {
        private boolean hasPrecipitation = true;
        private Float temperature;
        private Float downfall;
        private BiomeSpecialEffects specialEffects;

        public BiomeBuilder hasPrecipitation(boolean hasPrecipitation) {
            this.hasPrecipitation = hasPrecipitation;
            return this;
        }

        public BiomeBuilder temperature(float temperature) {
            this.temperature = temperature;
            return this;
        }

        public BiomeBuilder downfall(float downfall) {
            this.downfall = downfall;
            return this;
        }

        public BiomeBuilder specialEffects(BiomeSpecialEffects effects) {
            this.specialEffects = effects;
            return this;
        }

        public Biome build() {
            if (this.temperature == null || this.downfall == null || this.specialEffects == null) {
                throw new IllegalStateException("A biome needs a temperature, a downfall and its special effects");
            }
            return new Biome(this.hasPrecipitation, this.temperature, this.downfall, this.specialEffects);
        }
    }
}
