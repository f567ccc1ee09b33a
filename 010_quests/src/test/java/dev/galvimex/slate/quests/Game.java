package dev.galvimex.slate.quests;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * The stand-in game, started once in the test's JVM (Surefire gives each test class its own). It applies no
 * injecting mixin, so tests call the handlers the mixins call.
 */
public final class Game {
    /**
     * One game per JVM, shared by every test in the class.
     */
    private static Launcher game;
    /**
     * Set on the first start and kept after that.
     */
    public static Path dir;

    private Game() {}

    /** Starts the game, with its world in a fresh folder, unless it runs already. */
    public static synchronized Launcher get() {
        return start(d -> { });
    }

    /** As {@link #get}, with {@code setup} putting files into the fresh game folder before the game starts. */
    public static synchronized Launcher start(Setup setup) {
        // Only the first call starts the game. A later setup is ignored, so a class needing files
        // must call start before anything calls get.
        if (game == null) {
            try {
                dir = Files.createTempDirectory("slate-quests-test");
                setup.in(dir);
                // The world sits inside the fresh folder, beside the files setup wrote.
                game = Launcher.launch("--world", dir.resolve("world").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return game;
    }

    public interface Setup {
        void in(Path dir) throws IOException;
    }

    /** Feeds one input line and returns what the game printed. */
    public static List<String> in(String line) {
        // Starts the game first if no test has yet.
        return get().input(line);
    }
}
