// Stand-in for Minecraft's MinecraftServer: the integrated server with its levels (an overworld), players and
// operator list, the command dispatcher and its world folder; the launcher creates it and drives its ticks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    /** The level operators get, as the game's default op-permission-level. */
    private static final int OPERATOR_LEVEL = 4;

    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    /** The world's save folder. */
    private final Path worldDir;
    private int tickCount;

    /** A server with one level, the overworld, of the given dimension type, kept in the folder {@code worldDir}. */
    public MinecraftServer(RegistryAccess.Frozen registryAccess, Holder<DimensionType> overworldType, Path worldDir) {
        this.registryAccess = registryAccess;
        this.worldDir = worldDir;
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, overworldType));
        // The Nether and the End, as the game makes them, where the registries hold their dimension types.
        registryAccess.registry(net.minecraft.core.registries.Registries.DIMENSION_TYPE).ifPresent(types -> {
            types.getHolder(net.minecraft.world.level.dimension.BuiltinDimensionTypes.NETHER)
                    .ifPresent(type -> this.levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, type)));
            types.getHolder(net.minecraft.world.level.dimension.BuiltinDimensionTypes.END)
                    .ifPresent(type -> this.levels.put(Level.END, new ServerLevel(this, Level.END, type)));
        });
        // The data packs: advancements and recipes.
        net.minecraft.server.packs.resources.MultiPackResourceManager packs = new net.minecraft.server.packs.resources.MultiPackResourceManager();
        this.advancements.reload(packs);
        this.overworld().getRecipeManager().reload(packs);
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    /** The server's scoreboard: its objectives and teams. */
    public net.minecraft.world.scores.Scoreboard getScoreboard() {
        return scoreboard;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public Commands getCommands() {
        return commands;
    }

    /** Where {@code resource} is kept in the world's save folder. */
    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: the tasks queued for the server run, then every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // Unlike the game, whose server thread is fixed once the server is made, whichever thread
        // ticks becomes the server thread here.
        serverThread = Thread.currentThread();
        // The game drains this queue while it waits between ticks; here it is drained at the start
        // of each tick.
        runQueuedTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
        for (net.minecraft.server.level.ServerPlayer player : java.util.List.copyOf(playerList.getPlayers())) {
            player.doTick();
        }
    }

    // -- the server thread and its task queue --------------------------------------------------------

    /** The thread that made the server and ticks it. */
    private volatile Thread serverThread = Thread.currentThread();
    /** Tasks handed to the server from other threads, run on its thread at the start of the next tick. */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now when called on the server thread, else queues it for the server thread. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the task on the server thread; the future completes once it has run. */
    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this::execute);
    }

    /** Queues the task for the server thread, even when called on it. */
    public void tell(Runnable task) {
        tasks.add(task);
    }

    private void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("A task on the server thread failed", e);
            }
        }
    }

    /** A server started on its own (the launcher's --server); a client's own world is an IntegratedServer. */
    public boolean isDedicatedServer() {
        return true;
    }

    /** Whether the world is open to LAN; the stand-in world is never opened to LAN. */
    public boolean isPublished() {
        return false;
    }

    /** The session servers, which can't be had here: they know no profile. */
    private final MinecraftSessionService sessionService = (id, requireSecure) -> null;

    public MinecraftSessionService getSessionService() {
        return sessionService;
    }

    /**
     * Fixed at 4, while a dedicated server in the game reads op-permission-level from its
     * properties.
     */
    public int getOperatorUserPermissionLevel() {
        return OPERATOR_LEVEL;
    }

    /** The operator level of the profile in the operator list; 0 for others. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    /** The console as a command source, at the owner level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), OPERATOR_LEVEL, "Server", Component.literal("Server"), this,
                null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    // == Game rules, world data, profiles and status ==========================

    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();
    private final net.minecraft.server.players.GameProfileCache profileCache = new net.minecraft.server.players.GameProfileCache();
    private final long[] tickTimesNanos = new long[100];
    private final net.minecraft.world.level.storage.WorldData worldData = new net.minecraft.world.level.storage.WorldData() {
        private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
        private boolean locked;

        @Override
        public net.minecraft.world.Difficulty getDifficulty() {
            return difficulty;
        }

        @Override
        public void setDifficulty(net.minecraft.world.Difficulty difficulty) {
            this.difficulty = difficulty;
        }

        @Override
        public boolean isDifficultyLocked() {
            return locked;
        }

        @Override
        public void setDifficultyLocked(boolean locked) {
            this.locked = locked;
        }

        @Override
        public boolean isHardcore() {
            // Always false, unlike the game, which takes hardcore from the world's settings.
            return false;
        }

        @Override
        public String getLevelName() {
            // The world is named for its folder, as a new world's folder is named for it.
            return worldDir.getFileName() == null ? "" : worldDir.getFileName().toString();
        }
    };
    private GameProfile singleplayerProfile;
    private int statusVersion;

    public net.minecraft.world.level.GameRules getGameRules() {
        return gameRules;
    }

    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return worldData;
    }

    public boolean isHardcore() {
        return worldData.isHardcore();
    }

    /** Sets the difficulty; unless forced, not while it is locked. */
    public void setDifficulty(net.minecraft.world.Difficulty difficulty, boolean forced) {
        // The game also forces HARD on a hardcore world and sends the new difficulty to players;
        // this stub only stores it.
        if (forced || !worldData.isDifficultyLocked()) worldData.setDifficulty(difficulty);
    }

    public net.minecraft.server.players.GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** The last 100 tick durations; the stand-in does not time its ticks, so they stay 0. */
    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        // Nothing here sets singleplayerProfile, so this is always false.
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    /** Marks the server list status (player count and sample) for rebuilding. */
    public void invalidateStatus() {
        statusVersion++;
    }

    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return this.reloadableRegistries;
    }

    /** The server's recipes: the overworld's. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return this.overworld().getRecipeManager();
    }

    public ServerAdvancementManager getAdvancements() {
        return this.advancements;
    }

    /** Runs the task on the server thread (at once when already on it); the future holds its answer. */
    public <V> CompletableFuture<V> submit(java.util.function.Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        return CompletableFuture.supplyAsync(task, this::execute);
    }
}
