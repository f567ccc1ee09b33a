package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.Game;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Progress is written to the world's folder: a player's when they leave, everyone's at the latest when the server stops. */
class SavingTest {

    @Test
    void progressIsSavedWhenAPlayerLeavesAndWhenTheServerStops() throws Exception {
        Game.get();
        Game.in("as Bob");
        Game.in("as Dev");
        var players = Minecraft.getInstance().getSingleplayerServer().getPlayerList();
        UUID dev = players.getPlayerByName("Dev").getUUID(), bob = players.getPlayerByName("Bob").getUUID();
        Game.in("/slatequests complete Bob first_steps/logs");
        Game.in("leave Bob");
        // Leaving drops Bob from the store, so at quit only Dev's progress is still held.
        assertNull(QuestsServer.engine().store().peek(bob), "Bob's progress is let go");
        Game.in("/slatequests complete Dev first_steps/logs");
        // Stopping the server writes Dev's file.
        Game.in("quit");
        // Bob's file is written only as he leaves: the stop saves what is held then.
        for (UUID id : new UUID[] {dev, bob}) {
            assertTrue(Files.readString(Game.dir.resolve("world/slate/quests/progress/" + id + ".json")).contains("first_steps/logs"));
        }
    }
}
