/*
 * Builds the admin command tree under slatebridge and, when no other command already holds the
 * word, adds bridge as a redirect to it. Every node is gated by admin, which asks Perms for
 * slate_bridge.admin with level 3 as its fallback. status reads the live BridgeRuntime from
 * Bridge, or Bridge's reason when none is up, and prints its phase, channels and counters. reload
 * and selftest hand off to Bridge.reload and SelfTest.run. The fake branch appears only when the
 * fakeDiscord system property is set, and its actions go through fake, which turns a missing fake
 * or a thrown exception into an error and a zero result.
 */
package dev.galvimex.slate.bridge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.galvimex.slate.bridge.discord.Gateway;
import dev.galvimex.slate.bridge.selftest.FakeDiscord;
import dev.galvimex.slate.bridge.selftest.SelfTest;
import dev.galvimex.slate.core.perm.Perms;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * <code>/bridge</code> (also <code>/slatebridge</code>).
 *
 * <p>A status view, a reload, a self-test and, in a development run, commands
 * that drive the fake Discord. All of it needs {@code slate_bridge.admin},
 * level 3 by default through {@link Perms}.
 */
public final class BridgeCommands {

    private BridgeCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // slatebridge is registered first so that its node exists as the redirect target for the
        // bridge alias.
        LiteralCommandNode<class_2168> root =
                dispatcher.register(tree("slatebridge"));
        // An existing bridge command is left untouched, so in that case only slatebridge works;
        // the alias carries its own requires and executes because a bare bridge runs its own node,
        // not the target's.
        if (dispatcher.getRoot().getChild("bridge") == null)
            dispatcher.register(class_2170.<class_2168>method_9247("bridge")
                    .requires(BridgeCommands::admin)
                    .executes(BridgeCommands::status)
                    .redirect(root));
    }

    private static boolean admin(class_2168 s) {
        // Level 3 is only the default that Perms falls back to for this node.
        return Perms.has(s, "slate_bridge.admin", 3);
    }

    private static LiteralArgumentBuilder<class_2168> tree(String word) {
        return class_2170.<class_2168>method_9247(word)
                .requires(BridgeCommands::admin)
                .executes(BridgeCommands::status)
                .then(class_2170.<class_2168>method_9247("status")
                        .executes(BridgeCommands::status))
                .then(class_2170.<class_2168>method_9247("reload")
                        .executes(c -> {
                            // Bridge.reload stops without announcing and starts again without a
                            // start announcement, so the reply below is the only visible sign of
                            // the reload.
                            Bridge.reload();
                            c.getSource().method_9226(() -> say("slate_bridge.cmd.reloaded",
                                    "Slate Discord Bridge: config read again, reconnecting.")
                                    .method_27692(class_124.field_1060), true);
                            return 1;
                        }))
                .then(class_2170.<class_2168>method_9247("selftest")
                        .executes(c -> {
                            // The command reports 1 whatever the self-test finds; its verdict is
                            // only in what SelfTest sends back.
                            SelfTest.run(c.getSource());
                            return 1;
                        }))
                // Only in a development run that talks to the fake Discord.
                .then(class_2170.<class_2168>method_9247("fake")
                        .requires(s -> Bridge.fakeWanted())
                        .then(class_2170.<class_2168>method_9247("demo")
                                .executes(c -> fake(c, fd -> fd.demo())))
                        .then(class_2170.<class_2168>method_9247("picture")
                                .executes(c -> fake(c, fd -> fd.picture("Mira", "Look at this view"))))
                        .then(class_2170.<class_2168>method_9247("gif")
                                .executes(c -> fake(c, fd -> fd.gifAttachment("Mira", ""))))
                        .then(class_2170.<class_2168>method_9247("tenor")
                                .executes(c -> fake(c, fd -> fd.tenor("Jonas"))))
                        .then(class_2170.<class_2168>method_9247("klipy")
                                .executes(c -> fake(c, fd -> fd.klipy("Jonas"))))
                        .then(class_2170.<class_2168>method_9247("say")
                                .then(class_2170.method_9244("name",
                                                StringArgumentType.word())
                                        .then(class_2170.method_9244("text",
                                                        StringArgumentType.greedyString())
                                                .executes(c -> fake(c, fd -> fd.say(
                                                        StringArgumentType.getString(c, "name"),
                                                        StringArgumentType.getString(c, "text")))))))
                        // Whether the fake received a text exactly once, and
                        // which files it received.
                        .then(class_2170.<class_2168>method_9247("expect")
                                .then(class_2170.method_9244("text",
                                                StringArgumentType.greedyString())
                                        .executes(BridgeCommands::expect)))
                        .then(class_2170.<class_2168>method_9247("files")
                                .executes(BridgeCommands::files)));
    }

    private static int status(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        BridgeRuntime r = Bridge.live();

        if (r == null) {
            // why is null before any start attempt has noted a reason, so the line then ends at
            // "not running" with nothing after it.
            String why = Bridge.notRunning();
            s.method_9226(() -> head().method_10852(say(
                    "slate_bridge.cmd.off", "not running").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(why == null ? "" : ": " + why)
                            .method_27692(class_124.field_1080)), false);
            // A stopped bridge makes status return 0, which lets scripts tell it apart from a
            // running one.
            return 0;
        }

        class_5250 line = head();
        Gateway gw = r.gateway();
        // Any phase not named below, such as the first connection attempt, is shown as connecting.
        switch (r.phase()) {
            case CONNECTED -> line.method_10852(
                    class_2561.method_43470("connected as " + r.botName())
                            .method_27692(class_124.field_1060))
                    .method_10852(class_2561.method_43470(gw != null && gw.latencyMs() >= 0
                            ? " (ping " + gw.latencyMs() + " ms)" : "")
                            .method_27692(class_124.field_1080));
            case RECONNECTING -> line.method_10852(
                    class_2561.method_43470("reconnecting: " + r.problem())
                            .method_27692(class_124.field_1065));
            case FAILED -> line.method_10852(
                    class_2561.method_43470("stopped: " + r.problem())
                            .method_27692(class_124.field_1061));
            default -> line.method_10852(
                    class_2561.method_43470("connecting").method_27692(class_124.field_1054));
        }
        s.method_9226(() -> line, false);

        // One line per configured channel, as the runtime formats them.
        for (class_2561 chan : r.channelLines()) s.method_9226(() -> chan, false);

        // Each extra counter appears only when above zero; for example 12 from, 30 to, 0 failed
        // and 2 queued give "  12 from Discord, 30 to Discord, 2 waiting".
        String counts = "  " + r.fromDiscord() + " from Discord, " + r.toDiscord() + " to Discord"
                + (r.failed() > 0 ? ", " + r.failed() + " failed" : "")
                + (r.queued() > 0 ? ", " + r.queued() + " waiting" : "")
                + (r.rest().limitedCount() > 0 ? ", rate limited " + r.rest().limitedCount() + "x" : "");
        s.method_9226(() -> class_2561.method_43470(counts).method_27692(class_124.field_1080), false);

        // The problem text is shown here only while connected, because the reconnecting and failed
        // lines already carry it.
        if (r.phase() == BridgeRuntime.Phase.CONNECTED && !r.problem().isEmpty())
            s.method_9226(() -> class_2561.method_43470("  last problem: " + r.problem())
                    .method_27692(class_124.field_1065), false);
        return 1;
    }

    /**
     * A custom interface, because the fake's actions throw checked exceptions that Consumer could
     * not declare.
     */
    @FunctionalInterface
    private interface FakeAct { void run(FakeDiscord f) throws Exception; }

    /**
     * Returns 1 when the action ran and 0 when no fake exists or the action threw, with the
     * exception's text shown to the sender.
     */
    private static int fake(CommandContext<class_2168> c, FakeAct act) {
        FakeDiscord f = Bridge.fake();
        if (f == null) {
            c.getSource().method_9213(class_2561.method_43470(
                    "No fake Discord runs (start the game with -Dslate.bridge.fakeDiscord=true)."));
            return 0;
        }
        try {
            act.run(f);
            return 1;
        } catch (Exception e) {
            c.getSource().method_9213(class_2561.method_43470("The fake Discord could not: " + e));
            return 0;
        }
    }

    /**
     * Log and show how often the fake received a text; passes when it was
     * received exactly once.
     */
    private static int expect(CommandContext<class_2168> c) {
        FakeDiscord f = Bridge.fake();
        String text = StringArgumentType.getString(c, "text");
        // With no fake running the count is 0, so expect reports FAIL instead of erroring.
        int times = f == null ? 0 : f.count(text);
        boolean once = times == 1;
        SlateBridge.LOGGER.info("[Slate Discord Bridge] fake expect \"{}\": {}",
                text, once ? "PASS" : "FAIL (received " + times + " times)");
        c.getSource().method_9226(() -> class_2561.method_43470(
                "Fake Discord received \"" + text + "\" " + (once ? "once" : times + " times"))
                .method_27692(once ? class_124.field_1060 : class_124.field_1061), false);
        // The result is 1 only for exactly one receipt; a text received twice shows red "2 times",
        // logs FAIL and returns 0.
        return once ? 1 : 0;
    }

    /**
     * Count and show the files the fake received.
     */
    private static int files(CommandContext<class_2168> c) {
        FakeDiscord f = Bridge.fake();
        StringBuilder names = new StringBuilder();
        int n = 0;
        // Only received entries marked ok that carry at least one file are counted, each file
        // separately.
        if (f != null) for (FakeDiscord.Received r : f.received(a -> a.ok() && !a.files().isEmpty()))
            for (FakeDiscord.FilePart p : r.files()) {
                n++;
                names.append(names.length() == 0 ? "" : ", ")
                        .append(p.filename()).append(" (")
                        .append(p.bytes().length / 1024).append(" KB, ")
                        .append(p.contentType())
                        .append(r.content().isEmpty() ? "" : ", \"" + r.content() + "\"")
                        .append(')');
            }
        // n changes inside the loop, so it is copied to a final local that the feedback lambda can
        // capture.
        int count = n;
        SlateBridge.LOGGER.info("[Slate Discord Bridge] fake files: {} file(s){}{}: {}",
                count, names.length() == 0 ? "" : " ", names, count > 0 ? "PASS" : "FAIL");
        c.getSource().method_9226(() -> class_2561.method_43470(
                "Fake Discord received " + count + " file(s)"
                        + (names.length() == 0 ? "" : ": " + names))
                .method_27692(count > 0 ? class_124.field_1060 : class_124.field_1061), false);
        // The command result is the file count itself, so zero files also means a zero result.
        return count;
    }

    private static class_5250 head() {
        // Shared prefix for every status head line; callers append their own coloured parts to it.
        return class_2561.method_43470("Slate Discord Bridge: ")
                .method_27692(class_124.field_1075);
    }

    /** A translatable line with an English fallback. */
    static class_5250 say(String key, String english) {
        return class_2561.method_48321(key, english);
    }
}
