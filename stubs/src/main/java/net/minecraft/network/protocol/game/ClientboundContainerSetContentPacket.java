// Stand-in for Minecraft's ClientboundContainerSetContentPacket: every slot of a container menu, and the carried stack.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * No getters for the state id or the carried stack here, unlike the game's packet, which exposes
 * both.
 */
public class ClientboundContainerSetContentPacket implements Packet<Object> {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carriedItem;

    public ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carried) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.items = new ArrayList<>();
        for (ItemStack stack : items) this.items.add(stack.copy());
        this.carriedItem = carried.copy();
    }

    public int getContainerId() {
        return this.containerId;
    }

    public List<ItemStack> getItems() {
        return this.items;
    }
}
