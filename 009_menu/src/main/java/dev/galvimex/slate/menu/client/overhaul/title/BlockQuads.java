package dev.galvimex.slate.menu.client.overhaul.title;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageAnimations;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.StageSoft;

import java.util.Set;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** A block-face mesh baked once into vertex buffers, one solid and one translucent layer, and
 * redrawn each frame with a fade */
final class BlockQuads implements AutoCloseable {

    /** The solid layer's buffer, or {@code null} when it has no faces or the mesh is closed */
    @Nullable private class_291 solid;
    /** The translucent layer's buffer, drawn with the translucent render type */
    @Nullable private class_291 clear;
    /** The atlas sprites the mesh uses, kept animating through {@link StageAnimations} while
     * the mesh is drawn, since their uvs are baked */
    private final Set<class_1058> animated = new java.util.HashSet<>();
    /** Draw with a polygon offset, pulling the faces toward the camera */
    private boolean decal;

    /** Turns on the polygon offset used for decal meshes */
    static void decalOn() {
        RenderSystem.enablePolygonOffset();
        // A negative units value pulls the depth toward the camera, so coplanar decal faces win
        // the depth test over the faces under them.
        RenderSystem.polygonOffset(0f, -10f);
    }

    static void decalOff() {
        RenderSystem.polygonOffset(0f, 0f);
        RenderSystem.disablePolygonOffset();
    }

    private BlockQuads() {
    }

    static Builder builder() {
        return new Builder();
    }

    /** Draws one layer faded by {@code alpha}; the soft path hands it to {@link StageSoft} */
    void draw(StageRenderContext ctx, boolean clearLayer, float alpha, float glow) {
        class_291 vbo = clearLayer ? clear : solid;
        if (vbo == null || alpha <= 0.004f) return;
        // Keep this mesh's animated sprites ticking
        StageAnimations.keep(animated);
        Matrix4f pose = ctx.pose.method_23760().method_23761();
        // The offset is turned on before the try, and the finally turns it off on every path. That
        // includes the early return on the soft path and any throw.
        if (decal) decalOn();
        try {
            if (ctx.soft) {
                StageSoft.draw(vbo, pose, ctx.camera.projection(),
                        class_1059.field_5275, alpha, clearLayer, glow);
                return;
            }
            class_1921 type = clearLayer ? class_1921.method_23583() : class_1921.method_23579();
            // The colour array is cloned because the next call changes the shader colour; without
            // the copy the restore below would reset to the faded value.
            float[] was = RenderSystem.getShaderColor().clone();
            // The render type's state is set up before the shader colour and the draw, and cleared
            // only after the buffer is unbound.
            type.method_23516();
            // Keep any outer shader colour and multiply the fade into its alpha
            RenderSystem.setShaderColor(was[0], was[1], was[2], was[3] * alpha);
            vbo.method_1353();
            vbo.method_34427(pose, ctx.camera.projection(), RenderSystem.getShader());
            class_291.method_1354();
            type.method_23518();
            // The outer colour is restored only on the normal path; a throw between setup and here
            // leaves the faded colour in place.
            RenderSystem.setShaderColor(was[0], was[1], was[2], was[3]);
        } finally {
            if (decal) decalOff();
        }
    }

    /** Frees both buffers; each is nulled so a second close frees nothing twice */
    @Override
    public void close() {
        // Each field is nulled after closing, so close can be called again safely.
        if (solid != null) { solid.close(); solid = null; }
        if (clear != null) { clear.close(); clear = null; }
    }

    // ----- the static encoder -----

    /** Writes a face's four corners with their atlas uvs into {@code out}, five floats each
     * (x, y, z, u, v) */
    private static void corners(class_2350 face, float x0, float y0, float z0, float x1, float y1,
                                float z1, float u0, float v0, float u1, float v1, float[] out) {
        // Each case lists its corners in the same winding as seen from outside the face. The
        // south, west and east faces swap u0 and u1 so the texture is not mirrored.
        switch (face) {
            case field_11036 -> { // up
                put(out, 0, x0, y1, z0, u0, v0);
                put(out, 1, x0, y1, z1, u0, v1);
                put(out, 2, x1, y1, z1, u1, v1);
                put(out, 3, x1, y1, z0, u1, v0);
            }
            case field_11033 -> { // down
                put(out, 0, x0, y0, z1, u0, v1);
                put(out, 1, x0, y0, z0, u0, v0);
                put(out, 2, x1, y0, z0, u1, v0);
                put(out, 3, x1, y0, z1, u1, v1);
            }
            case field_11043 -> { // north
                put(out, 0, x0, y0, z0, u0, v1);
                put(out, 1, x0, y1, z0, u0, v0);
                put(out, 2, x1, y1, z0, u1, v0);
                put(out, 3, x1, y0, z0, u1, v1);
            }
            case field_11035 -> { // south
                put(out, 0, x1, y0, z1, u1, v1);
                put(out, 1, x1, y1, z1, u1, v0);
                put(out, 2, x0, y1, z1, u0, v0);
                put(out, 3, x0, y0, z1, u0, v1);
            }
            case field_11039 -> { // west
                put(out, 0, x0, y0, z1, u1, v1);
                put(out, 1, x0, y1, z1, u1, v0);
                put(out, 2, x0, y1, z0, u0, v0);
                put(out, 3, x0, y0, z0, u0, v1);
            }
            default -> { // east
                put(out, 0, x1, y0, z0, u0, v1);
                put(out, 1, x1, y1, z0, u0, v0);
                put(out, 2, x1, y1, z1, u1, v0);
                put(out, 3, x1, y0, z1, u1, v1);
            }
        }
    }

    private static void put(float[] out, int corner, float x, float y, float z, float u, float v) {
        // Corner k takes slots 5k to 5k+4. The arrays hold 20 floats, which is four corners of
        // five floats each.
        int o = corner * 5;
        out[o] = x; out[o + 1] = y; out[o + 2] = z;
        out[o + 3] = u; out[o + 4] = v;
    }

    /** Corner scratch for {@link #rect}, so that path is single-threaded */
    private static final float[] SCRATCH = new float[20];

    /** Writes one face straight into a vertex consumer with a flat colour */
    static void rect(class_4588 vc, class_4587.class_4665 pose, class_2350 face,
                     float x0, float y0, float z0, float x1, float y1, float z1,
                     class_1058 sprite, float u0, float v0, float u1, float v1, int argb) {
        corners(face, x0, y0, z0, x1, y1, z1, u0, v0, u1, v1, SCRATCH);
        for (int i = 0; i < 4; i++) {
            int o = i * 5;
            vertex(vc, pose, SCRATCH[o], SCRATCH[o + 1], SCRATCH[o + 2], sprite,
                    SCRATCH[o + 3], SCRATCH[o + 4], argb,
                    face.method_10148(), face.method_10164(), face.method_10165());
        }
    }

    /** One vertex: the uv is remapped into the sprite, the packed light is full brightness,
     * and the normal goes through the pose */
    static void vertex(class_4588 vc, class_4587.class_4665 pose, float x, float y, float z,
                       class_1058 sprite, float u, float v, int argb,
                       float nx, float ny, float nz) {
        vc.method_56824(pose, x, y, z).method_39415(argb)
                .method_22913(sprite.method_4580(u), sprite.method_4570(v))
                .method_60803(15_728_880)
                .method_60831(pose, nx, ny, nz);
    }

    /** Colours a baked vertex from its position and normal */
    @FunctionalInterface
    interface Paint {
        int at(float x, float y, float z, float nx, float ny, float nz);
    }

    /** Collects faces into per-layer buffers and uploads them once into a {@link BlockQuads} */
    static final class Builder {
        private final java.util.List<class_9799> memory = new java.util.ArrayList<>();
        @Nullable private class_287 solid;
        @Nullable private class_287 clear;
        /** The atlas sprites the faces use, handed to the mesh on build */
        private final Set<class_1058> sprites = new java.util.HashSet<>();
        /** Reused corner scratch; {@link #quad} copies each corner out before the next face */
        private final float[] corner = new float[20];
        private boolean decal;

        Builder decal() { decal = true; return this; }

        private class_287 buffer(boolean clearLayer) {
            class_287 bb = clearLayer ? clear : solid;
            if (bb == null) {
                // Each layer gets its own 32 KiB allocator, made on the first face in that layer.
                // A layer that never gets a face keeps no buffer and uploads as null.
                class_9799 mem = new class_9799(32_768);
                memory.add(mem);
                bb = new class_287(mem, class_293.class_5596.field_27382, class_290.field_1590);
                if (clearLayer) clear = bb; else solid = bb;
            }
            return bb;
        }

        /** One axis-aligned face, coloured by {@code paint}, added to the chosen layer */
        Builder rect(boolean clearLayer, class_2350 face,
                     float x0, float y0, float z0, float x1, float y1, float z1,
                     class_1058 sprite, float u0, float v0, float u1, float v1, Paint paint) {
            BlockQuads.corners(face, x0, y0, z0, x1, y1, z1, u0, v0, u1, v1, corner);
            return quad(clearLayer, sprite, corner,
                    face.method_10148(), face.method_10164(), face.method_10165(), paint);
        }

        /** Adds a quad from caller-given corners (x, y, z, u, v each) with one normal, full
         * light, and each vertex coloured through the {@link Paint} */
        Builder quad(boolean clearLayer, class_1058 sprite, float[] corners,
                     float nx, float ny, float nz, Paint paint) {
            class_287 bb = buffer(clearLayer);
            sprites.add(sprite);
            for (int i = 0; i < 4; i++) {
                int o = i * 5;
                // Positions are read before paint is called, so the colour sees each corner's own
                // coordinates.
                float x = corners[o], y = corners[o + 1], z = corners[o + 2];
                bb.method_22912(x, y, z).method_39415(paint.at(x, y, z, nx, ny, nz))
                        .method_22913(sprite.method_4580(corners[o + 3]),
                                sprite.method_4570(corners[o + 4]))
                        .method_60803(15_728_880).method_22914(nx, ny, nz);
            }
            return this;
        }

        BlockQuads build() {
            BlockQuads mesh = new BlockQuads();
            mesh.decal = decal;
            // If animations are not needed, the animated set stays empty and draw keeps nothing
            // ticking.
            if (StageAnimations.needed()) {
                // Register the sprites only when animations are wanted
                for (class_1058 s : sprites) StageAnimations.add(s, mesh.animated);
            }
            mesh.solid = upload(solid);
            mesh.clear = upload(clear);
            // The allocators are closed only after both layers are uploaded, since the built data
            // still points into their memory. Building a second time finds no buffers to reuse.
            for (class_9799 b : memory) b.close();
            memory.clear();
            return mesh;
        }

        @Nullable
        private static class_291 upload(@Nullable class_287 bb) {
            if (bb == null) return null;
            class_9801 data = bb.method_60794();
            // A builder with no finished vertices yields null here, so the layer is left empty
            // instead of uploading an empty buffer.
            if (data == null) return null;
            class_291 vbo = new class_291(class_291.class_8555.field_44793);
            vbo.method_1353();
            vbo.method_1352(data);
            // The buffer is unbound after upload so later draws do not write into it by accident.
            class_291.method_1354();
            return vbo;
        }
    }
}
