package dev.galvimex.slate.veinminer;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.veinminer.net.VeinNet;
import dev.galvimex.slate.veinminer.server.DropCollector;
import dev.galvimex.slate.veinminer.server.VeinServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The stand-in game the module's tests share (one game runs per process), started as the launcher starts it, with
 * the dev flag {@code forceStyle=fill} given on the command line.
 */
public final class Game {

    /**
     * Both are made once, on first use, under the class lock; every test in the process shares
     * them.
     */
    private static Launcher game;
    private static ServerPlayer miner;
    /** What the server sent to the miner's connection. */
    public static final List<Packet<?>> MINER_GOT = new ArrayList<>();

    private Game() {
    }

    public static synchronized Launcher get() {
        if (game == null) {
            // Set before the launch, so the flag is already there when the game starts.
            System.setProperty("slate.veinminer.forceStyle", "fill");
            try {
                game = Launcher.launch("--world", Files.createTempDirectory("veinminer").resolve("world").toString());
                // The launcher fires the join before Dev's client is connected, so the rules sent on joining are
                // lost; an operator's reload sends them again.
                game.input("/slateveinminer reload");
                // One tick runs before any test looks at the client's rules.
                game.input("tick");
            } catch (IOException e) {
                // Unchecked, so get() and its callers declare no IOException.
                throw new UncheckedIOException(e);
            }
        }
        return game;
    }

    /** Runs an input line of the launcher and returns what it printed. */
    public static List<String> in(String line) {
        return get().input(line);
    }

    /** The game's client (Dev's). */
    public static Minecraft client() {
        get();
        return Minecraft.getInstance();
    }

    /**
     * The single player server of the launched client; get() comes first so the game exists.
     */
    public static MinecraftServer server() {
        get();
        return Minecraft.getInstance().getSingleplayerServer();
    }

    /** The operator the launcher lets join, whose client this is. */
    public static ServerPlayer dev() {
        // Throws if no player named Dev is on the server.
        return server().getPlayerList().getPlayers().stream()
                .filter(p -> p.getGameProfile().getName().equals("Dev")).findFirst().orElseThrow();
    }

    /**
     * A player in a level as the game has it with the module's ServerLevelMixin applied (every entity added is
     * offered to the drop collector first); its connection keeps what the server sends in {@link #MINER_GOT}.
     */
    public static synchronized ServerPlayer miner() {
        if (miner == null) {
            MinecraftServer server = server();
            // A level of its own whose addFreshEntity copies the mixin's hook: the collector is
            // asked first and super runs only if it took nothing, returning false for a taken
            // drop.
            ServerLevel level = new ServerLevel(server, Level.OVERWORLD, server.overworld().dimensionTypeRegistration()) {
                @Override
                public boolean addFreshEntity(Entity entity) {
                    return !DropCollector.intercept(this, entity) && super.addFreshEntity(entity);
                }
            };
            miner = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Miner"));
            // The connection's packet sink appends to MINER_GOT; nothing here clears it, the tests
            // do.
            new ServerGamePacketListenerImpl(server, miner, MINER_GOT::add);
            server.getPlayerList().placeNewPlayer(miner);
        }
        return miner;
    }

    /** The miner's mode as its client would report it: armed, in the shape, facing north, looking down. */
    public static void arm(ServerPlayer player, VeinShape shape) {
        // Only the armed flag, the shape's ordinal and north as a 3D data value are given; the
        // other fields stay false.
        VeinServer.onState(player, new VeinNet.State(true, shape.ordinal(), false, false,
                Direction.NORTH.get3DDataValue(), false));
    }

    /** The player breaks the block on the face, with the module's break hooks around it as its mixin puts them. */
    public static boolean breakBlock(ServerPlayer player, BlockPos pos, Direction face) {
        // The plan is made before the block goes, and afterBreak gets it together with the outcome
        // even when the break failed.
        VeinServer.Plan plan = VeinServer.beforeBreak(player, player.serverLevel(), pos, face);
        boolean broken = player.gameMode.destroyBlock(pos);
        VeinServer.afterBreak(player, plan, broken);
        return broken;
    }

    /**
     * A row of {@code n} dirt blocks running north in the client's world, the crosshair on its first, and the
     * vein miner held active by its dev flag; the next tick scans the preview.
     */
    public static BlockHitResult aimAtDirt(int n) {
        Minecraft mc = client();
        BlockPos at = new BlockPos(-20, 70, -20);
        // Flag 3 sends block updates and tells clients. For n = 3 the dirt sits at z -20, -21 and
        // -22, north being -z.
        for (int i = 0; i < n; i++) mc.level.setBlock(at.offset(0, 0, -i), Blocks.DIRT.defaultBlockState(), 3);
        // The centre is at y 70.5, so adding 0.5 puts the hit on the top face at y 71.0.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at).add(0, 0.5, 0), Direction.UP, at, false);
        mc.hitResult = hit;
        System.setProperty("slate.veinminer.forceActive", "true");
        return hit;
    }

    /** Lets go of what {@link #aimAtDirt} held. */
    public static void letGo() {
        // The flag and the crosshair go first, so the tick that follows runs with neither.
        System.clearProperty("slate.veinminer.forceActive");
        client().hitResult = null;
        in("tick");
    }

    /** Fills the box (corners included) with the block. */
    public static void fill(Level level, BlockPos from, BlockPos to, Block block) {
        // Min and max let the corners come in either order; both ends are included, so (1,0,0) to
        // (-1,0,0) fills 3 blocks.
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++)
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++)
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++)
                    level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }

    /** The texts of the messages the miner was sent on the action bar. */
    public static List<String> minerActionBar() {
        List<String> out = new ArrayList<>();
        for (Packet<?> p : MINER_GOT) {
            // Only overlay messages count; ordinary chat lines the miner got are left out.
            if (p instanceof ClientboundSystemChatPacket chat && chat.overlay()) out.add(chat.content().getString());
        }
        return out;
    }
}
