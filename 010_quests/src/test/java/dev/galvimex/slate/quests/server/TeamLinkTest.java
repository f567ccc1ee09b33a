package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.api.QuestsApi;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Slate Teams present: a team's members share its team-synced quests. */
class TeamLinkTest {

    @Test
    void teammatesShareProgressAndOthersDoNot() {
        Game.get();
        Game.in("/team create Reds");
        Game.in("as Bob");
        Game.in("as Cid");
        Game.in("as Dev");
        Game.in("/team invite Bob");
        Game.in("as Bob");
        Game.in("/team accept Reds");
        Game.in("as Dev");
        var players = Minecraft.getInstance().getSingleplayerServer().getPlayerList();
        ServerPlayer dev = players.getPlayerByName("Dev");
        for (int i = 0; i < 4; i++) QuestEvents.broke(dev, Blocks.OAK_LOG.defaultBlockState());
        assertTrue(QuestsApi.done(players.getPlayerByName("Bob"), "first_steps/logs"));
        assertFalse(QuestsApi.done(players.getPlayerByName("Cid"), "first_steps/logs"));
    }
}
