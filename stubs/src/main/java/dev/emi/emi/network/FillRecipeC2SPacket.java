// Stand-in for EMI's FillRecipeC2SPacket: a client asking the server to move items between slots for a recipe.
package dev.emi.emi.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public class FillRecipeC2SPacket implements EmiPacket {
    public final int[] slots;

    public FillRecipeC2SPacket(int[] slots) {
        this.slots = slots;
    }

    public FillRecipeC2SPacket(FriendlyByteBuf buf) {
        this.slots = new int[buf.readInt()];
        for (int i = 0; i < slots.length; i++) slots[i] = buf.readInt();
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeInt(slots.length);
        for (int s : slots) buf.writeInt(s);
    }

    /** The stand-in moves no items on the server. */
    @Override
    public void apply(Player player) {
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return EmiNetwork.FILL_RECIPE;
    }
}
