/*
 * Lets other code set up a class_4184 directly: after casting the instance to CameraAccessor,
 * callers write four private fields and call two private methods through it.
 */
package dev.galvimex.slate.core.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the camera's state setters so it can be set up directly. */
@Mixin(class_4184.class)
public interface CameraAccessor {
    @Accessor("field_18709") void slate$setInitialized(boolean v);
    @Accessor("field_18710") void slate$setLevel(class_1922 v);
    @Accessor("field_18711") void slate$setEntity(class_1297 v);
    @Accessor("field_47549") void slate$setPartialTickTime(float v);
    /**
     * Runs the target's own method_19325 rather than writing the fields, so any work done inside
     * that method happens as well.
     */
    @Invoker("method_19325") void slate$setRotation(float yaw, float pitch);
    @Invoker("method_19322") void slate$setPosition(class_243 v);
}
