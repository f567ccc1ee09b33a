package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The conversion commands: an FTB Quests book read from a folder, and the advancement trees listed. */
class FtbAndAdvancementCommandsTest {

    @Test
    void importFtbConvertsAFolderIntoTheImportedBook() throws Exception {
        Game.get();
        Path quests = Game.dir.resolve("ftbsample/quests");
        Files.createDirectories(quests.resolve("chapters"));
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
        List<String> out = new ArrayList<>(Game.in("/slatequests import ftb ftbsample"));
        for (int i = 0; i < 50 && out.stream().noneMatch(l -> l.contains("Converted")); i++) {
            Thread.sleep(100);
            out.addAll(Game.in("tick"));
        }
        assertTrue(out.stream().anyMatch(l -> l.contains("Converted 1 chapters with 1 quests")), out::toString);
        Path made = Game.dir.resolve("config/slate/quests-imported/chapters/start.json");
        assertTrue(Files.readString(made).contains("minecraft:dirt"));
    }

    @Test
    void convertTurnsAnAdvancementTreeIntoAChapterAndUndoTakesItBack() {
        Game.get();
        assertTrue(Game.in("/slatequests convert list").toString().contains("minecraft:story/root"));
        List<String> out = Game.in("/slatequests convert advancements minecraft:story/root id=story_quests");
        assertTrue(QuestsServer.book().chapter("story_quests") != null, out::toString);
        assertTrue(QuestsServer.book().chapter("story_quests").quests.size() == 3, out::toString);
        Game.in("/slatequests convert undo");
        assertTrue(QuestsServer.book().chapter("story_quests") == null);
    }
}
