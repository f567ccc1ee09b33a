package dev.galvimex.slate.shops;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The stand-in game, started once in the test class's JVM (Surefire gives each class its own): Dev, the operator
 * whose client has the shops, and Bob, a player who joins without them and reads the shops as chat.
 */
final class Game {
    private static Launcher game;
    static Path world;

    private Game() {}

    /** Starts the game with its world in a fresh folder; {@code before} may fill that folder first. */
    static synchronized Launcher get(Consumer<Path> before) {
        // The game starts only once per JVM, so only the first caller's before runs; later calls
        // ignore theirs.
        if (game == null) {
            try {
                world = Files.createTempDirectory("slate-shops-test").resolve("world");
                before.accept(world);
                game = Launcher.launch("--world", world.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Both players join. Switching to Dev last makes him the one the following lines run
            // as.
            game.input("as Bob");
            game.input("as Dev");
        }
        return game;
    }

    /** Runs the lines as Dev, one after another; what they printed, all together. */
    static List<String> in(String... lines) {
        List<String> printed = new ArrayList<>();
        // The empty setup only counts if this call is what starts the game.
        for (String line : lines) printed.addAll(get(w -> {}).input(line));
        return printed;
    }

    /** Runs the lines as Bob and goes back to Dev. */
    static List<String> bob(String... lines) {
        in("as Bob");
        try {
            return in(lines);
        } finally {
            // The finally switches back to Dev even when a line throws, so the next test starts as
            // Dev.
            in("as Dev");
        }
    }

    static ServerPlayer player(String name) {
        get(w -> {});
        // This is null when no player of that name is online.
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName(name);
    }

    /** Empties the player's inventory, so the next item given is the one held. */
    static void emptyHands(String name) {
        player(name).getInventory().clearContent();
    }

    /** How many of the item the player carries. */
    static int count(String name, Item item) {
        int n = 0;
        // This counts the main inventory list only, not armour or offhand.
        for (ItemStack stack : player(name).getInventory().items) if (stack.is(item)) n += stack.getCount();
        return n;
    }
}
