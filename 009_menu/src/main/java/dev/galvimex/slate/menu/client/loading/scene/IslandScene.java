package dev.galvimex.slate.menu.client.loading.scene;

import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * The island scene of the start-up window: a floating island bobbing over the pack's background,
 * its picture {@code island.png} where the assets have one, a stack of grass, dirt and stone
 * otherwise. It is drawn in the Minecraft font, and names the game's version under it.
 */
public class IslandScene extends LoadingScene {

    /** How far the island rises and sinks, as a share of the window's height. */
    private static final float BOB = 0.015f;

    private final String minecraft;
    @Nullable
    private Picture picture;
    private int texture;
    private boolean tried;

    public IslandScene(Look look, @Nullable byte[] font, LongSupplier clock, Assets assets, String minecraft) {
        super(look, font, clock, assets);
        this.minecraft = minecraft;
    }

    /** The version the island names. */
    public String minecraft() {
        return minecraft;
    }

    @Override
    protected void picture(Gfx gfx, int w, int h, long ms, float shown) {
        // The file is read once; where it is missing or unreadable, the stack of layers is drawn
        // for the rest of the scene.
        if (!tried) {
            tried = true;
            picture = Picture.read(assets.read("island.png"));
            if (picture != null) texture = picture.texture(true);
        }
        float size = Math.min(w, h) * 0.32f;
        float x = (w - size) / 2;
        // One bob takes about 5.7 seconds (2π × 900 ms); at a height of 600 the island moves up
        // and down 9 pixels.
        float y = h * 0.3f + (float) Math.sin(ms / 900.0) * h * BOB;
        if (picture != null) {
            // The width is fixed at size and the height follows the picture's aspect ratio.
            float ph = size * picture.h() / picture.w();
            // -1 is opaque white, so the picture keeps its colours and only fades.
            gfx.image(texture, x, y, size, ph, 0, 0, 1, 1, fade(-1, shown));
            return;
        }
        // Three layers, each narrower than the one above: grass, dirt, stone.
        float layer = size / 6;
        gfx.rect(x, y, size, layer, fade(0xFF6E9E4A, shown));
        gfx.rect(x + size * 0.05f, y + layer, size * 0.9f, layer, fade(0xFF8B5A2B, shown));
        gfx.rect(x + size * 0.2f, y + layer * 2, size * 0.6f, layer, fade(0xFF7E7E7E, shown));
        gfx.rect(x + size * 0.38f, y + layer * 3, size * 0.24f, layer, fade(0xFF6A6A6A, shown));
    }

    @Override
    public void dispose() {
        // Only the texture is this scene's own; the rest is released by the base scene.
        if (texture != 0) org.lwjgl.opengl.GL32C.glDeleteTextures(texture);
        texture = 0;
        super.dispose();
    }
}
