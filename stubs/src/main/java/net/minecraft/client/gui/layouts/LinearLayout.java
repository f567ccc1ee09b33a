// Stand-in for Minecraft's LinearLayout: lines its widgets up in a row or a column and keeps the
// position and size of the whole.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout {
    private final Orientation orientation;
    private final List<AbstractWidget> children = new ArrayList<>();
    private int x;
    private int y;
    private int width;
    private int height;

    public LinearLayout(int width, int height, Orientation orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(0, 0, Orientation.HORIZONTAL);
    }

    public <T extends AbstractWidget> T addChild(T child) {
        children.add(child);
        return child;
    }

    /** Places the widgets one after another from the layout's corner and grows it to hold them. */
    public void arrangeElements() {
        int along = 0;
        int across = 0;
        for (AbstractWidget child : children) {
            if (orientation == Orientation.HORIZONTAL) {
                child.setPosition(x + along, y);
                along += child.getWidth();
                across = Math.max(across, child.getHeight());
            } else {
                child.setPosition(x, y + along);
                along += child.getHeight();
                across = Math.max(across, child.getWidth());
            }
        }
        if (orientation == Orientation.HORIZONTAL) {
            width = Math.max(width, along);
            height = Math.max(height, across);
        } else {
            width = Math.max(width, across);
            height = Math.max(height, along);
        }
    }

    /**
     * Only stores x; children move at the next arrangeElements, unlike Minecraft's layouts, which
     * shift them at once.
     */
    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Which way the widgets run. */
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }
}
