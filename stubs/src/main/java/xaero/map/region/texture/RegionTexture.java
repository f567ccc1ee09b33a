// Stand-in for Xaero's RegionTexture: a tile chunk's picture, with the heights of its 64 by 64 pixels.
package xaero.map.region.texture;

import java.util.Arrays;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/** A tile chunk's texture and heights. */
public class RegionTexture {
    private final short[] height = new short[64 * 64];
    private final short[] topHeight = new short[64 * 64];
    @SuppressWarnings("unchecked")
    private final ResourceKey<Biome>[] biomes = new ResourceKey[64 * 64];
    private int glColorTexture;
    private int textureVersion;

    public RegionTexture() {
        // Every pixel starts with no height read.
        Arrays.fill(height, Short.MIN_VALUE);
        Arrays.fill(topHeight, Short.MIN_VALUE);
    }

    /** The height of the ground under pixel (x, z); {@code Short.MIN_VALUE} where none was read. */
    public int getHeight(int x, int z) {
        return height[z * 64 + x];
    }

    /** The height of what stands on top at pixel (x, z), water or leaves; the ground's where nothing does. */
    public int getTopHeight(int x, int z) {
        return topHeight[z * 64 + x];
    }

    public ResourceKey<Biome> getBiome(int x, int z) {
        return biomes[z * 64 + x];
    }

    /** Records one pixel. */
    public void put(int x, int z, int height, int topHeight, ResourceKey<Biome> biome) {
        this.height[z * 64 + x] = (short) height;
        this.topHeight[z * 64 + x] = (short) topHeight;
        this.biomes[z * 64 + x] = biome;
        textureVersion++;
    }

    /** The GL texture of its colours; 0 when none was uploaded. */
    public int getGlColorTexture() {
        return glColorTexture;
    }

    public int getTextureVersion() {
        return textureVersion;
    }
}
