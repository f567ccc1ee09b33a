// Stand-in for Minecraft's PingDebugMonitor: the debug screen's ping sampler; each pong gives one round-trip time.
package net.minecraft.client.multiplayer;

import net.minecraft.Util;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;

public class PingDebugMonitor {
    private long lastRoundTrip = -1;

    public void onPongReceived(ClientboundPongResponsePacket packet) {
        // Keeps only the last round trip; the game logs every sample.
        this.lastRoundTrip = Util.getMillis() - packet.time();
    }
}
