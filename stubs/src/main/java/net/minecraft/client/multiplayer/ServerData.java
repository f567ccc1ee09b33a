// Stand-in for Minecraft's ServerData: a server entry, its name and address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this(name, ip, Type.OTHER);
    }

    /** Where the entry comes from. */
    public enum Type { LAN, REALM, OTHER }

    /** How the last ping went. */
    public enum State { INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL }

    private final Type type;
    private State state = State.INITIAL;
    /** The ping's answers: the protocol, the round trip in ms, the version's name, the message and the player counts. */
    public int protocol = net.minecraft.SharedConstants.getCurrentVersion().getProtocolVersion();
    public long ping;
    public net.minecraft.network.chat.Component version = net.minecraft.network.chat.Component.literal("1.21");
    public net.minecraft.network.chat.Component motd = net.minecraft.network.chat.Component.empty();
    public net.minecraft.network.chat.Component status = net.minecraft.network.chat.Component.empty();
    @org.jetbrains.annotations.Nullable
    public net.minecraft.network.protocol.status.ServerStatus.Players players;
    public java.util.List<net.minecraft.network.chat.Component> playerList = java.util.List.of();

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
