/*
 * Prepares an FTB Quests book and Dev's progress in it before the game starts, through
 * Game.start's setup callback. It then checks that the startup conversion replaced the example
 * book, that progress only carries over on the first tick, that the status command reports the
 * conversion as current, and that the progress command carries it over again after a reset.
 */
package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.api.QuestsApi;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** An FTB Quests book in place when the server starts: converted then, its progress carried over at the first tick. */
class FtbAtStartTest {

    @Test
    void theBookIsConvertedAtStartItsProgressCarriedOverAndTheStatusSaysSo() throws Exception {
        Game.start(FtbAndAdvancementCommandsTest::ftbBookAndProgress);
        ServerPlayer dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        // Only the converted chapter is present, so the example book was not installed.
        assertEquals(Set.of("start"), QuestsServer.book().chapters.keySet(), "the conversion, not the example book");
        String quest = "start/" + QuestsServer.book().chapter("start").quests.get(0).id;
        // Right after start, before any tick, the progress has not yet been carried over.
        assertFalse(QuestsApi.done(dev, quest));
        Game.in("tick");
        assertTrue(QuestsApi.done(dev, quest), "carried over at the first tick");
        String status = Game.in("/slatequests import ftb status").toString();
        assertTrue(status.contains("a conversion of it: 1 chapters, 1 quests") && status.contains("Up to date: yes"), status);
        Game.in("/slatequests reset Dev all");
        Game.in("/slatequests import ftb progress");
        // After a full reset, the progress command brings the completion back.
        assertTrue(QuestsApi.done(dev, quest), "carried over again by the command");
    }
}
