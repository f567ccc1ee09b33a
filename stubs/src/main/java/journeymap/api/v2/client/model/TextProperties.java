// Stand-in for JourneyMap's TextProperties: how an overlay's label is drawn, kept as set.
package journeymap.api.v2.client.model;

import journeymap.api.v2.client.display.Context;

/** Label settings of an overlay. */
public class TextProperties {
    private int color;
    private int backgroundColor;
    private float backgroundOpacity;
    private boolean fontShadow;
    /**
     * The scale starts at 0 in this stub until setScale is called, whereas JourneyMap's own
     * TextProperties starts it at 1.
     */
    private float scale;
    private int offsetY;
    private Context.UI[] activeUIs;
    private int minZoom;

    public TextProperties setColor(int color) {
        this.color = color;
        return this;
    }

    public TextProperties setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextProperties setBackgroundOpacity(float backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
        return this;
    }

    private float opacity = 1.0F;

    public TextProperties setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public TextProperties setFontShadow(boolean fontShadow) {
        this.fontShadow = fontShadow;
        return this;
    }

    public TextProperties setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public TextProperties setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public TextProperties setActiveUIs(Context.UI... activeUIs) {
        this.activeUIs = activeUIs;
        return this;
    }

    /** The lowest zoom at which the label shows. */
    public TextProperties setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }
}
