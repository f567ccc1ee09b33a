// Stand-in for Minecraft's EntityTypeTest: casts an entity to a wanted type, or null when it is not one.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);
}
