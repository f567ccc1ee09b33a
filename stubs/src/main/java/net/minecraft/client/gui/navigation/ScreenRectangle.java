// Stand-in for Minecraft's ScreenRectangle: a rectangle on the GUI, its top-left corner and size.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(ScreenPosition position, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public ScreenRectangle(int x, int y, int width, int height) {
        this(new ScreenPosition(x, y), width, height);
    }

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    public int left() {
        return position.x();
    }

    public int top() {
        return position.y();
    }

    public int right() {
        return position.x() + width;
    }

    public int bottom() {
        return position.y() + height;
    }
}
