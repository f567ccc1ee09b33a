// Stand-in for Minecraft's WeatherCommand: `weather clear|rain|thunder` on the source's level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class WeatherCommand {
    /** How long the weather set without a duration lasts, in ticks (the real game picks 5 to 15 minutes). */
    private static final int DEFAULT_DURATION = 6000;

    private WeatherCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // No duration argument is built in this stub; the game takes an optional duration after
        // each weather word.
        dispatcher.register(Commands.literal("weather")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("clear").executes(c -> setClear(c.getSource())))
                .then(Commands.literal("rain").executes(c -> setRain(c.getSource())))
                .then(Commands.literal("thunder").executes(c -> setThunder(c.getSource()))));
    }

    private static int setClear(CommandSourceStack source) {
        // Sets the weather of the source's level here, where the game sets the overworld's.
        source.getLevel().setWeatherParameters(DEFAULT_DURATION, 0, false, false);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.weather.set.clear",
                "Set the weather to clear"), true);
        return DEFAULT_DURATION;
    }

    private static int setRain(CommandSourceStack source) {
        source.getLevel().setWeatherParameters(0, DEFAULT_DURATION, true, false);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.weather.set.rain",
                "Set the weather to rain"), true);
        return DEFAULT_DURATION;
    }

    private static int setThunder(CommandSourceStack source) {
        source.getLevel().setWeatherParameters(0, DEFAULT_DURATION, true, true);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.weather.set.thunder",
                "Set the weather to rain & thunder"), true);
        return DEFAULT_DURATION;
    }
}
