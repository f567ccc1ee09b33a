// Stand-in for EMI's EmiCommands: the /emi command tree.
package dev.emi.emi.registry;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public class EmiCommands {
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // No subcommands, unlike EMI's.
        dispatcher.register(Commands.literal("emi").requires(s -> s.hasPermission(2)));
    }
}
