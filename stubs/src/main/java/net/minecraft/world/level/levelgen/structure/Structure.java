// Stand-in for Minecraft's Structure: a kind of generated structure (village, fortress ...). The stand-in world generates none.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
