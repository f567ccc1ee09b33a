// Stand-in for Minecraft's BiomeSpecialEffects: a biome's sky, fog and water colours.
package net.minecraft.world.level.biome;

public class BiomeSpecialEffects {
    private final int fogColor;
    private final int waterColor;
    private final int waterFogColor;
    private final int skyColor;

    BiomeSpecialEffects(int fogColor, int waterColor, int waterFogColor, int skyColor) {
        this.fogColor = fogColor;
        this.waterColor = waterColor;
        this.waterFogColor = waterFogColor;
        this.skyColor = skyColor;
    }

    public int getWaterColor() {
        return this.waterColor;
    }

    /** Collects the colours; fog, water, water fog and sky are all required. */
    public static class Builder {
        private Integer fogColor;
        private Integer waterColor;
        private Integer waterFogColor;
        private Integer skyColor;

        public Builder fogColor(int color) {
            this.fogColor = color;
            return this;
        }

        public Builder waterColor(int color) {
            this.waterColor = color;
            return this;
        }

        public Builder waterFogColor(int color) {
            this.waterFogColor = color;
            return this;
        }

        public Builder skyColor(int color) {
            this.skyColor = color;
            return this;
        }

        public BiomeSpecialEffects build() {
            if (this.fogColor == null || this.waterColor == null || this.waterFogColor == null || this.skyColor == null) {
                throw new IllegalStateException("Missing colours: fog, water, water fog and sky are all needed");
            }
            return new BiomeSpecialEffects(this.fogColor, this.waterColor, this.waterFogColor, this.skyColor);
        }
    }
}
