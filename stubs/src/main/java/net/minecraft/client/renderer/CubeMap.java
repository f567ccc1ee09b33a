// Stand-in for Minecraft's CubeMap: the six panorama images under a base location; 3D drawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    private final ResourceLocation base;

    public CubeMap(ResourceLocation base) {
        this.base = base;
    }
}
