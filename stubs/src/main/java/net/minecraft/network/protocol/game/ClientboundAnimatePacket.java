// Stand-in for Minecraft's ClientboundAnimatePacket: an entity swings, wakes, or shows a critical hit.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundAnimatePacket implements Packet<Object> {
    public static final int CRITICAL_HIT = 4;
    public static final int MAGIC_CRITICAL_HIT = 5;

    private final int id;
    private final int action;

    public ClientboundAnimatePacket(int id, int action) {
        this.id = id;
        this.action = action;
    }

    public int getId() {
        return this.id;
    }

    public int getAction() {
        return this.action;
    }
}
