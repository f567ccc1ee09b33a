// Stand-in for Minecraft's StructureManager: the structures generated in a level. The stand-in world generates none,
// so every lookup finds nothing.
package net.minecraft.world.level;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> which) {
        return StructureStart.INVALID_START;
    }
}
