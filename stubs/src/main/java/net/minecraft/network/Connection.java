// Stand-in for Minecraft's Connection: a client's network connection; the stand-in game hands packets in-process.
package net.minecraft.network;

import java.net.SocketAddress;

public class Connection {
    private final SocketAddress address;

    public Connection(SocketAddress address) {
        this.address = address;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }
}
