// Stand-in for JourneyMap's MapImage: a texture and how it is placed on the map, kept as set.
package journeymap.api.v2.client.model;

import net.minecraft.resources.ResourceLocation;

/** An image drawn on the map. */
public class MapImage {
    private final ResourceLocation location;
    private final int textureWidth;
    private final int textureHeight;
    private double displayWidth;
    private double displayHeight;
    private double anchorX;
    private double anchorY;
    private boolean blur;

    public MapImage(ResourceLocation location, int textureWidth, int textureHeight) {
        this.location = location;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.displayWidth = textureWidth;
        this.displayHeight = textureHeight;
    }

    public MapImage setDisplayWidth(double displayWidth) {
        this.displayWidth = displayWidth;
        return this;
    }

    public MapImage setDisplayHeight(double displayHeight) {
        this.displayHeight = displayHeight;
        return this;
    }

    public MapImage setAnchorX(double anchorX) {
        this.anchorX = anchorX;
        return this;
    }

    public MapImage setAnchorY(double anchorY) {
        this.anchorY = anchorY;
        return this;
    }

    private float opacity = 1.0F;

    /** Puts the anchor in the middle of the displayed image. */
    public MapImage centerAnchors() {
        this.anchorX = displayWidth / 2.0;
        this.anchorY = displayHeight / 2.0;
        return this;
    }

    public MapImage setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public MapImage setBlur(boolean blur) {
        this.blur = blur;
        return this;
    }
}
