package dev.galvimex.slate.crafting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * The stand-in game, started once in the test class's JVM: Dev, with the client, in a team with Bob, so the
 * viewer has baked the game's recipes and the team pins are on.
 */
public final class Game {
    private static Launcher game;

    private Game() {}

    /**
     * The method is synchronized, so two callers cannot both launch. Every later call returns the
     * same launcher and does not rerun the setup lines.
     */
    public static synchronized Launcher get() {
        if (game == null) {
            try {
                game = Launcher.launch("--world", Files.createTempDirectory("slate-crafting").resolve("world").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Dev creates the team and invites Bob, Bob accepts, and then ten ticks let the team
            // state reach the client before any test reads it.
            for (String line : new String[] {"as Bob", "as Dev", "/team create Crafters", "/team invite Bob", "as Bob",
                    "/team accept", "as Dev", "tick 10"}) {
                game.input(line);
            }
        }
        return game;
    }

    /** Runs one input line as Dev; what it printed, a line each. */
    public static String in(String line) {
        get().input("as Dev");
        // The input is switched to Dev on every call, because an earlier line may have left Bob as
        // the current player. Each printed line becomes one line of the result.
        return String.join("\n", get().input(line));
    }
}
