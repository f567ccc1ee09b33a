// Stand-in for the Fabric launcher (Knot) and the game loop: it finds the mods on the class path the way Fabric
// does (every fabric.mod.json), calls their "main" and then (unless --server) their "client" entrypoints, starts
// the stand-in server with one world and the operator player Dev, fires the Fabric API's lifecycle, connection
// and tick events where Fabric fires them (with --loader forge or neoforge, that loader's mods and events
// instead: see Host), and then plays: it reads the player's input from standard input, one
// line at a time, and prints what the player would see, one line each with its kind in brackets.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.impl.networking.PlayLink;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;

/**
 * The stand-in game. Arguments: {@code --server} (a dedicated server: no client, no "client" entrypoints),
 * {@code --world DIR} (where the world is kept, default {@code run/world}; the game folder, which holds
 * {@code config/}, is its parent) and {@code --loader fabric|forge|neoforge} (the mod loader the game runs under,
 * default fabric; see {@link Host}).
 */
public final class Launcher {
    /** The player who joins at start, as an operator. */
    private static final String FIRST_PLAYER = "Dev";
    /** Window size in screen pixels and GUI scale, as the game's default window. */
    private static final int WINDOW_WIDTH = 854;
    private static final int WINDOW_HEIGHT = 480;
    private static final int GUI_SCALE = 2;
    private static final TextColor RED = TextColor.fromLegacyFormat(ChatFormatting.RED);
    /** Where the printed lines go: standard output, or the list {@link #input} collects. */
    private static Consumer<String> out = System.out::println;

    private final boolean dedicated;
    private final Path worldDir;
    /** The mod loader: it starts the mods and fires its events at the game's moments. */
    private final Host host;
    private MinecraftServer server;
    /** The client; null on a dedicated server. */
    private @Nullable Minecraft client;
    /** The server player the client plays as; null when it has left or on a dedicated server. */
    private @Nullable ServerPlayer clientPlayer;
    /** Players on the server by name, in joining order. */
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    /** Whose input the lines are: commands, chat and the world verbs run as this player. */
    private @Nullable ServerPlayer current;
    /** The open screen as last printed. */
    private @Nullable Screen shownScreen;
    /** The stacks of the client's player's inventory as last sent to the client, slot by slot. */
    private final List<ItemStack> sentInventory = new ArrayList<>();

    private Launcher(boolean dedicated, Path worldDir, Host host) {
        this.dedicated = dedicated;
        this.worldDir = worldDir;
        this.host = host;
    }

    public static void main(String[] args) throws IOException {
        Launcher game = launch(args);
        game.play(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // As the game does on quitting: threads mods started do not keep it open.
        System.exit(0);
    }

    /**
     * Starts the game in this process with main's arguments, reading no input: tests feed it lines through
     * {@link #input}. One game runs per process, as the game's statics allow.
     */
    public static Launcher launch(String... args) throws IOException {
        boolean dedicated = false;
        Path world = Path.of("run", "world");
        Host host = new FabricHost();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--server" -> dedicated = true;
                case "--world" -> world = Path.of(args[++i]);
                case "--loader" -> host = switch (args[++i]) {
                    case "fabric" -> new FabricHost();
                    case "forge" -> new ForgeHost();
                    case "neoforge" -> new NeoForgeHost();
                    default -> throw new IllegalArgumentException("Unknown loader " + args[i]
                            + " (known: fabric, forge, neoforge)");
                };
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]
                        + " (known: --server, --world DIR, --loader fabric|forge|neoforge)");
            }
        }
        Launcher game = new Launcher(dedicated, world.toAbsolutePath().normalize(), host);
        game.start();
        return game;
    }

    /** Runs one input line as if typed ({@code quit} stops the game) and returns the lines it printed. */
    public List<String> input(String line) {
        List<String> printed = new ArrayList<>();
        Consumer<String> before = out;
        out = printed::add;
        try {
            line = line.strip();
            if (line.equals("quit")) {
                stop();
            } else if (!line.isEmpty()) {
                runLine(line);
            }
        } finally {
            out = before;
        }
        return printed;
    }

    // ---------------------------------------------------------------- start and stop

    /** Finds the mods, calls their entrypoints, starts the server and lets Dev join. */
    private void start() throws IOException {
        Files.createDirectories(worldDir);
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(worldDir.getParent());
        if (dedicated) loader.setEnvironmentType(EnvType.SERVER);
        // Every mod's English texts, as the game's resource loading reads them (and Fabric's, on a server too).
        Language.inject(Language.fromMap(englishTexts()));
        if (!dedicated) {
            // The loaders start the mods from the client's constructor: the instance exists, nothing is loaded.
            client = new Minecraft(new Window(1L, WINDOW_WIDTH, WINDOW_HEIGHT, GUI_SCALE),
                    new User(FIRST_PLAYER, offlineId(FIRST_PLAYER)));
            ToastComponent.added = Launcher::showToast;
            // The thread that made the client is its render thread, as in the game.
            com.mojang.blaze3d.systems.RenderSystem.initRenderThread();
        }
        host.startMods(client, dedicated);
        if (client != null) {
            // The game opens on its title screen, from which the world is entered.
            client.setScreen(null);
            showScreenChange();
        }

        RegistryAccess.Frozen registries = (RegistryAccess.Frozen) VanillaRegistries.createLookup();
        Holder<DimensionType> overworld = registries.registryOrThrow(Registries.DIMENSION_TYPE)
                .getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD);
        if (client != null) {
            // A client plays its world on its own integrated server.
            client.singleplayerServer = new IntegratedServer(registries, overworld, worldDir);
            server = client.singleplayerServer;
        } else {
            server = new MinecraftServer(registries, overworld, worldDir);
        }
        host.serverStarted(server);

        join(FIRST_PLAYER, true, client != null);
    }

    /** The class loader the mods are found and loaded in. */
    static ClassLoader classes() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Launcher.class.getClassLoader();
    }

    /** Every {@code assets/<namespace>/lang/en_us.json} on the class path, merged in class path order. */
    private static Map<String, String> englishTexts() throws IOException {
        // Only en_us is read, where the game loads its selected language over the English texts.
        Map<String, String> texts = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Launcher.class.getClassLoader();
        for (URL assets : Collections.list(loader.getResources("assets"))) {
            if (assets.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) assets.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (!entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) continue;
                        try (Reader in = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                            readTexts(in, texts);
                        }
                    }
                }
            } else if (assets.getProtocol().equals("file")) {
                Path dir;
                try {
                    dir = Path.of(assets.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                List<Path> files;
                try (Stream<Path> namespaces = Files.list(dir)) {
                    files = namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList();
                }
                for (Path file : files) {
                    try (Reader in = Files.newBufferedReader(file)) {
                        readTexts(in, texts);
                    }
                }
            }
        }
        return texts;
    }

    /** A language file's key -> text pairs. */
    private static void readTexts(Reader in, Map<String, String> texts) {
        JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> {
            if (e.getValue().isJsonPrimitive()) texts.put(e.getKey(), e.getValue().getAsString());
        });
    }

    /**
     * Stops the game as quitting does: the client leaves, then the server stops: its stopping event fires (where
     * mods save their data, under the server's world folder) and the players still on it leave. The stand-in server
     * writes no world data of its own.
     */
    private void stop() {
        if (clientPlayer != null) leave(clientPlayer);
        host.serverStopping(server);
        for (ServerPlayer player : new ArrayList<>(players.values())) {
            leave(player);
        }
    }

    // ---------------------------------------------------------------- players

    /**
     * A new player by that name (an operator or not) joins the server and becomes the current player: placed in
     * the overworld and connected, then the join event fires.
     */
    private ServerPlayer join(String name, boolean operator, boolean withClient) {
        ServerLevel level = server.overworld();
        GameProfile profile = new GameProfile(offlineId(name), name);
        if (operator) server.getPlayerList().op(profile);
        ServerPlayer player = new ServerPlayer(server, level, profile);
        ServerGamePacketListenerImpl connection =
                new ServerGamePacketListenerImpl(server, player, packet -> received(player, packet));
        server.getPlayerList().placeNewPlayer(player);
        players.put(name, player);
        current = player;
        // A client is connected before the server's join event, so what a mod sends on joining reaches it.
        if (withClient) connectClient(player);
        host.playerJoined(player);
        return player;
    }

    /** The client enters the world as {@code player}: its level, local player and connection are made. */
    private void connectClient(ServerPlayer player) {
        Minecraft mc = client;
        ClientPacketListener connection = new ClientPacketListener(server.registryAccess(),
                command -> runCommand(player, command));
        connection.sendTo(packet -> serverbound(player, packet), text -> say(player, text));
        ServerLevel serverLevel = player.serverLevel();
        // Difficulty NORMAL, not hardcore, not flat, view and simulation distance 12, not debug
        // and biome seed 0 are fixed here, where the game's client takes these from the login
        // packet the server sends.
        mc.level = new ClientLevel(connection, new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false),
                serverLevel.dimension(), serverLevel.dimensionTypeRegistration(), 12, 12,
                () -> InactiveProfiler.INSTANCE, mc.levelRenderer, false, 0L);
        // The recipes the server sends a joining client.
        mc.level.getRecipeManager().replaceRecipes(server.getRecipeManager().getRecipes());
        mc.gameMode = new MultiPlayerGameMode();
        mc.player = new LocalPlayer(mc, mc.level, connection);
        mc.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        connection.setCommands(ClientCommands.usableBy(server.getCommands().getDispatcher(),
                player.createCommandSourceStack()));
        clientPlayer = player;
        sentInventory.clear();
        sendInventory();
        PlayLink.connect(player);
        host.clientJoined(mc);
        // Entering the world closes the title screen.
        mc.setScreen(null);
        showScreenChange();
    }

    /** The player leaves the server; when it is the client's player, the client goes back to the title screen. */
    private void leave(ServerPlayer player) {
        if (player == clientPlayer) {
            Minecraft mc = client;
            host.clientLeft(mc);
            PlayLink.connect(null);
            clientPlayer = null;
            mc.player = null;
            mc.level = null;
            mc.gameMode = null;
            mc.setScreen(null);
            showScreenChange();
        }
        host.playerLeft(player);
        server.getPlayerList().remove(player);
        player.discard();
        players.values().remove(player);
        if (current == player) current = players.values().stream().findFirst().orElse(null);
    }

    /** The id an offline-mode server gives a player name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- the loop

    /** One game tick: the server's, then the client's, each followed by its end-of-tick event. */
    private void tick() {
        // The server is always told it has time left in the tick, where the game's server loop
        // passes whether the tick's 50 ms are left.
        host.serverTick(server, () -> server.tickServer(() -> true));
        sendInventory();
        if (client != null) {
            host.clientTick(client, () -> {
                // Tasks queued with execute run on the game thread's next pass, as the game's frame loop runs them.
                client.runAllTasks();
                client.gui.tick(false);
                if (client.screen != null) client.screen.tick();
            });
        }
        showScreenChange();
    }

    /**
     * As the server's inventory menu sends its changed slots to the client (after a command, each tick): each slot of
     * the client's player's inventory on the server that changed since last sent is copied to the client's player.
     */
    private void sendInventory() {
        if (clientPlayer == null || client.player == null) return;
        Inventory inventory = clientPlayer.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (slot == sentInventory.size()) sentInventory.add(ItemStack.EMPTY);
            ItemStack sent = sentInventory.get(slot);
            if (stack.getCount() == sent.getCount() && ItemStack.isSameItemSameComponents(stack, sent)) continue;
            sentInventory.set(slot, stack.copy());
            client.player.getInventory().setItem(slot, stack.copy());
        }
    }

    /** Reads and runs input lines until {@code quit} or the end of the input, then stops the game. */
    private void play(Reader input) throws IOException {
        BufferedReader lines = new BufferedReader(input);
        // Piped input is echoed so that the printout reads as a session.
        boolean echo = System.console() == null;
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (echo) System.out.println("> " + line);
            if (line.equals("quit")) break;
            runLine(line);
        }
        stop();
    }

    /** Runs one line; a line that cannot run, or throws, prints an error. */
    private void runLine(String line) {
        try {
            run(line);
        } catch (BadInput e) {
            print("error", e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            print("error", e.toString());
            e.printStackTrace();
        }
        sendInventory();
        showScreenChange();
    }

    /** Runs one input line. */
    private void run(String line) {
        if (line.startsWith("/")) {
            runCommand(player(), line.substring(1));
            return;
        }
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).strip();
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "say" -> say(player(), rest);
            case "as" -> as(word(a, 0, "as <name>"));
            case "leave" -> leave(named(word(a, 0, "leave <name>")));
            case "tick" -> {
                int n = a.length == 0 ? 1 : number(a[0]);
                for (int i = 0; i < n; i++) tick();
            }
            case "give" -> give(word(a, 0, "give <item> [count]"), a.length > 1 ? number(a[1]) : 1);
            case "block" -> setBlock(pos(a, "block <x> <y> <z> <block>"), word(a, 3, "block <x> <y> <z> <block>"));
            case "break" -> breakBlock(pos(a, "break <x> <y> <z>"));
            case "use" -> useBlock(pos(a, "use <x> <y> <z>"));
            case "tp" -> teleport(a);
            case "key" -> key(word(a, 0, "key <name>"));
            case "screen" -> printScreen();
            case "click" -> click(a);
            case "scroll" -> scroll(a);
            case "type" -> type(rest);
            case "esc" -> esc();
            case "shot" -> shot(Path.of(word(a, 0, "shot <file.png>")));
            default -> throw new BadInput("Unknown input: " + line
                    + " (verbs: /<command>, say, as, leave, tick, give, block, break, use, tp, key, screen, click,"
                    + " scroll, type, esc, shot, quit)");
        }
    }

    // ---------------------------------------------------------------- server-side verbs

    /** Runs a command line (without its slash) as the player, as the server does for a typed command. */
    private void runCommand(ServerPlayer player, String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** The player says something in chat: every player on the server reads it. */
    private void say(ServerPlayer from, String text) {
        Component message = Component.translatableWithFallback("chat.type.text", "<%s> %s",
                from.getGameProfile().getName(), text);
        if (!host.chat(from, text, message)) return;
        for (ServerPlayer player : players.values()) {
            show(player, "chat", message);
        }
    }

    /**
     * Makes the named player the current one, joining a new player by that name when there is none. The client
     * is Dev's: when Dev joins again after leaving, the client enters the world with it.
     */
    private void as(String name) {
        ServerPlayer player = players.get(name);
        if (player != null) {
            current = player;
        } else {
            join(name, false, client != null && clientPlayer == null && name.equals(FIRST_PLAYER));
        }
    }

    private void give(String itemId, int count) {
        Item item = BuiltInRegistries.ITEM.getOptional(id(itemId))
                .orElseThrow(() -> new BadInput("Unknown item: " + itemId));
        ItemStack stack = new ItemStack(item, count);
        player().getInventory().add(stack);
    }

    private void setBlock(BlockPos pos, String blockId) {
        Block block = BuiltInRegistries.BLOCK.getOptional(id(blockId))
                .orElseThrow(() -> new BadInput("Unknown block: " + blockId));
        // 3: update the neighbours and tell the clients, as a player's placing does.
        player().serverLevel().setBlock(pos, block.defaultBlockState(), 3);
    }

    /** The player breaks the block as a player does: through the game mode, which fires the break events. */
    private void breakBlock(BlockPos pos) {
        player().gameMode.destroyBlock(pos);
    }

    /** The player right-clicks the block. */
    private void useBlock(BlockPos pos) {
        // With the main hand's item, on the block's top face, through the game mode as the game does.
        ServerPlayer player = player();
        player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0.0, 0.5, 0.0), Direction.UP, pos, false));
    }

    private void teleport(String[] a) {
        if (a.length != 3) throw new BadInput("Usage: tp <x> <y> <z>");
        double x = decimal(a[0]);
        double y = decimal(a[1]);
        double z = decimal(a[2]);
        ServerPlayer player = player();
        player.moveTo(x, y, z, player.getYRot(), player.getXRot());
        if (player == clientPlayer) client.player.moveTo(x, y, z, player.getYRot(), player.getXRot());
    }

    // ---------------------------------------------------------------- client-side verbs

    /**
     * Presses a key, holds it for one tick and lets it go. The name is a key mapping's translation key or a key
     * name (GLFW's, as {@code F6}, {@code GLFW_KEY_F6}, {@code key.keyboard.f6}); several joined by {@code +} are
     * held together, the last pressed last.
     */
    private void key(String names) {
        Minecraft mc = client();
        List<InputConstants.Key> keys = new ArrayList<>();
        for (String name : names.split("\\+")) keys.add(keyNamed(name));
        int modifiers = 0;
        for (InputConstants.Key key : keys) {
            keyPress(mc, key.getValue(), 1, modifiers);
            modifiers |= modifierBit(key.getValue());
        }
        tick();
        for (int i = keys.size() - 1; i >= 0; i--) {
            int code = keys.get(i).getValue();
            modifiers &= ~modifierBit(code);
            keyPress(mc, code, 0, modifiers);
        }
    }

    /** A key goes down (1) or up (0) in the game window: the keyboard handler has it, then the loader's key event. */
    private void keyPress(Minecraft mc, int key, int action, int modifiers) {
        // The scancode is always 0 here, where the game passes the one GLFW reports for the key.
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), key, 0, action, modifiers);
        host.keyInput(mc, key, 0, action, modifiers);
    }

    /** The key a name stands for: a registered key mapping's bound key (an error when it has none), or a key by its name. */
    private InputConstants.Key keyNamed(String name) {
        for (KeyMapping mapping : host.keyMappings()) {
            if (!mapping.getName().equals(name)) continue;
            if (mapping.isUnbound()) throw new BadInput("No key is bound to " + name);
            return InputConstants.getKey(mapping.saveString());
        }
        String keyName = name.startsWith("key.") ? name
                : "key.keyboard." + name.replaceFirst("(?i)^GLFW_KEY_", "").toLowerCase(Locale.ROOT).replace('_', '.');
        try {
            return InputConstants.getKey(keyName);
        } catch (IllegalArgumentException e) {
            throw new BadInput("Unknown key: " + name);
        }
    }

    /** GLFW's modifier bit for a modifier key (shift 1, control 2, alt 4, super 8), else 0. */
    private static int modifierBit(int key) {
        return switch (key) {
            case InputConstants.KEY_LSHIFT, InputConstants.KEY_RSHIFT -> 1;
            case InputConstants.KEY_LCONTROL, InputConstants.KEY_RCONTROL -> 2;
            case InputConstants.KEY_LALT, InputConstants.KEY_RALT -> 4;
            case InputConstants.KEY_LWIN, InputConstants.KEY_RWIN -> 8;
            default -> 0;
        };
    }

    /** Moves the pointer to GUI pixel (x, y) and clicks there with the left (or right) button. */
    private void click(String[] a) {
        if (a.length < 2 || a.length > 3 || a.length == 3 && !a[2].equals("right")) {
            throw new BadInput("Usage: click <x> <y> [right]");
        }
        Minecraft mc = client();
        long window = mc.getWindow().getWindow();
        moveMouse(decimal(a[0]), decimal(a[1]));
        int button = a.length == 3 ? 1 : 0;
        // No modifiers are held with the click (always 0), where the game passes the ones GLFW
        // reports.
        mc.mouseHandler.onPress(window, button, 1, 0);
        mc.mouseHandler.onPress(window, button, 0, 0);
    }

    /** Moves the pointer to GUI pixel (x, y) and turns the wheel by {@code amount} notches (up is positive). */
    private void scroll(String[] a) {
        if (a.length != 3) throw new BadInput("Usage: scroll <x> <y> <amount>");
        Minecraft mc = client();
        moveMouse(decimal(a[0]), decimal(a[1]));
        mc.mouseHandler.onScroll(mc.getWindow().getWindow(), 0.0, decimal(a[2]));
    }

    private void moveMouse(double guiX, double guiY) {
        Minecraft mc = client();
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(mc.getWindow().getWindow(), guiX * scale, guiY * scale);
    }

    /** Types the text, one character at a time. */
    private void type(String text) {
        Minecraft mc = client();
        // Every character is typed with no modifiers, where the game passes the ones GLFW reports.
        text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(mc.getWindow().getWindow(), c, 0));
    }

    private void esc() {
        Minecraft mc = client();
        keyPress(mc, InputConstants.KEY_ESCAPE, 1, 0);
        keyPress(mc, InputConstants.KEY_ESCAPE, 0, 0);
    }

    /** Draws the open screen, or the HUD when none is open, into a PNG. */
    private void shot(Path file) {
        Minecraft mc = client();
        GuiGraphics graphics = new GuiGraphics(mc);
        double scale = mc.getWindow().getGuiScale();
        int mouseX = (int) (mc.mouseHandler.xpos() / scale);
        int mouseY = (int) (mc.mouseHandler.ypos() / scale);
        // The partial tick is always 0, where the game's timer gives the fraction of a tick passed
        // since the last one.
        DeltaTracker frame = runsNormally -> 0.0F;
        // As the game draws a frame: the HUD (as the loader draws it, then its HUD event) when no screen is open, else
        // the screen (the loader's after-render event follows it), then the toasts over either. The world, when one is
        // entered, is drawn first, under both.
        if (mc.level != null && mc.player != null) host.drawLevel(mc, frame);
        if (mc.screen != null) {
            Screen screen = mc.screen;
            screen.renderWithTooltip(graphics, mouseX, mouseY, frame.getGameTimeDeltaPartialTick(false));
            host.screenDrawn(screen, graphics, mouseX, mouseY, frame.getGameTimeDeltaPartialTick(false));
        } else {
            host.drawHud(mc, graphics, frame);
        }
        mc.getToasts().render(graphics);
        graphics.flush();
        try {
            Path dir = file.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            ImageIO.write(graphics.image(), "png", file.toFile());
        } catch (IOException e) {
            throw new BadInput("Could not write " + file + ": " + e.getMessage());
        }
        print("shot", file + " " + graphics.image().getWidth() + "x" + graphics.image().getHeight());
    }

    /** Prints the open screen: its class and title, then each child's class, message and bounds. */
    private void printScreen() {
        Screen screen = client().screen;
        print("screen", describe(screen));
        if (screen == null) return;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                print("widget", className(widget) + " \"" + flat(widget.getMessage().getString()) + "\" "
                        + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight());
            } else {
                print("widget", className(child));
            }
        }
    }

    // ---------------------------------------------------------------- what the player sees

    /** A packet the server sent to the player's client. A message in red, as failures are, is an error. */
    private void received(ServerPlayer to, Packet<?> packet) {
        // Only these three packet kinds reach the client here; every other packet the server sends
        // is dropped, where the game's client handles each kind.
        if (packet instanceof ClientboundSystemChatPacket chat) {
            boolean red = RED.equals(chat.content().getStyle().getColor());
            show(to, chat.overlay() ? "actionbar" : red ? "error" : "system", chat.content());
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundAwardStatsPacket award
                && to == clientPlayer && client.player != null) {
            // As the game's client does: the counters are taken over, then an open statistics screen is told.
            award.stats().forEach(client.player.getStats()::setValue);
            if (client.screen instanceof net.minecraft.client.gui.screens.achievement.StatsScreen stats) stats.onStatsUpdated();
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundOpenScreenPacket open
                && to == clientPlayer && client.player != null) {
            // The client opens the screen of the menu the server opened, over a menu of its own.
            net.minecraft.client.gui.screens.MenuScreens.create(open.getType(), client, open.getContainerId(), open.getTitle());
        }
    }

    /** A packet the client sent: the server answers a request for statistics with them. */
    private void serverbound(ServerPlayer from, Packet<?> packet) {
        // Only a statistics request is answered; every other packet from the client is ignored
        // here, unlike the game's server, which handles each kind.
        if (packet instanceof net.minecraft.network.protocol.game.ServerboundClientCommandPacket command
                && command.getAction() == net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.REQUEST_STATS) {
            from.getStats().sendStats(from);
        }
    }

    /** A toast the client shows: its class and the texts it holds. */
    private static void showToast(Toast toast) {
        StringBuilder line = new StringBuilder(className(toast));
        for (Class<?> c = toast.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Component.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    Component text = (Component) field.get(toast);
                    if (text != null) line.append(" \"").append(text.getString()).append('"');
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // A text that cannot be read is left out.
                }
            }
        }
        print("toast", line.toString());
    }

    /** Prints a message shown to the player; one shown to another than the current player names them. */
    private void show(ServerPlayer to, String kind, Component message) {
        String label = to == current ? kind : kind + " @" + to.getGameProfile().getName();
        print(label, message.getString());
    }

    /** Prints the open screen when it is another than last printed. */
    private void showScreenChange() {
        if (client == null || client.screen == shownScreen) return;
        shownScreen = client.screen;
        print("screen", describe(shownScreen));
    }

    private static String describe(@Nullable Screen screen) {
        return screen == null ? "none" : className(screen) + " \"" + flat(screen.getTitle().getString()) + "\"";
    }

    /** A class's name without its package (nested and anonymous classes keep their outer class). */
    private static String className(Object o) {
        String name = o.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Text on one line: line breaks are shown as \n. */
    private static String flat(String text) {
        return text.replace("\n", "\\n");
    }

    private static void print(String kind, String text) {
        out.accept("[" + kind + "] " + flat(text));
    }

    // ---------------------------------------------------------------- input parsing

    /** An input line that cannot be run; printed as an error. */
    private static final class BadInput extends RuntimeException {
        BadInput(String message) {
            super(message);
        }
    }

    private ServerPlayer player() {
        if (current == null) throw new BadInput("No player is on the server; use: as <name>");
        return current;
    }

    private ServerPlayer named(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new BadInput("No player named " + name);
        return player;
    }

    private Minecraft client() {
        if (client == null) throw new BadInput("A dedicated server has no client");
        return client;
    }

    private static String word(String[] a, int i, String usage) {
        if (a.length <= i) throw new BadInput("Usage: " + usage);
        return a[i];
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new BadInput("Not a whole number: " + s);
        }
    }

    private static double decimal(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new BadInput("Not a number: " + s);
        }
    }

    private static BlockPos pos(String[] a, String usage) {
        if (a.length < 3) throw new BadInput("Usage: " + usage);
        return new BlockPos(number(a[0]), number(a[1]), number(a[2]));
    }

    private static ResourceLocation id(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) throw new BadInput("Not an id: " + id);
        return location;
    }
}
