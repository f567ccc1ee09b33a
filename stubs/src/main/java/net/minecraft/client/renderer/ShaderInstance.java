// Stand-in for Minecraft's ShaderInstance: a named shader program. No GL here: it is never compiled;
// the matrices and uniforms set on it are kept.
package net.minecraft.client.renderer;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class ShaderInstance {
    /** Only the block shaders, which draw chunk-relative vertices, have a chunk offset. */
    @Nullable public final Uniform CHUNK_OFFSET;

    private final String name;
    private final Matrix4f modelView = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();

    public ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.CHUNK_OFFSET = format == DefaultVertexFormat.BLOCK ? new Uniform("ChunkOffset", 3) : null;
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        this.modelView.set(modelView);
        this.projection.set(projection);
    }

    private final java.util.Map<String, Uniform> uniforms = new java.util.HashMap<>();

    /** The uniform of that name; one not known yet is made (with room for four values) and kept. */
    public Uniform safeGetUniform(String name) {
        if ("ChunkOffset".equals(name) && CHUNK_OFFSET != null) return CHUNK_OFFSET;
        return uniforms.computeIfAbsent(name, n -> new Uniform(n, 4));
    }

    public void apply() {
    }

    public void clear() {
    }

    /** A program of the resource pack's {@code shaders/core/<name>.json}; the stand-in reads nothing and compiles nothing. */
    public ShaderInstance(net.minecraft.server.packs.resources.ResourceManager resources, String name, VertexFormat format) {
        this(name, format);
    }

    /** The uniform of that name, as made on first ask. */
    @Nullable
    public Uniform getUniform(String name) {
        // Never null here: an unknown name gets a new uniform, unlike the game, which gives null.
        return safeGetUniform(name);
    }

    public void close() {
        uniforms.clear();
    }
}
