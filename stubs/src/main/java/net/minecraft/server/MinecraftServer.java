// Stand-in for Minecraft's MinecraftServer: the integrated server with its levels (an overworld), players and
// operator list, and the command dispatcher; the launcher creates it and drives its ticks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    /** The level operators get, as the game's default op-permission-level. */
    private static final int OPERATOR_LEVEL = 4;

    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private int tickCount;

    /** A server with one level, the overworld, of the given dimension type. */
    public MinecraftServer(RegistryAccess.Frozen registryAccess, Holder<DimensionType> overworldType) {
        this.registryAccess = registryAccess;
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, overworldType));
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
    }

    public int getOperatorUserPermissionLevel() {
        return OPERATOR_LEVEL;
    }

    /** The operator level of the profile in the operator list; 0 for others. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    /** The console as a command source, at the owner level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), OPERATOR_LEVEL, "Server", Component.literal("Server"), this,
                null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }
}
