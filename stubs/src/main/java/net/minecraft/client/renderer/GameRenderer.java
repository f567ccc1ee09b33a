// Stand-in for Minecraft's GameRenderer: here only the shared GUI shaders the project picks by method
// reference for RenderSystem.setShader.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.POSITION_TEX);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);

    private static final ShaderInstance RENDERTYPE_LINES = new ShaderInstance("rendertype_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL);

    private static final ShaderInstance RENDERTYPE_CUTOUT = new ShaderInstance("rendertype_cutout", DefaultVertexFormat.BLOCK);

    /** The shader cut-out blocks are drawn with. */
    public static ShaderInstance getRendertypeCutoutShader() {
        return RENDERTYPE_CUTOUT;
    }

    /** The shader world lines (outlines) are drawn with. */
    public static ShaderInstance getRendertypeLinesShader() {
        return RENDERTYPE_LINES;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    private final Camera mainCamera = new Camera();

    /** The camera the level is seen through; the game sets it up from the camera entity each frame. */
    public Camera getMainCamera() {
        return mainCamera;
    }
}
