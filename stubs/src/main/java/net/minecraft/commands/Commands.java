// Stand-in for Minecraft's Commands: the server's command dispatcher, with the vanilla commands registered in it,
// and running a typed command line through it.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.commands.WeatherCommand;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Creates the dispatcher with the vanilla commands the project sends. */
    public Commands() {
        // Only three commands are registered here, where the game registers every vanilla command.
        // Fabric's callback below always gets INTEGRATED here, where the game passes the server's
        // own selection.
        GameModeCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        WeatherCommand.register(dispatcher);
        // Fabric API fires its command registration event at the end of this constructor.
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.invoker()
                .register(dispatcher, new CommandBuildContext(), CommandSelection.INTEGRATED);
        // Forge and NeoForge post theirs on their game bus once the dispatcher is built.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.RegisterCommandsEvent(dispatcher, new CommandBuildContext()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.RegisterCommandsEvent(dispatcher, new CommandBuildContext()));
    }

    /** Which server the commands are built for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line, with or without its leading slash. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    /** Runs a parsed command; syntax errors and failures are told to the source, not thrown. */
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                // Brigadier's plain context text is sent here; the game builds a translated,
                // clickable context marker instead.
                source.sendFailure(Component.literal(e.getContext()));
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatableWithFallback("command.failed",
                    "An unexpected error occurred trying to execute that command"));
        }
    }

    /** Sends the player's client the part of the tree the player may use (the client's command tree). */
    public void sendCommands(ServerPlayer player) {
        RootCommandNode<SharedSuggestionProvider> root = new RootCommandNode<>();
        Map<CommandNode<CommandSourceStack>, CommandNode<SharedSuggestionProvider>> copies = new HashMap<>();
        copies.put(dispatcher.getRoot(), root);
        fillUsableCommands(dispatcher.getRoot(), root, player.createCommandSourceStack(), copies);
        player.connection.send(new ClientboundCommandsPacket(root));
    }

    /**
     * Copies the usable children of {@code node} under {@code copy}. The client's nodes only mark that a node
     * runs (the server runs it); suggestions that need the server are left out.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fillUsableCommands(CommandNode<CommandSourceStack> node, CommandNode<SharedSuggestionProvider> copy,
                                    CommandSourceStack source,
                                    Map<CommandNode<CommandSourceStack>, CommandNode<SharedSuggestionProvider>> copies) {
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            ArgumentBuilder builder = child.createBuilder();
            builder.requires(s -> true);
            if (builder.getCommand() != null) builder.executes(c -> 0);
            if (builder instanceof RequiredArgumentBuilder required) required.suggests(null);
            if (builder.getRedirect() != null) builder.redirect(copies.get(builder.getRedirect()));
            CommandNode<SharedSuggestionProvider> built = builder.build();
            copies.put(child, built);
            copy.addChild(built);
            fillUsableCommands(child, built, source, copies);
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }
}
