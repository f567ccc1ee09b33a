/*
 * Builds the Brigadier command tree that reports the veinminer's state and lets admins reload
 * rules or run a self-test. register installs the tree under one literal. It adds the shorter word
 * only if no other command owns it yet; that word runs the status report on its own and redirects
 * to the full tree for subcommands. The status report reads the server config and the local rules.
 * It sends a header, then a permission line for player sources, then two gray lines of limits and
 * costs, and returns 0 early when the config is switched off.
 */
package dev.galvimex.slate.veinminer.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server commands under {@code /slateveinminer}. When the plain {@code veinminer} word is
 * not taken by another command it is wired up as an alias.
 */
public final class VeinCommands {

    private VeinCommands() {}

    /**
     * The alias check only sees commands already in the dispatcher when this runs, so it must run
     * after any command that should keep the plain word.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> root =
                dispatcher.register(tree("slateveinminer"));

        // getChild gives null when no node of that name exists. The redirect makes "veinminer
        // reload" resolve against the slateveinminer children, while executes covers the bare
        // word.
        if (dispatcher.getRoot().getChild("veinminer") == null)
            dispatcher.register(Commands.literal("veinminer")
                    .executes(VeinCommands::status)
                    .redirect(root));
    }

    /**
     * Used through requires on reload and selftest, so sources that fail it cannot run those
     * nodes.
     */
    private static boolean admin(CommandSourceStack s) {
        return Perms.has(s, "slate_veinminer.admin", 2);
    }

    /**
     * The bare word and the status literal share one handler, so both give the same report.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> tree(String word) {
        return Commands.literal(word)
                .executes(VeinCommands::status)
                .then(Commands.literal("status").executes(VeinCommands::status))
                .then(Commands.literal("reload").requires(VeinCommands::admin)
                        .executes(c -> {
                            VeinServer.reload();
                            // The true flag lets the success message be broadcast to other admins
                            // and logged, not only shown to the sender.
                            c.getSource().sendSuccess(
                                    () -> say("slate_veinminer.cmd.reloaded",
                                            "Slate Veinminer: rules read again and sent to the players.")
                                            .withStyle(ChatFormatting.GREEN),
                                    true);
                            return 1;
                        }))
                .then(Commands.literal("selftest").requires(VeinCommands::admin)
                        .executes(c -> {
                            SelfTest.Outcome o = SelfTest.run(c.getSource());
                            // The command result is 1 only when no self-test check failed, so
                            // anything reading the result can tell a pass from a fail.
                            return o.failed() == 0 ? 1 : 0;
                        }));
    }

    /**
     * Returns 0 when the feature is switched off and 1 otherwise.
     */
    private static int status(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        VeinServerConfig cfg = VeinServerConfig.get();
        VeinRules rules = VeinRules.local();

        MutableComponent head = Component.literal("Slate Veinminer ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(SlateVeinminer.version()).withStyle(ChatFormatting.GRAY));
        s.sendSuccess(() -> head, false);

        // Returns right after the header, so limits and costs are not reported while switched off.
        if (!cfg.enabled) {
            s.sendSuccess(() -> say("slate_veinminer.cmd.off", "switched off on this server")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        // getPlayer is null for the console and command blocks, which skip the per-player line.
        ServerPlayer p = s.getPlayer();
        if (p != null) {
            boolean may = VeinServer.allowed(p, rules);
            s.sendSuccess(() -> (may
                            ? say("slate_veinminer.cmd.may", "You may veinmine: hold the Veinminer key (grave by default) and mine.")
                            : say("slate_veinminer.cmd.may_not", "You may not veinmine on this server."))
                            .withStyle(may ? ChatFormatting.GREEN : ChatFormatting.RED),
                    false);
        }

        // Joins the ids of the enabled shapes with commas; if no shape is enabled the list prints
        // as an empty string.
        StringBuilder shapes = new StringBuilder();
        for (VeinShape shape : VeinShape.all()) {
            if (!rules.shapeEnabled(shape)) continue;
            if (shapes.length() > 0) shapes.append(", ");
            shapes.append(shape.id());
        }
        s.sendSuccess(() -> Component.translatableWithFallback("slate_veinminer.cmd.limits",
                        "Up to %s blocks, %s a tick; shapes: %s",
                        cfg.maxBlocks, cfg.blocksPerTick, shapes.toString())
                .withStyle(ChatFormatting.GRAY), false);

        // The drop mode name is lower-cased with Locale.ROOT, so the text does not change with the
        // server's default locale.
        s.sendSuccess(() -> Component.translatableWithFallback("slate_veinminer.cmd.costs",
                        "Needs a tool that harvests: %s; hunger per block: %s; stops before the tool breaks: %s; drops: %s",
                        yesNo(cfg.requireHarvestTool), (double) cfg.exhaustionPerBlock,
                        yesNo(cfg.stopBeforeToolBreaks), cfg.drops().name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private static String yesNo(boolean b) {
        return b ? "yes" : "no";
    }

    /** Translatable text with an English fallback for clients without the language file. */
    static MutableComponent say(String key, String fallback) {
        return Component.translatableWithFallback(key, fallback);
    }
}
