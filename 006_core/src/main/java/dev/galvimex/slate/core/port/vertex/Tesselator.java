package dev.galvimex.slate.core.port.vertex;

import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * The game's shared tesselator under one name for code kept across game versions, whose immediate
 * drawing API changed in 1.21 (meshes begun from the tesselator, vertices added with their pose).
 * On 1.21 it hands over to the game's own.
 */
public final class Tesselator {

    /**
     * Holds no state; every call forwards to the game's shared tesselator.
     */
    private static final Tesselator INSTANCE = new Tesselator();

    private Tesselator() {}

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    /** Begins a mesh of {@code mode} primitives in {@code format}. */
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        // Each begin wraps the builder the game's tesselator returns for this mode and format.
        return new BufferBuilder(com.mojang.blaze3d.vertex.Tesselator.getInstance().begin(mode, format));
    }
}
