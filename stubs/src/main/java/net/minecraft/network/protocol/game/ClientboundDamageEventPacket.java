// Stand-in for Minecraft's ClientboundDamageEventPacket: an entity was hurt, by whom (cause) and through what
// (direct), as entity ids (0 for none); the damage type and position are not kept.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundDamageEventPacket(int entityId, int sourceCauseId, int sourceDirectId) implements Packet<Object> {
}
