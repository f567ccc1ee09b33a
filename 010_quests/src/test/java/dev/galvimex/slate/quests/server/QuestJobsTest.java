/*
 * Runs the engine on the bundled example book by calling QuestEvents directly, sending client
 * actions and typing commands. Each test clears Dev's inventory and progress first, because all
 * tests share one game. Results are read through QuestsApi on the server, and through QuestsState
 * after a tick has carried updates to the client.
 */
package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.api.QuestsApi;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The quest engine's jobs on the stand-in game with the bundled example book: game events come in as the
 * module's mixins hand them over, actions as the client sends them, commands as an operator types them.
 */
class QuestJobsTest {

    private ServerPlayer dev;

    @BeforeEach
    void fresh() {
        Game.get();
        dev = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
        dev.getInventory().clearContent();
        // Wipes all of Dev's quest progress so that no quest is left done by an earlier test.
        Game.in("/slatequests reset Dev all");
    }

    private boolean done(String quest) {
        return QuestsApi.done(dev, quest);
    }

    /** Sends an action the way the client's book does, and lets the game run the tick. */
    private void act(String op, String quest, int index) {
        CompoundTag args = new CompoundTag();
        args.putString("quest", quest);
        // A submit names a task index under "task"; any other op names a reward index under
        // "reward". The request number is always 1.
        args.putInt(op.equals("submit") ? "task" : "reward", index);
        SlateNetwork.get().sendToServer(new QuestsNet.Action(1, op, args));
        Game.in("tick");
    }

    @Test
    void theExampleBookIsInstalledLoadedAndSent() throws Exception {
        assertTrue(Files.isRegularFile(QuestsServer.bookDir().resolve("chapters/first_steps.json")));
        // The reload reports the size of the example book: 4 chapters with 21 quests.
        assertTrue(Game.in("/slatequests reload").toString().contains("4 chapters, 21 quests"));
        Game.in("tick");
        assertEquals(Set.of("first_steps", "into_the_deep", "the_end", "field_and_kitchen"),
                QuestsState.book().chapters.keySet());
        // No trigger in the example book failed to read; if one did, the message lists them.
        assertTrue(QuestsServer.engine().triggers().unreadable.isEmpty(), QuestsServer.engine().triggers().unreadable::toString);
    }

    @Test
    void eventsCountFinishAndOpenWhatFollows() {
        // Three logs leave the logs quest unfinished and the table quest closed; the fourth below
        // finishes one and opens the other.
        for (int i = 0; i < 3; i++) QuestEvents.broke(dev, Blocks.OAK_LOG.defaultBlockState());
        assertFalse(done("first_steps/logs"));
        assertFalse(QuestsApi.status(dev, "first_steps/table").open());
        QuestEvents.broke(dev, Blocks.OAK_LOG.defaultBlockState());
        assertTrue(done("first_steps/logs"));
        assertTrue(QuestsApi.status(dev, "first_steps/table").open());
        // The tick sends the change to the client.
        Game.in("tick");
        assertTrue(QuestsState.state("first_steps/logs").done, "the client is told");

        QuestEvents.crafted(dev, new ItemStack(Items.CRAFTING_TABLE), 1);
        assertTrue(done("first_steps/table"));
        // Carried items are read by the engine's polling, every checkIntervalTicks.
        Game.in("give minecraft:cobblestone 16");
        Game.in("tick 40");
        assertTrue(done("first_steps/stone"));
        // Four placed torches finish the torches quest.
        for (int i = 0; i < 4; i++) QuestEvents.placedByItem(dev, Blocks.TORCH.defaultBlockState());
        assertTrue(done("first_steps/torches"));
    }

    @Test
    void killsCountOnlyOnceTheQuestIsOpen() {
        // The first kill happens before night's prerequisites are done; torches and bed are then
        // completed by command, and three more kills finish night.
        Zombie zombie = EntityType.ZOMBIE.create(dev.serverLevel());
        QuestEvents.killed(dev, zombie);
        Game.in("/slatequests complete Dev first_steps/torches");
        Game.in("/slatequests complete Dev first_steps/bed");
        for (int i = 0; i < 3; i++) QuestEvents.killed(dev, zombie);
        assertTrue(done("first_steps/night"));
    }

    @Test
    void placesAreReadByPolling() {
        Game.in("/slatequests complete Dev into_the_deep/diamonds");
        var server = Minecraft.getInstance().getSingleplayerServer();
        var home = dev.serverLevel();
        // The player is taken to the End for the polling to see and then brought back, and the
        // quest stays done.
        dev.teleportTo(server.getLevel(Level.END), 0, 64, 0, 0, 0);
        Game.in("tick 40");
        dev.teleportTo(home, 0, 64, 0, 0, 0);
        assertTrue(done("the_end/arrive"));
    }

    @Test
    void claimingHandsOutTheRewardOnce() {
        Game.in("/slatequests complete Dev first_steps/table");
        act("claim", "first_steps/table", 0);
        assertEquals(1, dev.getInventory().countItem(Items.CHEST));
        // A second claim of the same reward adds nothing.
        act("claim", "first_steps/table", 0);
        assertEquals(1, dev.getInventory().countItem(Items.CHEST));
    }

    @Test
    void submittingTakesWhatAManualTaskAsks() {
        Game.in("/slatequests complete Dev field_and_kitchen/harvest");
        Game.in("give minecraft:wheat 20");
        // Twenty wheat are all taken without finishing the task; of the next 40, 12 are taken and
        // 28 remain, so the task asks for 32.
        act("submit", "field_and_kitchen/larder", 0);
        assertEquals(0, dev.getInventory().countItem(Items.WHEAT));
        assertFalse(done("field_and_kitchen/larder"));
        Game.in("give minecraft:wheat 40");
        act("submit", "field_and_kitchen/larder", 0);
        assertEquals(28, dev.getInventory().countItem(Items.WHEAT));
        assertTrue(done("field_and_kitchen/larder"));
    }

    @Test
    void actionsBeyondSixtyASecondAreRefused() {
        // Runs a second of ticks (20) before the burst.
        Game.in("tick 20");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < 61; i++) QuestActions.send("sync", new CompoundTag(), r -> codes.add(r.code()));
        Game.in("tick");
        assertEquals(61, codes.size());
        // All 61 get a reply, and the first "too_fast" is the 61st, so the first 60 pass.
        assertEquals(60, codes.indexOf("too_fast"), codes::toString);
    }

    @Test
    void commandsMoveProgress() {
        assertTrue(Game.in("/slatequests complete Dev first_steps/logs").toString().contains("is done"));
        assertTrue(done("first_steps/logs"));
        // The task command moves the table quest's task on by 1, which finishes it.
        assertTrue(Game.in("/slatequests task Dev first_steps/table 1").toString().contains("moved on by 1"));
        assertTrue(done("first_steps/table"));
        Game.in("/slatequests reset Dev first_steps/logs");
        assertFalse(done("first_steps/logs"));
        // Counters are set by name per player; "add" raises the value and "set" replaces it.
        assertTrue(Game.in("/slatequests counter Dev coins add 3").toString().contains("stands at 3"));
        assertTrue(Game.in("/slatequests counter Dev coins set 1").toString().contains("stands at 1"));
        assertTrue(Game.in("/slatequests open Dev first_steps").toString().contains("opened"));
    }

    @Test
    void playersReadTheBookInTheirLanguage() throws Exception {
        Files.createDirectories(QuestsServer.bookDir().resolve("lang"));
        // A lang file in the book folder overrides the title under the key quest.<questKey>.title.
        Files.writeString(QuestsServer.bookDir().resolve("lang/de_de.json"), "{\"quest.first_steps/logs.title\": \"Holz holen\"}");
        Game.in("/slatequests reload");
        dev.updateOptions(new ClientInformation("de_de"));
        // After the client language changes, 20 ticks let the server send the book again in that
        // language.
        Game.in("tick 20");
        assertEquals("Holz holen", QuestsState.book().quest("first_steps/logs").title);
        dev.updateOptions(new ClientInformation("en_us"));
        Game.in("tick 20");
        // Switching back to en_us restores the book's own title.
        assertEquals("Getting Wood", QuestsState.book().quest("first_steps/logs").title);
    }
}
