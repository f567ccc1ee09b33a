// Stand-in for Minecraft's References: the data-fixer type names the code upgrades (block states, block entities).
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
    public static final DSL.TypeReference BLOCK_ENTITY = reference("block_entity");
    public static final DSL.TypeReference BLOCK_STATE = reference("block_state");
    public static final DSL.TypeReference ITEM_STACK = reference("item_stack");

    private References() {
    }

    private static DSL.TypeReference reference(String name) {
        return () -> name;
    }
}
