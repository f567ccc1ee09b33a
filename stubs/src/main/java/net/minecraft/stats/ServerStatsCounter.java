// Stand-in for Minecraft's ServerStatsCounter: a player's statistics on the server.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {

    /** Sends every counter to the player's client. */
    public void sendStats(net.minecraft.server.level.ServerPlayer player) {
        if (player.connection != null) {
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundAwardStatsPacket(
                    new it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap<>(stats)));
        }
    }
}
