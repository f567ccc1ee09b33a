/*
 * Sends editor requests to the server as the book's client sends them: chapter edits, renames,
 * deletes and head edits. It then plays the results through submit, claim and emergency actions
 * and through polling ticks. Each step reads its effect in the player's progress, in the files
 * under the book folder, or in the client's copy of the book.
 */
package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.api.QuestsApi;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The book's editor writes chapters, renames, deletes and the head, then they are played: tasks, rewards, the kit. */
class EditorAndRewardsTest {

    /**
     * One quest with a single checkmark task and three rewards: a custom reward carrying "badge",
     * 5 xp counted as levels, and a command asking for level 3 that uses every placeholder.
     */
    private static final String CHAPTER = """
            {"title": "Extra", "quests": [{"id": "gift", "title": "A Gift",
              "tasks": [{"type": "checkmark"}],
              "rewards": [{"type": "custom", "value": "badge"}, {"type": "xp", "xp": 5, "levels": true},
                {"type": "command", "level": 3, "command": "/heard {player} {team} {team_id} {members} {online} {x} {y} {z} {quest}"}]}]}
            """;

    /**
     * Sends an action under a request number and runs one tick, so the server handles it before
     * the caller reads the result.
     */
    private static void act(int request, String op, CompoundTag args) {
        SlateNetwork.get().sendToServer(new QuestsNet.Action(request, op, args));
        Game.in("tick");
    }

    /** Writes a chapter as the book's editor sends it. */
    private static void edit(String id, String chapter) {
        CompoundTag edit = new CompoundTag();
        edit.putString("id", id);
        // The chapter is parsed into the model and encoded again with the book's own Gson, so the
        // bytes sent are the model's form and not the literal text.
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
        // Records the lines the command reward runs and at which level: the editor held its 3 to the editors' 2.
        List<String> ran = new ArrayList<>();
        Minecraft.getInstance().getSingleplayerServer().getCommands().getDispatcher().register(Commands.literal("heard")
                .then(Commands.argument("line", StringArgumentType.greedyString()).executes(c -> {
                    // Each recorded line holds whether the source has level 2, whether it has
                    // level 3, and then the expanded command text.
                    ran.add(c.getSource().hasPermission(2) + " " + c.getSource().hasPermission(3) + " " + StringArgumentType.getString(c, "line"));
                    return 1;
                })));

        edit("extra", CHAPTER);
        // An edit is written as chapters/<id>.json under the book folder.
        assertTrue(Files.readString(QuestsServer.bookDir().resolve("chapters/extra.json")).contains("badge"));

        CompoundTag submit = new CompoundTag();
        submit.putString("quest", "extra/gift");
        submit.putInt("task", 0);
        // Task 0 is the checkmark, so one submit finishes the quest.
        act(2, "submit", submit);
        assertTrue(QuestsApi.done(dev, "extra/gift"));

        // Claims rewards 0, 1 and 2 in turn, each under its own request number from 3 to 5.
        for (int reward = 0; reward < 3; reward++) {
            CompoundTag claim = new CompoundTag();
            claim.putString("quest", "extra/gift");
            claim.putInt("reward", reward);
            act(3 + reward, "claim", claim);
        }
        // Only the custom reward reaches REWARD listeners, with the quest key and the reward's
        // NBT.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("extra/gift {") && heard.get(0).contains("badge"), heard::toString);
        // With "levels": true the 5 is given as levels, which the assertion reads as experience
        // level 5.
        assertEquals(5, dev.experienceLevel);
        BlockPos at = dev.blockPosition();
        // Expected expansion: {player} and {team} are both Dev, {team_id} is Dev's UUID, {members}
        // and {online} are 1, and x y z is the block position. "true false" shows the command ran
        // with level 2 but not level 3.
        assertEquals(List.of("true false Dev Dev " + dev.getUUID() + " 1 1 " + at.getX() + " " + at.getY() + " " + at.getZ()
                + " extra/gift"), ran);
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
        // Yaw 0 faces positive Z, so from 0.5 64 0.5 the player looks along the row toward the
        // gold block at z 3.
        Game.in("block 0 65 3 minecraft:gold_block");
        dev.teleportTo(dev.serverLevel(), 0.5, 64, 0.5, 0, 0);
        dev.giveExperienceLevels(3);
        // Forty ticks give the polling time to see both the gaze and the held levels.
        Game.in("tick 40");
        dev.giveExperienceLevels(-3);
        // Taking the three levels back before this check shows a finished xp quest stays done.
        assertTrue(QuestsApi.done(dev, "watch/gaze"), "a second of looking at the block");
        assertTrue(QuestsApi.done(dev, "watch/wise"));

        CompoundTag submit = new CompoundTag();
        submit.putString("quest", "watch/again");
        submit.putInt("task", 0);
        act(2, "submit", submit);
        // Twenty ticks are not enough to end the one-second rest, so the repeatable is still done.
        Game.in("tick 20");
        assertTrue(QuestsApi.done(dev, "watch/again"), "still resting");
        // The rest is waited out with a real one-second sleep, and the ticks after it let the
        // engine open the quest again.
        Thread.sleep(1000);
        Game.in("tick 20");
        assertFalse(QuestsApi.done(dev, "watch/again"), "open again");
    }

    @Test
    void renamesTakeProgressAndLinksAlongAndADeletedChapterIsGone() throws Exception {
        Game.get();
        ServerPlayer dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        edit("moving", """
                {"title": "Moving", "quests": [{"id": "a", "tasks": [{"type": "checkmark"}]}]}
                """);
        edit("after", """
                {"title": "After", "quests": [{"id": "b", "deps": ["moving/a"], "tasks": [{"type": "checkmark"}]}]}
                """);
        // Progress is made on the quest's first name, before either rename.
        Game.in("/slatequests complete Dev moving/a");
        // As the book's editor sends them.
        QuestActions.renameQuest("moving/a", "first", null);
        QuestActions.renameChapter("moving", "moved", null);
        // One tick lets the server handle both rename requests.
        Game.in("tick");
        assertTrue(QuestsApi.done(dev, "moved/first"), "the progress follows both renames");
        // after's dep on "moving/a" is rewritten to the quest's new key.
        assertEquals(List.of("moved/first"), QuestsServer.book().chapter("after").quests.get(0).deps);
        Path chapters = QuestsServer.bookDir().resolve("chapters");
        assertTrue(Files.exists(chapters.resolve("moved.json")) && !Files.exists(chapters.resolve("moving.json")));
        QuestActions.deleteChapter("moved", null);
        Game.in("tick");
        assertFalse(Files.exists(chapters.resolve("moved.json")));
        // The client's copy of the book drops the deleted chapter too.
        assertNull(QuestsState.book().chapter("moved"), "the clients are told");
    }

    @Test
    void theEmergencyKitIsHandedOutOnceTheHeadHasOneThenWaitsItsCooldown() throws Exception {
        Game.get();
        ServerPlayer dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        // Sent before the head has any kit, so it gives nothing.
        act(1, "emergency", new CompoundTag());
        QuestActions.editHead(BookJson.GSON.fromJson("""
                {"title": "Quests", "emergency": [{"type": "item", "item": "minecraft:carrot", "count": 3}]}
                """, QuestBook.class), null);
        Game.in("tick");
        assertTrue(Files.readString(QuestsServer.bookDir().resolve("book.json")).contains("minecraft:carrot"));
        // Of these two requests, the first hands out the three carrots and the second falls inside
        // the cooldown.
        for (int i = 0; i < 2; i++) act(3 + i, "emergency", new CompoundTag());
        assertEquals(3, dev.getInventory().countItem(Items.CARROT), "none before the head had a kit, one after, then a wait");
    }
}
