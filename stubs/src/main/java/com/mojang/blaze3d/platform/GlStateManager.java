// Stand-in for Minecraft's GlStateManager: the GL state calls the project makes. No GL here: each call
// only records the state it would set.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static int drawFramebuffer;
    private static int readFramebuffer;
    private static boolean scissorTest;
    private static final int[] SCISSOR_BOX = new int[4];
    private static final boolean[] COLOR_MASK = {true, true, true, true};
    private static final float[] CLEAR_COLOR = new float[4];
    private static int boundTexture;

    // GL_FRAMEBUFFER, GL_READ_FRAMEBUFFER and GL_DRAW_FRAMEBUFFER.
    private static final int FRAMEBUFFER = 0x8D40;
    private static final int READ_FRAMEBUFFER = 0x8CA8;
    private static final int DRAW_FRAMEBUFFER = 0x8CA9;

    /** The framebuffer drawing goes to. */
    public static int getBoundFramebuffer() {
        return drawFramebuffer;
    }

    public static void _bindTexture(int texture) {
        boundTexture = texture;
    }

    /**
     * A level parameter of the bound 2D texture: GL_TEXTURE_WIDTH (4096) and GL_TEXTURE_HEIGHT (4097) of
     * level 0, as prepared for it; 0 for anything else or when no texture is bound.
     */
    public static int _getTexLevelParameter(int target, int level, int name) {
        // The target argument is ignored here, while real GL queries the texture bound to that
        // target.
        int[] size = TextureUtil.size(boundTexture);
        if (size == null || level != 0) return 0;
        return name == 4096 ? size[0] : name == 4097 ? size[1] : 0;
    }

    /** The texture bound on the active unit. */
    public static int getActiveTextureName() {
        return boundTexture;
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == FRAMEBUFFER || target == READ_FRAMEBUFFER) readFramebuffer = framebuffer;
        if (target == FRAMEBUFFER || target == DRAW_FRAMEBUFFER) drawFramebuffer = framebuffer;
    }

    /**
     * Copies nothing in this stub, while the real GlStateManager calls glBlitFramebuffer to copy
     * pixels from the bound read framebuffer to the draw framebuffer.
     */
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1,
                                          int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
    }

    public static void _enableScissorTest() {
        scissorTest = true;
    }

    public static void _disableScissorTest() {
        scissorTest = false;
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        SCISSOR_BOX[0] = x;
        SCISSOR_BOX[1] = y;
        SCISSOR_BOX[2] = width;
        SCISSOR_BOX[3] = height;
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        COLOR_MASK[0] = red;
        COLOR_MASK[1] = green;
        COLOR_MASK[2] = blue;
        COLOR_MASK[3] = alpha;
    }

    public static void _clearColor(float red, float green, float blue, float alpha) {
        CLEAR_COLOR[0] = red;
        CLEAR_COLOR[1] = green;
        CLEAR_COLOR[2] = blue;
        CLEAR_COLOR[3] = alpha;
    }

    /**
     * Clears nothing here, unlike the real call to glClear, so the recorded clear colour and
     * colour mask never take effect.
     */
    public static void _clear(int mask, boolean checkError) {
    }

    public enum SourceFactor {
        ONE,
        SRC_ALPHA,
        ONE_MINUS_DST_COLOR
    }

    public enum DestFactor {
        ONE,
        ONE_MINUS_SRC_ALPHA,
        ONE_MINUS_SRC_COLOR,
        ZERO
    }

    // Buffers and vertex arrays: ids handed out and bound, nothing stored.
    private static int nextBufferId = 1;
    private static int nextArrayId = 1;
    private static int boundArray;
    private static final java.util.Map<Integer, Integer> BOUND_BUFFERS = new java.util.HashMap<>();

    public static int _glGenBuffers() {
        return nextBufferId++;
    }

    public static int _glGenVertexArrays() {
        return nextArrayId++;
    }

    public static void _glBindBuffer(int target, int buffer) {
        BOUND_BUFFERS.put(target, buffer);
    }

    public static void _glBindVertexArray(int array) {
        boundArray = array;
    }

    /**
     * Keeps none of the data, where the real method uploads it to the bound buffer with
     * glBufferData.
     */
    public static void _glBufferData(int target, java.nio.ByteBuffer data, int usage) {
    }

    public static void _glDeleteBuffers(int buffer) {
    }

    public static void _glDeleteVertexArrays(int array) {
    }

    public static void _vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
    }

    public static void _enableVertexAttribArray(int index) {
    }
}
