// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection. It keeps the player
// list and the command tree the server sent, and hands typed commands to the server it was made with.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    private final RegistryAccess.Frozen registryAccess;
    private final Consumer<String> server;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();

    /** A connection to a server with {@code registryAccess}, handing each command the player sends to {@code server}. */
    public ClientPacketListener(RegistryAccess.Frozen registryAccess, Consumer<String> server) {
        this.registryAccess = registryAccess;
        this.server = server;
    }

    /** NeoForge's extension: whether the server takes payloads of the type (over the in-process link). */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return net.fabricmc.fabric.impl.networking.PlayLink.TO_SERVER.receives(type.id());
    }

    /** The client's end of its connection to the server. */
    private final net.minecraft.network.Connection connection =
            new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.CLIENTBOUND);

    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    private final ClientAdvancements advancements = new ClientAdvancements();

    /** The advancements and progress the server has told this client of. */
    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    /** The features (experiments) the world has on; the stand-in's worlds have the vanilla set. */
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS;
    }

    private Consumer<net.minecraft.network.protocol.Packet<?>> packets = packet -> { };
    private Consumer<String> chat = message -> { };

    /** Where the packets and chat lines this client sends go (the server's side of the link). */
    public void sendTo(Consumer<net.minecraft.network.protocol.Packet<?>> packets, Consumer<String> chat) {
        this.packets = packets;
        this.chat = chat;
    }

    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        packets.accept(packet);
    }

    /** Says the line in chat. */
    public void sendChat(String message) {
        chat.accept(message);
    }

    /** Sends a command (without its slash) to the server. */
    public void sendCommand(String command) {
        server.accept(command);
    }

    public CommandDispatcher<SharedSuggestionProvider> getCommands() {
        return commands;
    }

    /** The server sent its command tree. */
    public void setCommands(CommandDispatcher<SharedSuggestionProvider> commands) {
        this.commands = commands;
    }

    /** Everyone on the server's player list. */
    public java.util.Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    /** The players the list shows; the stand-in server lists everyone. */
    public java.util.Collection<PlayerInfo> getListedOnlinePlayers() {
        return playerInfoMap.values();
    }

    private final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> levels = new java.util.LinkedHashSet<>();

    /** The levels the client has been in on this server: each level the client is put in adds its key. */
    public java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> levels() {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level != null) levels.add(level.dimension());
        return levels;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    /** The listed player with this name, or null. */
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.getProfile().getName().equals(name)) return info;
        }
        return null;
    }

    /** A player joined the server's player list. */
    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.getProfile().getId(), info);
    }
}
