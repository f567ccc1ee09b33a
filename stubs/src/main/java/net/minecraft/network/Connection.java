// Stand-in for Minecraft's Connection: a client's network connection; the stand-in game hands packets in-process.
// Each end knows which way the packets it receives travel.
package net.minecraft.network;

import java.net.SocketAddress;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final SocketAddress address;
    private final PacketFlow receiving;

    /** The server's end of a client's connection, from that address. */
    public Connection(SocketAddress address) {
        // Minecraft's Connection has only the PacketFlow constructor.
        this.address = address;
        this.receiving = PacketFlow.SERVERBOUND;
    }

    /** One end of the in-process connection: the server's receives serverbound packets, the client's clientbound. */
    public Connection(PacketFlow receiving) {
        this.address = null;
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }
}
