package dev.galvimex.slate.teams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.net.TeamsNet;
import dev.galvimex.slate.teams.server.TeamsServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server jobs of Slate Teams, started on the stand-in game as players start them: by typed commands. */
class TeamsServerJobsTest {

    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.launch("--server", "--world", Files.createTempDirectory("teams").resolve("world").toString());
    }

    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(String.join("\n", game.input(line))).append('\n');
        return out.toString();
    }

    private static MinecraftServer server() {
        return TeamsServer.service().server;
    }

    private static ServerPlayer player(String name) {
        return server().getPlayerList().getPlayerByName(name);
    }

    @Test
    void selfTestFromTheConsoleReportsNoFailure() {
        List<String> said = new ArrayList<>();
        CommandSource console = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { said.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
        };
        server().getCommands().performPrefixedCommand(new CommandSourceStack(console, server().overworld(), 4,
                "Console", Component.literal("Console"), server(), null), "/slateteams selftest");
        Matcher m = Pattern.compile("(\\d+) passed, (\\d+) failed").matcher(String.join("\n", said));
        assertTrue(m.find(), said.toString());
        assertTrue(Integer.parseInt(m.group(1)) > 300, said.toString());
        assertEquals("0", m.group(2), said.toString());
    }

    @Test
    void createInviteAcceptAndLeave() {
        String out = run("as Bob", "as Ann", "/team create Emberwatch", "/team invite Bob", "as Bob", "/team accept", "/team info");
        assertTrue(out.contains("Team Emberwatch founded."), out);
        assertTrue(out.contains("You joined Emberwatch."), out);
        assertTrue(out.contains("Members (2/"), out);
        assertTrue(TeamsApi.sameTeam(player("Ann").getUUID(), player("Bob").getUUID()));

        out = run("/team leave");
        assertTrue(out.contains("You left Emberwatch."), out);
        assertFalse(TeamsApi.sameTeam(player("Ann").getUUID(), player("Bob").getUUID()));
    }

    @Test
    void askingToJoinIsAdmittedByTheOwner() {
        String out = run("as Dot", "as Cal", "/team create Tidewater", "/team privacy request", "as Dot", "/team join Tidewater",
                "as Cal", "/team requests", "/team admit Dot");
        assertTrue(out.contains("Asked to join Tidewater."), out);
        assertTrue(out.contains("Dot admitted to the team."), out);
        assertTrue(TeamsApi.sameTeam(player("Cal").getUUID(), player("Dot").getUUID()));
    }

    @Test
    void claimedLandRefusesAnOutsidersBreakAndLetsAMemberBuild() {
        run("as Fay", "as Gus", "tp 320 64 320", "as Eve", "tp 320 64 320", "/team create Stonehold",
                "/team invite Fay", "as Fay", "/team accept", "as Eve");
        String out = run("/team claim", "block 321 64 321 minecraft:stone");
        assertTrue(out.contains("Claimed 1 chunks."), out);
        BlockPos pos = new BlockPos(321, 64, 321);

        out = run("as Gus", "break 321 64 321");
        assertTrue(out.contains("This land belongs to Stonehold."), out);
        assertTrue(server().overworld().getBlockState(pos).is(Blocks.STONE));

        run("as Fay", "tp 320 64 320", "break 321 64 321");
        assertTrue(server().overworld().getBlockState(pos).isAir());
    }

    @Test
    void thePrivacyActionTakesTheNameTheScreensSend() {
        run("as Hal", "/team create Lanternfolk");
        CompoundTag args = new CompoundTag();
        args.putString("privacy", "OPEN");
        TeamsServer.onAction(player("Hal"), new TeamsNet.Action(7, "set_privacy", args));
        TeamData team = TeamsApi.teamOf(player("Hal").getUUID());
        assertEquals(Privacy.OPEN, team.privacy);
    }
}
