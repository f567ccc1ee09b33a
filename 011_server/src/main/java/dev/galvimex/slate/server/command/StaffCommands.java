/*
 * Builds the staff and admin command trees as Brigadier literal builders: punishments and history,
 * player tools, broadcast and staff chat, maintenance, kit administration and role editing. Each
 * executing branch reads its arguments and hands Cmd.act an operation that calls the moderation,
 * admin or people service and returns an OpResult, plus an optional function that turns that
 * result into a reply line. A bare command, or a chain that stops before its required words,
 * answers with Cmd.usage. Role and kit edits copy the stored object through a Gson round trip,
 * change the copy and save that, rather than editing the instance the lookup returned.
 */
package dev.galvimex.slate.server.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.PlayerCard;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.service.Moderation;
import dev.galvimex.slate.server.service.Msg;
import dev.galvimex.slate.server.service.OpResult;
import dev.galvimex.slate.server.service.ServerService;
import dev.galvimex.slate.server.service.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static builders; the private constructor at the end keeps it from being instantiated.
 */
final class StaffCommands {

	/**
	 * Appends to out in a fixed order: moderation commands, then tools, then chat words, then the
	 * single role tree. kitAdmin is not called from here; it adds to a kit builder passed in by
	 * its caller.
	 */
	static void build(List<LiteralArgumentBuilder<class_2168>> out) {
		moderation(out);
		tools(out);
		words(out);
		out.add(role());
	}

	/* ------------------------------------------------------ punishment -- */

	private static void moderation(List<LiteralArgumentBuilder<class_2168>> out) {
		// Mute and freeze go through punishing, which reads an optional leading duration. Each
		// lift command checks the same permission node as the command it undoes.
		out.add(punishing("mute", Nodes.MOD_MUTE, Punishment.Kind.MUTE));
		out.add(pardoning("unmute", Nodes.MOD_MUTE, Punishment.Kind.MUTE));
		out.add(punishing("freeze", Nodes.MOD_FREEZE, Punishment.Kind.FREEZE));
		out.add(pardoning("unfreeze", Nodes.MOD_FREEZE, Punishment.Kind.FREEZE));

		// The time word is required here and is joined to the reason with one space, so punish can
		// split them apart again. Because the kind is BAN and timed is true, a time that fails to
		// parse is refused instead of being folded into the reason.
		out.add(Cmd.command("tempban", Nodes.MOD_BAN, true).executes(c -> Cmd.usage(c, "tempban"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN).executes(c -> Cmd.usage(c, "tempban"))
						.then(Cmd.word("time").suggests(Cmd.TIMES)
								.executes(c -> punish(c, Punishment.Kind.BAN, Cmd.text(c, "time"), true))
								.then(Cmd.greedy("reason").executes(c -> punish(c, Punishment.Kind.BAN,
										Cmd.text(c, "time") + " " + Cmd.text(c, "reason"), true))))));

		// Permanent ban passes timed false, so seconds stay 0 and the whole greedy tail becomes
		// the reason. It needs MOD_BAN_PERMANENT, while unban below only needs MOD_BAN.
		out.add(Cmd.command("ban", Nodes.MOD_BAN_PERMANENT, true).executes(c -> Cmd.usage(c, "ban"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN)
						.executes(c -> punish(c, Punishment.Kind.BAN, "", false))
						.then(Cmd.greedy("reason")
								.executes(c -> punish(c, Punishment.Kind.BAN, Cmd.text(c, "reason"), false)))));
		out.add(pardoning("unban", Nodes.MOD_BAN, Punishment.Kind.BAN));

		// Kick suggests only online players; the other punishments suggest known players.
		out.add(Cmd.command("kick", Nodes.MOD_KICK, true).executes(c -> Cmd.usage(c, "kick"))
				.then(Cmd.word("player").suggests(Cmd.ONLINE)
						.executes(c -> punish(c, Punishment.Kind.KICK, "", false))
						.then(Cmd.greedy("reason")
								.executes(c -> punish(c, Punishment.Kind.KICK, Cmd.text(c, "reason"), false)))));

		// A warning needs a reason, so a bare player name falls back to usage.
		out.add(Cmd.command("warn", Nodes.MOD_WARN, true).executes(c -> Cmd.usage(c, "warn"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN).executes(c -> Cmd.usage(c, "warn"))
						.then(Cmd.greedy("reason")
								.executes(c -> punish(c, Punishment.Kind.WARN, Cmd.text(c, "reason"), false)))));

		out.add(Cmd.command("history", Nodes.MOD_HISTORY, true).executes(c -> Cmd.usage(c, "history"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN).executes(StaffCommands::history)));
		// Notes use the history permission. The typed name goes to the service twice: once for the
		// target lookup and once as raw text. The reply shows the result's first argument.
		out.add(Cmd.command("note", Nodes.MOD_HISTORY, true).executes(c -> Cmd.usage(c, "note"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN).executes(c -> Cmd.usage(c, "note"))
						.then(Cmd.greedy("text").executes(c -> Cmd.act(c,
								(s, a) -> s.moderation().noteAdd(a, s.target(null, Cmd.text(c, "player")),
										Cmd.text(c, "player"), Cmd.text(c, "text")),
								r -> Cmd.say("note_added", r.arg(0)))))));
	}

	/**
	 * Shared shape for mute and freeze. A player alone punishes with an empty tail, meaning no
	 * duration and no reason. The greedy tail is offered duration suggestions and is split by
	 * punish.
	 */
	private static LiteralArgumentBuilder<class_2168> punishing(String name, Perms.Node node,
			Punishment.Kind kind) {
		return Cmd.command(name, node, true).executes(c -> Cmd.usage(c, name))
				.then(Cmd.word("player").suggests(Cmd.KNOWN)
						.executes(c -> punish(c, kind, "", true))
						.then(Cmd.greedy("rest").suggests(Cmd.TIMES)
								.executes(c -> punish(c, kind, Cmd.text(c, "rest"), true))));
	}

	/**
	 * The reply key is built from the kind, pardoned_ plus kind.key(), and is filled with the
	 * result's first argument.
	 */
	private static LiteralArgumentBuilder<class_2168> pardoning(String name, Perms.Node node,
			Punishment.Kind kind) {
		return Cmd.command(name, node, true).executes(c -> Cmd.usage(c, name))
				.then(Cmd.word("player").suggests(Cmd.KNOWN)
						.executes(c -> Cmd.act(c,
								(s, a) -> s.moderation().pardon(a, s.target(null, Cmd.text(c, "player")),
										Cmd.text(c, "player"), kind),
								r -> Cmd.say("pardoned_" + kind.key(), r.arg(0)))));
	}

	/**
	 * Splits the tail into a duration and a reason, runs moderation().punish through Cmd.act, and
	 * builds the reply. It returns 0 without calling the service when a ban's time does not parse.
	 */
	private static int punish(CommandContext<class_2168> c, Punishment.Kind kind, String rest, boolean timed)
			throws CommandSyntaxException {
		// A timed kind takes its duration as a leading word; the rest is the reason.
		String trimmed = rest.trim();
		// Defaults: no duration (0) and the whole trimmed tail as the reason. These stand when
		// timed is false or the tail is empty.
		int seconds = 0;
		String reason = trimmed;
		if (timed && !trimmed.isEmpty()) {
			// The first space-separated word is the time candidate; with no space, the whole tail
			// is. Example: "1d spamming chat" gives first "1d", and if Text.seconds returns a
			// positive number the reason becomes "spamming chat".
			int space = trimmed.indexOf(' ');
			String first = space < 0 ? trimmed : trimmed.substring(0, space);
			int parsed = Text.seconds(first);
			// Only a positive value counts as a duration. A result of 0 or less is treated as "not
			// a time".
			if (parsed > 0) {
				seconds = parsed;
				reason = space < 0 ? "" : trimmed.substring(space + 1).trim();
			} else if (kind == Punishment.Kind.BAN) {
				// A ban refuses a time that does not parse.
				((class_2168) c.getSource()).method_9213(Cmd.say("time_invalid", first));
				// Returns before Cmd.act, so nothing reaches the moderation service.
				return 0;
			}
			// For other kinds a non-time first word stays part of the reason.
		}
		// Final copies are needed because the lambdas below capture these values, and seconds and
		// reason are reassigned above.
		final int length = seconds;
		final String why = reason;
		return Cmd.act(c,
				(s, a) -> s.moderation().punish(a, s.target(null, Cmd.text(c, "player")),
						Cmd.text(c, "player"), kind, why, length),
				r -> {
					// Lasting kinds get an extra argument: the duration formatted by Cmd.length.
					// The dimmed bracket suffix is added only when the local reason is non-empty,
					// but its text comes from the result's fourth argument.
					class_5250 line = kind.lasts() ? Cmd.say("punished_" + kind.key(), r.arg(0), Cmd.length(length))
							: Cmd.say("punished_" + kind.key(), r.arg(0));
					return why.isEmpty() ? line
							: line.method_27693(" ").method_10852(Cmd.dim(
									class_2561.method_43470("(" + r.arg(3) + ")")));
				});
	}

	/**
	 * Prints the target's punishments and notes as one block. Cmd.act gets null as the reply
	 * function because this operation sends all of its own output.
	 */
	private static int history(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_2168 src = (class_2168) c.getSource();
		return Cmd.act(c, (s, a) -> {
			OpResult r = s.moderation().history(a, s.target(null, Cmd.text(c, "player")), Cmd.text(c, "player"));
			// A result without History data, such as a failure, is returned unchanged so Cmd.act
			// deals with it.
			Moderation.History h = r.data(Moderation.History.class);
			if (h == null) {
				return r;
			}
			// One timestamp is used for every active check, so all entries on the page are judged
			// at the same moment.
			long now = s.now();
			// Compose the whole page first, then print it in one go.
			List<class_2561> lines = new ArrayList<>();
			lines.add(Cmd.head(Cmd.say("history_header", h.name(),
					h.punishments().size(), h.notes().size())));
			if (h.punishments().isEmpty() && h.notes().isEmpty()) {
				lines.add(Cmd.dim(Cmd.say("history_none")));
			}
			// Shows at most the last 12 punishments. Example: with 20 punishments, from is 8, one
			// "older" line reports 8, and entries 8 to 19 follow. With 12 or fewer, from is 0 and
			// no older line is shown.
			int from = Math.max(0, h.punishments().size() - 12);
			if (from > 0) {
				lines.add(Cmd.dim(Cmd.say("history_older", from)));
			}
			for (int i = from; i < h.punishments().size(); i++) {
				Punishment p = h.punishments().get(i);
				// Says whether it still stands, so the list reads at a glance.
				class_5250 line = class_2561.method_43470(" " + Text.date(p.at) + "  ")
						.method_27694(s2 -> s2.method_36139(0xAAAAAA))
						.method_10852(Msg.tr("slate_server.kind." + p.kind.key())
								.method_27694(s2 -> s2.method_36139(p.active(now) ? 0xE5484D : 0xFFFFFF)))
						.method_10852(Cmd.dim(class_2561.method_43470(" ")).method_10852(
								Cmd.say("history_by", p.byName)));
				// For lasting kinds the status is the first match: lifted when liftedAt is
				// non-zero (naming who lifted it); forever when expiresAt is 0; otherwise "until"
				// or "ended", depending on active(now).
				if (p.kind.lasts()) {
					line.method_10852(Cmd.dim(class_2561.method_43470(", "))
							.method_10852(p.liftedAt != 0
									? Cmd.say("history_lifted", p.liftedByName)
									: p.expiresAt == 0
											? Cmd.say("forever")
											: p.active(now)
													? Cmd.say("history_until", Text.date(p.expiresAt))
													: Cmd.say("history_ended", Text.date(p.expiresAt))));
				}
				// The reason is appended only when it is non-empty, so an entry without a reason
				// ends after the status.
				if (!p.reason.isEmpty()) {
					line.method_10852(class_2561.method_43470(": " + p.reason)
							.method_27694(s2 -> s2.method_36139(0xDDDDDD)));
				}
				lines.add(line);
			}
			// Notes are not capped and always come after the punishments, in list order.
			for (PlayerRecord.Note n : h.notes()) {
				lines.add(class_2561.method_43470(" " + Text.date(n.at) + "  ")
						.method_27694(s2 -> s2.method_36139(0xAAAAAA))
						.method_10852(Cmd.say("history_note", n.byName)
								.method_27694(s2 -> s2.method_36139(0xE0A458)))
						.method_10852(class_2561.method_43470(": " + n.text)
								.method_27694(s2 -> s2.method_36139(0xDDDDDD))));
			}
			// Lines are sent one at a time, in order, only after the whole page has been built.
			for (class_2561 line : lines) {
				src.method_9226(() -> line, false);
			}
			return OpResult.OK;
		}, null);
	}

	/* ------------------------------------------------------------- tools -- */

	private static void tools(List<LiteralArgumentBuilder<class_2168>> out) {
		// Heal, feed and drink share MOD_HEAL. The third argument is the action key that playerDo
		// receives.
		out.add(onPlayer("heal", Nodes.MOD_HEAL, "heal"));
		out.add(onPlayer("feed", Nodes.MOD_HEAL, "feed"));
		// No thirst to quench where thirst does not exist - the word would do nothing.
		if (Moderation.thirstHere()) {
			out.add(onPlayer("drink", Nodes.MOD_HEAL, "drink"));
		}
		out.add(onPlayer("fly", Nodes.MOD_FLY, "fly"));
		out.add(onPlayer("god", Nodes.MOD_GOD, "god"));
		out.add(onPlayer("vanish", Nodes.MOD_VANISH, "vanish"));

		// Brigadier rejects speeds outside 0 to 10 before does runs. The value reaches playerDo as
		// its decimal string, and without a player word the sender is the target.
		out.add(Cmd.command("speed", Nodes.MOD_SPEED, true).executes(c -> Cmd.usage(c, "speed"))
				.then(class_2170.method_9244("speed", IntegerArgumentType.integer(0, 10))
						.executes(c -> does(c, "speed", null, Integer.toString(
								IntegerArgumentType.getInteger(c, "speed"))))
						.then(Cmd.word("player").suggests(Cmd.ONLINE)
								.executes(c -> does(c, "speed", Cmd.text(c, "player"),
										Integer.toString(IntegerArgumentType.getInteger(c, "speed")))))));

		// The typed mode is normalised by mode and sent under the action key "gamemode". The
		// suggestions list only the full names, but short forms are accepted too.
		out.add(Cmd.command("gm", Nodes.MOD_GAMEMODE, true).executes(c -> Cmd.usage(c, "gm"))
				.then(Cmd.word("mode").suggests((c, b) -> class_2172.method_9253(
								new String[] { "survival", "creative", "adventure", "spectator" }, b))
						.executes(c -> does(c, "gamemode", null, mode(Cmd.text(c, "mode"))))
						.then(Cmd.word("player").suggests(Cmd.ONLINE)
								.executes(c -> does(c, "gamemode", Cmd.text(c, "player"),
										mode(Cmd.text(c, "mode")))))));

		// Both inventory views need a named online player. does returns no reply line for either
		// of them.
		out.add(Cmd.command("invsee", Nodes.MOD_INVSEE, true).executes(c -> Cmd.usage(c, "invsee"))
				.then(Cmd.word("player").suggests(Cmd.ONLINE)
						.executes(c -> does(c, "invsee", Cmd.text(c, "player"), null))));
		out.add(Cmd.command("endersee", Nodes.MOD_INVSEE, true)
				.executes(c -> Cmd.usage(c, "endersee"))
				.then(Cmd.word("player").suggests(Cmd.ONLINE)
						.executes(c -> does(c, "endersee", Cmd.text(c, "player"), null))));

		// The typed command names differ from the action keys: tphere sends "bring" and tpo sends
		// "goto". Tpo suggests any known player, not only online ones.
		out.add(Cmd.command("tphere", Nodes.MOD_TELEPORT, true).executes(c -> Cmd.usage(c, "tphere"))
				.then(Cmd.word("player").suggests(Cmd.ONLINE)
						.executes(c -> does(c, "bring", Cmd.text(c, "player"), null))));
		out.add(Cmd.command("tpo", Nodes.MOD_TELEPORT, true).executes(c -> Cmd.usage(c, "tpo"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN)
						.executes(
								c -> does(c, "goto", Cmd.text(c, "player"), null))));
	}

	/**
	 * Without a player word the command acts on the sender; with one it acts on the named player.
	 * Neither form passes a value.
	 */
	private static LiteralArgumentBuilder<class_2168> onPlayer(String name, Perms.Node node, String what) {
		return Cmd.command(name, node, true).executes(c -> does(c, what, null, null))
				.then(Cmd.word("player").suggests(Cmd.ONLINE)
						.executes(c -> does(c, what, Cmd.text(c, "player"), null)));
	}

	/**
	 * Maps short forms and digits, ignoring case: "C" or "1" gives creative and "sp" or "3" gives
	 * spectator. Anything else is returned exactly as typed, original case kept.
	 */
	private static String mode(String typed) {
		return switch (typed.toLowerCase(Locale.ROOT)) {
		case "s", "0" -> "survival";
		case "c", "1" -> "creative";
		case "a", "2" -> "adventure";
		case "sp", "3" -> "spectator";
		default -> typed;
		};
	}

	/**
	 * Picks the target and calls playerDo with the action key and the optional value. The second
	 * argument to Cmd.journey picks the reply message by action.
	 */
	private static int does(CommandContext<class_2168> c, String what, @Nullable String player,
			@Nullable String value) throws CommandSyntaxException {
		return Cmd.act(c, (s, a) -> {
			// With no player word, the target is looked up by the sender's id; otherwise it is
			// looked up by the typed name.
			ServerService.Target t = player == null ? s.target(a.id(), null)
					: s.target(null, player);
			// Only the self form fails early, with player_only. A named player that resolves to
			// null is still passed to playerDo along with the typed name.
			if (player == null && t == null) {
				return OpResult.fail("player_only");
			}
			// The display name is the sender's own name when they target themselves, or the name
			// exactly as typed otherwise.
			return s.moderation().playerDo(a, t, player == null ? a.name() : player, what, value);
		}, Cmd.journey(r -> switch (what) {
		// no message for the inventory views
		case "invsee", "endersee" -> null;
		// Toggles put the result's second argument into the message key, for example did_fly_
		// followed by r.arg(1). Speed and gamemode instead pass r.arg(1) as a message argument.
		case "fly", "god", "vanish" -> Cmd.say("did_" + what + "_" + r.arg(1), r.arg(0));
		case "speed", "gamemode" -> Cmd.say("did_" + what, r.arg(0), r.arg(1));
		default -> Cmd.say("did_" + what, r.arg(0));
		}));
	}

	/* ------------------------------------------------------- chat words -- */

	private static void words(List<LiteralArgumentBuilder<class_2168>> out) {
		// Registers a name either as the main command (first is true) or as an alias under the
		// same node. Both forms share the "broadcast" usage and the same text handler, and send no
		// reply line.
		BiConsumer<String, Boolean> broadcast = (n, first) -> out.add(
				(first ? Cmd.command(n, Nodes.MOD_BROADCAST, true)
						: Cmd.alias(n, Nodes.MOD_BROADCAST)).executes(c -> Cmd.usage(c, "broadcast"))
						.then(Cmd.greedy("text").executes(c -> Cmd.act(c,
								(s, a) -> s.moderation().broadcast(a, Cmd.text(c, "text")), null))));
		broadcast.accept("broadcast", true);
		broadcast.accept("bc", false);

		// Staff chat follows the same pattern, with sc as its alias. Here only a sender whose
		// entity is not a class_3222 gets a confirmation line.
		BiConsumer<String, Boolean> staff = (n, first) -> out.add(
				(first ? Cmd.command(n, Nodes.MOD_STAFF_CHAT, true)
						: Cmd.alias(n, Nodes.MOD_STAFF_CHAT)).executes(c -> Cmd.usage(c, "staffchat"))
						.then(Cmd.greedy("text").executes(c -> Cmd.act(c,
								(s, a) -> s.moderation().staffChat(a, Cmd.text(c, "text")),
								// Only a sender that is not a player gets a confirmation line.
								r -> ((class_2168) c.getSource()).method_9228() instanceof class_3222
										? null
										: Cmd.say("staffchat_sent", r.arg(0))))));
		staff.accept("staffchat", true);
		staff.accept("sc", false);

		// "/maintenance" alone reports, "/maintenance on|off" sets.
		out.add(Cmd.command("maintenance", Nodes.ADMIN_MAINTENANCE, true).executes(c -> Cmd.act(c,
				(s, a) -> {
					((class_2168) c.getSource()).method_9226(() -> Cmd.say(s.rules().maintenance
							? "maintenance_is_on" : "maintenance_is_off"), false);
					// The bare form only reports, from inside the operation, so the reply function
					// is null to avoid a second line. The on and off forms below write the rule
					// through admin().ruleSet as the strings "true" and "false".
					return OpResult.OK;
				}, null))
				.then(Cmd.alias("on", null).executes(c -> Cmd.act(c,
						(s, a) -> s.admin().ruleSet(a, "maintenance", "true"),
						r -> Cmd.say("maintenance_on"))))
				.then(Cmd.alias("off", null).executes(c -> Cmd.act(c,
						(s, a) -> s.admin().ruleSet(a, "maintenance", "false"),
						r -> Cmd.say("maintenance_off")))));

		// "/admin" opens the admin page for a player; otherwise it falls back to the help.
		out.add(Cmd.command("admin", Nodes.ADMIN_MENU, true).executes(c -> {
			class_2168 src = (class_2168) c.getSource();
			ServerService s = Cmd.service();
			// The admin page opens only when a service exists, the sender's entity is a
			// class_3222, and open returns true.
			if (s != null && src.method_9228() instanceof class_3222 p
					&& s.open(p, "admin", "")) {
				return 1;
			}
			// Every other case, including a failed open, shows the help with true and page 1.
			return ServerCommands.help(src, true, 1);
		}));
	}

	/* -------------------------------------------------------------- kits -- */

	/** Adds the admin subcommands of a kit command: create, delete, give. */
	static void kitAdmin(LiteralArgumentBuilder<class_2168> kit) {
		// "create" on an existing kit keeps it and only changes the cooldown when one is given.
		kit.then(Cmd.alias("create", Nodes.ADMIN_KITS).executes(c -> Cmd.usage(c, "kit"))
				.then(Cmd.word("id").executes(c -> kitCreate(c, 0))
						.then(Cmd.word("cooldown").suggests(Cmd.TIMES).executes(c -> {
							// A given cooldown must be a positive number of seconds. Otherwise
							// time_invalid goes to the source and 0 is returned without saving.
							int seconds = Text.seconds(Cmd.text(c, "cooldown"));
							if (seconds <= 0) {
								((class_2168) c.getSource()).method_9213(
										Cmd.say("time_invalid", Cmd.text(c, "cooldown")));
								return 0;
							}
							return kitCreate(c, seconds);
						}))));
		// Delete suggests every kit id and replies with the result's first argument.
		kit.then(Cmd.alias("delete", Nodes.ADMIN_KITS).executes(c -> Cmd.usage(c, "kit"))
				.then(Cmd.word("id").suggests(Cmd.ALL_KITS)
						.executes(c -> Cmd.act(c, (s, a) -> s.admin().kitDelete(a, Cmd.text(c, "id")),
								r -> Cmd.say("kit_deleted", r.arg(0))))));
		// Give needs both a player and a kit id. The reply uses the result's first two arguments.
		kit.then(Cmd.alias("give", Nodes.ADMIN_KITS).executes(c -> Cmd.usage(c, "kit"))
				.then(Cmd.word("player").suggests(Cmd.ONLINE).executes(c -> Cmd.usage(c, "kit"))
						.then(Cmd.word("id").suggests(Cmd.ALL_KITS)
								.executes(c -> Cmd.act(c,
										(s, a) -> s.admin().kitGive(a, s.target(null, Cmd.text(c, "player")),
												Cmd.text(c, "player"), Cmd.text(c, "id")),
										r -> Cmd.say("kit_given", r.arg(0), r.arg(1)))))));
	}

	/**
	 * Creates or updates the kit named by the id word. An existing kit is copied through Gson, so
	 * the changes apply to the new object that kitSave then stores.
	 */
	private static int kitCreate(CommandContext<class_2168> c, int cooldownSeconds) throws CommandSyntaxException {
		return Cmd.act(c, (s, a) -> {
			Kit old = s.kits().get(Cmd.text(c, "id"));
			Kit kit = old == null ? new Kit()
					: (Kit) JsonWire.GSON.fromJson(JsonWire.GSON.toJson(old), Kit.class);
			kit.id = Cmd.text(c, "id");
			// Only a new kit takes its display name from the id; an existing kit keeps its own
			// name.
			if (old == null) {
				kit.name = Cmd.text(c, "id");
			}
			// A cooldown of 0 means "none given". A new kit gets 0, while an existing kit keeps
			// its stored cooldown. Example: "create starter" on an existing kit with a 3600-second
			// cooldown leaves it at 3600.
			if (cooldownSeconds > 0 || old == null) {
				kit.cooldownSeconds = cooldownSeconds;
			}
			return s.admin().kitSave(a, kit, true);
		}, r -> Cmd.say("kit_saved", r.arg(0), r.arg(1)));
	}

	/* --------------------------------------------------------- roles -- */

	private static LiteralArgumentBuilder<class_2168> role() {
		// The bare role command lists roles, the same as "role list".
		var role = Cmd.command("role", Nodes.ADMIN_ROLES, true).executes(c -> roleList(c));

		role.then(Cmd.alias("list", null).executes(StaffCommands::roleList));

		role.then(Cmd.alias("info", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("role").suggests(Cmd.ROLES).executes(StaffCommands::roleInfo)));

		// Priority defaults to 10 when omitted; a typed value must be within -1000 to 1000.
		role.then(Cmd.alias("create", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("role").executes(c -> roleCreate(c, 10))
						.then(class_2170.method_9244("priority", IntegerArgumentType.integer(-1000, 1000))
								.executes(c -> roleCreate(c, IntegerArgumentType.getInteger(c, "priority"))))));

		role.then(Cmd.alias("delete", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("role").suggests(Cmd.ROLES)
						.executes(c -> Cmd.act(c, (s, a) -> s.admin().roleDelete(a, Cmd.text(c, "role")),
								r -> Cmd.say("role_deleted", r.arg(0))))));

		// An untimed grant passes 0 seconds. A timed grant must parse to a positive number first,
		// or it reports time_invalid and returns 0.
		role.then(Cmd.alias("give", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN).executes(c -> Cmd.usage(c, "role"))
						.then(Cmd.word("role").suggests(Cmd.ROLES)
								.executes(c -> Cmd.act(c,
										(s, a) -> s.admin().roleGrant(a, s.target(null, Cmd.text(c, "player")),
												Cmd.text(c, "player"), Cmd.text(c, "role"), 0),
										r -> Cmd.say("role_given", r.arg(0), r.arg(1))))
								.then(Cmd.word("time").suggests(Cmd.TIMES).executes(c -> {
									int seconds = Text.seconds(Cmd.text(c, "time"));
									if (seconds <= 0) {
										((class_2168) c.getSource()).method_9213(
												Cmd.say("time_invalid", Cmd.text(c, "time")));
										return 0;
									}
									return Cmd.act(c,
											(s, a) -> s.admin().roleGrant(a, s.target(null, Cmd.text(c, "player")),
													Cmd.text(c, "player"), Cmd.text(c, "role"), seconds),
											r -> Cmd.say("role_given_for", r.arg(0), r.arg(1), r.arg(2)));
								})))));

		// Take mirrors give, minus the time word, and replies with the result's first two
		// arguments.
		role.then(Cmd.alias("take", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN).executes(c -> Cmd.usage(c, "role"))
						.then(Cmd.word("role").suggests(Cmd.ROLES)
								.executes(c -> Cmd.act(c,
										(s, a) -> s.admin().roleRevoke(a, s.target(null, Cmd.text(c, "player")),
												Cmd.text(c, "player"), Cmd.text(c, "role")),
										r -> Cmd.say("role_taken", r.arg(0), r.arg(1)))))));

		// Fetches the player's card and shows its roles through PlayerCommands.roles. A result
		// without PlayerCard data produces no reply line.
		role.then(Cmd.alias("player", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN)
						.executes(c -> Cmd.act(c,
								(s, a) -> s.people().card(a, s.target(null, Cmd.text(c, "player")),
										Cmd.text(c, "player")),
								r -> r.data(PlayerCard.class) == null ? null
										: PlayerCommands.roles(Cmd.actor((class_2168) c.getSource()),
												r.data(PlayerCard.class))))));

		// set a node's present value: allow, deny, or take the individual setting away
		for (String verb : new String[] { "allow", "deny", "unset" }) {
			// Three subtrees are built, one per verb, and each lambda captures its own loop value.
			role.then(Cmd.alias(verb, null).executes(c -> Cmd.usage(c, "role"))
					.then(Cmd.word("role").suggests(Cmd.ROLES).executes(c -> Cmd.usage(c, "role"))
							.then(Cmd.greedy("node").suggests(Cmd.NODES)
									.executes(c -> roleEdit(c, r -> {
										// The node is trimmed and lowercased, and then removed
										// from both lists. That leaves it in at most one list:
										// allow adds it back to allow, deny adds it to deny, and
										// unset leaves it out of both.
										String node = Cmd.text(c, "node").trim().toLowerCase(
												java.util.Locale.ROOT);
										r.allow.remove(node);
										r.deny.remove(node);
										if (verb.equals("allow")) {
											r.allow.add(node);
										}
										if (verb.equals("deny")) {
											r.deny.add(node);
										}
									}, r -> Cmd.say("role_" + verb, Cmd.text(c, "node").trim().toLowerCase(
											java.util.Locale.ROOT), r.arg(0)))))));
		}

		// numeric permissions: "/role number <role> <node> <value>", or "unset" in place of the value
		role.then(Cmd.alias("number", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("role").suggests(Cmd.ROLES).executes(c -> Cmd.usage(c, "role"))
						.then(Cmd.word("node").suggests(Cmd.NUMBERS).executes(c -> Cmd.usage(c, "role"))
								.then(Cmd.alias("unset", null)
										.executes(c -> roleEdit(c, r -> r.numbers.remove(Cmd.text(c, "node").toLowerCase(java.util.Locale.ROOT)),
												r -> Cmd.say("role_number_unset", Cmd.text(c, "node"), r.arg(0)))))
								.then(class_2170.method_9244("value", IntegerArgumentType.integer(0, 1000000))
										.executes(c -> roleEdit(c, r -> r.numbers.put(
												Cmd.text(c, "node").toLowerCase(java.util.Locale.ROOT),
												IntegerArgumentType.getInteger(c, "value")),
												r -> Cmd.say("role_number", Cmd.text(c, "node"),
														IntegerArgumentType.getInteger(c, "value"), r.arg(0))))))));

		// "none" in any case clears the prefix to an empty string. Any other greedy text is stored
		// exactly as typed.
		role.then(Cmd.alias("prefix", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("role").suggests(Cmd.ROLES).executes(c -> Cmd.usage(c, "role"))
						.then(Cmd.greedy("prefix").suggests((c, b) -> class_2172.method_9253(new String[]{"none"}, b))
								.executes(c -> roleEdit(c,
										r -> r.prefix = Cmd.text(c, "prefix").equalsIgnoreCase("none")
												? "" : Cmd.text(c, "prefix"),
										r -> Cmd.text(c, "prefix").equalsIgnoreCase("none")
												? Cmd.say("role_prefix_none", r.arg(0))
												: Cmd.say("role_prefix", r.arg(0), Cmd.text(c, "prefix")))))));

		// The display name is the full greedy text, stored without trimming or changing case.
		role.then(Cmd.alias("name", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("role").suggests(Cmd.ROLES).executes(c -> Cmd.usage(c, "role"))
						.then(Cmd.greedy("name")
								.executes(c -> roleEdit(c, r -> r.name = Cmd.text(c, "name"),
										r -> Cmd.say("role_named", r.arg(0), Cmd.text(c, "name")))))));

		// a color the chat shows the role in - a color name or a hex code
		role.then(Cmd.alias("color", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("role").suggests(Cmd.ROLES).executes(c -> Cmd.usage(c, "role"))
						.then(Cmd.greedy("color").suggests((c, b) -> class_2172.method_9253(new String[]{"red", "gold", "yellow", "green", "aqua", "blue", "light_purple", "white", "gray", "#E8553A"}, b))
								.executes(c -> {
									// Text.color signals an unrecognised colour with a negative
									// value. That reports color_invalid and returns 0 before any
									// role lookup.
									int rgb = Text.color(Cmd.text(c, "color"));
									if (rgb < 0) {
										((class_2168) c.getSource()).method_9213(Cmd.say("color_invalid", Cmd.text(c, "color")));
										return 0;
									}
									// The reply shows the hex code drawn in the colour itself.
									return roleEdit(c, r -> r.color = rgb,
											r -> Cmd.say("role_color", r.arg(0), class_2561.method_43470(Text.hex(rgb)).method_27694(s -> s.method_36139(rgb))));
								}))));

		// the weight of a role among the others
		role.then(Cmd.alias("priority", null).executes(c -> Cmd.usage(c, "role"))
				.then(Cmd.word("role").suggests(Cmd.ROLES).executes(c -> Cmd.usage(c, "role"))
						.then(class_2170.method_9244("priority", IntegerArgumentType.integer(-1000, 1000))
								.executes(c -> roleEdit(c, r -> r.priority = IntegerArgumentType.getInteger(c, "priority"),
										r -> Cmd.say("role_priority", r.arg(0), IntegerArgumentType.getInteger(c, "priority")))))));

		// make a role inherit another's permissions, or stop inheriting them
		for (String verb : new String[] { "inherit", "disinherit" }) {
			// Two subtrees are built, inherit and disinherit. The other role's name is lowercased
			// but not looked up.
			role.then(Cmd.alias(verb, null).executes(c -> Cmd.usage(c, "role"))
					.then(Cmd.word("role").suggests(Cmd.ROLES).executes(c -> Cmd.usage(c, "role"))
							.then(Cmd.word("other").suggests(Cmd.ROLES).executes(c -> roleEdit(c, r -> {
								String other = Cmd.text(c, "other").toLowerCase(java.util.Locale.ROOT);
								// Removing first means inherit never stores a duplicate entry,
								// while disinherit only removes.
								r.inherits.remove(other);
								if (verb.equals("inherit")) {
									r.inherits.add(other);
								}
							}, r -> Cmd.say("role_" + verb, r.arg(0), Cmd.text(c, "other").toLowerCase(java.util.Locale.ROOT)))))));
		}

		return role;
	}

	private static int roleCreate(CommandContext<class_2168> c, int priority) throws CommandSyntaxException {
		return Cmd.act(c, (s, a) -> {
			// The id comes from Text.id applied to the typed word. A null result fails with
			// name_invalid before the role table is checked.
			String id = dev.galvimex.slate.server.service.Text.id(Cmd.text(c, "role"));
			if (id == null) {
				return OpResult.fail("name_invalid");
			}
			// An id that already has a role fails with name_taken, so create never overwrites an
			// existing role.
			if (s.roles().get(id) != null) {
				return OpResult.fail("name_taken");
			}
			Role role = new Role();
			role.id = id;
			// The display name upper-cases only the first character of the typed word, for example
			// "builder" becomes "Builder"; the rest stays as typed.
			role.name = Cmd.text(c, "role").substring(0, 1).toUpperCase(java.util.Locale.ROOT) + Cmd.text(c, "role").substring(1);
			role.priority = priority;
			// Every new role starts out inheriting "default".
			role.inherits.add("default");
			return s.admin().roleSave(a, role);
		}, r -> Cmd.say("role_created", r.arg(0), priority));
	}

	/** Load a role, apply a change, save it - shared by every setting verb. */
	private static int roleEdit(CommandContext<class_2168> c, Consumer<Role> change,
			Function<OpResult, class_2561> said) throws CommandSyntaxException {
		// Looks up the role by its lowercased typed name; a missing role fails with no_such_role
		// and the name as typed. The change runs on a Gson copy, roleSave stores that copy, and
		// the said function builds the reply from the result.
		return Cmd.act(c, (s, a) -> {
			Role old = s.roles().get(Cmd.text(c, "role").toLowerCase(java.util.Locale.ROOT));
			if (old == null) {
				return OpResult.fail("no_such_role", Cmd.text(c, "role"));
			}
			Role copy = (Role) JsonWire.GSON
					.fromJson(JsonWire.GSON.toJson(old), Role.class);
			change.accept(copy);
			return s.admin().roleSave(a, copy);
		}, said);
	}

	/**
	 * Lists every role in the order of the returned set. Cmd.act gets null because all the lines
	 * are sent from here.
	 */
	private static int roleList(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_2168 src = (class_2168) c.getSource();
		return Cmd.act(c, (s, a) -> {
			OpResult r = s.admin().roles(a);
			var set = r.data(AdminData.RoleSet.class);
			if (set == null) {
				return r;
			}
			// A line per role, with its priority and holder count.
			List<class_2561> lines = new ArrayList<>();
			lines.add(Cmd.head(Cmd.say("roles_header", set.roles.size())));
			for (int i = 0; i < set.roles.size(); i++) {
				Role role = set.roles.get(i);
				// Each line links the id to "/role info", shows the role tag, then its priority
				// and holder count. The count is read from holders at the same index, and a
				// missing entry shows 0.
				var line = class_2561.method_43470(" ")
						.method_10852(Cmd.link(role.id, "/role info " + role.id))
						.method_27693("  ")
						.method_10852(Cmd.role(new Role.Tag(role)))
						.method_10852(Cmd.dim(class_2561.method_43470("  ")).method_10852(
								Cmd.say("roles_entry", role.priority,
										i < set.holders.size() ? set.holders.get(i) : 0)));
				// The everyone and operators flags each add their own dimmed marker to the same
				// line.
				if (role.everyone) {
					line.method_27693(" ").method_10852(Cmd.dim(Cmd.say("role_everyone")));
				}
				if (role.operators) {
					line.method_27693(" ").method_10852(Cmd.dim(Cmd.say("role_operators")));
				}
				lines.add(line);
			}
			// The external permissions note is added only when that list is non-empty.
			if (!set.externalPermissions.isEmpty()) {
				lines.add(Cmd.dim(Cmd.say("roles_external", set.externalPermissions)));
			}
			for (class_2561 line : lines) {
				src.method_9226(() -> line, false);
			}
			return OpResult.OK;
		}, null);
	}

	private static int roleInfo(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_2168 src = (class_2168) c.getSource();
		return Cmd.act(c, (s, a) -> {
			// Checks ADMIN_ROLES again inside the operation, separately from the node on the role
			// command.
			if (!s.may(a, Nodes.ADMIN_ROLES)) {
				return OpResult.fail("no_permission");
			}
			Role role = s.roles().get(Cmd.text(c, "role").toLowerCase(java.util.Locale.ROOT));
			if (role == null) {
				return OpResult.fail("no_such_role", Cmd.text(c, "role"));
			}
			List<class_2561> lines = new ArrayList<>();
			lines.add(Cmd.head(Cmd.say("role_info_header", role.id)).method_27693(" ")
					.method_10852(Cmd.role(new Role.Tag(role))));
			lines.add(class_2561.method_43470(" ")
					.method_10852(Cmd.say("role_info_priority", role.priority, Text.hex(role.color),
							role.prefix.isEmpty() ? "-" : role.prefix)));
			if (!role.inherits.isEmpty()) {
				lines.add(class_2561.method_43470(" ")
						.method_10852(Cmd.say("role_info_inherits", String.join(", ", role.inherits))));
			}
			if (role.everyone) {
				lines.add(class_2561.method_43470(" ").method_10852(Cmd.dim(Cmd.say("role_everyone"))));
			}
			if (role.operators) {
				lines.add(class_2561.method_43470(" ").method_10852(Cmd.dim(Cmd.say("role_operators"))));
			}
			// Allowed nodes are listed with "+", denied nodes with "-" and numeric entries with
			// "#", each group in its collection's iteration order.
			for (String node : role.allow) {
				lines.add(class_2561.method_43470(" + " + node)
						.method_27694(style -> style.method_36139(0x5CB176)));
			}
			for (String node : role.deny) {
				lines.add(class_2561.method_43470(" - " + node)
						.method_27694(style -> style.method_36139(0xE5484D)));
			}
			for (var e : role.numbers.entrySet()) {
				lines.add(class_2561.method_43470(" # " + e.getKey() + " = " + e.getValue())
						.method_27694(style -> style.method_36139(0xDDDDDD)));
			}
			// The "silent" note depends only on allow, deny and numbers; a role with only inherits
			// or flags still gets it.
			if (role.allow.isEmpty() && role.deny.isEmpty() && role.numbers.isEmpty()) {
				lines.add(Cmd.dim(Cmd.say("role_info_silent")));
			}
			for (class_2561 line : lines) {
				src.method_9226(() -> line, false);
			}
			return OpResult.OK;
		}, null);
	}

	/**
	 * A private constructor, so the class cannot be instantiated.
	 */
	private StaffCommands() {}
}
