/*
 * Runs one game through team commands and quest events to check that team members pool progress
 * while in a team, hear each other's completions, stop pooling when the teamProgress setting is
 * off, and keep what was done after leaving or disbanding. Each typed line goes through Game, and
 * "as" switches the acting player, so the order of the "as" lines decides who runs each command.
 * Quest state is read through QuestsApi.done for a given player.
 */
package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.api.QuestsApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Slate Teams present: a team's members share its team-synced quests and hear of each one done, unless sharing is
 * switched off, and keep them when they leave.
 */
class TeamLinkTest {

    @Test
    void teammatesShareProgressWhileInTheTeamAndKeepItWhenTheyLeave() throws Exception {
        Game.get();
        Game.in("/team create Reds");
        Game.in("as Bob");
        Game.in("as Cid");
        Game.in("as Dev");
        Game.in("/team invite Bob");
        var players = Minecraft.getInstance().getSingleplayerServer().getPlayerList();
        ServerPlayer dev = players.getPlayerByName("Dev"), bob = players.getPlayerByName("Bob");
        // Bob breaks four oak logs before accepting the invite, so the logs quest is his own; once
        // he joins, Dev must see it done through the team.
        for (int i = 0; i < 4; i++) QuestEvents.broke(bob, Blocks.OAK_LOG.defaultBlockState());
        Game.in("as Bob");
        Game.in("/team accept Reds");
        Game.in("as Dev");
        assertTrue(QuestsApi.done(dev, "first_steps/logs"), "Bob's own progress went into the team he joined");
        // Dev crafts the table and Bob gets it done, showing that sharing works in both
        // directions.
        QuestEvents.crafted(dev, new ItemStack(Items.CRAFTING_TABLE), 1);
        assertTrue(QuestsApi.done(bob, "first_steps/table"));
        // Cid was never invited, so nothing the team did may reach him.
        assertFalse(QuestsApi.done(players.getPlayerByName("Cid"), "first_steps/logs"));
        List<String> out = Game.in("/slatequests complete Dev first_steps/meal");
        // Two lines are expected: the completion shown to Dev and the same message delivered to
        // Bob as a teammate.
        assertTrue(out.containsAll(List.of("[system] Dev completed the quest [Something to Eat]",
                "[system @Bob] Dev completed the quest [Something to Eat]")), out::toString);

        // Sharing switched off in the settings file and read again: each plays alone, until it is switched on.
        Path settings = QuestsServerConfig.file().file();
        // The settings file is written directly and then reloaded; the later "{}" is an empty
        // object, so the teamProgress override is gone after the next reload.
        Files.writeString(settings, "{\"teamProgress\": false}");
        Game.in("/slatequests reload");
        assertFalse(QuestsApi.done(dev, "first_steps/logs"), "the team's progress is not Dev's own");
        Files.writeString(settings, "{}");
        Game.in("/slatequests reload");

        Game.in("as Bob");
        Game.in("/team leave");
        Game.in("as Dev");
        // Dev completes stone only after Bob has left: Bob keeps the table quest finished while he
        // was in, but the new quest no longer reaches him.
        Game.in("/slatequests complete Dev first_steps/stone");
        assertTrue(QuestsApi.done(bob, "first_steps/table"), "kept on leaving");
        assertFalse(QuestsApi.done(bob, "first_steps/stone"), "no longer shared");
        // Dev created the team and now disbands it; the stone quest finished before the disband
        // must still count as Dev's.
        Game.in("/team disband confirm");
        assertTrue(QuestsApi.done(dev, "first_steps/stone"), "kept when the team is disbanded");
    }
}
