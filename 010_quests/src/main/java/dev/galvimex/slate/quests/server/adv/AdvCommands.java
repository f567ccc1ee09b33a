/*
 * Registers the operator command tree "/slatequests convert", whose subcommands advancements,
 * list, undo and selftest are all gated by BookDoor::mayEdit, and maps each one onto AdvService,
 * AdvTrees or AdvSelfTest. Each handler first checks BookDoor.running(). Each then reports through
 * sendSuccess or sendFailure, using translatable components with English fallback text given
 * inline or taken from ENGLISH. For the convert path, the greedy argument is split so that its
 * first word picks the trees and the later words are options or an id=. The int each handler
 * returns is the command result: a chapter or tree count on success, 1 or 0 elsewhere.
 */
package dev.galvimex.slate.quests.server.adv;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.galvimex.slate.quests.server.BookDoor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;

/**
 * The operator commands of the advancement converter.
 *
 * <p>Messages are translatable components built with {@link #msg}, with English text as
 * the fallback.
 */
public final class AdvCommands {

    /** The English text of the result codes, used as the fallback. */
    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("disabled", "That is not available here."),
            Map.entry("no_permission", "Only operators may change the quest book."),
            Map.entry("invalid", "The server could not read that."),
            Map.entry("write_failed", "The chapter could not be written to the book's folder."),
            Map.entry("no_tree", "No advancement tree is named %s. \"/slatequests convert list\" lists them."),
            Map.entry("nothing_to_undo", "There is no conversion to take back."),
            Map.entry("edited_since", "The chapter %s was changed since it was converted: it is not taken back."),
            Map.entry("bad_id", "%s cannot be an id: lower case letters, digits and _ - . only."),
            Map.entry("id_twice", "Two trees would become the chapter %s."));

    /**
     * Holds only static members, so it is never instantiated.
     */
    private AdvCommands() {}

    /*
     * The words it completes, shown a word at a time: after a space the option words, before
     * it the trees of this game.
     */
    private static final SuggestionProvider<CommandSourceStack> WHAT =
            (c, b) -> {
        // Because the argument is a greedy string, this holds everything typed after
        // "advancements", spaces included.
        String typed = b.getRemaining();
        // Any space means the tree word is finished and an option word is being typed. Each
        // suggestion carries the head up to and including the last space, so it replaces the whole
        // remaining text. For example, "minecraft order=fr" gives the head "minecraft ", and
        // suggest keeps only the candidates that begin with the typed text.
        int space = typed.lastIndexOf(' ');
        if (space >= 0) {
            // An option word, completed after the ones already given.
            String head = typed.substring(0, space + 1);
            List<String> words = new ArrayList<>();
            for (String w : AdvOptions.WORDS) words.add(head + w);
            words.add(head + "id=");
            return SharedSuggestionProvider.suggest(words, b);
        }
        // The first word: a tree of this game, by namespace or by name.
        var names = new LinkedHashSet<String>();
        MinecraftServer server = c.getSource().getServer();
        // Two passes put every namespace before every full root id. The LinkedHashSet drops
        // namespaces shared by several roots and keeps this order, with "*" offered last.
        for (AdvancementNode root : AdvTrees.roots(server)) {
            names.add(root.holder().id().getNamespace());
        }
        for (AdvancementNode root : AdvTrees.roots(server)) {
            names.add(root.holder().id().toString());
        }
        names.add("*");
        return SharedSuggestionProvider.suggest(names, b);
    };

    /**
     * Every subcommand sits under "convert", so one requires check covers all four.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("slatequests")
                .then(Commands.literal("convert")
                        .requires(BookDoor::mayEdit)
                        .then(Commands.literal("advancements")
                                .then(Commands.argument("what", StringArgumentType.greedyString())
                                        .suggests(WHAT)
                                        .executes(c -> convert(c.getSource(), StringArgumentType.getString(c, "what")))))
                        .then(Commands.literal("list").executes(c -> list(c.getSource())))
                        .then(Commands.literal("undo").executes(c -> undo(c.getSource())))
                        .then(Commands.literal("selftest").executes(c -> selftest(c.getSource())))));
    }

    // ===== messages: one translatable key per sentence =========================

    private static MutableComponent msg(String key, String english, Object... args) {
        // Every inline message key lives under this prefix. The given English is shown when no
        // translation exists.
        return Component.translatableWithFallback("slate_quests.adv.command." + key, english, args);
    }

    /* The converter's own result codes, translated under a root of their own. */
    private static final Set<String> OWN = Set.of(
            "no_tree", "nothing_to_undo", "edited_since", "bad_id", "id_twice");

    private static MutableComponent result(AdvService.Result r) {
        // Codes in OWN are looked up under the converter's root and all others under the shared
        // one. For example, "no_tree" becomes slate_quests.adv.result.no_tree, while "disabled"
        // becomes slate_quests.result.disabled. An unmapped code falls back to the code itself as
        // the text.
        String key = (OWN.contains(r.code()) ? "slate_quests.adv.result." : "slate_quests.result.") + r.code();
        return Component.translatableWithFallback(key,
                ENGLISH.getOrDefault(r.code(), r.code()),
                r.args().toArray());
    }

    /**
     * Returning 0 makes the command count as failed.
     */
    private static int fail(CommandSourceStack source, AdvService.Result r) {
        source.sendFailure(result(r));
        return 0;
    }

    // ===== the commands ========================================================

    private static int convert(CommandSourceStack source, String what) {
        if (!BookDoor.running()) return fail(source, AdvService.Result.fail("disabled"));

        // With trim, a leading space cannot yield an empty first word. For example, "minecraft
        // id=story order=free" gives words[0] = "minecraft", and the remaining words are options.
        String[] words = what.trim().split("\\s+");
        AdvOptions options = new AdvOptions();
        String id = "";
        // Any unknown word stops the command before anything is converted. When id= appears more
        // than once, the last one wins.
        for (int i = 1; i < words.length; i++) {
            if (words[i].startsWith("id=")) {
                // A bare "id=" leaves the id empty, which the check below treats as no id given.
                id = words[i].substring(3);
            } else if (!options.word(words[i])) {
                source.sendFailure(msg("word",
                        "\"%s\" is not one of the choices. They are: tasks=translate|advancement, "
                                + "order=tree|free, kind=quest|advancement, rewards=true, names=words, "
                                + "spacing=<1 to 3>, group=<id>, exists=replace|merge|copy, id=<chapter id>.",
                        words[i]));
                return 0;
            }
        }

        MinecraftServer server = source.getServer();
        // The first word selects trees, by namespace, by full id or with "*" as offered in the
        // suggestions.
        List<AdvancementNode> roots = AdvTrees.find(server, words[0]);
        if (roots.isEmpty()) return fail(source, AdvService.Result.fail("no_tree", words[0]));
        if (!id.isEmpty()) {
            // An explicit chapter id is only meaningful for exactly one tree. If a namespace
            // matches three roots, the command stops here.
            if (roots.size() != 1) {
                source.sendFailure(msg("one_id",
                        "id= names the chapter of one tree, and \"%s\" is %s trees.",
                        words[0], roots.size()));
                return 0;
            }
            // The chapter id given with id= applies to the one tree found.
            options.names.put(roots.get(0).holder().id().toString(),
                    new AdvOptions.Name(id, ""));
        }
        // The converter takes root ids as strings, in the order find returned them.
        List<String> names = new ArrayList<>();
        for (var root : roots) names.add(root.holder().id().toString());

        AdvService.Result r = AdvService.convert(server, names, options);
        // The per-chapter report needs the Done payload. The overall line reads the chapter count
        // from args 0 and the quest count from args 1.
        if (r.ok() && r.data() instanceof AdvService.Done done) {
            // Passing true also sends each chapter's line to other operators.
            for (AdvAccount a : done.accounts) source.sendSuccess(() -> account(a), true);
            source.sendSuccess(() -> msg("done",
                            "Converted: %s chapter(s), %s quests. \"/slatequests convert undo\" takes it back.",
                            r.args().get(0), r.args().get(1))
                    .withStyle(ChatFormatting.GREEN), true);
            // The result is the number of chapters converted.
            return done.accounts.size();
        }
        return fail(source, r);
    }

    /** What was carried over for one chapter, as one line. */
    static MutableComponent account(AdvAccount a) {
        // The mode word gets a translatable key of its own, and the raw mode string is its
        // fallback.
        var line = msg("account",
                "%s is the chapter %s (%s): %s quests, %s with tasks of their own, "
                        + "%s partly, %s kept the advancement.",
                a.root, a.chapter, msg("mode." + a.mode, a.mode),
                a.quests, a.translated, a.partly, a.kept);
        if (!a.triggers.isEmpty()) {
            // Only the six most used untranslated triggers are named; the rest are summed into a
            // "+n" tail.
            line.append(" ").append(msg("account.triggers", "No task says: %s.", a.triggersInWords(6)));
        }
        // A merge also says what it added, brought up, kept and removed.
        if (AdvAccount.MERGED.equals(a.mode)) {
            // The change list is capped at a dozen by AdvAccount.change.
            line.append(" ").append(msg("account.merged",
                    "Merged: %s quests added, %s fields brought up, %s kept as edited, %s quests gone. %s",
                    a.added, a.updated, a.edited, a.removed, String.join(", ", a.changes)));
        }
        return line;
    }

    private static int list(CommandSourceStack source) {
        if (!BookDoor.running()) return fail(source, AdvService.Result.fail("disabled"));

        var trees = AdvService.trees(source.getServer());
        if (trees.trees.isEmpty()) {
            source.sendFailure(msg("list.none", "This game has no advancement trees."));
            return 0;
        }
        for (var t : trees.trees) {
            var line = msg("list.tree", "%s (%s): %s advancements", t.root, t.mod, t.count);
            // The converted chapter is shown only for trees that are already in the book.
            if (!t.converted.isEmpty()) {
                line.append(" ").append(msg("list.converted", "- in the book as %s", t.converted)
                        .withStyle(ChatFormatting.GRAY));
            }
            // With false, the listing goes only to the caller.
            source.sendSuccess(() -> line, false);
        }
        // The result is the number of trees listed.
        return trees.trees.size();
    }

    private static int undo(CommandSourceStack source) {
        if (!BookDoor.running()) return fail(source, AdvService.Result.fail("disabled"));

        // The service decides what was last converted and whether it may be taken back, for
        // example refusing with edited_since.
        AdvService.Result r = AdvService.undo(source.getServer());
        if (!r.ok()) return fail(source, r);
        // Broadcast to admins, as the conversion was.
        source.sendSuccess(() -> msg("undone",
                        "The last conversion was taken back (%s chapter(s)).", r.args().get(0)), true);
        // Success reports 1 whatever number of chapters was undone.
        return 1;
    }

    /** Runs the converter's own tests on this server and reports what held and what did not. */
    private static int selftest(CommandSourceStack source) {
        if (!BookDoor.running()) return fail(source, AdvService.Result.fail("disabled"));
        // getPlayer is null when the command comes from the console or another non-player source.
        AdvSelfTest.Report report = AdvSelfTest.run(source.getServer(), source.getPlayer());
        // Every failure on its own line.
        for (String what : report.failures()) source.sendFailure(Component.literal(what));
        // The summary comes after the failure lines, so it reads last in chat.
        var line = msg("selftest", "Converter self-test: %s passed, %s failed.",
                report.passed(), report.failures().size());
        // Green when every check held, red otherwise.
        source.sendSuccess(() -> line.withStyle(
                report.failures().isEmpty() ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        // Any failure makes the command count as failed.
        return report.failures().isEmpty() ? 1 : 0;
    }
}
