// Stand-in for Minecraft's ListPlayersCommand (/list): names the players online.
package net.minecraft.server.commands;

import java.util.List;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ListPlayersCommand {
    /** Tells the source how many players are on and who, each named by the extractor. */
    private static int format(CommandSourceStack source, Function<ServerPlayer, Component> nameExtractor) {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        StringBuilder names = new StringBuilder();
        for (ServerPlayer p : players) {
            if (names.length() > 0) names.append(", ");
            names.append(nameExtractor.apply(p).getString());
        }
        // The game's message also names the maximum player count.
        source.sendSuccess(() -> Component.literal("There are " + players.size() + " players online: " + names), false);
        return players.size();
    }
}
