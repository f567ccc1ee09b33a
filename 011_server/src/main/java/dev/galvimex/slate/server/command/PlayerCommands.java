/*
 * Registers the player-facing commands for travel, teleport requests, people and utilities, and
 * renders their answers as lines of text. build() appends every builder to the caller's list in a
 * fixed order: travel, requests, people, then things. Most handlers pass Cmd.act a lambda that
 * calls one ServerService area and returns an OpResult, plus a renderer that turns that result
 * into a message. Several listing commands first try service.open with a named view and return 1
 * when it accepts, so the text listing only runs as a fallback. BOARDS is the shared table of
 * statistic words; stats, top, its suggestions and its hint all read it in insertion order.
 */
package dev.galvimex.slate.server.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.PlayerCard;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.model.Warp;
import dev.galvimex.slate.server.model.WarpList;
import dev.galvimex.slate.server.service.Actor;
import dev.galvimex.slate.server.service.Msg;
import dev.galvimex.slate.server.service.OpResult;
import dev.galvimex.slate.server.service.ServerService;
import dev.galvimex.slate.server.service.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Player commands: travel, teleport requests, people, and utilities.
 *
 * <p>Each command gathers its input, hands the work to the service, and
 * renders the answer.</p>
 */
final class PlayerCommands {

	/** Statistics boards: command word to statistic key. */
	static final Map<String, String> BOARDS = new LinkedHashMap<>();

	static {
		// BOARDS is a LinkedHashMap, so this insertion order is the order stats rows, top
		// suggestions and the top hint list the boards in.
		BOARDS.put("playtime", StatsLink.key("minecraft:custom", "minecraft:play_time"));
		BOARDS.put("deaths", StatsLink.key("minecraft:custom", "minecraft:deaths"));
		BOARDS.put("mob_kills", StatsLink.key("minecraft:custom", "minecraft:mob_kills"));
		BOARDS.put("player_kills", StatsLink.key("minecraft:custom", "minecraft:player_kills"));
		BOARDS.put("walked", StatsLink.key("minecraft:custom", "minecraft:walk_one_cm"));
		BOARDS.put("flown", StatsLink.key("minecraft:custom", "minecraft:aviate_one_cm"));
		BOARDS.put("jumps", StatsLink.key("minecraft:custom", "minecraft:jump"));
		BOARDS.put("damage_dealt", StatsLink.key("minecraft:custom", "minecraft:damage_dealt"));
		BOARDS.put("fish", StatsLink.key("minecraft:custom", "minecraft:fish_caught"));
		BOARDS.put("trades", StatsLink.key("minecraft:custom", "minecraft:traded_with_villager"));
		// The last two entries are plain keys rather than StatsLink.key values; stats() falls back
		// to snap.extra for any key not found in snap.stats(), which is how these two get their
		// values.
		BOARDS.put("idle", "afk_ticks");
		BOARDS.put("visits", "sessions");
	}

	/** Registers travel, teleport requests, people, and utilities. */
	static void build(List<LiteralArgumentBuilder<class_2168>> out) {
		// Each helper appends to the same list, so the registration order here is the order the
		// builders reach the caller.
		travel(out);
		requests(out);
		people(out);
		things(out);
	}

	/* ---- Travel ---- */

	private static void travel(List<LiteralArgumentBuilder<class_2168>> out) {
		// The optional name and player arguments are nested, so a player name is only accepted
		// after a home name.
		out.add(Cmd.<class_2168>command("home", Nodes.HOME_USE, false)
			.executes(c -> {
				// A null service or a null SelfState skips the list shortcut below and goes
				// straight to homeGo.
				ServerService service = Cmd.service();
				SelfState self = service == null ? null : service.self(Cmd.actor(c.getSource()));
				// With two or more homes and none called home in any case, a bare /home shows the
				// list instead of guessing one; a single home, or one named home, goes to homeGo
				// with a null name.
				if (self != null && self.homes.size() > 1
						&& self.homes.stream().noneMatch(h -> h.name.equalsIgnoreCase("home"))) {
					return homes(c, null);
				}
				// Cmd.journey wraps the renderer; the message argument is taken from the result's
				// first argument.
				return Cmd.act(c, (s, a) -> s.travel().homeGo(a, null, null),
					Cmd.journey(r -> Cmd.say("home_going", r.arg(0))));
			})
			.then(Cmd.word("name").suggests(Cmd.HOMES)
				.executes(c -> Cmd.act(c, (s, a) -> s.travel().homeGo(a, Cmd.text(c, "name"), null),
					Cmd.journey(r -> Cmd.say("home_going", r.arg(0)))))
				// With HOME_OTHERS you may travel to another player's home: `/home house steve`.
				.then(Cmd.word("player").requires(Cmd.may(Nodes.HOME_OTHERS)).suggests(Cmd.KNOWN)
					.executes(c -> Cmd.act(c, (s, a) -> {
						// The owner is looked up by name only, so an unknown player fails with
						// no_such_player before homeGo is called.
						ServerService.Target owner = s.target(null, Cmd.text(c, "player"));
						return owner == null ? OpResult.fail("no_such_player", Cmd.text(c, "player"))
							: s.travel().homeGo(a, Cmd.text(c, "name"), owner);
					}, Cmd.journey(r -> Cmd.say("home_going", r.arg(0))))))));
		// A bare /sethome passes a null name to homeSet, leaving the choice of name to the
		// service.
		out.add(Cmd.<class_2168>command("sethome", Nodes.HOME_SET, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.travel().homeSet(a, null, null, null),
				r -> Cmd.say("home_set", r.arg(0))))
			.then(Cmd.word("name").suggests(Cmd.HOMES)
				.executes(c -> Cmd.act(c, (s, a) -> s.travel().homeSet(a, Cmd.text(c, "name"), null, null),
					r -> Cmd.say("home_set", r.arg(0))))));
		// Without a name, delhome only prints usage; deleting always needs an explicit home name.
		out.add(Cmd.<class_2168>command("delhome", Nodes.HOME_SET, false)
			.executes(c -> Cmd.usage(c, "delhome"))
			.then(Cmd.word("name").suggests(Cmd.HOMES)
				.executes(c -> Cmd.act(c, (s, a) -> s.travel().homeDelete(a, Cmd.text(c, "name"), null),
					r -> Cmd.say("home_deleted", r.arg(0))))
				.then(Cmd.word("player").requires(Cmd.may(Nodes.HOME_OTHERS)).suggests(Cmd.KNOWN)
					.executes(c -> Cmd.act(c, (s, a) -> {
						ServerService.Target owner = s.target(null, Cmd.text(c, "player"));
						return owner == null ? OpResult.fail("no_such_player", Cmd.text(c, "player"))
							: s.travel().homeDelete(a, Cmd.text(c, "name"), owner);
					}, r -> Cmd.say("home_deleted", r.arg(0)))))));
		// Listing another player's homes needs HOME_OTHERS on the player argument; the bare form
		// lists the caller's own.
		out.add(Cmd.<class_2168>command("homes", Nodes.HOME_USE, false)
			.executes(c -> homes(c, null))
			.then(Cmd.word("player").requires(Cmd.may(Nodes.HOME_OTHERS)).suggests(Cmd.KNOWN)
				.executes(c -> homes(c, Cmd.text(c, "player")))));
		out.add(Cmd.<class_2168>command("back", Nodes.BACK_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.travel().back(a),
				Cmd.journey(r -> Cmd.say("back_going")))));
		out.add(Cmd.<class_2168>command("spawn", Nodes.SPAWN_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.travel().spawnGo(a),
				Cmd.journey(r -> Cmd.say("spawn_going")))));
		// The true flag passed to Cmd.command is used for setspawn, setwarp and delwarp, the
		// commands that change shared places.
		out.add(Cmd.<class_2168>command("setspawn", Nodes.SPAWN_SET, true)
			.executes(c -> Cmd.act(c, (s, a) -> s.travel().spawnSet(a), r -> Cmd.say("spawn_set", r.arg(0)))));
		// warp without a name and warps share the warps() handler, so both open the same view or
		// listing.
		out.add(Cmd.<class_2168>command("warp", Nodes.WARP_USE, false)
			.executes(PlayerCommands::warps)
			.then(Cmd.word("name").suggests(Cmd.WARPS)
				.executes(c -> Cmd.act(c, (s, a) -> s.travel().warpGo(a, Cmd.text(c, "name")),
					Cmd.journey(r -> Cmd.say("warp_going", r.arg(0)))))));
		out.add(Cmd.<class_2168>command("warps", Nodes.WARP_USE, false)
			.executes(PlayerCommands::warps));
		out.add(Cmd.<class_2168>command("setwarp", Nodes.WARP_SET, true)
			.executes(c -> Cmd.usage(c, "setwarp"))
			.then(Cmd.word("name").suggests(Cmd.WARPS)
				.executes(c -> Cmd.act(c, (s, a) -> s.travel().warpSet(a, Cmd.text(c, "name"),
						null, null, null, null), r -> Cmd.say("warp_set", r.arg(0))))
				.then(Cmd.greedy("description")
					.executes(c -> Cmd.act(c, (s, a) -> s.travel().warpSet(a, Cmd.text(c, "name"),
							null, null, Cmd.text(c, "description"), null), r -> Cmd.say("warp_set", r.arg(0)))))));
		out.add(Cmd.<class_2168>command("delwarp", Nodes.WARP_SET, true)
			.executes(c -> Cmd.usage(c, "delwarp"))
			.then(Cmd.word("name").suggests(Cmd.WARPS)
				.executes(c -> Cmd.act(c, (s, a) -> s.travel().warpDelete(a, Cmd.text(c, "name")),
					r -> Cmd.say("warp_deleted", r.arg(0))))));
		// The dimension argument is greedy, so everything after rtp is handed to travel().random
		// as one string.
		out.add(Cmd.<class_2168>command("rtp", Nodes.RTP_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.travel().random(a, null), Cmd.journey(r -> Cmd.say("rtp_searching"))))
			.then(Cmd.greedy("dimension").suggests((c, b) -> {
					// Suggestions come from rules().randomDimensions, or an empty list when no
					// service is available yet.
					ServerService s = Cmd.service();
					return class_2172.method_9265(s == null ? List.of() : s.rules().randomDimensions, b);
				})
				.executes(c -> Cmd.act(c, (s, a) -> s.travel().random(a, Cmd.text(c, "dimension")),
					Cmd.journey(r -> Cmd.say("rtp_searching"))))));
	}

	/** Lists homes as clickable links with their coordinates. */
	private static int homes(CommandContext<class_2168> c, @Nullable String player) throws CommandSyntaxException {
		// Passing a null player means the caller's own homes; a name means another player's homes.
		class_2168 source = c.getSource();
		ServerService service = Cmd.service();
		// Only the caller's own list may be replaced by the hub view; asking for another player's
		// homes always prints text.
		if (player == null && service != null && source.method_9228() instanceof class_3222 p
				&& service.open(p, "hub", "homes")) return 1;
		return Cmd.act(c, (s, a) -> {
			// An unknown name fails with no_such_player instead of falling back to the caller's
			// homes.
			ServerService.Target owner = player == null ? null : s.target(null, player);
			if (player != null && owner == null) return OpResult.fail("no_such_player", player);
			OpResult r = s.travel().homes(a, owner);
			Home[] homes = r.data(Home[].class);
			if (homes == null) return r;
			// others is true only when an owner was named and is not the caller, which picks the
			// _other message keys and the owner-suffixed links.
			boolean others = owner != null && !owner.id().equals(a.id());
			List<class_2561> lines = new ArrayList<>();
			if (homes.length == 0)
				lines.add(others ? Cmd.say("homes_none_other", owner.name()) : Cmd.say("homes_none"));
			else {
				// The caller's own header shows the limit from hello(a).number keyed by HOMES_MAX,
				// with rules().maxHomes passed as the second argument.
				lines.add(Cmd.head(others
					? Cmd.say("homes_header_other", owner.name(), homes.length)
					: Cmd.say("homes_header", homes.length,
						s.hello(a).number(Nodes.HOMES_MAX.id(), s.rules().maxHomes))));
				// Each link runs /home with the name, plus the owner's name for someone else's
				// homes, so a click uses the HOME_OTHERS branch of /home.
				for (Home h : homes)
					lines.add(class_2561.method_43470(" ")
						.method_10852(Cmd.link(h.name, others
							? "/home " + h.name + " " + owner.name() : "/home " + h.name)).method_27693("  ")
						.method_10852(Cmd.place(h.place)));
			}
			// All lines are built first and only then sent one by one, so a failure earlier in the
			// lambda prints nothing.
			for (class_2561 line : lines) source.method_9226(() -> line, false);
			return OpResult.OK;
		}, null);
	}

	/**
	 * Lists warps as clickable links, with descriptions and a restricted marker, unless the hub
	 * view handles it.
	 */
	private static int warps(CommandContext<class_2168> c) throws CommandSyntaxException {
		class_2168 source = c.getSource();
		ServerService service = Cmd.service();
		if (service != null && source.method_9228() instanceof class_3222 p
				&& service.open(p, "hub", "warps")) return 1;
		return Cmd.act(c, (s, a) -> {
			// Warps switched off in the rules fail with disabled before any warp list is fetched.
			if (!s.rules().warps) return OpResult.fail("disabled");
			WarpList list = s.warps(a);
			List<class_2561> lines = new ArrayList<>();
			if (list.warps.isEmpty()) lines.add(Cmd.say("warps_none"));
			else {
				lines.add(Cmd.head(Cmd.say("warps_header", list.warps.size())));
				for (Warp w : list.warps) {
					class_5250 line = class_2561.method_43470(" ").method_10852(Cmd.link(w.name, "/warp " + w.name));
					// An empty description adds nothing; a restricted warp gets an extra dimmed
					// marker after it.
					if (!w.description.isEmpty()) line.method_10852(Cmd.dim(class_2561.method_43470("  " + w.description)));
					if (w.restricted) line.method_27693(" ").method_10852(Cmd.dim(Cmd.say("warp_restricted")));
					lines.add(line);
				}
			}
			for (class_2561 line : lines) source.method_9226(() -> line, false);
			return OpResult.OK;
		}, null);
	}

	/* ---- Teleport requests ---- */

	private static void requests(List<LiteralArgumentBuilder<class_2168>> out) {
		// The target may be null when no such player is found; ask receives both the lookup and
		// the raw typed name, plus false for tpa and true for tpahere.
		out.add(Cmd.<class_2168>command("tpa", Nodes.TPA_USE, false)
			.executes(c -> Cmd.usage(c, "tpa"))
			.then(Cmd.word("player").suggests(Cmd.ONLINE)
				.executes(c -> Cmd.act(c, (s, a) -> s.requests().ask(a, s.target(null, Cmd.text(c, "player")),
					Cmd.text(c, "player"), false), r -> Cmd.say("tpa_sent", r.arg(0), r.arg(1))
					.method_27693(" ").method_10852(Cmd.link("[/tpcancel]", "/tpcancel"))))));
		// Identical to tpa except for the true flag and the message key; both replies end with a
		// clickable /tpcancel link.
		out.add(Cmd.<class_2168>command("tpahere", Nodes.TPA_HERE, false)
			.executes(c -> Cmd.usage(c, "tpahere"))
			.then(Cmd.word("player").suggests(Cmd.ONLINE)
				.executes(c -> Cmd.act(c, (s, a) -> s.requests().ask(a, s.target(null, Cmd.text(c, "player")),
					Cmd.text(c, "player"), true), r -> Cmd.say("tpahere_sent", r.arg(0), r.arg(1))
					.method_27693(" ").method_10852(Cmd.link("[/tpcancel]", "/tpcancel"))))));
		// Without a name, accept passes null and the choice of request is left to the service.
		out.add(Cmd.<class_2168>command("tpaccept", Nodes.TPA_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.requests().accept(a, null),
				Cmd.journey(r -> Cmd.say("tpa_accepted", r.arg(0)))))
			.then(Cmd.word("player").suggests(Cmd.ASKERS)
				.executes(c -> Cmd.act(c, (s, a) -> {
					// An unknown name is reported as no_request rather than no_such_player,
					// matching the case where that player never asked.
					ServerService.Target from = s.target(null, Cmd.text(c, "player"));
					return from == null ? OpResult.fail("no_request") : s.requests().accept(a, from.id());
				}, Cmd.journey(r -> Cmd.say("tpa_accepted", r.arg(0)))))));
		out.add(Cmd.<class_2168>command("tpdeny", Nodes.TPA_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.requests().deny(a, null), r -> Cmd.say("tpa_denied", r.arg(0))))
			.then(Cmd.word("player").suggests(Cmd.ASKERS)
				.executes(c -> Cmd.act(c, (s, a) -> {
					ServerService.Target from = s.target(null, Cmd.text(c, "player"));
					return from == null ? OpResult.fail("no_request") : s.requests().deny(a, from.id());
				}, r -> Cmd.say("tpa_denied", r.arg(0))))));
		// tpcancel has no permission node, and it cancels both a travel warm-up and an outgoing
		// request in one call.
		out.add(Cmd.<class_2168>command("tpcancel", null, false)
			.executes(c -> Cmd.act(c, (s, a) -> {
				// Both cancels always run; neither is skipped when the other succeeds.
				OpResult warmup = s.travel().cancel(a);
				OpResult asked = s.requests().cancel(a, null);
				// Success of either gives OK; if both fail, the request error is shown unless it
				// is just no_request, in which case the warm-up error is shown.
				return !warmup.ok() && !asked.ok()
					? (asked.code().equals("no_request") ? warmup : asked) : OpResult.OK;
			}, r -> Cmd.say("tp_cancelled"))));
		// The reply is picked from the first result argument; Boolean.parseBoolean gives false for
		// null or anything but true in any case, so those show tptoggle_off.
		out.add(Cmd.<class_2168>command("tptoggle", Nodes.TPA_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.requests().toggle(a, null),
				r -> Cmd.say(Boolean.parseBoolean(r.arg(0)) ? "tptoggle_on" : "tptoggle_off"))));
	}

	/* ---- People ---- */

	private static void people(List<LiteralArgumentBuilder<class_2168>> out) {
		// When the second result argument parses as true the renderer returns null and no message
		// is built; otherwise the first argument picks afk_on or afk_off.
		out.add(Cmd.<class_2168>command("afk", Nodes.AFK_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.people().afk(a, null),
				r -> Boolean.parseBoolean(r.arg(1)) ? null
					: Cmd.say(Boolean.parseBoolean(r.arg(0)) ? "afk_on" : "afk_off"))));
		// seen needs a player name; a bare /seen only prints usage.
		out.add(Cmd.<class_2168>command("seen", Nodes.SEEN_USE, false)
			.executes(c -> Cmd.usage(c, "seen"))
			.then(Cmd.word("player").suggests(Cmd.KNOWN)
				.executes(c -> Cmd.act(c, (s, a) -> s.people().card(a,
						s.target(null, Cmd.text(c, "player")), Cmd.text(c, "player")),
					r -> seen(s(c), r.data(PlayerCard.class))))));
		// The bare form looks the caller up by id and names them with their own name; the player
		// form looks up by the typed name.
		out.add(Cmd.<class_2168>command("playtime", Nodes.PLAYTIME_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.people().card(a, s.target(a.id(), null), a.name()),
				r -> playtime(r.data(PlayerCard.class))))
			.then(Cmd.word("player").suggests(Cmd.KNOWN)
				.executes(c -> Cmd.act(c, (s, a) -> s.people().card(a,
						s.target(null, Cmd.text(c, "player")), Cmd.text(c, "player")),
					r -> playtime(r.data(PlayerCard.class))))));
		// stats has no permission node itself; only the player argument requires STATS_OTHERS.
		out.add(Cmd.<class_2168>command("stats", null, false)
			.executes(c -> stats(c, null))
			.then(Cmd.word("player").requires(Cmd.may(Nodes.STATS_OTHERS)).suggests(Cmd.KNOWN)
				.executes(c -> stats(c, Cmd.text(c, "player")))));
		// The greedy statistic argument suggests only BOARDS words, but top() also accepts other
		// text as a raw key.
		out.add(Cmd.<class_2168>command("top", Nodes.RANKINGS_USE, false)
			.executes(c -> top(c, null))
			.then(Cmd.greedy("statistic").suggests((c, b) -> class_2172.method_9265(BOARDS.keySet(), b))
				.executes(c -> top(c, Cmd.text(c, "statistic")))));
		// Bare /mail may open the hub view; /mail read skips the view and lists every letter; send
		// needs both a player and text, printing usage otherwise.
		out.add(Cmd.<class_2168>command("mail", Nodes.MAIL_USE, false)
			.executes(c -> mail(c, false))
			.then(Cmd.alias("read", null).executes(c -> mail(c, true)))
			.then(Cmd.alias("send", null)
				.executes(c -> Cmd.usage(c, "mail"))
				.then(Cmd.word("player").suggests(Cmd.KNOWN)
					.executes(c -> Cmd.usage(c, "mail"))
					.then(Cmd.greedy("text")
						.executes(c -> Cmd.act(c, (s, a) -> s.people().mailSend(a,
								s.target(null, Cmd.text(c, "player")), Cmd.text(c, "player"),
								Cmd.text(c, "text")), r -> Cmd.say("mail_sent", r.arg(0)))))))
			.then(Cmd.alias("clear", null)
				.executes(c -> Cmd.act(c, (s, a) -> s.people().mailDelete(a, null),
					r -> Cmd.say("mail_cleared", r.arg(0))))));
		// Bare /nick reports the current nickname, nick off sets an empty one, and any other text
		// becomes the new nickname.
		out.add(Cmd.<class_2168>command("nick", Nodes.NICK_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> {
				SelfState self = s.self(a);
				if (self == null) return OpResult.fail("player_only");
				// An empty nick selects nick_none; otherwise the stored nick goes through
				// Text.styled before it is shown.
				c.getSource().method_9226(() -> self.nick.isEmpty()
					? Cmd.say("nick_none") : Cmd.say("nick_is", Text.styled(self.nick)), false);
				return OpResult.OK;
			}, null))
			.then(Cmd.alias("off", null)
				.executes(c -> Cmd.act(c, (s, a) -> s.people().nick(a, ""), r -> Cmd.say("nick_off"))))
			.then(Cmd.greedy("name")
				.executes(c -> Cmd.act(c, (s, a) -> s.people().nick(a, Cmd.text(c, "name")),
					r -> Cmd.say("nick_set", r.arg(0))))));
		// The kit builder is kept in a variable so staff subcommands can be attached before it is
		// added.
		var kit = Cmd.<class_2168>command("kit", Nodes.KIT_USE, false)
			.executes(PlayerCommands::kits)
			.then(Cmd.word("kit").suggests(Cmd.KITS)
				.executes(c -> Cmd.act(c, (s, a) -> s.people().kitClaim(a, Cmd.text(c, "kit")),
					r -> Cmd.say("kit_claimed", r.arg(0)))));
		// StaffCommands.kitAdmin adds to this same builder, so player and staff kit subcommands
		// share one kit node.
		StaffCommands.kitAdmin(kit);
		out.add(kit);
		out.add(Cmd.<class_2168>command("kits", Nodes.KIT_USE, false)
			.executes(PlayerCommands::kits));
	}

	/**
	 * The context argument is not read; it lets the seen renderer reach the service in an
	 * expression.
	 */
	private static ServerService s(CommandContext<class_2168> c) {
		return Cmd.service();
	}

	/** "Alice was seen 4 minutes ago", live, afk, or longer ago. */
	private static class_2561 seen(ServerService s, @Nullable PlayerCard card) {
		// A null card, such as when the result carries no PlayerCard, renders as the nothing
		// message.
		if (card == null) return Cmd.say("nothing");
		// With a nick the nick is shown first and the account name follows dimmed in parentheses.
		class_5250 name = Text.styled(card.nick.isEmpty() ? card.name : card.nick);
		if (!card.nick.isEmpty())
			name.method_10852(Cmd.dim(class_2561.method_43470(" (" + card.name + ")")));
		// now - lastSeen is divided by 1000 before Text.span, so a gap of 240000 becomes 240; the
		// offline branch also clamps a negative gap to 0 and adds Text.date of lastSeen.
		long now = s.now();
		class_5250 line = card.online
			? (card.afk ? Cmd.say("seen_online_afk", name, Text.span((now - card.lastSeen) / 1000))
			   : Cmd.say("seen_online", name, Text.span((now - card.lastSeen) / 1000)))
			: Cmd.say("seen_offline", name, Text.span(Math.max(0, now - card.lastSeen) / 1000),
				Text.date(card.lastSeen));
		// Roles are appended as one dimmed bracket, comma-separated, with no comma before the
		// first; no roles means no bracket.
		if (!card.roles.isEmpty()) {
			line.method_10852(Cmd.dim(class_2561.method_43470("  [")));
			for (int i = 0; i < card.roles.size(); i++)
				line.method_27693(i == 0 ? "" : ", ")
					.method_10852(Cmd.role(card.roles.get(i)));
			line.method_10852(Cmd.dim(class_2561.method_43470("]")));
		}
		return line;
	}

	/** A player's name followed by their roles. */
	static class_2561 roles(Actor viewer, PlayerCard card) {
		// Uses the nick when one is set, else the account name; with no roles a dimmed none
		// message follows.
		class_5250 line = Cmd.say("role_player",
			Text.plainNick(card.nick.isEmpty() ? card.name : card.nick));
		// The first role follows a space and later ones a comma, so two roles read as name, first,
		// second.
		if (card.roles.isEmpty()) return line.method_27693(" ")
			.method_10852(Cmd.dim(Cmd.say("role_player_none")));
		for (int i = 0; i < card.roles.size(); i++) {
			Role.Tag tag = card.roles.get(i);
			line.method_27693(i == 0 ? " " : ", ").method_10852(Cmd.role(tag));
		}
		return line;
	}

	/**
	 * Turns a PlayerCard into a playtime line, or the nothing message for a null card.
	 */
	private static class_2561 playtime(@Nullable PlayerCard card) {
		if (card == null) return Cmd.say("nothing");
		String name = Text.plainNick(card.nick.isEmpty() ? card.name : card.nick);
		// Ticks are divided by 20 to get seconds: 72000 play ticks give 3600 seconds.
		long seconds = card.playTicks / 20;
		long idle = card.afkTicks / 20;
		// The idle variant is chosen only when at least 20 afk ticks exist, since fewer divide
		// down to 0.
		return idle > 0
			? Cmd.say("playtime_idle", name, Text.span(seconds), Text.span(idle), card.sessions)
			: Cmd.say("playtime", name, Text.span(seconds), card.sessions);
	}

	/** A full statistics block, or the player window when they have one. */
	private static int stats(CommandContext<class_2168> c, @Nullable String player) throws CommandSyntaxException {
		// Falls back to a text block when no player window is opened for the caller.
		class_2168 source = c.getSource();
		return Cmd.act(c, (s, a) -> {
			// Without a name the caller is looked up by id; with one, by that name, and the name
			// is also passed on for messages.
			ServerService.Target who = player == null ? s.target(a.id(), null) : s.target(null, player);
			OpResult r = s.statistics().stats(a, who, player == null ? a.name() : player);
			// A missing snapshot means the lookup failed, so the original result is returned and
			// its failure shown.
			StatsLink.Snapshot snap = r.data(StatsLink.Snapshot.class);
			if (snap == null) return r;
			// For the caller's own stats the window gets an empty argument; for others it gets the
			// snapshot's player value as text.
			if (source.method_9228() instanceof class_3222 p
					&& s.open(p, "stats", player == null ? "" : snap.player().toString())) return OpResult.OK;
			List<class_2561> lines = new ArrayList<>();
			lines.add(Cmd.head(Cmd.say("stats_header", snap.name())));
			// Rows follow BOARDS order, each labelled by its word's translation and formatted by
			// amount().
			for (var e : BOARDS.entrySet()) {
				String key = e.getValue();
				// Keys present in snap.stats() use snap.stat; anything else, like afk_ticks or
				// sessions, is read through snap.extra.
				long value = snap.stats().containsKey(key) ? snap.stat(key) : snap.extra(key);
				// Zero and negative values are skipped, so a player who never fished gets no fish
				// row.
				if (value <= 0) continue;
				lines.add(class_2561.method_43470(" ")
					.method_10852(Msg.tr("slate_server.board." + e.getKey()))
					.method_10852(Cmd.dim(class_2561.method_43470(": ")))
					.method_10852(class_2561.method_43470(amount(key, value))));
			}
			// A size of one means only the header was added, so every board was skipped and
			// stats_none is shown instead.
			if (lines.size() == 1) lines.add(Cmd.dim(Cmd.say("stats_none")));
			for (class_2561 line : lines) source.method_9226(() -> line, false);
			return OpResult.OK;
		}, null);
	}

	/** Ranks: the top ten of a board, plus your own row when you are further down. */
	private static int top(CommandContext<class_2168> c, @Nullable String wanted) throws CommandSyntaxException {
		// The hub rankings view is tried only when no statistic is named; a named board always
		// prints text.
		class_2168 source = c.getSource();
		ServerService service = Cmd.service();
		if (wanted == null && service != null && source.method_9228() instanceof class_3222 p
				&& service.open(p, "hub", "rankings")) return 1;
		return Cmd.act(c, (s, a) -> {
			// With no word the playtime board is used; a given word is trimmed and lowercased to
			// match BOARDS.
			String word = wanted == null ? "playtime" : wanted.trim().toLowerCase(Locale.ROOT);
			// A known word maps to its key; unlisted text is used as the key itself, trimmed but
			// with its case kept.
			String key = BOARDS.getOrDefault(word, wanted == null ? word : wanted.trim());
			// The 0 and 10 arguments match the top-ten listing built below.
			OpResult r = s.statistics().board(a, key, 0, 10);
			StatsLink.Board board = r.data(StatsLink.Board.class);
			if (board == null) return r;
			List<class_2561> lines = new ArrayList<>();
			// Known boards show their translated name as title; a raw key is shown as typed.
			class_2561 title = BOARDS.containsKey(word) ? Msg.tr("slate_server.board." + word) : class_2561.method_43470(key);
			lines.add(Cmd.head(Cmd.say("top_header", title, board.total())));
			if (board.rows().isEmpty()) lines.add(Cmd.dim(Cmd.say("top_none")));
			for (StatsLink.Row row : board.rows()) lines.add(rank(key, row, false));
			StatsLink.Row self = board.self();
			// The caller's own row is added only when its rank is beyond the rows shown: rank 14
			// with ten rows is appended, rank 3 is already in the list.
			if (self != null && self.rank() > board.rows().size()) lines.add(rank(key, self, true));
			// The hint listing all board words is shown only for a bare /top.
			if (wanted == null) lines.add(Cmd.dim(Cmd.say("top_hint", String.join(", ", BOARDS.keySet()))));
			for (class_2561 line : lines) source.method_9226(() -> line, false);
			return OpResult.OK;
		}, null);
	}

	/**
	 * Builds one ranking line: rank, name and the value formatted by amount(); own marks the
	 * caller's row with a different name style and a top_you tag.
	 */
	private static class_2561 rank(String key, StatsLink.Row row, boolean own) {
		class_5250 line = class_2561.method_43470(" " + row.rank() + ". ")
			.method_27694(s -> s.method_36139(0xAAAAAA))
			.method_10852(class_2561.method_43470(row.name())
				.method_27694(s -> s.method_36139(own ? 0x55C8E8 : 0xFFFFFF)))
			.method_10852(class_2561.method_43470("  " + amount(key, row.value()))
				.method_27694(s -> s.method_36139(0xDDDDDD)));
		// Only the caller's own row gets the trailing tag.
		return own ? line.method_27693(" ").method_10852(Cmd.dim(Cmd.say("top_you"))) : line;
	}

	/** Display a value by what kind of statistic it is. */
	static String amount(String key, long value) {
		// Checks run in order and the first match wins; only these two exact keys are shown as
		// dates.
		if (key.equals("first_seen_ms") || key.equals("last_seen_ms")) return Text.date(value);
		// Tick-based keys are divided by 20 before Text.span: 1200 afk ticks pass 60.
		if (key.equals("afk_ticks") || key.endsWith("_time") || key.contains("time_since")
				|| key.endsWith(":play_time")) return Text.span(value / 20);
		// Centimetre keys switch to kilometres at 100000: 250000 gives 2.5 km, while 99999 gives
		// 999 m after integer division.
		if (key.endsWith("_one_cm")) return value >= 100_000 ? String.format(Locale.ROOT, "%.1f km", value / 100_000.0)
			: (value / 100) + " m";
		// Damage keys are divided by ten with one decimal, so 57 shows as 5.7.
		if (key.contains("damage_")) return String.format(Locale.ROOT, "%.1f", value / 10.0);
		// All other values get grouping commas under Locale.ROOT, so 1234567 shows as 1,234,567.
		return String.format(Locale.ROOT, "%,d", value);
	}

	/** Lists the mailbox, then marks the letters read. */
	private static int mail(CommandContext<class_2168> c, boolean all) throws CommandSyntaxException {
		// all is true for /mail read, which skips the hub view and lifts the eight-letter cap.
		class_2168 source = c.getSource();
		ServerService service = Cmd.service();
		// Bare /mail prefers the hub view and returns 1 when it is opened, so nothing is marked
		// read here in that case.
		if (!all && service != null && source.method_9228() instanceof class_3222 p
				&& service.open(p, "hub", "mail")) return 1;
		return Cmd.act(c, (s, a) -> {
			// Disabled mail and a caller that is not present fail before any letters are read.
			if (!s.rules().mail) return OpResult.fail("disabled");
			if (!s.present(a)) return OpResult.fail("player_only");
			PlayerRecord.Mail[] letters = s.mail(a);
			List<class_2561> lines = new ArrayList<>();
			if (letters.length == 0) lines.add(Cmd.say("mail_none"));
			else {
				// Unread letters are counted over the whole mailbox, not just the ones shown, and
				// appear in the header with the total.
				int unread = 0;
				for (PlayerRecord.Mail m : letters) if (!m.read) unread++;
				lines.add(Cmd.head(Cmd.say("mail_header", letters.length, unread)));
				// Bare /mail shows at most eight letters: with 11 letters it shows 8 and mail_more
				// reports 3 with a /mail read link.
				int shown = all ? letters.length : Math.min(letters.length, 8);
				for (int i = 0; i < shown; i++) {
					PlayerRecord.Mail m = letters[i];
					lines.add(class_2561.method_43470(m.read ? " " : " * ")
						.method_27694(st -> st.method_36139(0x55C8E8))
						.method_10852(class_2561.method_43470(m.fromName).method_27694(st -> st.method_36139(0xFFFFFF)))
						.method_10852(Cmd.dim(class_2561.method_43470(" " + Text.date(m.at) + ": ")))
						.method_10852(class_2561.method_43470(m.text).method_27694(st -> st.method_36139(0xDDDDDD))));
				}
				// shown equals the total for /mail read, so the more line only appears in the
				// capped listing.
				if (shown < letters.length)
					lines.add(Cmd.dim(Cmd.say("mail_more", letters.length - shown)).method_27693(" ")
						.method_10852(Cmd.link("[/mail read]", "/mail read")));
				lines.add(Cmd.dim(Cmd.say("mail_hint")));
			}
			for (class_2561 line : lines) source.method_9226(() -> line, false);
			// mailRead runs only after the lines are sent, so the asterisks reflect the state
			// before this call; an empty mailbox skips it and returns OK.
			return letters.length == 0 ? OpResult.OK : s.people().mailRead(a, null);
		}, null);
	}

	/** Your kits and when each opens for you. */
	private static int kits(CommandContext<class_2168> c) throws CommandSyntaxException {
		// Lists the caller's kits with a link each and their state, unless the hub kits view is
		// opened.
		class_2168 source = c.getSource();
		ServerService service = Cmd.service();
		if (service != null && source.method_9228() instanceof class_3222 p
				&& service.open(p, "hub", "kits")) return 1;
		return Cmd.act(c, (s, a) -> {
			// Disabled kits and a caller without a SelfState fail before anything is listed.
			if (!s.rules().kits) return OpResult.fail("disabled");
			SelfState self = s.self(a);
			if (self == null) return OpResult.fail("player_only");
			List<class_2561> lines = new ArrayList<>();
			if (self.kits.isEmpty()) lines.add(Cmd.say("kits_none"));
			else {
				long now = s.now();
				lines.add(Cmd.head(Cmd.say("kits_header", self.kits.size())));
				for (Kit.View k : self.kits) {
					class_5250 line = class_2561.method_43470(" ").method_10852(Cmd.link(k.id, "/kit " + k.id));
					// The display name is added only when it differs from the id, which is what
					// the link and /kit use.
					if (!k.name.equals(k.id)) line.method_10852(Cmd.dim(class_2561.method_43470("  " + k.name)));
					// A negative readyAt shows kit_taken, a future one shows the time until it,
					// and anything at or before now shows ready.
					line.method_27693("  ").method_10852(k.readyAt < 0 ? Cmd.dim(Cmd.say("kit_taken"))
						: k.readyAt > now ? Cmd.dim(Cmd.say("kit_ready_in", Text.until(k.readyAt, now)))
						: Cmd.say("kit_ready").method_27694(st -> st.method_36139(0x5CB176)));
					lines.add(line);
				}
			}
			for (class_2561 line : lines) source.method_9226(() -> line, false);
			return OpResult.OK;
		}, null);
	}

	/* ---- Utilities ---- */

	private static void things(List<LiteralArgumentBuilder<class_2168>> out) {
		// Each utility just asks people().open with a fixed name and has no renderer; any reply
		// depends on the result.
		out.add(Cmd.<class_2168>command("trash", Nodes.TRASH_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.people().open(a, "trash"), null)));
		out.add(Cmd.<class_2168>command("enderchest", Nodes.ENDERCHEST_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.people().open(a, "enderchest"), null)));
		// ec and craft are aliases with the same nodes and actions as enderchest and workbench.
		out.add(Cmd.alias("ec", Nodes.ENDERCHEST_USE)
			.executes(c -> Cmd.act(c, (s, a) -> s.people().open(a, "enderchest"), null)));
		out.add(Cmd.<class_2168>command("workbench", Nodes.WORKBENCH_USE, false)
			.executes(c -> Cmd.act(c, (s, a) -> s.people().open(a, "workbench"), null)));
		out.add(Cmd.alias("craft", Nodes.WORKBENCH_USE)
			.executes(c -> Cmd.act(c, (s, a) -> s.people().open(a, "workbench"), null)));
		// rules has no permission node; the rules view is tried first and the text listing is the
		// fallback.
		out.add(Cmd.<class_2168>command("rules", null, false).executes(c -> {
			class_2168 source = c.getSource();
			ServerService service = Cmd.service();
			if (service != null && source.method_9228() instanceof class_3222 p
					&& service.open(p, "rules", "")) return 1;
			return Cmd.act(c, (s, a) -> {
				ServerRules rules = s.rules();
				List<class_2561> lines = new ArrayList<>();
				// Links are listed only inside the else branch, so with no rules no links are
				// printed either.
				if (rules.rules.isEmpty()) lines.add(Cmd.say("rules_none"));
				else {
					lines.add(Cmd.head(Cmd.say("rules_header")));
					int n = 0;
					// Null and blank rules are skipped without using a number: A, blank, B is
					// listed as 1. A and 2. B.
					for (String rule : rules.rules) {
						if (rule == null || rule.isBlank()) continue;
						n++;
						lines.add(class_2561.method_43470(" " + n + ". ")
							.method_27694(st -> st.method_36139(0xAAAAAA))
							.method_10852(Text.styled(rule)
								.method_27694(st -> st.method_36139(0xFFFFFF))));
					}
					// Each link shows its name, and its url is carried both by the class_2558 and
					// by the class_2568 built from the url text.
					for (ServerRules.Link link : rules.links)
						lines.add(class_2561.method_43470(" ")
							.method_10852(class_2561.method_43470(link.name)
								.method_27694(st -> st.method_36139(0x55C8E8).method_30938(true)
									.method_10958(new class_2558(
										class_2558.class_2559.field_11749, link.url))
									.method_10949(new class_2568(
										class_2568.class_5247.field_24342,
										class_2561.method_43470(link.url))))));
				}
				for (class_2561 line : lines) source.method_9226(() -> line, false);
				return OpResult.OK;
			}, null);
		}));
		// menu opens the hub with an empty argument when it can, and otherwise falls back to the
		// first help page.
		out.add(Cmd.<class_2168>command("menu", Nodes.HUB_USE, false).executes(c -> {
			class_2168 source = c.getSource();
			ServerService service = Cmd.service();
			if (service != null && source.method_9228() instanceof class_3222 p
					&& service.open(p, "hub", "")) return 1;
			// The false and 1 arguments are passed to ServerCommands.help as given.
			return ServerCommands.help(source, false, 1);
		}));
	}

	/**
	 * The private constructor keeps this holder of static registration code from being
	 * instantiated.
	 */
	private PlayerCommands() {}
}
