// Stand-in for NeoForge's IPayloadContext: where a received payload came from and which way it travelled.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server, the player who sent it; on the client, the client's player. */
    Player player();

    PacketFlow flow();
}
