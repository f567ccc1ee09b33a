/*
 * Drives the teams module end to end on one launched server: players act by typed lines sent
 * through run, and each test checks the replies, the world, the scoreboard or TeamsApi. Every test
 * shares the single game started in start, so each uses its own player names and its own distant
 * chunks to keep teams and claims from colliding. The expiry and claims-file tests put their
 * config and files back for the tests that follow. The mixin test builds each Fabric mixin as an
 * anonymous subclass and runs its handlers by reflection through call, cancelled and with.
 */
package dev.galvimex.slate.teams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.teams.TeamsServerConfig;
import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.fabric.mixin.FabricBlockItemMixin;
import dev.galvimex.slate.teams.fabric.mixin.FabricDispenserMixin;
import dev.galvimex.slate.teams.fabric.mixin.FabricEnderManGoalsMixin;
import dev.galvimex.slate.teams.fabric.mixin.FabricExplosionMixin;
import dev.galvimex.slate.teams.fabric.mixin.FabricFarmBlockMixin;
import dev.galvimex.slate.teams.fabric.mixin.FabricFireOddsMixin;
import dev.galvimex.slate.teams.fabric.mixin.FabricLevelMixin;
import dev.galvimex.slate.teams.fabric.mixin.FabricPistonMixin;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.net.TeamsNet;
import dev.galvimex.slate.teams.server.TeamsServer;
import dev.galvimex.slate.teams.server.protect.LandGuard;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The server jobs of Slate Teams, started on the stand-in game as players start them: by typed commands. */
class TeamsServerJobsTest {

    /**
     * One game for the whole class; state left by one test, such as teams, claims or config, is
     * seen by the tests after it.
     */
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        // The world goes into a fresh temporary directory, so saved teams and claims from earlier
        // runs cannot leak in.
        game = Launcher.launch("--server", "--world", Files.createTempDirectory("teams").resolve("world").toString());
    }

    /**
     * Sends each line to the game in order and joins all answers into one newline-separated
     * transcript, so an assertion can search everything the lines produced.
     */
    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // The answers to one line are joined with newlines and closed with one more, so text from
        // consecutive lines never runs together.
        for (String line : lines) out.append(String.join("\n", game.input(line))).append('\n');
        return out.toString();
    }

    /**
     * Reads the server off the running TeamService, so it needs the service that start brought up.
     */
    private static MinecraftServer server() {
        return TeamsServer.service().server;
    }

    /**
     * Looks up an online player by name; tests first bring the player in with an "as" line.
     */
    private static ServerPlayer player(String name) {
        return server().getPlayerList().getPlayerByName(name);
    }

    @Test
    void selfTestFromTheConsoleReportsNoFailure() {
        // Messages sent to the console source are collected here, so the summary line can be
        // parsed afterwards.
        List<String> said = new ArrayList<>();
        CommandSource console = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { said.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
        };
        // Runs the self test as a permission-level-4 console source in the overworld, with no
        // entity attached.
        server().getCommands().performPrefixedCommand(new CommandSourceStack(console, server().overworld(), 4,
                "Console", Component.literal("Console"), server(), null), "/slateteams selftest");
        // Expects a summary such as "312 passed, 0 failed": group 1 is the pass count, which must
        // exceed 300, and group 2 is the failure count, which must be "0".
        Matcher m = Pattern.compile("(\\d+) passed, (\\d+) failed").matcher(String.join("\n", said));
        assertTrue(m.find(), said.toString());
        assertTrue(Integer.parseInt(m.group(1)) > 300, said.toString());
        assertEquals("0", m.group(2), said.toString());
    }

    @Test
    void createInviteAcceptAndLeave() {
        // Ann founds the team and invites Bob; after Bob accepts, info should list two members,
        // whatever the member cap is.
        String out = run("as Bob", "as Ann", "/team create Emberwatch", "/team invite Bob", "as Bob", "/team accept", "/team info");
        assertTrue(out.contains("Team Emberwatch founded."), out);
        assertTrue(out.contains("You joined Emberwatch."), out);
        assertTrue(out.contains("Members (2/"), out);
        assertTrue(TeamsApi.sameTeam(player("Ann").getUUID(), player("Bob").getUUID()));

        // The last "as Bob" still holds, so Bob is the one who leaves.
        out = run("/team leave");
        assertTrue(out.contains("You left Emberwatch."), out);
        assertFalse(TeamsApi.sameTeam(player("Ann").getUUID(), player("Bob").getUUID()));
    }

    @Test
    void askingToJoinIsAdmittedByTheOwner() {
        // Request privacy turns Dot's join into a request, which Cal, as owner, then admits.
        String out = run("as Dot", "as Cal", "/team create Tidewater", "/team privacy request", "as Dot", "/team join Tidewater",
                "as Cal", "/team requests", "/team admit Dot");
        assertTrue(out.contains("Asked to join Tidewater."), out);
        assertTrue(out.contains("Dot admitted to the team."), out);
        assertTrue(TeamsApi.sameTeam(player("Cal").getUUID(), player("Dot").getUUID()));
    }

    @Test
    void claimedLandRefusesAnOutsidersBreakAndLetsAMemberBuild() {
        // Fay and Gus both stand in chunk x 20 (320 >> 4), which Eve claims for Stonehold. Only
        // Fay joins, so Gus stays an outsider.
        run("as Fay", "as Gus", "tp 320 64 320", "as Eve", "tp 320 64 320", "/team create Stonehold",
                "/team invite Fay", "as Fay", "/team accept", "as Eve");
        // The claim covers x and z from 320 to 335, so the stone at 321 64 321 lies on Stonehold
        // land.
        String out = run("/team claim", "block 321 64 321 minecraft:stone");
        assertTrue(out.contains("Claimed 1 chunks."), out);
        BlockPos pos = new BlockPos(321, 64, 321);

        // Gus's break is refused with a message, and the stone must still be in place afterwards.
        out = run("as Gus", "break 321 64 321");
        assertTrue(out.contains("This land belongs to Stonehold."), out);
        assertTrue(server().overworld().getBlockState(pos).is(Blocks.STONE));

        // As a member, Fay breaks the same block, which leaves air.
        run("as Fay", "tp 320 64 320", "break 321 64 321");
        assertTrue(server().overworld().getBlockState(pos).isAir());
    }

    @Test
    void anItemUsedOnTheFaceOfOpenLandIsRefusedWhereItWorksOnClaimedLand() {
        // Hugo claims chunk 80 (1280 >> 4), which spans x 1280 to 1295. Otto is an outsider
        // holding stone, and the block at x 1279 sits in chunk 79, on open land.
        run("as Hugo", "tp 1280 64 1280", "/team create Brinkwall", "/team claim", "as Otto", "give minecraft:stone",
                "block 1279 64 1284 minecraft:stone");
        BlockPos open = new BlockPos(1279, 64, 1284);
        // A click on the east face of x 1279 puts the item's front cell at 1280 64 1284, inside
        // Brinkwall's claim.
        BlockHitResult eastFace = new BlockHitResult(Vec3.atCenterOf(open), Direction.EAST, open, false);
        // In useBlock, the clicked block is unclaimed, so bit 1 stays clear; the front cell's
        // build rule refuses Otto, so bit 2 is set and the result is 2.
        assertEquals(2, LandGuard.useBlock(player("Otto"), server().overworld(), InteractionHand.MAIN_HAND, eastFace));
    }

    @Test
    void thePrivacyActionTakesTheNameTheScreensSend() {
        run("as Hal", "/team create Lanternfolk");
        CompoundTag args = new CompoundTag();
        // The enum name in upper case, as the screens send it; Privacy.parse accepts it
        // case-insensitively alongside the lower-case key.
        args.putString("privacy", "OPEN");
        // Applies the action directly through TeamsServer.onAction, with no typed command
        // involved.
        TeamsServer.onAction(player("Hal"), new TeamsNet.Action(7, "set_privacy", args));
        TeamData team = TeamsApi.teamOf(player("Hal").getUUID());
        assertEquals(Privacy.OPEN, team.privacy);
    }

    @Test
    void alliesDeclaredFromBothSidesAreMutualUntilOneEndsIt() {
        // Jon's ally request alone is one-sided; the alliance forms only once Ida declares it
        // back.
        String out = run("as Ida", "/team create Ashgrove", "as Jon", "/team create Brightfen", "/team ally Ashgrove",
                "as Ida", "/team ally Brightfen", "/team info");
        assertTrue(out.contains("Ashgrove and Brightfen are now allies."), out);
        assertTrue(out.contains("Allies: Brightfen \u2194"), out);
        // Ida ends the alliance, and info must then stop listing Brightfen.
        out = run("/team unally Brightfen", "/team info");
        assertTrue(out.contains("Alliance with Brightfen ended."), out);
        assertFalse(out.contains("Allies: Brightfen"), out);
    }

    @Test
    void homeTeleportWaitsOutTheWarmUpAndAMoveCancelsIt() throws InterruptedException {
        // These settings change the shared config for every later test: a one-second warm-up and
        // no cooldown, so a second home can start right after the cancelled one.
        TeamsServerConfig.get().homeWarmupSeconds = 1;
        TeamsServerConfig.get().homeCooldownSeconds = 0;
        // The home is set at 40 70 40, and Kim then moves away to 200 64 200.
        run("as Kim", "tp 40 70 40", "/team create Hearthold", "/team sethome", "tp 200 64 200");
        // The tp during the warm-up is a move, so the following tick should report the
        // cancellation.
        String out = run("/team home", "tp 210 64 200", "tick");
        assertTrue(out.contains("Going home in 1 seconds"), out);
        assertTrue(out.contains("Teleport home cancelled."), out);
        run("/team home");
        // Sleeps just past the one-second warm-up, so the next tick completes the teleport.
        Thread.sleep(1100);
        out = run("tick");
        assertTrue(out.contains("Welcome home to Hearthold."), out);
        assertEquals(40, player("Kim").blockPosition().getX());
    }

    @Test
    void theStashIsOneChestForTheWholeTeam() {
        // Max creates Coffer and Lou joins; the last line opens the stash for Max, so
        // containerMenu holds the chest menu.
        run("as Lou", "as Max", "/team create Coffer", "/team invite Lou", "as Lou", "/team accept", "as Max", "/team stash");
        ChestMenu menu = (ChestMenu) player("Max").containerMenu;
        // The chest's row count follows the stashRows setting.
        assertEquals(TeamsServerConfig.get().stashRows, menu.getRowCount());
        // The diamond goes in through Max's menu and must show up in Lou's, which proves both open
        // the same inventory.
        menu.slots.get(0).set(new ItemStack(Items.DIAMOND));
        player("Max").closeContainer();
        run("as Lou", "/team stash");
        assertTrue(player("Lou").containerMenu.slots.get(0).getItem().is(Items.DIAMOND));
    }

    @Test
    void waypointsAreAddedListedAndRemoved() {
        // The waypoint takes Ned's position, 12 64 -7, and a name containing a space.
        String out = run("as Ned", "tp 12 64 -7", "/team create Wayfarers", "/team waypoint add Old Mine", "/team waypoint list");
        assertTrue(out.contains("Waypoint Old Mine added."), out);
        assertTrue(out.contains("Old Mine at 12 64 -7 in minecraft:overworld"), out);
        // A bare "/team waypoint" is expected to print the empty list.
        out = run("/team waypoint remove Old Mine", "/team waypoint");
        assertTrue(out.contains("The team has no waypoints."), out);
    }

    @Test
    void teamChatReachesTeammatesOnlyAndIsRateLimited() {
        // Quin founds Chatterbox and Pia joins; Oli belongs to no team.
        run("as Oli", "as Pia", "as Quin", "/team create Chatterbox", "/team invite Pia", "as Pia", "/team accept");
        // Pia sends two messages back to back; the first reaches Quin, and the second trips the
        // rate limit.
        String out = run("/tc meet at the gate", "/team chat too soon");
        assertTrue(out.contains("[system @Quin] [Chatterbox] Pia: meet at the gate"), out);
        assertFalse(out.contains("@Oli"), out);
        assertTrue(out.contains("Slow down."), out);
    }

    @Test
    void forceLoadKeepsTheClaimedChunkLoaded() {
        // Rex at 480 64 480 claims chunk 30, 30 (480 >> 4), which is the key forceload should add.
        run("as Rex", "tp 480 64 480", "/team create Anchorage", "/team claim");
        long chunk = ChunkPos.asLong(30, 30);
        String out = run("/team forceload on");
        assertTrue(out.contains("This chunk is now kept loaded."), out);
        assertTrue(server().overworld().getForcedChunks().contains(chunk));
        run("/team forceload off");
        assertFalse(server().overworld().getForcedChunks().contains(chunk));
    }

    @Test
    void operatorToolsGiveXpRemoveMembersAndGuardServerLand() {
        run("as Sid", "as Tia", "/team create Highcourt", "/team invite Sid", "as Sid", "/team accept");
        // Dev gives Highcourt 500 XP, removes Sid from it, and claims server land at chunk 40 (640
        // >> 4) before placing stone there.
        String out = run("as Dev", "tp 640 64 640", "/slateteams admin xp 500 Highcourt", "/slateteams admin remove Sid",
                "/slateteams land claim", "block 641 64 641 minecraft:stone");
        assertTrue(out.contains("Gave XP to Highcourt; it is now level 3."), out);
        assertEquals(3, TeamsApi.teamOf(player("Tia").getUUID()).level);
        assertTrue(out.contains("Sid was removed from the team."), out);
        assertEquals(null, TeamsApi.teamOf(player("Sid").getUUID()));
        // Sid is now teamless, yet the break on server land is refused with the spawn message, and
        // the stone stays put.
        out = run("as Sid", "tp 640 64 640", "break 641 64 641");
        assertTrue(out.contains("Spawn is protected."), out);
        assertTrue(server().overworld().getBlockState(new BlockPos(641, 64, 641)).is(Blocks.STONE));
    }

    @Test
    void expiryFreesTheLandOfATeamAwayTooLong() {
        // Uma claims and then leaves, so the team has no member online.
        run("as Uma", "tp 800 64 800", "/team create Driftwood", "/team claim", "leave Uma");
        TeamData team = TeamsApi.teams().stream().filter(t -> t.name.equals("Driftwood")).findFirst().orElseThrow();
        TeamsServerConfig.get().claimExpiryDays = 7;
        try {
            // Eight days in milliseconds, beyond the seven-day expiry, so the team is due at once.
            team.lastSeen = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
            String out = run("as Dev", "/slateteams expiry", "/slateteams expiry run");
            assertTrue(out.contains("Driftwood (1 chunks): away") && out.contains("due now"), out);
            assertTrue(out.contains("Released the land of 1 teams: Driftwood"), out);
            assertEquals(0, TeamsApi.claimCount(team.id));
        } finally {
            // Resets expiry to 0 even when an assertion fails, so later tests keep their land.
            TeamsServerConfig.get().claimExpiryDays = 0;
        }
    }

    @Test
    void teamsAndClaimsAreSavedAndReadBackAfterARestart() {
        run("as Vic", "tp 960 64 960", "/team create Keepsake", "/team claim");
        UUID id = TeamsApi.teamOf(player("Vic").getUUID()).id;
        // Stopping and starting the same server through SlateEvents saves the data and reads it
        // back without a real restart.
        MinecraftServer same = server();
        Path dir = same.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("slate/teams");
        SlateEvents.SERVER_STOPPING.invoke(l -> l.accept(same));
        SlateEvents.SERVER_STARTED.invoke(l -> l.accept(same));
        assertTrue(Files.exists(dir.resolve("teams.json")) && Files.exists(dir.resolve("claims.json")));
        assertEquals("Keepsake", TeamsApi.team(id).name);
        // 960 >> 4 is 60, so chunk 60, 60 must still belong to Keepsake after the reload.
        assertEquals(id, TeamsApi.claimOwner("minecraft:overworld", ChunkPos.asLong(60, 60)));
    }

    @Test
    void anUnreadableClaimsFileIsKeptAsideBeforeTheNextSaveRewritesIt() throws Exception {
        run("as Jude", "tp 1440 64 1440", "/team create Ledgerly", "/team claim");
        MinecraftServer same = server();
        Path claims = same.getWorldPath(LevelResource.ROOT).resolve("slate/teams/claims.json");
        SlateEvents.SERVER_STOPPING.invoke(l -> l.accept(same));
        // Keeps the good claims bytes so they can be restored after the truncated JSON is loaded.
        byte[] saved = Files.readAllBytes(claims);
        Files.writeString(claims, "{\"dims\": [");
        SlateEvents.SERVER_STARTED.invoke(l -> l.accept(same));
        // On start, the unreadable file is set aside as claims.json.broken with its content
        // unchanged.
        assertEquals("{\"dims\": [", Files.readString(claims.resolveSibling("claims.json.broken")));
        // The saved claims are put back for the other jobs of this game.
        SlateEvents.SERVER_STOPPING.invoke(l -> l.accept(same));
        // Writes the saved bytes back between a stop and a start, so the claims made by other
        // tests are loaded again.
        Files.write(claims, saved);
        SlateEvents.SERVER_STARTED.invoke(l -> l.accept(same));
    }

    @Test
    void theScoreboardMirrorsEachTeamForTheTabList() {
        run("as Wes", "/team create Scarlet");
        var mirror = server().getScoreboard().getPlayersTeam("Wes");
        // Each team gets a scoreboard team whose name starts with "slate_" and contains Wes.
        assertTrue(mirror.getName().startsWith("slate_"), mirror.getName());
        // Disbanding needs a second, confirming command, after which Wes belongs to no scoreboard
        // team.
        run("/team disband", "/team disband confirm");
        assertEquals(null, server().getScoreboard().getPlayersTeam("Wes"));
    }

    @Test
    void teamsApiTellsOtherModulesWhoJoinedAndTakesTheirXp() {
        List<String> joined = new ArrayList<>();
        TeamsApi.MemberListener seen = (team, player) -> joined.add(team.name + " " + player);
        // The listener is removed in the finally block, so it cannot record joins from later
        // tests.
        TeamsApi.MEMBER_JOINED.register(seen);
        try {
            run("as Yan", "as Zoe", "/team create Lodestar", "/team invite Yan", "as Yan", "/team accept");
        } finally {
            TeamsApi.MEMBER_JOINED.unregister(seen);
        }
        TeamData team = TeamsApi.teamOf(player("Yan").getUUID());
        assertTrue(joined.contains("Lodestar " + player("Yan").getUUID()), joined.toString());
        // Adds exactly the XP named for level 1; the test expects this to lift the team to level
        // 2.
        TeamsApi.addXp(team.id, TeamData.xpForLevel(1));
        assertEquals(2, team.level);
    }

    @Test
    void fabricMixinsKeepOneTeamsLandRulesAndLetTheOtherTeamsOpenLandThrough() throws Exception {
        // Ironvale's land (x 1120-1135) keeps the default rules; Greenmoor's, next to it (x 1136-1151), opens them all.
        run("as Abe", "tp 1128 64 1128", "/team create Ironvale", "/team claim", "as Ivo", "tp 1144 64 1128",
                "/team create Greenmoor", "/team claim", "/team rule explosions true", "/team rule mobGriefing true",
                "/team rule fireSpread true", "/team rule build everyone",
                "block 1135 64 1128 minecraft:stone", "block 1136 64 1128 minecraft:stone");
        // Ironvale holds chunk 70 (x 1120 to 1135) and Greenmoor holds chunk 71 (x 1136 to 1151).
        // The two stones sit on either side of that border at x 1135 and 1136.
        ServerLevel level = server().overworld();
        BlockPos iron = new BlockPos(1130, 64, 1128), green = new BlockPos(1140, 64, 1128);
        EnderMan enderman = EntityType.ENDERMAN.create(level);
        enderman.setPos(1130.5, 64, 1128.5);
        // Reads the mixin config so the final loop can check that each tested mixin is listed in
        // it.
        String fabricMixins = new String(TeamsServerJobsTest.class.getResourceAsStream("/slate_teams.fabric.mixins.json")
                .readAllBytes(), StandardCharsets.UTF_8);

        ObjectArrayList<BlockPos> toBlow = ObjectArrayList.of(iron, green);
        // The explosion handler receives its level and toBlow list through with, and is expected
        // to drop the enderman at x 1130 and the Ironvale block, keeping only green.
        Object blast = with(new FabricExplosionMixin() { }, "level", level, "toBlow", toBlow);
        assertTrue(((List<?>) call(blast, "slateTeams$spareClaimedBlocks", new ArrayList<Entity>(List.of(enderman)))).isEmpty());
        assertEquals(List.of(green), toBlow);

        Object fire = new FabricFireOddsMixin() { };
        // The odds must come out as 0 on Ironvale land, where fire spread is off, and stay
        // untouched on Greenmoor's.
        CallbackInfoReturnable<Integer> odds = new CallbackInfoReturnable<>("getIgniteOdds", true);
        call(fire, "slateTeams$doNotCatch", level, iron, odds);
        assertEquals(0, odds.getReturnValue());
        assertFalse(cancelled(fire, "slateTeams$doNotCatch", level, green, new CallbackInfoReturnable<Integer>("getIgniteOdds", true)));

        // Greenmoor's piston may not push into Ironvale; Ironvale's may push into Greenmoor's open land.
        Object piston = new FabricPistonMixin() { };
        // Stands in for the wrapped resolve call by running the real one, so stayOffClaimedLand
        // sees a genuine push list.
        Operation<Boolean> resolve = args -> ((PistonStructureResolver) args[0]).resolve();
        BlockPos greenPiston = new BlockPos(1137, 64, 1128), ironPiston = new BlockPos(1134, 64, 1128);
        // The piston at x 1137 faces west and pushes the stones at 1136 and 1135; 1135 is in
        // Ironvale, so the push is expected to be refused.
        assertFalse((Boolean) call(piston, "slateTeams$stayOffClaimedLand",
                new PistonStructureResolver(level, greenPiston, Direction.WEST, true), resolve, level, greenPiston));
        // The piston at x 1134 pushes east, moving 1135 and 1136 to 1136 and 1137, all in
        // Greenmoor or its own land; the push is expected to go ahead.
        assertTrue((Boolean) call(piston, "slateTeams$stayOffClaimedLand",
                new PistonStructureResolver(level, ironPiston, Direction.EAST, true), resolve, level, ironPiston));

        Object dispenser = new FabricDispenserMixin() { };
        var dispenserState = new DispenserBlock(BlockBehaviour.Properties.of()).defaultBlockState();
        // The dispenser at x 1136 faces west into 1135, on Ironvale land, and is cancelled; the
        // one at 1135 facing east into Greenmoor is let through.
        assertTrue(cancelled(dispenser, "slateTeams$stayOffClaimedLand", level,
                dispenserState.setValue(DispenserBlock.FACING, Direction.WEST), greenPiston.west(), new CallbackInfo("dispenseFrom", true)));
        assertFalse(cancelled(dispenser, "slateTeams$stayOffClaimedLand", level,
                dispenserState.setValue(DispenserBlock.FACING, Direction.EAST), ironPiston.east(), new CallbackInfo("dispenseFrom", true)));

        Object farm = new FabricFarmBlockMixin() { };
        // The test expects the enderman's trampling to be refused on Ironvale farmland and allowed
        // on Greenmoor's.
        assertFalse((Boolean) call(farm, "slateTeams$claimedLand", enderman, Blocks.FARMLAND.defaultBlockState(), level, iron));
        assertTrue((Boolean) call(farm, "slateTeams$claimedLand", enderman, Blocks.FARMLAND.defaultBlockState(), level, green));

        Object item = new FabricBlockItemMixin() { };
        for (BlockPos on : List.of(iron, green)) {
            CallbackInfoReturnable<InteractionResult> placed = new CallbackInfoReturnable<>("place", true);
            call(item, "slateTeams$claimedLand", new BlockPlaceContext(new UseOnContext(level, player("Ivo"), InteractionHand.MAIN_HAND,
                    new ItemStack(Items.STONE), new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false))), placed);
            // Ivo is not in Ironvale, so placing there fails. On Greenmoor no return value is set,
            // which leaves the placement to the game.
            assertEquals(on == iron ? InteractionResult.FAIL : null, placed.getReturnValue());
        }

        Object levelHook = new FabricLevelMixin() { };
        // The enderman's destroyBlock on Ironvale land triggers mobGriefRefused, and setting the
        // return value cancels the call. On Greenmoor, mob griefing is on.
        assertTrue(cancelled(levelHook, "slateTeams$claimedLand", iron, true, enderman, 512, new CallbackInfoReturnable<Boolean>("destroyBlock", true)));
        assertFalse(cancelled(levelHook, "slateTeams$claimedLand", green, true, enderman, 512, new CallbackInfoReturnable<Boolean>("destroyBlock", true)));

        // The goal handler reads the enderman from a shadowed field. Moving it to x 1140 flips the
        // result, because only its position changes.
        Object goals = with(new FabricEnderManGoalsMixin() { }, "enderman", enderman);
        assertTrue(cancelled(goals, "slateTeams$claimedLand", new CallbackInfoReturnable<>("canUse", true, true)));
        enderman.setPos(1140.5, 64, 1128.5);
        assertFalse(cancelled(goals, "slateTeams$claimedLand", new CallbackInfoReturnable<>("canUse", true, true)));

        for (Object mixin : List.of(blast, fire, piston, dispenser, farm, item, levelHook, goals)) {
            // Matches the quoted simple name of each mixin class, the superclass of the anonymous
            // instance, against the config text.
            assertTrue(fabricMixins.contains('"' + mixin.getClass().getSuperclass().getSimpleName() + '"'), fabricMixins);
        }
    }

    /** Calls a mixin's handler as the mixin would, on the target with the mixin applied. */
    private static Object call(Object mixin, String handler, Object... args) throws Exception {
        // Matches on the name only, with no parameter check, so the first declared method of that
        // name is used. The handlers called here each have a unique name.
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(handler)) {
                m.setAccessible(true);
                return m.invoke(mixin, args);
            }
        }
        // A misspelled handler name fails the test here, rather than silently doing nothing.
        throw new NoSuchMethodException(handler);
    }

    private static boolean cancelled(Object mixin, String handler, Object... args) throws Exception {
        call(mixin, handler, args);
        // The last argument must be the CallbackInfo; a CallbackInfoReturnable also counts, being
        // a subclass of it.
        return ((CallbackInfo) args[args.length - 1]).isCancelled();
    }

    /** Fills the target's fields that the mixin shadows. */
    private static Object with(Object mixin, Object... fields) throws Exception {
        // Takes the arguments as name/value pairs and sets each named field declared on the mixin
        // class.
        for (int i = 0; i < fields.length; i += 2) {
            Field f = mixin.getClass().getSuperclass().getDeclaredField((String) fields[i]);
            f.setAccessible(true);
            f.set(mixin, fields[i + 1]);
        }
        return mixin;
    }
}
