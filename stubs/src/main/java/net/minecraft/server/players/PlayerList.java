// Stand-in for Minecraft's PlayerList: the players on the server and the operator list with their permission levels.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    /** Operator permission level per profile id. */
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Adds a player that joined to the list and its level, and sends its client the commands it may use; the
     * connection is made by the caller before.
     */
    public void placeNewPlayer(ServerPlayer player) {
        player.serverLevel().addFreshEntity(player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        sendCommands(player);
    }

    public void remove(ServerPlayer player) {
        player.disconnect();
        player.discard();
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** How many players may be on at once; an integrated server's list holds eight. */
    private final int maxPlayers = 8;

    public int getMaxPlayers() {
        return maxPlayers;
    }

    /** The online player with that name, ignoring case, or null. */
    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    /** Makes the profile an operator at the server's operator level; an online player gets its new commands. */
    public void op(GameProfile profile) {
        ops.put(profile.getId(), server.getOperatorUserPermissionLevel());
        opNames.put(profile.getId(), profile.getName());
        ServerPlayer player = getPlayer(profile.getId());
        if (player != null) sendCommands(player);
    }

    private void sendCommands(ServerPlayer player) {
        if (player.connection != null) server.getCommands().sendCommands(player);
    }

    /** The operator level of the profile; 0 for players who are not operators. */
    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    // == Operator names, whitelist, bans and broadcast ========================

    /** Operator names per profile id, as they were when made operators. */
    private final Map<UUID, String> opNames = new ConcurrentHashMap<>();
    /**
     * Nothing here adds to it, so getWhiteListNames always gives none; Minecraft loads its
     * whitelist from whitelist.json.
     */
    private final java.util.Set<String> whiteList = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Held in memory only; Minecraft reads and saves it as banned-players.json.
     */
    private final UserBanList bans = new UserBanList();

    public String[] getOpNames() {
        return opNames.values().toArray(new String[0]);
    }

    public String[] getWhiteListNames() {
        return whiteList.toArray(new String[0]);
    }

    public UserBanList getBans() {
        return bans;
    }

    /** Sends the packet to every player on the server. */
    /** A system message to the server console and every player (in the action bar with {@code overlay}). */
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        this.server.sendSystemMessage(message);
        for (ServerPlayer player : this.getPlayers()) player.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player.connection != null) player.connection.send(packet);
        }
    }
}
