package dev.galvimex.slate.core.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

/**
 * A smaller automatic GUI scale. Vanilla's Auto picks the largest scale that leaves the GUI
 * 320 x 240 pixels; Slate's screens want more room, so Auto here steps down until the GUI is at
 * least {@value #MIN_WIDTH} x {@value #MIN_HEIGHT}, never below 1. A scale the player chose is
 * left as it is.
 */
public final class CompactAutoScale {

    /** The GUI width, in GUI pixels, Auto leaves at least. */
    static final int MIN_WIDTH = 480;
    /** The GUI height, in GUI pixels, Auto leaves at least. */
    static final int MIN_HEIGHT = 300;

    private CompactAutoScale() {}

    /**
     * @param scale   the scale vanilla worked out for the window
     * @param options the game's options, for the chosen GUI scale (0 is Auto)
     * @return the scale to use
     */
    public static int apply(int scale, Options options) {
        // Any non-zero value is a scale the player chose, and it is returned unchanged.
        if (options.guiScale().get() != 0) return scale;
        Window window = Minecraft.getInstance().getWindow();
        // Integer division on the window size. For example, at 1920 x 1080 with vanilla scale 4,
        // the height is 1080 / 4 = 270, below 300. Scale 3 gives 640 x 360, so the result is 3.
        int s = scale;
        while (s > 1 && (window.getWidth() / s < MIN_WIDTH || window.getHeight() / s < MIN_HEIGHT)) s--;
        return s;
    }
}
