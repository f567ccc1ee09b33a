/*
 * Collects flat coloured quads in a Builder and uploads them once into a single vertex buffer,
 * which draw renders with a polygon offset either through StageSoft or through a vanilla render
 * type. The top, side, box and frame helpers all go through vertex, so each quad gets the same UV
 * point and light with a fixed normal per face. build uploads the data and then closes the
 * builder's memory. The mesh owns the buffer; close releases it, after which draw returns at once.
 */
package dev.galvimex.slate.teams.client.overhaul;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.StageSoft;
import dev.galvimex.slate.core.stage.mesh.QuadMesh;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Flat coloured quads (tops, sides, boxes and frames) baked once into a
 * vertex buffer.
 *
 * <p>Every vertex carries its colour, the centre of the snow sprite as UV,
 * full packed light and an explicit outward normal.</p>
 */
final class SlabMesh implements AutoCloseable {

    /**
     * Null when build produced no data, and again after close; draw checks for this before
     * touching the buffer.
     */
    @Nullable
    private class_291 buffer;

    private SlabMesh(@Nullable class_291 buffer) {
        this.buffer = buffer;
    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * Draws the mesh at the given alpha with a polygon offset, through
     * {@link StageSoft} in soft mode and otherwise with a vanilla render type.
     * Nothing is drawn once alpha is practically zero.
     */
    void draw(StageRenderContext ctx, float alpha, float glow) {
        class_291 vbo = buffer;
        // Alpha at or below 0.004 is skipped entirely.
        if (vbo == null || alpha <= 0.004f) {
            return;
        }
        Matrix4f modelView = ctx.pose.method_23760().method_23761();
        // The negative offset pulls these quads toward the camera in depth so they win against
        // coplanar surfaces. The finally block undoes it on every path, including the soft early
        // return.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1f, -2f);
        try {
            if (ctx.soft) {
                StageSoft.draw(vbo, modelView, ctx.camera.projection(), class_1059.field_5275,
                        alpha, true, glow);
                return;
            }
            class_1921 type = class_1921.method_23583();
            // A copy of the current shader colour is kept so it can be restored afterwards.
            // Setting white with the given alpha changes only transparency.
            float[] was = RenderSystem.getShaderColor().clone();
            // The render type's setup and clear calls bracket the bind, draw and unbind, in that
            // order.
            type.method_23516();
            RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
            vbo.method_1353();
            vbo.method_34427(modelView, ctx.camera.projection(), RenderSystem.getShader());
            class_291.method_1354();
            type.method_23518();
            RenderSystem.setShaderColor(was[0], was[1], was[2], was[3]);
        } finally {
            RenderSystem.polygonOffset(0f, 0f);
            RenderSystem.disablePolygonOffset();
        }
    }

    @Override
    public void close() {
        // Nulling the field makes a second close a no-op.
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }

    static final class Builder {
        /**
         * Scratch memory for vertex data; build closes it after the upload.
         */
        private final class_9799 memory = new class_9799(32768);
        private final class_287 bb = new class_287(memory,
                class_293.class_5596.field_27382,
                class_290.field_1590);
        private final float u;
        private final float v;

        private Builder() {
            class_1058 white = QuadMesh.sprite("snow");
            // Every vertex samples the sprite's centre, so each quad is one
            // uniform texel tinted by its vertex colour.
            u = white.method_4580(0.5f);
            v = white.method_4570(0.5f);
        }

        private void vertex(float x, float y, float z, int argb, float nx, float ny, float nz) {
            // Each vertex is written as position, colour, UV, packed light and normal, in that
            // order.
            bb.method_22912(x, y, z)
                    .method_39415(argb)
                    .method_22913(u, v)
                    .method_60803(0xF000F0)
                    .method_22914(nx, ny, nz);
        }

        Builder top(float x0, float z0, float x1, float z1, float y, int argb) {
            // Corners go (x0,z0), (x0,z1), (x1,z1), (x1,z0); for a unit square that is (0,0),
            // (0,1), (1,1), (1,0), all facing up.
            vertex(x0, y, z0, argb, 0f, 1f, 0f);
            vertex(x0, y, z1, argb, 0f, 1f, 0f);
            vertex(x1, y, z1, argb, 0f, 1f, 0f);
            vertex(x1, y, z0, argb, 0f, 1f, 0f);
            return this;
        }

        Builder side(class_2350 side, float x0, float z0, float x1, float z1,
                float y0, float y1, int argb) {
            // A zero or negative height emits nothing, so y0 = y1 = 2 adds no quad.
            if (y1 <= y0) {
                return this;
            }
            // Each face lies on its own boundary plane: z0 for field_11043, z1 for field_11035, x0
            // for field_11039, x1 for field_11034. The normal points away from the box, and any
            // other direction adds nothing.
            switch (side) {
                case field_11043 -> {
                    vertex(x0, y0, z0, argb, 0f, 0f, -1f);
                    vertex(x0, y1, z0, argb, 0f, 0f, -1f);
                    vertex(x1, y1, z0, argb, 0f, 0f, -1f);
                    vertex(x1, y0, z0, argb, 0f, 0f, -1f);
                }
                case field_11035 -> {
                    vertex(x1, y0, z1, argb, 0f, 0f, 1f);
                    vertex(x1, y1, z1, argb, 0f, 0f, 1f);
                    vertex(x0, y1, z1, argb, 0f, 0f, 1f);
                    vertex(x0, y0, z1, argb, 0f, 0f, 1f);
                }
                case field_11039 -> {
                    vertex(x0, y0, z1, argb, -1f, 0f, 0f);
                    vertex(x0, y1, z1, argb, -1f, 0f, 0f);
                    vertex(x0, y1, z0, argb, -1f, 0f, 0f);
                    vertex(x0, y0, z0, argb, -1f, 0f, 0f);
                }
                case field_11034 -> {
                    vertex(x1, y0, z0, argb, 1f, 0f, 0f);
                    vertex(x1, y1, z0, argb, 1f, 0f, 0f);
                    vertex(x1, y1, z1, argb, 1f, 0f, 0f);
                    vertex(x1, y0, z1, argb, 1f, 0f, 0f);
                }
                default -> {
                    // no-op
                }
            }
            return this;
        }

        Builder box(float x0, float y0, float z0, float x1, float y1, float z1,
                int top, int sides) {
            top(x0, z0, x1, z1, y1, top);
            // Each direction in field_11062 passes through side, and only the four handled cases
            // add quads. No bottom face is ever emitted.
            for (class_2350 d : class_2350.class_2353.field_11062) {
                side(d, x0, z0, x1, z1, y0, y1, sides);
            }
            return this;
        }

        /** A hollow rectangle, expressed as four butted top quads. */
        Builder frame(float x0, float z0, float x1, float z1, float y, float width, int argb) {
            // With corners 0,0 and 4,4 and width 1, the strips cover z 0–1 and z 3–4 across the
            // full x range, then x 0–1 and x 3–4 only for z 1–3, so the corners are not drawn
            // twice.
            top(x0, z0, x1, z0 + width, y, argb);
            top(x0, z1 - width, x1, z1, y, argb);
            top(x0, z0 + width, x0 + width, z1 - width, y, argb);
            top(x1 - width, z0 + width, x1, z1 - width, y, argb);
            return this;
        }

        SlabMesh build() {
            class_9801 data = bb.method_60794();
            class_291 vbo = null;
            // When the builder yields no data, no buffer is created and the mesh draws nothing.
            if (data != null) {
                vbo = new class_291(class_291.class_8555.field_44793);
                // The buffer is bound for the upload and unbound straight after, so the binding
                // does not carry into later GL calls.
                vbo.method_1353();
                vbo.method_1352(data);
                class_291.method_1354();
            }
            // Memory is closed on both paths, and only after the upload has consumed the data.
            memory.close();
            return new SlabMesh(vbo);
        }
    }
}
