// Stand-in for Minecraft's TextureAtlasSprite: where a sprite's contents sit in its atlas, as texture
// coordinates.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /** The contents placed at {@code x, y} of an atlas {@code atlasWidth} by {@code atlasHeight} pixels. */
    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents,
                                 int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    /** The atlas u at a fraction (0..1) across the sprite. */
    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    /** The atlas v at a fraction (0..1) down the sprite. */
    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }
}
