/*
 * Covers the conversion commands. FTB Quests books are written as SNBT files, imported into a
 * separate folder or installed as the live book together with a player's progress. Advancement
 * trees are listed, turned into a chapter and undone. Conversion runs off the server thread, so
 * await keeps ticking until a line with the expected word appears.
 */
package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.api.QuestsApi;
import dev.galvimex.slate.quests.server.ftb.Snbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The conversion commands: an FTB Quests book read from a folder, and the advancement trees listed. */
class FtbAndAdvancementCommandsTest {

    /** Writes a one-chapter FTB Quests book into {@code quests}. */
    private static void ftbBook(Path quests) throws IOException {
        Files.createDirectories(quests.resolve("chapters"));
        // The chapter's quest "01" has task "11", which asks for 8 dirt, and an xp reward.
        Files.writeString(quests.resolve("data.snbt"), "{\n\tversion: 13\n}\n");
        Files.writeString(quests.resolve("chapters/start.snbt"), """
                {
                	id: "0A"
                	filename: "start"
                	title: "Start"
                	quests: [
                		{
                			id: "01"
                			title: "Get Dirt"
                			x: 0.0d
                			y: 0.0d
                			tasks: [{ id: "11", type: "item", item: "minecraft:dirt", count: 8L }]
                			rewards: [{ id: "21", type: "xp", xp: 10 }]
                		}
                	]
                }
                """);
    }

    /** Puts the book where FTB Quests keeps it in the game folder, and Dev's progress in it into the world. */
    static void ftbBookAndProgress(Path game) throws IOException {
        ftbBook(game.resolve("config/ftbquests/quests"));
        // The offline-mode UUID for the name Dev, derived as the game derives it, and used as the
        // name of the progress file.
        UUID dev = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        Path progress = game.resolve("world/ftbquests/" + dev + ".snbt");
        Files.createDirectories(progress.getParent());
        // Marks quest "01" as completed and sets task "11" to 8, which meets its count of 8.
        Files.writeString(progress, "{\n\tcompleted: { \"01\": 1700000000000L }\n\ttask_progress: { \"11\": 8L }\n}\n");
    }

    /** Types the command and lets the game run until a line says {@code word} (the conversion runs off-thread). */
    private static List<String> await(String command, String word) throws InterruptedException {
        List<String> out = new ArrayList<>(Game.in(command));
        // Up to 50 rounds of 100 ms plus a tick, about five seconds. If the word never shows,
        // every line seen so far is returned so the assertion can print it.
        for (int i = 0; i < 50 && out.stream().noneMatch(l -> l.contains(word)); i++) {
            Thread.sleep(100);
            out.addAll(Game.in("tick"));
        }
        return out;
    }

    @Test
    void importFtbConvertsAFolderIntoTheImportedBook() throws Exception {
        Game.get();
        // The folder sits under the game directory, and the command names it by its relative path.
        ftbBook(Game.dir.resolve("ftbsample/quests"));
        List<String> out = await("/slatequests import ftb ftbsample", "Converted");
        assertTrue(out.stream().anyMatch(l -> l.contains("Converted 1 chapters with 1 quests")), out::toString);
        // The converted chapter is named after the FTB chapter's filename, "start", and lands in
        // the import folder rather than the live book.
        Path made = Game.dir.resolve("config/slate/quests-imported/chapters/start.json");
        assertTrue(Files.readString(made).contains("minecraft:dirt"));
    }

    @Test
    void aLongIdInAnFtbFileIsReadWithEveryDigit() {
        // The number has 19 digits, more than a double holds exactly, so it must come back as the
        // same string.
        assertEquals("1234567890123456789", Snbt.string(Snbt.map(Snbt.parse("{ id: 1234567890123456789L }")), "id", ""));
    }

    @Test
    void installingTheFtbBookCarriesItsProgressOver() throws Exception {
        Game.get();
        ServerPlayer dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        ftbBookAndProgress(Game.dir);
        List<String> out = await("/slatequests import ftb install", "progress");
        assertTrue(QuestsServer.book().chapter("start") != null, out::toString);
        // The quest id is read from the converted book instead of being taken as "01".
        String quest = "start/" + QuestsServer.book().chapter("start").quests.get(0).id;
        assertTrue(QuestsApi.done(dev, quest), out::toString);
    }

    @Test
    void convertTurnsAnAdvancementTreeIntoAChapterAndUndoTakesItBack() {
        Game.get();
        assertTrue(Game.in("/slatequests convert list").toString().contains("minecraft:story/root"));
        List<String> out = Game.in("/slatequests convert advancements minecraft:story/root id=story_quests");
        assertTrue(QuestsServer.book().chapter("story_quests") != null, out::toString);
        // Converting story/root is expected to give a chapter of three quests, under the id given
        // by id=.
        assertTrue(QuestsServer.book().chapter("story_quests").quests.size() == 3, out::toString);
        Game.in("/slatequests convert undo");
        // Undo takes the converted chapter out of the live book again.
        assertTrue(QuestsServer.book().chapter("story_quests") == null);
    }
}
