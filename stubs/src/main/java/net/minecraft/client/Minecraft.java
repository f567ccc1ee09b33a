// Stand-in for Minecraft's client (net.minecraft.client.Minecraft): holds the open screen, the options,
// the window (fixed size and GUI scale), the font, the input handlers and the client world and player.
// Whoever starts the game constructs it; the newest one is the instance getInstance() answers.
package net.minecraft.client;

import net.minecraft.client.server.IntegratedServer;

import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.gui.Gui;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.datafixers.DataFixer;
import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.entity.Entity;

public class Minecraft implements Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private static Minecraft instance;

    public final File gameDirectory = new File(System.getProperty("user.dir"));

    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public LevelRenderer levelRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;

    private final Window window;
    private final User user;
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(Minecraft::classpathResource);
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final GuiSpriteManager guiSprites = new GuiSpriteManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = BlockColors.createDefault();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper(), blockColors);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers = new RenderBuffers(1);
    private final ToastComponent toasts = new ToastComponent(this);
    private final MinecraftSessionService sessionService = (id, requireSecure) -> null;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private Overlay overlay;
    private Entity cameraEntity;

    /** A client with a 854 x 480 window at GUI scale 2, signed in as {@code Player}. */
    public Minecraft() {
        this(new Window(1L, 854, 480, 2), new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes())));
    }

    public Minecraft(Window window, User user) {
        this.window = window;
        this.user = user;
        this.mainRenderTarget = new TextureTarget(window.getScreenWidth(), window.getScreenHeight(), true, false);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Fancy graphics are off: the stand-in draws no world. */
    public static boolean useFancyGraphics() {
        return false;
    }

    /** Queues a task for the game thread; the game loop runs the queue with runAllTasks. */
    @Override
    public void execute(Runnable task) {
        // Always queued here, even from the game thread; the game runs the task at once when
        // called on its own thread outside another task.
        pendingTasks.add(task);
    }

    /** Queues a task for the game thread, to run on its next pass through the queue. */
    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    /** Frames drawn a second: the stand-in game has no frame loop of its own, so none. */
    public int getFps() {
        return 0;
    }

    /** Runs every queued task, in the order they came. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    private InputType lastInputType = InputType.NONE;

    /** How the player last moved around the GUI: the mouse, or Tab and the arrow keys. */
    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType type) {
        this.lastInputType = type;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Closes the open screen and opens {@code screen}: with none and no world that is the title screen.
     * The new screen is laid out for the window's GUI size.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        if (screen == null && this.level == null) {
            screen = new TitleScreen();
        }
        // Held keys and pending clicks stay as they are here; the game releases every key mapping
        // when a screen opens.
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Works the GUI scale out again from the options and lays the open screen out anew. */
    public void resizeDisplay() {
        // False is passed here for forcing the Unicode font; the game passes that option, which
        // rounds an odd scale up to even.
        int scale = window.calculateScale(options.guiScale().get(), false);
        window.setGuiScale(scale);
        if (screen != null) {
            screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Overlay getOverlay() {
        return overlay;
    }

    /** The server of the world this client plays in; set by the launcher, null while no world is open. */
    @org.jetbrains.annotations.Nullable
    public IntegratedServer singleplayerServer;

    @org.jetbrains.annotations.Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Whether this client runs the world it plays in itself (an integrated server). */
    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** What the crosshair points at (a block, an entity or nothing); null while no world is open. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.phys.HitResult hitResult;

    /** The connection to the server, which the player holds; none while no player is in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** The entity the world is seen from: the player, unless another was set to be watched. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    /** No session server is reached from the stand-in game: it knows no profiles. */
    public MinecraftSessionService getMinecraftSessionService() {
        return sessionService;
    }

    /** Resource packs are the {@code assets/} folders on the classpath. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DataFixer getFixerUpper() {
        return DataFixers.getDataFixer();
    }

    private static Optional<Resource> classpathResource(ResourceLocation location) {
        URL url = Minecraft.class.getClassLoader().getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    // -- the in-game HUD and the frame ------------------------------------------------------------

    /** The in-game HUD (final in the game; here whoever hosts the HUD, with its hooks, may set another). */
    public Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final Thread gameThread = Thread.currentThread();
    /** How far the frame is between two ticks: the stand-in draws its frames on the tick. */
    private final DeltaTracker timer = runsNormally -> 0.0F;

    public DeltaTracker getTimer() {
        return timer;
    }

    public ProfilerFiller getProfiler() {
        return InactiveProfiler.INSTANCE;
    }

    /** The stand-in plays the full game, never the demo. */
    public boolean isDemo() {
        return false;
    }

    /** Paused while a screen that pauses the game is open. */
    public boolean isPaused() {
        // Any pausing screen counts here; the game pauses only in a singleplayer world that is not
        // opened to the network.
        return screen != null && screen.isPauseScreen();
    }

    /** Whether the caller runs on the thread that made the client, the game thread. */
    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    // The language chosen in the options.
    private final net.minecraft.client.resources.language.LanguageManager languageManager =
            new net.minecraft.client.resources.language.LanguageManager("en_us");

    public net.minecraft.client.resources.language.LanguageManager getLanguageManager() {
        return languageManager;
    }

    // The F3 screen.
    private final net.minecraft.client.gui.components.DebugScreenOverlay debugOverlay =
            new net.minecraft.client.gui.components.DebugScreenOverlay();

    public net.minecraft.client.gui.components.DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** Whether coordinates and the like are hidden from the player (the reduced debug info option). */
    public boolean showOnlyReducedInfo() {
        return options.reducedDebugInfo().get();
    }

    /** Whether the world played runs on this client's own server. */
    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    // The server entry joined, or null in singleplayer.
    private net.minecraft.client.multiplayer.ServerData currentServer;

    public net.minecraft.client.multiplayer.ServerData getCurrentServer() {
        return currentServer;
    }

    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher =
            new net.minecraft.client.renderer.entity.EntityRenderDispatcher();

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    private final net.minecraft.client.multiplayer.chat.report.ReportingContext reportingContext =
            new net.minecraft.client.multiplayer.chat.report.ReportingContext();

    public net.minecraft.client.multiplayer.chat.report.ReportingContext getReportingContext() {
        return reportingContext;
    }

    /** Leaves the world: the client's level, player and game mode are dropped and {@code next} is shown. */
    public void disconnect(Screen next) {
        // The integrated server is neither stopped nor dropped here, unlike the game, which halts
        // it on leaving.
        this.level = null;
        this.player = null;
        this.gameMode = null;
        setScreen(next);
    }

    /** False once the game has been asked to stop. */
    private volatile boolean running = true;

    /** Asks the game to stop after this frame. */
    public void stop() {
        running = false;
    }

    /** The saves folder, under the game folder. */
    public net.minecraft.world.level.storage.LevelStorageSource getLevelSource() {
        // A new source on every call here; the game keeps one for its whole run.
        return new net.minecraft.world.level.storage.LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    }

    public net.minecraft.client.gui.screens.worldselection.WorldOpenFlows createWorldOpenFlows() {
        return new net.minecraft.client.gui.screens.worldselection.WorldOpenFlows(this);
    }
}
