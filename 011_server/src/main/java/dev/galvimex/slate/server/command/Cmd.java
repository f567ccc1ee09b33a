package dev.galvimex.slate.server.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.OnlinePlayer;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.Warp;
import dev.galvimex.slate.server.service.Actor;
import dev.galvimex.slate.server.service.Msg;
import dev.galvimex.slate.server.service.OpResult;
import dev.galvimex.slate.server.service.ServerRuntime;
import dev.galvimex.slate.server.service.ServerService;
import dev.galvimex.slate.server.service.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for the command set: registration with permission gates,
 * the one path that runs a service operation and reports its result, text
 * styling, and tab completion.
 */
final class Cmd {
    /**
     * No instances; every member is static and shared by all command groups.
     */
    private Cmd() {}

    //_____ tones
    // the palette, named once.
    static final int ACCENT = 0x55C8E8;
    static final int HEAD   = 0xE0A458;
    static final int DIM    = 0xAAAAAA;
    static final int GOOD   = 0x5CB176;
    static final int BAD    = 0xE5484D;

    //_____ the one-touch contract
    /** One service operation run on behalf of the sender; it may throw a
     * syntax error for input it cannot use. */
    @FunctionalInterface interface Op { OpResult run(ServerService service, Actor actor) throws CommandSyntaxException; }

    /** One entry in the {@code /slateserver help} listing: the command's word,
     * the permission node a sender needs to see it ({@code null} when open to
     * all), and whether it belongs to the staff list. */
    record Info(String name, @Nullable Perms.Node node, boolean staff) {
        /**
         * Redeclared only so the accessor carries the Nullable mark; it returns the component
         * unchanged.
         */
        public @Nullable Perms.Node node() { return node; }
    }


    //_____ building
    /** Every command word registered through {@link #command}, with the node
     * that gates it: {@code help} walks it. */
    static final Map<String, Info> HELP = new LinkedHashMap<>();

    /** The words the game or another mod had already taken: these answer as
     * {@code /slateserver <word>} and show that way in the help listing.
     * Reset on every registration. */
    static final List<String> TAKEN = new ArrayList<>();

    /** Records {@code /<typed>} for the help listing and returns its builder. */
    static LiteralArgumentBuilder<class_2168> command(
            String typed,
            @Nullable Perms.Node node,
            boolean staff
    ) {
        // The first registration of a word keeps its entry, so a later call with the same word
        // still gets a builder but cannot change the node or staff flag shown in help.
        HELP.putIfAbsent(typed, new Info(typed, node, staff));
        return alias(typed, node);
    }

    /** {@code /<word>} with {@code requires} attached: a sender without the
     * node neither runs it nor sees it in the dispatcher's tab-completion.
     * No node means open to every sender. */
    static LiteralArgumentBuilder<class_2168> alias(String word, @Nullable Perms.Node node) {
        LiteralArgumentBuilder<class_2168> b = class_2170.method_9247(word);
        // With no node no requirement is attached, so the command stays open to every sender.
        if (node != null) b.requires(may(node));
        return b;
    }

    /** Whether the sender holds the node: the service decides while it runs;
     * otherwise console, a node open by default, or a level at least the
     * node's default level. */
    static Predicate<class_2168> may(Perms.Node node) {
        return source -> {
            Actor actor = actor(source);
            ServerService s = service();
            // While the service runs, its answer is final and the level fallback below is never
            // consulted.
            if (s != null) return s.may(actor, node);
            // Fallback with no service: a node whose default level is 2 passes for a sender at
            // level 2 or above, and one at 0 or less passes for everyone.
            return actor.console() || node.defaultLevel() <= 0 || actor.level() >= node.defaultLevel();
        };
    }

    //_____ shapes and speech
    static RequiredArgumentBuilder<class_2168, String> word(String name) {
        // A single word with no spaces.
        return class_2170.method_9244(name, StringArgumentType.word());
    }

    static RequiredArgumentBuilder<class_2168, String> greedy(String name) {
        // Consumes the rest of the input, so it only works as the last argument of a command.
        return class_2170.method_9244(name, StringArgumentType.greedyString());
    }

    static String text(CommandContext<class_2168> c, String name) {
        return StringArgumentType.getString(c, name);
    }

    /** Null while the server is not running. */
    static @Nullable ServerService service() {
        return ServerRuntime.service();
    }

    /** The sender as the service sees it. */
    static Actor actor(class_2168 source) {
        return Actor.of(source);
    }

    //_____ doing
    /** Runs an operation against the service and flushes it: a failure prints
     * its message as an error, a success the line {@code said} builds from the
     * result, if any. */
    static int act(
            CommandContext<class_2168> c,
            Op op,
            @Nullable Function<OpResult, class_2561> said
    ) throws CommandSyntaxException {
        class_2168 source = c.getSource();
        ServerService s = service();
        if (s == null) {
            source.method_9213(Msg.tr("slate_server.command.not_running"));
            return 0;
        }
        // An exception from the operation goes straight to the dispatcher and skips the flush
        // below.
        OpResult r = op.run(s, actor(source));
        // Flushed for failures as well as successes, before anything is printed.
        s.flush();
        if (!r.ok()) { source.method_9213(r.message()); return 0; }
        // A null said, or one that returns null, prints nothing but still counts as success.
        class_2561 line = said == null ? null : said.apply(r);
        if (line != null) source.method_9226(() -> line, false);
        return 1;
    }

    /** The reply to a trip: a {@code "warmup"} result prints its own message
     * dimmed, anything else goes to {@code arrived}. */
    static Function<OpResult, class_2561> journey(
            Function<OpResult, class_2561> arrived
    ) {
        // Only the exact code "warmup" takes the dimmed path; every other success, whatever its
        // code, goes to arrived.
        return r -> r.code().equals("warmup") ? r.message().method_27694(s -> s.method_36139(DIM)) : arrived.apply(r);
    }

    /** A line the command composed out of its own {@code slate_server.command.*}
     * keys. */
    static class_5250 say(String key, Object... args) {
        return Msg.tr("slate_server.command." + key, args);
    }

    /** {@code /name} in the accent color, suggested on click, followed by its
     * help text. A word the game or another mod had taken is shown as
     * {@code /slateserver name}, the way it is reached. */
    static class_5250 help(String name) {
        // TAKEN is filled only while registering, after the builders exist, so this is read when
        // the line is shown rather than when the command is built.
        String shown = TAKEN.contains(name) ? "/slateserver " + name : "/" + name;
        // The trailing space leaves the suggested text ready for the arguments to be typed after
        // it.
        return class_2561.method_43470(shown)
                .method_27694(s -> s.method_36139(ACCENT)
                        .method_10958(new class_2558(class_2558.class_2559.field_11745, shown + " "))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(shown))))
                .method_10852(class_2561.method_43470(" ").method_27692(class_124.field_1070))
                .method_10852(Msg.tr("slate_server.help." + name).method_27694(s -> s.method_36139(0xDDDDDD)));
    }

    /** Prints the command's help line as an error and returns 0. */
    static int usage(CommandContext<class_2168> c, String name) {
        c.getSource().method_9213(help(name));
        return 0;
    }

    /** The section heading of the listing, in {@link #HEAD}. */
    static class_5250 head(class_5250 line) {
        return line.method_27694(s -> s.method_36139(HEAD));
    }

    /** A secondary line - numbers, hints, times: {@link #DIM}. */
    static class_5250 dim(class_5250 line) {
        return line.method_27694(s -> s.method_36139(DIM));
    }

    //____ the vocabulary every noun needs
    /** A clickable {@code /command} line. */
    static class_5250 link(String label, String command) {
        return class_2561.method_43470(label).method_27694(s -> s.method_36139(ACCENT)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(command))));
    }

    /** Where a place stands: block coordinates and its dimension, dimmed. */
    static class_5250 place(Place p) {
        return class_2561.method_43470(
                p.blockX() + " " + p.blockY() + " " + p.blockZ() + " " + dimension(p.dimension)
        ).method_27694(s -> s.method_36139(DIM));
    }

    /** A dimension id without the {@code minecraft} namespace. */
    static String dimension(String id) {
        class_2960 rl = class_2960.method_12829(id);
        // For example "minecraft:the_nether" becomes "the_nether", while "othermod:moon" and an id
        // that does not parse are returned unchanged.
        return rl == null ? id : (rl.method_12836().equals("minecraft") ? rl.method_12832() : id);
    }

    /** A rank as a tag: its own name, in its own color. */
    static class_5250 role(Role.Tag tag) {
        // An empty display name falls back to the id, so the tag is never blank for that reason.
        return class_2561.method_43470(tag.name.isEmpty() ? tag.id : tag.name).method_27694(s -> s.method_36139(tag.color));
    }

    /** A duration as text, or the "forever" word for zero or less. */
    static class_2561 length(long seconds) {
        // Zero and negative lengths both read as forever; 90 goes to Text.span.
        return seconds > 0 ? class_2561.method_43470(Text.span(seconds)) : Msg.tr("slate_server.command.forever");
    }

    //_____ tab completion
    /** Completes {@code names} against what is being typed; the source is read
     * when the tab is pressed, and a failure gives no suggestions. */
    static SuggestionProvider<class_2168> names(
            Function<CommandContext<class_2168>, Iterable<String>> names
    ) {
        return (c, b) -> {
            try {
                // Any runtime failure while gathering names gives an empty suggestion list instead
                // of an error during completion.
                return class_2172.method_9265(names.apply(c), b);
            } catch (RuntimeException e) { return b.buildFuture(); }
        };
    }

    /**
     * Only the players the service lists as online for this sender.
     */
    static final SuggestionProvider<class_2168> ONLINE = names(c -> {
        ServerService s = service();
        List<String> out = new ArrayList<>();
        if (s != null) for (OnlinePlayer p : s.online(actor(c.getSource()))) out.add(p.name);
        return out;
    });

    /** Known names matching what is being typed, at most 20. */
    static final SuggestionProvider<class_2168> KNOWN = (c, b) -> {
        ServerService s = service();
        // Not built on names(): the typed remainder and the limit of 20 go to the service, which
        // does the matching.
        if (s == null) return b.buildFuture();
        try {
            return class_2172.method_9265(
                s.knownNames(actor(c.getSource()), b.getRemaining(), 20), b);
        } catch (RuntimeException e) { return b.buildFuture(); }
    };

    static final SuggestionProvider<class_2168> HOMES = names(c -> {
        ServerService s = service();
        List<String> out = new ArrayList<>();
        // A running service may still have no state for the sender; then no homes are offered.
        SelfState self = s == null ? null : s.self(actor(c.getSource()));
        if (self != null) for (Home h : self.homes) out.add(h.name);
        return out;
    });

    static final SuggestionProvider<class_2168> WARPS = names(c -> {
        ServerService s = service();
        List<String> out = new ArrayList<>();
        if (s != null) for (Warp w : s.warps(actor(c.getSource())).warps) out.add(w.name);
        return out;
    });

    /** The kits in the sender's own state. */
    static final SuggestionProvider<class_2168> KITS = names(c -> {
        ServerService s = service();
        List<String> out = new ArrayList<>();
        SelfState self = s == null ? null : s.self(actor(c.getSource()));
        if (self != null) for (Kit.View k : self.kits) out.add(k.id);
        return out;
    });

    /** Every kit id. */
    static final SuggestionProvider<class_2168> ALL_KITS = names(c -> {
        ServerService s = service();
        List<String> out = new ArrayList<>();
        if (s != null) for (Kit k : s.kits().kits) out.add(k.id);
        return out;
    });

    /** Every role id. */
    static final SuggestionProvider<class_2168> ROLES = names(c -> {
        ServerService s = service();
        List<String> out = new ArrayList<>();
        if (s != null) for (Role r : s.roles().roles) out.add(r.id);
        return out;
    });

    /** Players with a request pending on the sender. */
    static final SuggestionProvider<class_2168> ASKERS = names(c -> {
        ServerService s = service();
        // The service already hands back the names, so no mapping is needed.
        return s == null ? List.of() : s.askers(actor(c.getSource()));
    });

    /** Round punishment lengths. */
    static final SuggestionProvider<class_2168> TIMES = (c, b) ->
        class_2172.method_9253(new String[] {"10m", "1h", "12h", "1d", "7d", "30d"}, b);

    /** {@code *}, every declared non-numeric node, and each branch's {@code .*}. */
    static final SuggestionProvider<class_2168> NODES = names(c -> {
        List<String> out = new ArrayList<>();
        // Always offered first, even when nothing is declared.
        out.add("*");
        for (Perms.Node node : Perms.declared()) {
            // Numeric nodes are left out here and offered by NUMBERS.
            if (node.number()) continue;
            out.add(node.id());
            int dot = node.id().lastIndexOf('.');
            // Only the last segment is cut: "a.b.c" adds "a.b.c" and "a.b.*" but never "a.*"; an
            // id with no dot gets no branch.
            String branch = dot < 0 ? null : node.id().substring(0, dot) + ".*";
            // Several nodes on one branch add its wildcard only once.
            if (branch != null && !out.contains(branch)) out.add(branch);
        }
        return out;
    });

    /** The declared numeric nodes. */
    static final SuggestionProvider<class_2168> NUMBERS = names(c -> {
        List<String> out = new ArrayList<>();
        for (Perms.Node node : Perms.declared()) {
            if (node.number()) out.add(node.id());
        }
        return out;
    });

}
