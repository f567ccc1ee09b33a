// Stand-in for Minecraft's Window (com.mojang.blaze3d.platform.Window): a window of fixed size in screen
// pixels with a GUI scale; no GLFW window is opened, so the handle is a plain number.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long window;
    private int screenWidth;
    private int screenHeight;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    /** A window of {@code width} x {@code height} screen pixels shown at {@code guiScale}. */
    public Window(long handle, int width, int height, int guiScale) {
        this.window = handle;
        this.screenWidth = width;
        this.screenHeight = height;
        setGuiScale(guiScale);
    }

    /** The window handle the input handlers compare against. */
    public long getWindow() {
        return window;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * This is the framebuffer width, here always the screen width, while the real window keeps the
     * two apart.
     */
    public int getWidth() {
        return screenWidth;
    }

    public int getHeight() {
        return screenHeight;
    }

    /** The largest scale (up to {@code guiScale}, 0 meaning no limit) that keeps 320 x 240 GUI pixels on screen. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < screenWidth && scale < screenHeight
                && screenWidth / (scale + 1) >= 320 && screenHeight / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
        int w = (int) (screenWidth / scale);
        this.guiScaledWidth = screenWidth / scale > w ? w + 1 : w;
        int h = (int) (screenHeight / scale);
        this.guiScaledHeight = screenHeight / scale > h ? h + 1 : h;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** Gives the window a new size in screen pixels, at the same GUI scale. */
    public void setWindowed(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        setGuiScale(guiScale);
    }
}
