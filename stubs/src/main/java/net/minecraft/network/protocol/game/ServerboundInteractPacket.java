// Stand-in for Minecraft's ServerboundInteractPacket: a player using or attacking an entity by its id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundInteractPacket(int entityId, boolean attack, boolean usingSecondaryAction)
        implements Packet<Object> {
}
