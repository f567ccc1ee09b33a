// Stand-in for Minecraft's GameModeCommand: `gamemode <mode>` for the player running it.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class GameModeCommand {
    private GameModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("gamemode")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Only the self form is built in this stub; the game also takes an optional target after
        // the mode.
        for (GameType type : GameType.values()) {
            command.then(Commands.literal(type.getName())
                    .executes(c -> setMode(c.getSource(), type)));
        }
        dispatcher.register(command);
    }

    /** Sets the source player's game mode; answers 1 when it changed, 0 when it already was that mode. */
    private static int setMode(CommandSourceStack source, GameType type) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!player.setGameMode(type)) return 0;
        source.sendSuccess(() -> Component.translatableWithFallback("commands.gamemode.success.self",
                "Set own game mode to %s", type.getLongDisplayName()), true);
        return 1;
    }
}
