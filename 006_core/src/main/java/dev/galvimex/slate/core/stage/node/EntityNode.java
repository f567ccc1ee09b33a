package dev.galvimex.slate.core.stage.node;

import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageRenderContext;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A mob or other entity standing on the stage, made in the stage's level from its type and drawn by
 * its own renderer. With {@link #lookAtCursor} on, a living entity turns its head towards the
 * pointer's ray.
 */
public class EntityNode extends StageNode {
    @Nullable private final Entity entity;
    private boolean lookAtCursor = true;

    public EntityNode(StageLevel level, EntityType<?> type) {
        this.entity = type.create(level);
        float w = type.getWidth() / 2.0F;
        // The box is centred on the footprint: a type 0.6 wide gets x and z from -0.3 to 0.3.
        bounds(-w, 0, -w, w, type.getHeight(), w);
    }

    /** The entity, to dress it; null when its type cannot be made this way. */
    @Nullable
    public Entity entity() {
        return entity;
    }

    public EntityNode lookAtCursor(boolean look) {
        this.lookAtCursor = look;
        return this;
    }

    @Override
    public EntityNode pickable(boolean pickable) {
        super.pickable(pickable);
        return this;
    }

    @Override
    public EntityNode at(float x, float y, float z) {
        super.at(x, y, z);
        return this;
    }

    @Override
    public void update(StageRenderContext ctx) {
        // A null or non-living entity is left untouched.
        if (!(entity instanceof LivingEntity living)) return;
        float head = 0.0F;
        if (lookAtCursor && ctx.hasMouse) {
            // The pointer's ray, turned into the node's space: the head follows its sideways lean.
            org.joml.Vector3f dir = modelInverse.transformDirection(new org.joml.Vector3f(ctx.rayDir));
            // A ray straight along -z in node space gives 0. The turn is then held to plus or
            // minus 50 degrees.
            head = (float) Math.toDegrees(Math.atan2(-dir.x, -dir.z));
            head = Math.max(-50.0F, Math.min(50.0F, head));
        }
        // The head is set every frame, so with looking off or no pointer it returns to facing
        // straight ahead.
        living.setYHeadRot(head);
    }

    @Override
    protected void draw(StageRenderContext ctx) {
        if (entity == null) return;
        Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity)
                .render(entity, 0.0F, ctx.partial, ctx.pose, ctx.buffers, ctx.light);
    }
}
