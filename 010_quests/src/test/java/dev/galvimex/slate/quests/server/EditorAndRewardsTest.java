package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    @Test
    void anEditedChapterIsWrittenPlayedAndPaid() throws Exception {
        Game.get();
        ServerPlayer dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        List<String> heard = new ArrayList<>();
        QuestsApi.REWARD.register((QuestsApi.RewardListener) (player, quest, nbt) -> heard.add(quest + " " + nbt));

        CompoundTag edit = new CompoundTag();
        edit.putString("id", "extra");
        edit.putByteArray("chapter", JsonWire.encode(BookJson.GSON, BookJson.GSON.fromJson(CHAPTER,
                dev.galvimex.slate.quests.model.Chapter.class)));
        act(1, "edit_chapter", edit);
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
}
