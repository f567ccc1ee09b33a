// Stand-in for Minecraft's AbstractTexture: a texture with a (counter-made) GL id; nothing reaches GL.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    /** Makes this the bound texture. */
    public void bind() {
        com.mojang.blaze3d.platform.GlStateManager._bindTexture(getId());
    }

    /** Loads the texture's image; the stand-in textures have nothing to load. */
    public void load(ResourceManager manager) throws IOException {
    }

    @Override
    public void close() {
    }
}
