package dev.galvimex.slate.quests.server;

import com.google.gson.JsonObject;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.compat.FtbPreflight;
import dev.galvimex.slate.quests.compat.TeamsBridge;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.net.QuestsNet;
import dev.galvimex.slate.quests.server.ftb.FtbAuto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the feature.
 */
public final class QuestsServer {
    /** Logs the cost of seating a player and of the tick once per 200 ticks - a diagnostic knob, not user-facing. */
    private static final boolean DEBUG =
            Boolean.getBoolean("slate.quests.debug");
    /**
     * Guards init so a second call does not register the event handlers twice.
     */
    private static boolean initialised;
    @Nullable private static MinecraftServer server;
    @Nullable private static QuestEngine engine;

    /** Replaced by {@code TeamsSide} when the soft dependency is present. */
    private static TeamLink teams = TeamLink.NONE;

    public static synchronized void init() {
        if (initialised) return;
        initialised = true;
        // Casts pick the Consumer overload of register for each method reference.
        SlateEvents.SERVER_STARTED.register((Consumer<MinecraftServer>) QuestsServer::started);
        SlateEvents.SERVER_STOPPING.register((Consumer<MinecraftServer>) QuestsServer::stopping);
        SlateEvents.SERVER_TICK_END.register((Consumer<MinecraftServer>) QuestsServer::tick);
        SlateEvents.PLAYER_JOINED.register((Consumer<ServerPlayer>) QuestsServer::joined);
        SlateEvents.PLAYER_LEFT.register((Consumer<ServerPlayer>) QuestsServer::left);
        // Runs before any server starts, on client and dedicated server alike.
        if (SlatePlatform.get().isModLoaded("ftbquests")) FtbPreflight.run(SlatePlatform.get().isClient());
        if (SlatePlatform.get().isModLoaded("slate_teams")) {
            try {
                teams = TeamsSide.link();
                SlateQuests.LOGGER.info(
                        "[Slate Quests] Slate Teams is here: a team's quests are shared by its members");
            } catch (Throwable t) {
                SlateQuests.LOGGER.warn(
                        "[Slate Quests] Slate Teams is installed but could not be linked; every player quests alone ({})",
                        t.toString());
            }
        }
    }

    /** Whether the active book comes from FTB Quests and the config asks for FTB to be kept quiet. */
    public static boolean quietsFtb() {
        QuestEngine e = engine;
        return e != null && "ftbquests".equals(e.book().source) && QuestsServerConfig.get().ftbQuiet;
    }

    /** Folder holding the quest book and its lang/ folder. */
    public static Path bookDir() {
        return JsonConfig.dir().resolve("quests");
    }

    /** The active book, null outside a running server. */
    @Nullable
    public static QuestBook book() {
        return engine == null ? null : engine.book();
    }

    /** The index of the active book, null outside a running server. */
    @Nullable
    public static BookIndex index() {
        return engine == null ? null : engine.index();
    }

    /** The active engine. */
    @Nullable
    static QuestEngine engine() {
        return engine;
    }

    /** The running server. */
    @Nullable
    static MinecraftServer server() {
        return server;
    }

    /** The holder a player's progress is kept under: their team while the feature is on and they have one, themselves otherwise. */
    static UUID holderOf(UUID player) {
        // With team sharing off in the config the team link is not asked at all.
        UUID team = QuestsServerConfig.get().teamProgress ? teams.holderOf(player) : null;
        return team == null ? player : team;
    }

    /**
     * The seat of this player, or null.
     *
     * <p>When the seat holds another instance for the same uuid, the given one is adopted only if it is the one the
     * server holds online; otherwise there is no seat for it.
     */
    @Nullable
    static Seat seat(ServerPlayer player) {
        QuestEngine e = engine;
        Seat s = e == null ? null : e.seat(player.getUUID());
        // A reconnect or respawn can leave the seat pointing at an older ServerPlayer object for
        // the same uuid.
        if (s != null && s.player != player) {
            MinecraftServer srv = server;
            // Only the instance the player list holds replaces the seat's player, so a stale
            // object never takes over a live seat.
            if (srv == null || srv.getPlayerList().getPlayer(player.getUUID()) != player) return null;
            s.player = player;
        }
        return s;
    }

    // Lifecycle

    private static void started(MinecraftServer started) {
        // The config is reloaded before the engine is built, since the engine and load both read
        // it.
        QuestsServerConfig.reload();
        server = started;
        Path progress = started.getWorldPath(LevelResource.ROOT)
                .resolve("slate").resolve("quests").resolve("progress");
        // The progress store lives under the world folder at slate/quests/progress, so each world
        // keeps its own progress.
        engine = new QuestEngine(new LiveWorld(started, teams), new HolderStore(progress),
                started.registryAccess(), System.nanoTime());
        FtbAuto.atStart(started);
        load();
    }

    private static void stopping(MinecraftServer stopping) {
        QuestEngine e = engine;
        // Fields are cleared before leaving, so calls from here on see no engine and return early.
        engine = null;
        server = null;
        SPOKEN.clear();
        if (e == null) return;
        try {
            e.leaveAll();
        } finally {
            e.store().close();
        }
    }

    /** Loads the book into the running engine; writes the bundled examples first when there is no book and that is enabled. */
    static void load() {
        QuestEngine e = engine;
        if (e == null) return;
        Path dir = bookDir();
        QuestBook loaded;
        // Examples are installed only when no book exists; a failed write still uses the bundled
        // book for this run.
        if (!BookJson.exists(dir) && QuestsServerConfig.get().installExamples) {
            loaded = BookJson.loadBundled();
            try {
                BookJson.save(dir, loaded);
                SlateQuests.LOGGER.info(
                        "[Slate Quests] no quest book in {}: the example quest lines were written there", dir);
            } catch (Exception ex) {
                SlateQuests.LOGGER.warn(
                        "[Slate Quests] the example quest lines could not be written to {}: {}", dir, ex.toString());
            }
        } else {
            loaded = BookJson.load(dir);
        }
        // A fresh revision on every load, so two loads never share one.
        loaded.revision = System.currentTimeMillis();
        // Translations are read before the engine takes the book, so seats set up by it find them
        // ready.
        words(dir);
        long t0 = System.nanoTime();
        e.book(loaded);
        SlateQuests.LOGGER.info("[Slate Quests] the book \"{}\": {} chapter(s), {} quest(s), indexed in {} ms",
                loaded.title, loaded.chapters.size(), loaded.questCount(), (System.nanoTime() - t0) / 1_000_000L);
    }

    private static void joined(ServerPlayer player) {
        QuestEngine e = engine;
        if (e == null) return;
        long t0 = System.nanoTime();
        e.join(player.getUUID(), player.getGameProfile().getName(), player);
        if (DEBUG) {
            SlateQuests.LOGGER.info("[Slate Quests] debug: seating {} took {} us",
                    player.getGameProfile().getName(), (System.nanoTime() - t0) / 1_000L);
        }
        FtbAuto.joined(player);
    }

    // Translations

    /** lang/&lt;code&gt;.json read into bytes, so a join only ships the bytes. */
    private static final Map<String, byte[]> WORDS = new HashMap<>();

    /** Reads every non-empty lang/*.json into WORDS, keyed by the lower-case file name without its extension. */
    private static void words(Path dir) {
        // Cleared first, so a deleted lang file stops being offered after a reload.
        WORDS.clear();
        Path lang = dir.resolve("lang");
        if (!Files.isDirectory(lang)) return;
        try (Stream<Path> s = Files.list(lang)) {
            for (Path p : s.toList()) {
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.endsWith(".json")) continue;
                try {
                    JsonObject words = BookJson.GSON.fromJson(
                            Files.readString(p, StandardCharsets.UTF_8),
                            JsonObject.class);
                    // An empty or JSON-null file is skipped rather than kept as an empty
                    // translation.
                    if (words == null || words.size() == 0) continue;
                    // Strips ".json" from the lower-cased name, e.g. "EN_US.JSON" gives key
                    // "en_us".
                    WORDS.put(name.substring(0, name.length() - ".json".length()),
                            JsonWire.encode(BookJson.GSON, words));
                } catch (Exception ex) {
                    SlateQuests.LOGGER.warn(
                            "[Slate Quests] the translation {} cannot be read and is left out: {}", p, ex.toString());
                }
            }
        } catch (IOException ex) {
            SlateQuests.LOGGER.warn("[Slate Quests] {} cannot be listed: {}", lang, ex.toString());
        }
    }

    /** The language each player was last spoken to in: it changes without the player moving away. */
    private static final Map<UUID, String> SPOKEN = new HashMap<>();

    static void sendWords(ServerPlayer player) {
        String locale = player.clientInformation().language().toLowerCase(Locale.ROOT);
        // Recorded even when no translation exists, so a later change of language can still be
        // noticed.
        String before = SPOKEN.put(player.getUUID(), locale);
        byte[] words = WORDS.get(locale);
        if (words != null) QuestsNet.send(player, new QuestsNet.Words(locale, words));
        else if (before != null && !before.equals(locale) && WORDS.containsKey(before)) {
            // No translation for the new language: an empty one clears the one sent before.
            QuestsNet.send(player, new QuestsNet.Words(locale, new byte[0]));
        }
    }

    /** Re-sends the translation to players whose client language changed since they were last spoken to. */
    private static void spoken(MinecraftServer running) {
        // Nobody has been spoken to yet, so nothing can have changed.
        if (SPOKEN.isEmpty()) return;
        for (ServerPlayer player : running.getPlayerList().getPlayers()) {
            String before = SPOKEN.get(player.getUUID());
            // Players never spoken to are skipped; their first words come through sendWords
            // elsewhere.
            if (before == null
                    || before.equals(player.clientInformation().language().toLowerCase(Locale.ROOT))) continue;
            sendWords(player);
        }
    }

    private static void left(ServerPlayer player) {
        SPOKEN.remove(player.getUUID());
        QuestEngine e = engine;
        if (e != null) e.leave(player.getUUID());
    }

    // Ticking

    private static long tickNanos, tickWorst;
    private static int tickCount;

    /** Runs on the main thread; its cost is measured when the debug knob is set. */
    private static void tick(MinecraftServer ticking) {
        QuestEngine e = engine;
        if (e == null) return;
        FtbAuto.firstTick(ticking);
        // The language check runs once every 20 server ticks and only when any translation exists.
        if (!WORDS.isEmpty() && ticking.getTickCount() % 20 == 0) spoken(ticking);
        if (!DEBUG) {
            e.tick();
            return;
        }
        long t0 = System.nanoTime();
        e.tick();
        long took = System.nanoTime() - t0;
        tickNanos += took;
        tickWorst = Math.max(tickWorst, took);
        // Every 200 debug ticks the average and worst cost are logged, then the totals start over.
        if (++tickCount >= 200) {
            SlateQuests.LOGGER.info(
                    "[Slate Quests] debug: {} players, a tick costs {} us on average, {} us at worst",
                    e.seats().size(), tickNanos / tickCount / 1_000L, tickWorst / 1_000L);
            tickNanos = tickWorst = 0L;
            tickCount = 0;
        }
    }

    // Actions - the other half of the wire

    /**
     * Whether this player edits the book at all: the configured permission level, or the singleplayer owner when allowed.
     */
    static boolean mayEdit(ServerPlayer player) {
        QuestsServerConfig config = QuestsServerConfig.get();
        // The permission level is checked first; the singleplayer owner path applies only with
        // ownerMayEdit on and a server running.
        if (player.hasPermissions(config.editorPermissionLevel)) return true;
        MinecraftServer s = server;
        return config.ownerMayEdit && s != null && s.isSingleplayerOwner(player.getGameProfile());
    }

    public static void onAction(ServerPlayer player, QuestsNet.Action action) {
        QuestEngine.Outcome outcome;
        // Any exception from an action turns into an "invalid" result, so the client always gets a
        // reply for its request.
        try {
            outcome = act(player, action.op(), action.args());
        } catch (Exception ex) {
            SlateQuests.LOGGER.error("[Slate Quests] the action {} of {} failed",
                    action.op(), player.getGameProfile().getName(), ex);
            outcome = QuestEngine.Outcome.fail("invalid");
        }
        QuestEngine e = engine;
        // Flushed after every action, failed or not, before the result is sent.
        if (e != null) e.flush();
        QuestsNet.send(player, new QuestsNet.Result(action.request(), outcome.ok(),
                outcome.code(), outcome.args()));
    }

    private static QuestEngine.Outcome act(ServerPlayer player, String op, CompoundTag args) {
        QuestEngine e = engine;
        Seat s = seat(player);
        if (e == null || s == null) return QuestEngine.Outcome.fail("disabled");
        // The rate check runs before the op is read, so unknown ops count toward it too.
        if (e.tooFast(s)) return QuestEngine.Outcome.fail("too_fast");
        switch (op) {
            case "claim":
                // 99 is NBT's any-number type, so a missing reward or choice is passed as -1.
                return e.claim(s, args.getString("quest"),
                        args.contains("reward", 99) ? args.getInt("reward") : -1,
                        args.contains("choice", 99) ? args.getInt("choice") : -1);
            case "claim_all":
                return e.claimAll(s, args.getBoolean("pick"));
            case "submit":
                return e.submit(s, args.getString("quest"), args.getInt("task"));
            case "sync":
                e.sync(s);
                return QuestEngine.Outcome.OK;
            case "emergency":
                return e.emergency(s);
            case "edit_head":
            case "edit_chapter":
            case "delete_chapter":
            case "rename_chapter":
            case "rename_quest":
            case "reload":
            case "reset":
            case "complete":
                // Every editing op, reset and complete included, needs mayEdit.
                if (!mayEdit(player)) return QuestEngine.Outcome.fail("no_permission");
                return edit(e, s, op, args);
            default:
                return QuestEngine.Outcome.fail("unknown");
        }
    }

    private static QuestEngine.Outcome edit(QuestEngine e, Seat s, String op, CompoundTag args) {
        switch (op) {
            case "edit_head":
                return BookEditor.editHead(e, bookDir(), args.getByteArray("book"));
            case "edit_chapter":
                return BookEditor.editChapter(e, bookDir(), args.getString("id"), args.getByteArray("chapter"));
            case "delete_chapter":
                return BookEditor.deleteChapter(e, bookDir(), args.getString("id"));
            case "rename_chapter":
                return BookEditor.renameChapter(e, bookDir(), args.getString("id"), args.getString("to"));
            case "rename_quest":
                return BookEditor.renameQuest(e, bookDir(), args.getString("quest"), args.getString("to"));
            case "reload":
                reload();
                return QuestEngine.Outcome.OK;
            case "reset":
            case "complete": {
                Seat target = s;
                // With a non-blank player name the action aims at that online player's seat;
                // absent or blank targets the caller.
                if (args.contains("player", Tag.TAG_STRING) && !args.getString("player").isBlank()) {
                    MinecraftServer srv = server;
                    ServerPlayer named = srv == null ? null
                            : srv.getPlayerList().getPlayerByName(args.getString("player"));
                    // A named player with no seat fails just like one not online.
                    target = named == null ? null : seat(named);
                    if (target == null) return QuestEngine.Outcome.fail("no_such_player", args.getString("player"));
                }
                return op.equals("reset") ? e.reset(target, args.getString("target"))
                        : e.complete(target, args.getString("quest"));
            }
            default:
                return QuestEngine.Outcome.fail("unknown");
        }
    }

    /**
     * Reloads the config and the book from disk without a restart; when team sharing was toggled, every seat is
     * rebound.
     */
    static void reload() {
        // The sharing flag is read before the reload, so a toggle can be seen by comparing
        // afterwards.
        boolean shared = QuestsServerConfig.get().teamProgress;
        QuestsServerConfig.reload();
        load();
        QuestEngine e = engine;
        if (e != null && shared != QuestsServerConfig.get().teamProgress) {
            // Iterates a copy, since rebinding can change the seat collection.
            for (Seat s : new ArrayList<>(e.seats())) e.rebind(s);
        }
    }

    // API

    /** API progress on a custom task, by at least 1. */
    public static int apiProgress(ServerPlayer player, String task, long amount) {
        QuestEngine e = engine;
        Seat s = seat(player);
        // Amounts below 1, zero and negatives included, are raised to 1.
        return e == null || s == null || task == null ? 0 : e.custom(s, task, Math.max(1L, amount));
    }

    /** API progress, pinned to one quest. */
    public static boolean apiProgress(ServerPlayer player, String quest, String task, long amount) {
        QuestEngine e = engine;
        Seat s = seat(player);
        return e != null && s != null && quest != null && task != null
                && e.task(s, quest, task, amount).ok();
    }

    /** API counter by name; 0 when there is no engine or seat. */
    public static long apiCount(ServerPlayer player, String name, long amount) {
        QuestEngine e = engine;
        Seat s = seat(player);
        return e == null || s == null || name == null ? 0L : e.counter(s, name, amount, false);
    }

    /** A player's status on a quest, for whoever runs the API side. */
    public static Rules.Status apiStatus(ServerPlayer player, String quest) {
        QuestEngine e = engine;
        Seat s = seat(player);
        // Without an engine, seat or quest id the quest is reported hidden.
        return e == null || s == null || quest == null ? Rules.Status.HIDDEN : e.status(s, quest);
    }

    // Team events

    public static void teamJoined(UUID team, UUID player) {
        QuestEngine e = engine;
        if (e != null) e.memberJoined(team, player);
    }

    public static void teamLeft(UUID team, UUID player) {
        QuestEngine e = engine;
        if (e != null) e.memberLeft(team, player);
    }

    public static void teamDisbanded(UUID team) {
        QuestEngine e = engine;
        if (e != null) e.disbanded(team);
    }

    private QuestsServer() {}

    /** Links to Slate Teams through TeamsBridge. */
    private static final class TeamsSide {
        static TeamLink link() {
            return TeamsBridge.install();
        }
    }
}
