/*
 * Builds the /slatequests command tree and carries out each branch against the engine, book and
 * index that QuestsServer holds. The reset, complete and task commands go through each(). It looks
 * up every named player's seat, runs one PerSeat call on the engine, counts the successes and
 * sends one failure line for each player whose outcome failed. The FTB imports do their file work
 * on a new daemon thread, then hand the reply back to the server thread with server.execute. For
 * install, the install itself also goes back to the server thread. Outcome codes become chat text
 * through result(), which falls back to ENGLISH.
 */
package dev.galvimex.slate.quests.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.net.QuestsNet;
import dev.galvimex.slate.quests.server.adv.AdvCommands;
import dev.galvimex.slate.quests.server.ftb.FtbAuto;
import dev.galvimex.slate.quests.server.ftb.FtbImport;
import dev.galvimex.slate.quests.server.ftb.LegacyItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /slatequests}: reload the book, forget progress, complete quests,
 * move tasks on, open the book, set counters and import FTB Quests. Allowed
 * at the `editorPermissionLevel` config level, or for players the server
 * lets edit.
 */
public final class QuestCommands {
    /** English fallback text for the outcome codes. */
    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("ok", "Done"),
            Map.entry("disabled", "That is not available here."),
            Map.entry("no_permission", "Only operators may change the quest book."),
            Map.entry("no_such_quest", "That quest is gone."),
            Map.entry("no_such_chapter", "That chapter is gone."),
            Map.entry("not_done", "The quest is not done yet."),
            Map.entry("not_open", "The quest is not open yet."),
            Map.entry("nothing_to_claim", "There is nothing to claim."),
            Map.entry("invalid", "The server could not read that."),
            Map.entry("no_such_task", "That quest has no such task."),
            Map.entry("no_such_player", "No player named %s is on."));

    /**
     * Suggests every quest key in the index, or nothing while no index is loaded. The key is typed
     * as a resource location, but only its path is read back (see key()).
     */
    private static final SuggestionProvider<CommandSourceStack> QUESTS = (c, b) -> {
        BookIndex index = QuestsServer.index();
        List<String> keys = new ArrayList<>();
        if (index != null) for (BookIndex.Entry e : index.all()) keys.add(e.key());
        return SharedSuggestionProvider.suggest(keys, b);
    };

    /**
     * Suggests chapter ids, or an empty list while no book is loaded.
     */
    private static final SuggestionProvider<CommandSourceStack> CHAPTERS = (c, b) -> {
        QuestBook book = QuestsServer.book();
        return SharedSuggestionProvider.suggest(book == null ? List.of() : book.chapters.keySet(), b);
    };

    /** Chapters first, then quests: where the book may be opened. */
    private static final SuggestionProvider<CommandSourceStack> TARGETS = (c, b) -> {
        // A missing book or index leaves out its part instead of failing. open() tells quests from
        // chapters by a '/' in the key, not by this order.
        QuestBook book = QuestsServer.book();
        BookIndex index = QuestsServer.index();
        List<String> all = new ArrayList<>();
        if (book != null) all.addAll(book.chapters.keySet());
        if (index != null) for (BookIndex.Entry e : index.all()) all.add(e.key());
        return SharedSuggestionProvider.suggest(all, b);
    };

    /** Names of custom tasks, positions (from 1) for the rest. */
    private static final SuggestionProvider<CommandSourceStack> TASKS = (c, b) -> {
        BookIndex index = QuestsServer.index();
        List<String> names = new ArrayList<>();
        try {
            // getArgument throws IllegalArgumentException when the quest argument is not in the
            // context yet, so the catch below turns that into no suggestions.
            BookIndex.Entry e = index == null ? null : index.get(key(c, "quest"));
            if (e != null) for (int i = 0; i < e.quest().tasks.size(); i++) {
                Task t = e.quest().tasks.get(i);
                // Example: tasks [item, custom "bell", custom ""] suggest "1", "bell", "3". A
                // blank custom name falls back to its position.
                names.add(t.is("custom") && !t.value.isBlank() ? t.value : Integer.toString(i + 1));
            }
        } catch (IllegalArgumentException ignored) {
        }
        return SharedSuggestionProvider.suggest(names, b);
    };

    /**
     * Every branch sits behind allowed(). The free-folder import also needs level 4, because its
     * folder is resolved against the game directory. "reset <players>" on its own acts like "reset
     * <players> all". A counter with no add or set only shows the value.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("slatequests")
                .requires(QuestCommands::allowed)
                .then(Commands.literal("reload")
                        .executes(c -> reload(c.getSource())))
                .then(Commands.literal("reset")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> reset(c, "all"))
                                .then(Commands.literal("all")
                                        .executes(c -> reset(c, "all")))
                                .then(Commands.literal("chapter")
                                        .then(Commands.argument("chapter", StringArgumentType.word())
                                                .suggests(CHAPTERS)
                                                .executes(c -> reset(c, "chapter:"
                                                        + StringArgumentType.getString(c, "chapter")))))
                                .then(Commands.argument("quest", ResourceLocationArgument.id())
                                        .suggests(QUESTS)
                                        .executes(c -> reset(c, key(c, "quest"))))))
                .then(Commands.literal("complete")
                        .then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("quest", ResourceLocationArgument.id())
                                        .suggests(QUESTS)
                                        .executes(QuestCommands::complete))))
                .then(Commands.literal("task")
                        .then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("quest", ResourceLocationArgument.id())
                                        .suggests(QUESTS)
                                        .then(Commands.argument("task", StringArgumentType.greedyString())
                                                .suggests(TASKS)
                                                .executes(QuestCommands::task)))))
                .then(Commands.literal("open")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> open(c, ""))
                                .then(Commands.argument("target", ResourceLocationArgument.id())
                                        .suggests(TARGETS)
                                        .executes(c -> open(c, key(c, "target"))))))
                .then(Commands.literal("import")
                        .then(Commands.literal("ftb")
                                .executes(c -> importFtb(c.getSource(), ""))
                                .then(Commands.literal("install")
                                        .executes(c -> installFtb(c.getSource())))
                                .then(Commands.literal("progress")
                                        .executes(c -> progressFtb(c.getSource())))
                                .then(Commands.literal("status")
                                        .executes(c -> statusFtb(c.getSource())))
                                .then(Commands.argument("folder", StringArgumentType.greedyString())
                                        .requires(s -> s.hasPermission(4))
                                        .executes(c -> importFtb(c.getSource(),
                                                StringArgumentType.getString(c, "folder"))))))
                .then(Commands.literal("counter")
                        .then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .executes(c -> counter(c, 0, false, true))
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("amount", LongArgumentType.longArg())
                                                        .executes(c -> counter(c,
                                                                LongArgumentType.getLong(c, "amount"), false, false))))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                                        .executes(c -> counter(c,
                                                                LongArgumentType.getLong(c, "amount"), true, false)))))))
                .then(Commands.literal("selftest")
                        .executes(c -> selftest(c.getSource())))
        );
        // Further commands go on the same dispatcher after this tree is built.
        AdvCommands.register(dispatcher);
    }

    /**
     * The configured level is checked first. Past that, only a player source can still pass,
     * through mayEdit. The console and command blocks below the level are refused.
     */
    private static boolean allowed(CommandSourceStack source) {
        if (source.hasPermission(QuestsServerConfig.get().editorPermissionLevel)) return true;
        // A source that is not a ServerPlayer gets no second chance.
        if (source.getEntity() instanceof ServerPlayer player) return QuestsServer.mayEdit(player);
        return false;
    }

    private static String key(CommandContext<CommandSourceStack> c, String name) {
        // Only the path is returned, so the namespace is dropped. "intro/first" typed bare parses
        // as minecraft:intro/first and gives "intro/first", the same as slate:intro/first.
        ResourceLocation id = c.getArgument(name, ResourceLocation.class);
        return id.getPath();
    }

    /**
     * The translation key is slate_quests.result.<code>. The fallback is the English text, or the
     * bare code when ENGLISH lacks it. Outcome args fill the %s slots, as with the player name for
     * no_such_player.
     */
    private static MutableComponent result(QuestEngine.Outcome o) {
        return ServerText.msg("slate_quests.result." + o.code(),
                ENGLISH.getOrDefault(o.code(), o.code()), o.args().toArray());
    }

    private static int reload(CommandSourceStack source) {
        // A null engine is reported as "disabled" and nothing is reloaded.
        if (QuestsServer.engine() == null) return fail(source, QuestEngine.Outcome.fail("disabled"));
        QuestsServer.reload();
        QuestBook book = QuestsServer.book();
        source.sendSuccess(() -> ServerText.msg("slate_quests.command.reloaded",
                "The quest book was read again: %s chapters, %s quests.",
                book == null ? 0 : book.chapters.size(), book == null ? 0 : book.questCount()), true);
        return 1;
    }

    /**
     * The target is "all", "chapter:<id>" or a quest key. The return value is the number of
     * players whose reset succeeded. No success line is sent when that is zero, since each() has
     * already reported each failure.
     */
    private static int reset(CommandContext<CommandSourceStack> c, String target) throws CommandSyntaxException {
        int n = each(c, (e, s) -> e.reset(s, target));
        if (n > 0) c.getSource().sendSuccess(() -> ServerText.msg("slate_quests.command.reset",
                "Progress forgotten (players: %s): %s.", n, target), true);
        return n;
    }

    /**
     * The same quest key goes to every player. The count of successes is both the reply and the
     * command result.
     */
    private static int complete(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String key = key(c, "quest");
        int n = each(c, (e, s) -> e.complete(s, key));
        if (n > 0) c.getSource().sendSuccess(() -> ServerText.msg("slate_quests.command.completed",
                "%s is done (players: %s).", key, n), true);
        return n;
    }

    /**
     * A trailing number is split off as the amount. "bell 3" gives task "bell" and amount 3. "2 0"
     * or "2 -4" gives task "2" and amount 1, through Math.max. "gather wood" stays whole with
     * amount 1.
     */
    private static int task(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String key = key(c, "quest");
        String name = StringArgumentType.getString(c, "task").trim();
        long amount = 1;
        // A lone "5" has no space, so it names task 5 with amount 1. Text was trimmed, so a found
        // space is never at index 0.
        int space = name.lastIndexOf(' ');
        // A number too large for a long also throws NumberFormatException. The whole text then
        // stays the task name.
        if (space > 0) try {
            amount = Math.max(1, Long.parseLong(name.substring(space + 1)));
            name = name.substring(0, space).trim();
        } catch (NumberFormatException ignored) {
        }
        // These are final copies so the lambdas below can capture them.
        final String task = name;
        final long by = amount;
        int n = each(c, (e, s) -> e.task(s, key, task, by));
        if (n > 0) c.getSource().sendSuccess(() -> ServerText.msg("slate_quests.command.task",
                "Task %s of %s moved on by %s (players: %s).", task, key, by, n), true);
        return n;
    }

    /**
     * An empty target opens the book where it is. A target holding '/' is sent as a quest,
     * anything else as a chapter.
     */
    private static int open(CommandContext<CommandSourceStack> c, String target) throws CommandSyntaxException {
        boolean quest = target.indexOf('/') >= 0;
        int n = 0;
        for (ServerPlayer player : EntityArgument.getPlayers(c, "players")) {
            // Players whose client cannot take the packet are skipped and not counted.
            if (!QuestsNet.has(player)) continue;
            QuestsNet.send(player, new QuestsNet.OpenBook(quest ? "" : target, quest ? target : ""));
            n++;
        }
        // With nobody reached, one failure is sent and 0 is returned. The success line is not
        // broadcast to other operators.
        final int opened = n;
        if (opened == 0) {
            c.getSource().sendFailure(ServerText.msg("slate_quests.command.open.none",
                    "None of them has Slate Quests on their client."));
            return 0;
        }
        c.getSource().sendSuccess(() -> ServerText.msg("slate_quests.command.opened",
                "The quest book was opened (players: %s).", opened), false);
        return opened;
    }

    /** Runs one command against every named player's seat. */
    private static int each(CommandContext<CommandSourceStack> c, PerSeat what)
            throws CommandSyntaxException {
        // A null engine gives a single "disabled" failure and 0, before the player selector is
        // even resolved.
        QuestEngine e = QuestsServer.engine();
        if (e == null) return fail(c.getSource(), QuestEngine.Outcome.fail("disabled"));
        Collection<ServerPlayer> players = EntityArgument.getPlayers(c, "players");
        int n = 0;
        for (ServerPlayer player : players) {
            // A player with no seat counts as a failure named by their profile name, and the
            // PerSeat call is not run.
            Seat s = QuestsServer.seat(player);
            QuestEngine.Outcome o = s == null
                    ? QuestEngine.Outcome.fail("no_such_player", player.getGameProfile().getName())
                    : what.run(e, s);
            // Each failure line starts with the player's display name, so several failures stay
            // apart.
            if (o.ok()) n++;
            else c.getSource().sendFailure(Component.empty()
                    .append(player.getDisplayName()).append(": ").append(result(o)));
        }
        return n;
    }

    private static int fail(CommandSourceStack source, QuestEngine.Outcome o) {
        source.sendFailure(result(o));
        return 0;
    }

    /**
     * A blank folder means FtbAuto.ftbDir(). Any other folder is taken relative to the game
     * directory. The result goes to config/slate/quests-imported and does not replace the book;
     * install does that. The method returns 1 as soon as the work starts, before the outcome is
     * known.
     */
    private static int importFtb(CommandSourceStack source, String folder) {
        MinecraftServer server = source.getServer();
        Path gameDir = SlatePlatform.get().gameDir();
        Path from = folder.isBlank() ? FtbAuto.ftbDir() : gameDir.resolve(folder.trim());
        Path into = SlatePlatform.get().configDir().resolve("slate").resolve("quests-imported");
        // This runs on the server thread, before the background read begins.
        LegacyItems.install();
        source.sendSuccess(() -> ServerText.msg("slate_quests.command.import.started",
                "Reading the FTB Quests book in %s ...", from.toString()), false);
        // Reading and writing a big modpack book is file work, not tick work.
        CompletableFuture.runAsync(() -> {
            boolean ok = false;
            MutableComponent said;
            try {
                FtbImport.Result r = FtbImport.read(from);
                // A null result means no book was found. Nothing is written and ok stays false.
                if (r == null) {
                    said = ServerText.msg("slate_quests.command.import.none",
                            "No FTB Quests book was found in %s (its chapters folder is missing).", from.toString());
                } else {
                    // The target folder is created first, so the write never meets a missing
                    // directory.
                    Files.createDirectories(into);
                    FtbImport.write(into, r);
                    for (String line : r.summary()) SlateQuests.LOGGER.info("[Slate Quests] import: {}", line);
                    said = ServerText.msg("slate_quests.command.import.done",
                            "Converted %s chapters with %s quests into %s. %s things were approximated: see ftb-report.txt there. Look it over; \"/slatequests import ftb install\" makes the FTB Quests book the server's book.",
                            r.book().chapters.size(), r.book().questCount(), into.toString(), r.unconverted());
                    ok = true;
                }
            } catch (Exception ex) {
                // Any exception ends up here, including I/O from creating the folder or writing. A
                // null exception message shows as "null" through String.valueOf.
                SlateQuests.LOGGER.error("[Slate Quests] importing the FTB Quests book in {} failed", from, ex);
                said = ServerText.msg("slate_quests.command.import.failed", "The import failed: %s", String.valueOf(ex.getMessage()));
            }
            // These final copies of said and ok let the server-thread lambda capture them.
            MutableComponent message = said;
            boolean went = ok;
            // The reply goes out on the server thread.
            server.execute(() -> {
                // A success is broadcast to operators. A failure only goes to the sender.
                if (went) source.sendSuccess(() -> message, true);
                else source.sendFailure(message);
            });
        }, r -> {
            // Each import gets its own daemon thread, so a long read never holds up JVM shutdown.
            Thread t = new Thread(r, "Slate Quests import");
            t.setDaemon(true);
            t.start();
        });
        return 1;
    }

    /** Converts the FTB Quests folder off the server thread, then installs the result as the server's book. */
    private static int installFtb(CommandSourceStack source) {
        // Only the default FTB folder is used; no folder argument reaches this branch.
        MinecraftServer server = source.getServer();
        Path from = FtbAuto.ftbDir();
        LegacyItems.install();
        source.sendSuccess(() -> ServerText.msg("slate_quests.command.import.started",
                "Reading the FTB Quests book in %s ...", FtbAuto.shown(from)), false);
        CompletableFuture.runAsync(() -> {
            FtbAuto.Prepared made = null;
            Exception failed = null;
            try {
                made = FtbAuto.prepare(from, true);
            } catch (Throwable t) {
                // Non-Exception throwables such as Errors are wrapped, so the server-thread half
                // can rethrow them as one Exception.
                failed = t instanceof Exception ex ? ex : new RuntimeException(t);
            }
            // Final copies for the server-thread lambda.
            FtbAuto.Prepared prepared = made;
            Exception thrown = failed;
            // The install (reloading included) runs on the server thread.
            server.execute(() -> installFtb(source, server, from, prepared, thrown));
        }, r -> {
            Thread t = new Thread(r, "Slate Quests conversion");
            t.setDaemon(true);
            t.start();
        });
        return 1;
    }

    /**
     * This runs on the server thread with the outcome of prepare: made when it ran without
     * throwing, thrown when it failed.
     */
    private static void installFtb(CommandSourceStack source, MinecraftServer server, Path from,
                                   @Nullable FtbAuto.Prepared made, @Nullable Exception thrown) {
        // With the engine gone, nothing is installed and no reply is sent.
        if (QuestsServer.engine() == null) return;
        try {
            // The failure is rethrown so one catch logs it and replies.
            if (thrown != null) throw thrown;
            // A null prepared result is reported as no book found. A Done that is not ok sends its
            // own message.
            FtbAuto.Done done = made == null ? null : FtbAuto.install(made);
            if (done == null || !done.ok()) {
                source.sendFailure(done == null
                        ? ServerText.msg("slate_quests.command.import.none",
                                "No FTB Quests book was found in %s (its chapters folder is missing).", FtbAuto.shown(from))
                        : done.message());
                return;
            }
            // The book is read again only after a successful install, so players see the new book.
            QuestsServer.reload();
            source.sendSuccess(done::message, true);
            FtbAuto.tell(server);
            // Carry over the FTB Quests progress too; say so only when it worked.
            FtbAuto.Done progress = FtbAuto.progress(server, false);
            // Here the progress carry-over is reported only when it worked. progressFtb, which
            // passes true, also reports failure.
            if (progress != null && progress.ok()) source.sendSuccess(progress::message, true);
        } catch (Exception ex) {
            SlateQuests.LOGGER.error("[Slate Quests] converting the FTB Quests book failed", ex);
            source.sendFailure(ServerText.msg("slate_quests.command.import.failed", "The import failed: %s",
                    String.valueOf(ex.getMessage())));
        }
    }

    /**
     * A null Done returns 0 without any message. Otherwise the result is 1 only when the
     * carry-over worked.
     */
    private static int progressFtb(CommandSourceStack source) {
        try {
            FtbAuto.Done done = FtbAuto.progress(source.getServer(), true);
            if (done == null) return 0;
            if (done.ok()) source.sendSuccess(done::message, true);
            else source.sendFailure(done.message());
            return done.ok() ? 1 : 0;
        } catch (Exception ex) {
            SlateQuests.LOGGER.error("[Slate Quests] carrying over the progress of FTB Quests failed", ex);
            source.sendFailure(ServerText.msg("slate_quests.command.import.failed", "The import failed: %s",
                    String.valueOf(ex.getMessage())));
            return 0;
        }
    }

    /**
     * Every status line goes only to the sender, and the command always returns 1.
     */
    private static int statusFtb(CommandSourceStack source) {
        for (FtbAuto.Done line : FtbAuto.status()) source.sendSuccess(line::message, false);
        return 1;
    }

    /**
     * With show set, the team's counter is only read and the engine is not called. "set" takes
     * amounts from 0 up, while "add" takes any long, negatives included.
     */
    private static int counter(CommandContext<CommandSourceStack> c, long amount,
                               boolean set, boolean show) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "name");
        QuestEngine e = QuestsServer.engine();
        if (e == null) return fail(c.getSource(), QuestEngine.Outcome.fail("disabled"));
        int n = 0;
        for (ServerPlayer player : EntityArgument.getPlayers(c, "players")) {
            Seat s = QuestsServer.seat(player);
            // Unlike each(), a player without a seat is skipped with no message and is not
            // counted.
            if (s == null) continue;
            // Reading uses the trimmed name. A change passes the name as typed, and the value
            // shown is what e.counter returns.
            long now = show ? s.team.counter(name.trim()) : e.counter(s, name, amount, set);
            c.getSource().sendSuccess(() -> ServerText.msg("slate_quests.command.counter",
                    "%s: the counter %s stands at %s.", player.getDisplayName(), name, now), !show);
            n++;
        }
        // A changed counter may move something on.
        if (!show) e.lookFor();
        // lookFor runs once after all players' counters have changed, not once per player.
        return n;
    }

    /**
     * getPlayer gives the player when the source is one. Each failure is sent as its own line,
     * then a summary that is green only when none failed.
     */
    private static int selftest(CommandSourceStack source) {
        SelfTest.Report report = SelfTest.run(source.getServer(), source.getPlayer());
        for (String failure : report.failures()) source.sendFailure(Component.literal(failure));
        MutableComponent line = ServerText.msg("slate_quests.command.selftest",
                "Self-test: %s passed, %s failed.", report.passed(), report.failures().size());
        // The result is 1 only when no check failed, so command chains can test it.
        source.sendSuccess(() -> line.withStyle(report.failures().isEmpty() ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        return report.failures().isEmpty() ? 1 : 0;
    }

    /**
     * Only static members; never instantiated.
     */
    private QuestCommands() {
    }

    /**
     * One engine action for one seat, written as a lambda in reset, complete and task. each()
     * supplies the engine and the seat for every player.
     */
    @FunctionalInterface
    private interface PerSeat {
        QuestEngine.Outcome run(QuestEngine engine, Seat seat);
    }
}
