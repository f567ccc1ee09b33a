// Stand-in for Minecraft's EntityRenderDispatcher: finds the renderer of an entity. Every entity gets the
// same plain renderer, which draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> plain = new EntityRenderer<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) (EntityRenderer<?>) plain;
    }

    /** The entity under the crosshair this frame, which renderers show a name tag for. */
    @org.jetbrains.annotations.Nullable
    public Entity crosshairPickEntity;
}
