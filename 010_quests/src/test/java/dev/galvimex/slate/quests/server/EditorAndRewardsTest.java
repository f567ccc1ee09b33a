package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.api.QuestsApi;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A chapter written from the book's editor, then played: a manual task, and rewards of the engine's kinds. */
class EditorAndRewardsTest {

    private static final String CHAPTER = """
            {"title": "Extra", "quests": [{"id": "gift", "title": "A Gift",
              "tasks": [{"type": "checkmark"}],
              "rewards": [{"type": "custom", "value": "badge"}, {"type": "xp", "xp": 5, "levels": true}]}]}
            """;

    private static void act(int request, String op, CompoundTag args) {
        SlateNetwork.get().sendToServer(new QuestsNet.Action(request, op, args));
        Game.in("tick");
    }

    /** Writes a chapter as the book's editor sends it. */
    private static void edit(String id, String chapter) {
        CompoundTag edit = new CompoundTag();
        edit.putString("id", id);
        edit.putByteArray("chapter", JsonWire.encode(BookJson.GSON, BookJson.GSON.fromJson(chapter,
                dev.galvimex.slate.quests.model.Chapter.class)));
        act(1, "edit_chapter", edit);
    }

    @Test
    void anEditedChapterIsWrittenPlayedAndPaid() throws Exception {
        Game.get();
        ServerPlayer dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        List<String> heard = new ArrayList<>();
        QuestsApi.REWARD.register((QuestsApi.RewardListener) (player, quest, nbt) -> heard.add(quest + " " + nbt));

        edit("extra", CHAPTER);
        assertTrue(Files.readString(QuestsServer.bookDir().resolve("chapters/extra.json")).contains("badge"));

        CompoundTag submit = new CompoundTag();
        submit.putString("quest", "extra/gift");
        submit.putInt("task", 0);
        act(2, "submit", submit);
        assertTrue(QuestsApi.done(dev, "extra/gift"));

        for (int reward = 0; reward < 2; reward++) {
            CompoundTag claim = new CompoundTag();
            claim.putString("quest", "extra/gift");
            claim.putInt("reward", reward);
            act(3 + reward, "claim", claim);
        }
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("extra/gift {") && heard.get(0).contains("badge"), heard::toString);
        assertEquals(5, dev.experienceLevel);
    }

    @Test
    void gazeAndLevelsAreReadByPollingAndARepeatableComesBackAfterItsRest() throws Exception {
        Game.get();
        ServerPlayer dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        edit("watch", """
                {"title": "Watch", "quests": [
                  {"id": "gaze", "tasks": [{"type": "observe", "block": "minecraft:gold_block", "seconds": 1}]},
                  {"id": "wise", "tasks": [{"type": "xp", "count": 3}]},
                  {"id": "again", "repeatable": true, "cooldownSeconds": 1, "tasks": [{"type": "checkmark"}]}]}
                """);
        Game.in("block 0 65 3 minecraft:gold_block");
        dev.teleportTo(dev.serverLevel(), 0.5, 64, 0.5, 0, 0);
        dev.giveExperienceLevels(3);
        Game.in("tick 40");
        dev.giveExperienceLevels(-3);
        assertTrue(QuestsApi.done(dev, "watch/gaze"), "a second of looking at the block");
        assertTrue(QuestsApi.done(dev, "watch/wise"));

        CompoundTag submit = new CompoundTag();
        submit.putString("quest", "watch/again");
        submit.putInt("task", 0);
        act(2, "submit", submit);
        Game.in("tick 20");
        assertTrue(QuestsApi.done(dev, "watch/again"), "still resting");
        Thread.sleep(1000);
        Game.in("tick 20");
        assertFalse(QuestsApi.done(dev, "watch/again"), "open again");
    }
}
