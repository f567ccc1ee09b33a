// Part of the stand-in launcher (see Launcher): the command tree the server sends a player's client when it
// joins, as Minecraft's Commands.sendCommands builds it: the nodes the player may use, with the server's
// commands replaced by markers (the client sends what is typed to the server, which runs it).
package net.fabricmc.loader.impl.launch;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

/** Copies of the server's command tree for a client. */
final class ClientCommands {
    private ClientCommands() {}

    /** The part of the server's tree that {@code source} may use, as the client's dispatcher. */
    static CommandDispatcher<SharedSuggestionProvider> usableBy(CommandDispatcher<CommandSourceStack> server,
                                                              CommandSourceStack source) {
        CommandDispatcher<SharedSuggestionProvider> client = new CommandDispatcher<>();
        Map<CommandNode<CommandSourceStack>, CommandNode<SharedSuggestionProvider>> copies = new HashMap<>();
        copies.put(server.getRoot(), client.getRoot());
        copyUsable(server.getRoot(), client.getRoot(), source, copies);
        return client;
    }

    private static void copyUsable(CommandNode<CommandSourceStack> from, CommandNode<SharedSuggestionProvider> to,
                                   CommandSourceStack source,
                                   Map<CommandNode<CommandSourceStack>, CommandNode<SharedSuggestionProvider>> copies) {
        for (CommandNode<CommandSourceStack> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            ArgumentBuilder<SharedSuggestionProvider, ?> builder;
            if (child instanceof LiteralCommandNode<CommandSourceStack> literal) {
                builder = LiteralArgumentBuilder.literal(literal.getLiteral());
            } else if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument) {
                // Unlike Minecraft's sendCommands, which gives the copy a custom suggestion
                // provider when the node has one, the copied argument here keeps none, so the
                // client suggests only what its type offers.
                builder = RequiredArgumentBuilder.argument(argument.getName(), argument.getType());
            } else {
                continue;
            }
            if (child.getCommand() != null) builder.executes(context -> 0);
            if (child.getRedirect() != null) builder.redirect(copies.get(child.getRedirect()));
            CommandNode<SharedSuggestionProvider> copy = builder.build();
            copies.put(child, copy);
            to.addChild(copy);
            if (!child.getChildren().isEmpty()) copyUsable(child, copy, source, copies);
        }
    }
}
