package dev.galvimex.slate.bridge;

import dev.galvimex.slate.bridge.selftest.FakeDiscord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * The stand-in game with the bridge pointed at a fake Discord on this machine ({@code -Dslate.bridge.fakeDiscord}),
 * started once in the test class's JVM. The game applies no mixin: tests call what the bridge's mixins call.
 */
final class Game {
    private static Launcher game;

    private Game() {}

    /**
     * Synchronized, so one JVM launches at most one game.
     */
    static synchronized Launcher get() {
        if (game == null) {
            // Set before the launch, so the game sees it from the start.
            System.setProperty("slate.bridge.fakeDiscord", "true");
            try {
                // A fresh temporary world each JVM.
                game = Launcher.launch("--world", Files.createTempDirectory("slate-bridge-test").resolve("world").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return game;
    }

    static List<String> in(String line) {
        return get().input(line);
    }

    static FakeDiscord fake() {
        get();
        return Bridge.fake();
    }

    /**
     * Ticks the game (20 a second, as it runs) until {@code done} holds for what it printed so far, or the seconds
     * pass; returns what it printed.
     */
    static List<String> tickUntil(double seconds, Predicate<List<String>> done) {
        List<String> printed = new ArrayList<>();
        // A timeout doesn't fail here; callers assert on what was printed.
        long until = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.test(printed) && System.currentTimeMillis() < until) {
            printed.addAll(in("tick"));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last tick always runs, so a test whose check already holds still gets a tick.
        printed.addAll(in("tick"));
        return printed;
    }
}
