// Stand-in for Minecraft's LootTable: the stacks a roll of the table gives (here a fixed list, copied on each roll).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<ItemStack> gives;

    public LootTable(List<ItemStack> gives) {
        this.gives = List.copyOf(gives);
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : this.gives) out.add(stack.copy());
        return out;
    }
}
