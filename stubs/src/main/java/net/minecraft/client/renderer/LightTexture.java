// Stand-in for Minecraft's LightTexture: here only the packing of block and sky light into one int.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Full block light and full sky light, packed. */
    public static final int FULL_BRIGHT = 15728880;

    /** Block light (0-15) in the low half, sky light in the high half, each scaled by 16. */
    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
