// Stand-in for Minecraft's InteractionResult: the outcome of using an item or block.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    /** Whether the use went through (and so used up the click). */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
