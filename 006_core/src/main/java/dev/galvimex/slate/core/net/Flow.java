package dev.galvimex.slate.core.net;

/** Which direction a packet is registered to travel. */
public enum Flow {
    /**
     * Travels only to the server.
     */
    C2S,
    /**
     * Travels only to the client.
     */
    S2C,
    /** Travels both ways. */
    BOTH;

    /** Whether the packet travels to the server. */
    public boolean toServer() { return this != S2C; }
    /** Whether the packet travels to the client. */
    public boolean toClient() { return this != C2S; }
}
