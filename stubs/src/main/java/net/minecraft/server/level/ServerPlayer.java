// Stand-in for Minecraft's ServerPlayer: a player on the server, with its game mode, operator level (from the
// server's operator list) and connection; messages sent to it go over that connection to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getLevelData().getSpawnPos(), level.getLevelData().getSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    /** Whether the player may change the block there; the stand-in world has no spawn protection or border. */
    public boolean mayInteract(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return true;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** The operator level the server's operator list gives this player's profile. */
    @Override
    protected int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    /** Set once the player left the server. */
    private boolean disconnected;

    public void disconnect() {
        this.disconnected = true;
    }

    public boolean hasDisconnected() {
        return this.disconnected;
    }

    @Override
    public boolean isSpectator() {
        return this.gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Switches the game mode; false when the player already is in it. */
    public boolean setGameMode(GameType gameMode) {
        return this.gameMode.changeGameModeForPlayer(gameMode);
    }

    public CommandSourceStack createCommandSourceStack() {
        String name = getGameProfile().getName();
        return new CommandSourceStack(this, serverLevel(), getPermissionLevel(), name, Component.literal(name), server,
                this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** A message in chat, or with {@code overlay} on the action bar. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public boolean acceptsSuccess() {
        // Always true here; the game follows the sendCommandFeedback rule.
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    // == Statistics, idle time, tab name and teleports ========================

    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();
    /**
     * Set once at creation and never reset here; the game resets it whenever the player acts.
     */
    private long lastActionTime = net.minecraft.Util.getMillis();

    private ClientInformation clientInformation = ClientInformation.createDefault();

    /** The settings the client last reported. */
    public ClientInformation clientInformation() {
        return this.clientInformation;
    }

    /** Takes up the settings the client reports. */
    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
    }

    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return this.advancements;
    }

    public net.minecraft.stats.ServerStatsCounter getStats() {
        return this.stats;
    }

    /** Opens the menu on the server and tells the player's client to open its screen. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && connection != null && containerMenu != inventoryMenu) {
            try {
                connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(id.getAsInt(),
                        containerMenu.getType(), provider.getDisplayName()));
            } catch (UnsupportedOperationException e) {
                // A menu made without a kind has no screen to open.
            }
        }
        return id;
    }

    /** The player's part of a server tick, which its connection runs: one more tick of play time is counted. */
    public void doTick() {
        net.minecraft.stats.Stat<?> played = net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME);
        this.stats.setValue(played, this.stats.getValue(played) + 1);
    }

    /** When the player last did something (moved, clicked, typed), in milliseconds. */
    public long getLastActionTime() {
        return this.lastActionTime;
    }

    /** The name shown in the tab list; null for the plain display name. */
    public Component getTabListDisplayName() {
        return null;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, java.util.Set.of(), yRot, xRot);
    }
}
