// Stand-in for Minecraft's ClientboundAwardStatsPacket: the server sends a player's statistics.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.stats.Stat;

public record ClientboundAwardStatsPacket(Object2IntMap<Stat<?>> stats) implements Packet<Object> {
}
