package dev.galvimex.slate.core.stage.anim;

import org.joml.Vector3f;

/**
 * Where a stage camera is: its eye, the point it looks at and its vertical field of view in
 * degrees.
 */
public final class CameraPose {
    /**
     * Defaults: eye 2 up and 8 back from the origin, looking at the origin, 50° field of view.
     */
    public final Vector3f position = new Vector3f(0, 2, 8);
    public final Vector3f target = new Vector3f();
    public float fov = 50.0F;

    public CameraPose copy() {
        // A deep copy: new vectors, so editing the copy leaves this pose alone.
        return new CameraPose().set(this);
    }

    public CameraPose set(CameraPose other) {
        position.set(other.position);
        target.set(other.target);
        fov = other.fov;
        return this;
    }
}
