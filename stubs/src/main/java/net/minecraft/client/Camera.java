// Stand-in for Minecraft's Camera: where the world is seen from. It only keeps its values; nothing is rendered.
package net.minecraft.client;

import org.joml.Vector3f;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private float partialTickTime;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    public Vec3 getPosition() {
        return position;
    }

    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);

    /** Places the camera at the entity's eyes, looking where it looks (first person). */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        // Detached and reversed views are ignored here; the game pulls the camera back from the
        // eyes and turns it for those.
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.partialTickTime = partialTick;
        this.setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        this.setPosition(entity.getEyePosition(partialTick));
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The unit vector the camera looks along. */
    public Vector3f getLookVector() {
        updateVectors();
        return forwards;
    }

    public Vector3f getUpVector() {
        updateVectors();
        return up;
    }

    public Vector3f getLeftVector() {
        updateVectors();
        return left;
    }

    private void updateVectors() {
        // As the game: the rotation (yaw about -y, then pitch about x) applied to -z, +y and -x, so yaw 0 looks
        // south (+z) with east (+x) on the left.
        org.joml.Quaternionf rotation = new org.joml.Quaternionf().rotationYXZ(
                (float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }
}
