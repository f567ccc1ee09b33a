package dev.galvimex.slate.core;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game under NeoForge: core's @Mod forwards keys and the world's drawing, and Slate's packets travel NeoForge's network. */
class NeoForgeStartTest {
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        // The game is launched once under NeoForge and both tests share it. stop() sends quit when
        // the class is done.
        game = LoaderStart.launch("neoforge");
    }

    @AfterAll
    static void stop() {
        // quit ends the launched game so it does not outlive the class.
        game.input("quit");
    }

    @Test
    void fKeysAndTheWorldsDrawingReachSlateEvents() throws Exception {
        LoaderStart.keysAndWorldFrames(game);
    }

    @Test
    void payloadsTravelBothWays() {
        LoaderStart.payloadsTravelBothWays(game);
    }
}
