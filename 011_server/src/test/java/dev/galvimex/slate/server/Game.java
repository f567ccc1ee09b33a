package dev.galvimex.slate.server;

import dev.galvimex.slate.server.service.Later;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * The stand-in game, started once in the test class's JVM: the operator Dev with the Slate client, a floor of stone
 * around spawn (the stand-in world is empty) and random teleports kept near spawn by the world's server.json.
 */
final class Game {
    /**
     * Launched at most once and shared by every test class in this JVM, so a player, role, warp or
     * rule one test leaves behind is still there for the tests after it.
     */
    private static Launcher game;

    private Game() {}

    /**
     * Synchronized so that two tests calling at once cannot launch two games; every helper below
     * calls this first.
     */
    static synchronized Launcher get() {
        if (game == null) {
            try {
                Path dir = Files.createTempDirectory("slate-server-test");
                Files.createDirectories(dir.resolve("config/slate"));
                // The 0 to 16 block ring keeps every random teleport on the stone floor below,
                // which reaches 24 blocks from spawn.
                Files.writeString(dir.resolve("config/slate/server.json"),
                        "{\"randomMinDistance\": 0, \"randomMaxDistance\": 16}");
                game = Launcher.launch("--world", dir.resolve("world").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // A 49 by 49 floor at y 0 from -24 to 24, so a player sent to y 1 stands on stone;
            // flag 3 updates neighbours and sends the change to clients.
            for (int x = -24; x <= 24; x++) {
                for (int z = -24; z <= 24; z++) {
                    server().overworld().setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
            game.input("tick 20");
        }
        return game;
    }

    /** Runs one input line as Dev; what it printed, a line each. */
    static String in(String line) {
        get().input("as Dev");
        return String.join("\n", get().input(line));
    }

    /** Runs one input line as the named player, who joins first when not on yet. */
    static String as(String name, String line) {
        get().input("as " + name);
        return String.join("\n", get().input(line));
    }

    /** Lets the seconds pass on the service's clock, then runs a game tick; what the tick printed. */
    static String later(int seconds) {
        get();
        Later.by(seconds);
        return in("tick");
    }

    static MinecraftServer server() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    /**
     * Null when no player of that name is online, as after a kick.
     */
    static ServerPlayer player(String name) {
        get();
        return server().getPlayerList().getPlayerByName(name);
    }
}
