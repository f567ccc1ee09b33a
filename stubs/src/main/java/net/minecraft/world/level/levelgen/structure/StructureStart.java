// Stand-in for Minecraft's StructureStart: one generated structure in the world, or INVALID_START for none.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart();

    public boolean isValid() {
        return this != INVALID_START;
    }
}
