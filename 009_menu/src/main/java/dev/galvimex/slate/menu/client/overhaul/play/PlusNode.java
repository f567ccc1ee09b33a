/*
 * Draws one textured quad from the icon atlas and turns it to face the camera. Its colour is mixed
 * towards white, more strongly on hover. color(int) swaps the colour that the next draw uses.
 */
package dev.galvimex.slate.menu.client.overhaul.play;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.theme.Colors;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A camera-facing plus glyph from the icon atlas, tinted towards white and brightening on hover.
 */
final class PlusNode extends StageNode {
    private static final float ARM = 0.5f;
    private static final int GLYPH_FROM = 3, GLYPH_TO = 13;

    /**
     * Reused on each draw to hold the pose's rotation and its inverse, so no new quaternion is
     * made per frame.
     */
    private final Quaternionf facing = new Quaternionf();
    private int color;

    PlusNode(int argb) {
        color = argb;
        bounds(-ARM, -ARM, -ARM, ARM, ARM, ARM);
        hoverFeel(0.06f, 1.1f);
    }

    PlusNode color(int argb) { color = argb; return this; }

    @Override
    protected void draw(StageRenderContext ctx) {
        ctx.pose.method_22903();
        // Undo the pose's rotation so the quad always faces the camera.
        ctx.pose.method_23760().method_23761().getNormalizedRotation(facing);
        // For the unit quaternion from getNormalizedRotation, the conjugate is the inverse, so
        // applying it cancels the pose's rotation.
        facing.conjugate();
        ctx.pose.method_22907(facing);

        Matrix4f m = ctx.pose.method_23760().method_23761();
        // The white mix factor is 0.3 at hover 0 and 0.6 at hover 1.
        int c = Colors.lerp(color, 0xFFFFFFFF, 0.3f + 0.3f * hover());
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Scales the colour's own alpha, so 0xFF at alpha() 0.5 gives round(127.5) = 128.
        int a = Math.round(((c >>> 24) & 0xFF) * alpha());
        float s = 0.5f;
        float atlasW = 256f, atlasH = Icon.rows() * 16;
        // Only texels 3 to 13 of the 16-pixel cell are sampled, cropping the cell's edge. The
        // atlas is 256 wide and 16 pixels tall per row.
        float u0 = (Icon.PLUS.u() + GLYPH_FROM) / atlasW, u1 = (Icon.PLUS.u() + GLYPH_TO) / atlasW;
        float v0 = (Icon.PLUS.v() + GLYPH_FROM) / atlasH, v1 = (Icon.PLUS.v() + GLYPH_TO) / atlasH;

        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, Icons.ATLAS);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Culling is off so the quad also shows from behind. It is turned back on after drawing.
        RenderSystem.disableCull();
        class_287 bb = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1575);
        // The lower corners take v1, the glyph's lower edge, so the icon keeps its upright
        // orientation. The 1-unit quad matches the ARM bounds.
        bb.method_22918(m, -s, -s, 0f).method_22913(u0, v1).method_1336(r, g, b, a);
        bb.method_22918(m, s, -s, 0f).method_22913(u1, v1).method_1336(r, g, b, a);
        bb.method_22918(m, s, s, 0f).method_22913(u1, v0).method_1336(r, g, b, a);
        bb.method_22918(m, -s, s, 0f).method_22913(u0, v0).method_1336(r, g, b, a);
        class_9801 built = bb.method_60794();
        if (built != null) class_286.method_43433(built);
        RenderSystem.enableCull();
        ctx.pose.method_22909();
    }
}
