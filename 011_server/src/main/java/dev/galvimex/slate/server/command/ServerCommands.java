/*
 * Builds the Slate Server command tree and serves its paged help listing. register empties the
 * shared Cmd.HELP and Cmd.TAKEN, lets the player and staff groups fill a list of builders (and
 * HELP, through Cmd.command), then attaches each built node under /slateserver and also at the
 * dispatcher root where its word is free. Words already taken go into TAKEN, so help prints them
 * with the /slateserver prefix. help walks HELP in insertion order, filters it by staff flag,
 * permission and the rule switches in off, and pages the result nine entries at a time.
 */
package dev.galvimex.slate.server.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.service.Msg;
import dev.galvimex.slate.server.service.OpResult;
import dev.galvimex.slate.server.service.ServerService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_5250;
import net.minecraft.class_7157;

/**
 * Registers the Slate Server commands: each one under its own word where that
 * word is free, all of them under {@code /slateserver}, together with help,
 * version, reload and selftest.
 */
public final class ServerCommands {
    /** Entries per help page. */
    private static final int HELP_PAGE = 9;

    private ServerCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 context) {
        // Both collections are static, so without this clear HELP's putIfAbsent would keep entries
        // from an earlier registration and TAKEN would keep collecting words.
        Cmd.HELP.clear();
        Cmd.TAKEN.clear();
        // collect the commands of each group first
        var commands = new ArrayList<LiteralArgumentBuilder<class_2168>>();
        // The groups must run before the loop below: their Cmd.command calls fill HELP, and their
        // order sets the listing order, since HELP is a LinkedHashMap that keeps the first entry
        // for each word.
        PlayerCommands.build(commands);
        StaffCommands.build(commands);

        // Bare /slateserver and /slateserver help both show page 1 of the player list. Pages
        // accept 1 to 99, and help clamps a page past the last one.
        var root = class_2170.method_9247("slateserver")
                .executes(c -> help(c.getSource(), false, 1))
                .then(class_2170.method_9247("help")
                        .executes(c -> help(c.getSource(), false, 1))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 99))
                                .executes(c -> help(c.getSource(), false, IntegerArgumentType.getInteger(c, "page"))))
                        .then(class_2170.method_9247("staff")
                                .executes(c -> help(c.getSource(), true, 1))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 99))
                                        .executes(c -> help(c.getSource(), true, IntegerArgumentType.getInteger(c, "page"))))))
                .then(class_2170.method_9247("version")
                        .executes(c -> {
                            // Prints "?" when the platform reports no mod info for this id.
                            String version = SlatePlatform.get().modInfo("slate_server")
                                    .map(ModInfo::version).orElse("?");
                            c.getSource().method_9226(() -> Cmd.say("version", version, 1), false);
                            return 1;
                        }))
                .then(class_2170.method_9247("reload")
                        .requires(Cmd.may(Nodes.ADMIN_RULES))
                        .executes(c -> Cmd.act(c,
                                (s, a) -> s.admin().rulesReload(a),
                                r -> Cmd.say("reloaded"))))
                .then(class_2170.method_9247("selftest")
                        .requires(Cmd.may(Nodes.ADMIN_SELFTEST))
                        .executes(c -> selfTest(c.getSource())));

        // A word added earlier in this same loop also counts as taken, so a second builder with
        // the same literal is reached only under /slateserver and is listed in TAKEN.
        for (var builder : commands) {
            // The one built node becomes a child of /slateserver and, where free, of the root too,
            // so both paths share the same requires and executes.
            var node = builder.build();
            root.then(node);
            // a word already claimed stays reachable as /slateserver <word>
            if (dispatcher.getRoot().getChild(node.getLiteral()) == null) dispatcher.getRoot().addChild(node);
            else Cmd.TAKEN.add(node.getLiteral());
        }
        dispatcher.register(root);

        // Logged once per registration, and only when at least one word fell back to the prefix.
        if (!Cmd.TAKEN.isEmpty()) SlateServer.LOGGER.info(
                "[Slate Server] these words were taken by the game or another mod and are reached as /slateserver <word>: {}",
                String.join(", ", Cmd.TAKEN));
    }

    /** Runs the self test and reports how many checks passed and failed. */
    private static int selfTest(class_2168 source) {
        ServerService s = Cmd.service();
        if (s == null) {
            source.method_9213(Msg.tr("slate_server.command.not_running"));
            return 0;
        }
        dev.galvimex.slate.server.service.SelfTest.Outcome o =
                dev.galvimex.slate.server.service.SelfTest.run(source.method_9211(), source.method_44023());
        var line = Cmd.say("selftest", o.passed(), o.failed());
        // A clean run is also broadcast to operators (the true flag), while any failure goes to
        // the sender alone as an error.
        if (o.failed() == 0) source.method_9226(() -> line, true);
        else source.method_9213(line);
        // 12 passed and 0 failed returns 1, while 11 passed and 1 failed returns 0.
        return o.failed() == 0 ? 1 : 0;
    }

    /** Prints one page of the player or staff listing: the entries the sender's
     * nodes allow and whose switch is not off, with buttons to the neighbouring
     * pages and, for a sender holding {@link Nodes#ADMIN_MENU}, to the staff list. */
    static int help(class_2168 source, boolean staff, int page) {
        // While the server is not running, s is null, so rule switches are skipped and only
        // permissions filter the list.
        ServerService s = Cmd.service();
        List<String> names = new ArrayList<>();
        for (Cmd.Info e : Cmd.HELP.values()) {
            if (e.staff() != staff) continue;
            var node = e.node();
            // This is the same predicate that alias attaches through requires, so the listing
            // matches what the sender can actually run.
            if (node != null && !Cmd.may(node).test(source)) continue;
            if (s != null && off(s, e.name())) continue;
            names.add(e.name());
        }
        if (names.isEmpty()) {
            source.method_9213(OpResult.fail("no_permission").message());
            return 0;
        }
        // Ceiling division: 10 names give (10 + 8) / 9 = 2 pages.
        int pages = (names.size() + HELP_PAGE - 1) / HELP_PAGE;
        int shown = Math.max(1, Math.min(pages, page));
        String word = staff ? "/slateserver help staff " : "/slateserver help ";
        source.method_9226(() -> Cmd.head(Cmd.say(staff ? "help_header_staff" : "help_header", shown, pages)), false);
        // With 10 names, page 2 runs from index 9 up to min(10, 18) = 10, so it shows one entry.
        for (int i = (shown - 1) * HELP_PAGE; i < Math.min(names.size(), shown * HELP_PAGE); i++) {
            var line = Cmd.help(names.get(i));
            source.method_9226(() -> line, false);
        }
        var foot = class_2561.method_43473();
        if (shown > 1) foot.method_10852(button("help_previous", word + (shown - 1))).method_27693(" ");
        if (shown < pages) foot.method_10852(button("help_next", word + (shown + 1))).method_27693(" ");
        // The staff button is offered only from the player list.
        if (!staff && Cmd.may(Nodes.ADMIN_MENU).test(source))
            foot.method_10852(button("help_staff", "/slateserver help staff"));
        // The footer is sent only when some button was appended, so a single page for a sender
        // without ADMIN_MENU ends with no footer.
        if (!foot.method_10855().isEmpty()) source.method_9226(() -> foot, false);
        // Returns the number of visible entries across all pages, not the number of pages.
        return names.size();
    }

    /** A bracketed footer button that runs {@code command} on click. */
    private static class_5250 button(String key, String command) {
        return class_2561.method_43470("[").method_10852(Cmd.say(key)).method_27693("]")
                .method_27694(s -> s.method_36139(Cmd.ACCENT)
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(command))));
    }

    /** Whether {@code name} has been turned off through the command's governing switch. */
    private static boolean off(ServerService s, String name) {
        ServerRules r = s.rules();
        // Maps each command word to its rule flag, so "tpahere" is off when requests is false. Any
        // word not listed is never switched off.
        return switch (name) {
            case "home", "sethome", "delhome", "homes" -> !r.homes;
            case "warp", "warps", "setwarp", "delwarp" -> !r.warps;
            case "spawn", "setspawn" -> !r.spawn;
            case "back" -> !r.back;
            case "tpa", "tpahere", "tpaccept", "tpdeny", "tptoggle" -> !r.requests;
            case "rtp" -> !r.randomTeleport;
            case "afk" -> !r.afk;
            case "mail" -> !r.mail;
            case "nick" -> !r.nicknames;
            case "kit", "kits" -> !r.kits;
            case "top" -> !r.rankings;
            case "staffchat" -> !r.staffChat;
            default -> false;
        };
    }
}
