// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with which permission level.
package net.minecraft.commands;

import net.minecraft.world.phys.Vec3;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;

    public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    @Override
    public java.util.Collection<String> getOnlinePlayerNames() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            names.add(player.getGameProfile().getName());
        }
        return names;
    }

    @Override
    public java.util.Collection<String> getAllTeams() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (net.minecraft.world.scores.PlayerTeam team : server.getScoreboard().getPlayerTeams()) {
            names.add(team.getName());
        }
        return names;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    /** Where the command runs: at its entity, or (for the console) at the level's spawn. */
    public Vec3 getPosition() {
        if (position != null) return position;
        // With no position set, this reads the entity's position at each call, whereas Minecraft's
        // stack keeps the position fixed when the stack was created.
        return entity != null ? entity.position() : Vec3.atLowerCornerOf(level.getLevelData().getSpawnPos());
    }

    /** The player running the command, or null for the console and other non-players. */
    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * The broadcastToAdmins flag is ignored in this stub, whereas in Minecraft a true flag also
     * passes the message on to the server's operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }

    /** The same source acting with another operator level. */
    public CommandSourceStack withPermission(int permissionLevel) {
        if (permissionLevel == this.permissionLevel) return this;
        CommandSourceStack out = new CommandSourceStack(source, level, permissionLevel, textName, displayName, server, entity);
        out.position = this.position;
        out.rotation = this.rotation;
        return out;
    }

    /** Where the command runs, when set apart from its entity. */
    @Nullable
    private Vec3 position;
    @Nullable
    private net.minecraft.world.phys.Vec2 rotation;

    private CommandSourceStack copy(CommandSource source, ServerLevel level) {
        CommandSourceStack out = new CommandSourceStack(source, level, permissionLevel, textName, displayName, server, entity);
        out.position = this.position;
        out.rotation = this.rotation;
        return out;
    }

    /** The same source running at another place. */
    public CommandSourceStack withPosition(Vec3 position) {
        // This always makes a new stack, whereas Minecraft returns this one when the position is
        // unchanged.
        CommandSourceStack out = copy(source, level);
        out.position = position;
        return out;
    }

    /** The same source facing another way. */
    public CommandSourceStack withRotation(net.minecraft.world.phys.Vec2 rotation) {
        CommandSourceStack out = copy(source, level);
        out.rotation = rotation;
        return out;
    }

    /** The same source in another level. */
    public CommandSourceStack withLevel(ServerLevel level) {
        // The position stays unchanged here, unlike Minecraft, which rescales x and z by the two
        // dimensions' coordinate scale when the level differs.
        return level == this.level ? this : copy(source, level);
    }

    /** The same source, whose messages go nowhere. */
    public CommandSourceStack withSuppressedOutput() {
        return copy(new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
            }

            @Override
            public boolean acceptsSuccess() {
                return false;
            }

            @Override
            public boolean acceptsFailure() {
                return false;
            }
        }, level);
    }

    /** The same source acting as (and named after) another entity. */
    public CommandSourceStack withEntity(Entity entity) {
        // The new stack drops any position and rotation set on this one, unlike Minecraft, which
        // keeps them when switching entity.
        return entity == this.entity ? this : new CommandSourceStack(source, level, permissionLevel,
                entity.getName().getString(), entity.getDisplayName(), server, entity);
    }
}
