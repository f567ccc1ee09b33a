package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.Game;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Progress is written to the world's folder, at the latest when the server stops. */
class SavingTest {

    @Test
    void progressIsSavedWhenTheServerStops() throws Exception {
        Game.get();
        String dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev").getUUID().toString();
        Game.in("/slatequests complete Dev first_steps/logs");
        Game.in("quit");
        Path saved = Game.dir.resolve("world/slate/quests/progress/" + dev + ".json");
        assertTrue(Files.readString(saved).contains("first_steps/logs"));
    }
}
