package dev.galvimex.slate.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.bridge.selftest.FakeDiscord;
import dev.galvimex.slate.core.config.JsonConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;

/**
 * A server set up as an owner sets it up (a token and channels in config/slate/bridge.json), with
 * {@code Endpoints.fromProperties()} pointing the bridge at a Discord on this machine: the relay comes up with
 * the server, says so, shows in /slatebridge status, and goes with it.
 */
class LifecycleTest {
    @Test
    void relayStartsAndStopsWithTheServer() throws Exception {
        // A fake of its own, not the shared one; try-with-resources stops it.
        try (FakeDiscord fake = FakeDiscord.start()) {
            BridgeRuntime.Endpoints at = fake.endpoints();
            // Set before the launch, so the bridge's api, gateway and cdn point at the fake.
            System.setProperty("slate.bridge.api", at.api());
            System.setProperty("slate.bridge.gateway", at.gateway());
            System.setProperty("slate.bridge.cdn", at.cdn());
            Path dir = Files.createTempDirectory("slate-bridge-life");
            Files.createDirectories(dir.resolve("config/slate"));
            // The config is written as an owner would write it, from the fake's own settings.
            Files.writeString(dir.resolve("config/slate/bridge.json"), JsonConfig.GSON.toJson(fake.config()));
            Launcher game = Launcher.launch("--world", dir.resolve("world").toString());
            // Ticks every 50 ms for up to 20 seconds until ready. The status assert below fails if
            // the relay never got there.
            for (long until = System.currentTimeMillis() + 20_000; !Bridge.live().ready()
                    && System.currentTimeMillis() < until; Thread.sleep(50)) {
                game.input("tick");
            }
            assertTrue(String.join("\n", game.input("/slatebridge status")).contains("connected as Slate Bridge"));
            // Exactly one start event. After quit the runtime is gone, and exactly one stop event
            // was posted.
            assertEquals(1, events(fake, "Server started"));
            game.input("quit");
            assertNull(Bridge.live());
            assertEquals(1, events(fake, "Server stopped"));
        }
    }

    /**
     * Counts ok posts to the events channel whose JSON holds the words.
     */
    static int events(FakeDiscord fake, String words) {
        return fake.received(r -> r.ok() && r.path().equals("/channels/" + FakeDiscord.EVENTS + "/messages")
                && r.json().toString().contains(words)).size();
    }
}
