// Stand-in for Minecraft's GameMasterBlock: a block only operators in creative may place or break (structure
// and jigsaw blocks, command blocks).
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
