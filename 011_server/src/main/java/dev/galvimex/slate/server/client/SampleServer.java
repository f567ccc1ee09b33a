/*
 * Simulates a server in memory so the preview screens have something to show. fill builds every
 * piece of sample state: roles, kits, rules, homes, warps, online players, requests, mail, the
 * dashboard, a player directory, a punishment history, an audit log and world info. It hands the
 * live pieces to ServerState.installPreview, and later changes are pushed back with
 * ServerState.previewPut. answer computes read queries over the static lists fill built and passes
 * the result through JsonWire encode and decode. act runs actions through play, which edits those
 * same lists, while tick finishes teleport warmups, expires requests and, while an admin is
 * watching, moves the dashboard along.
 */
package dev.galvimex.slate.server.client;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Hello;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.OnlinePlayer;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerCard;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.RoleBook;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.model.TeleportRequest;
import dev.galvimex.slate.server.model.Warp;
import dev.galvimex.slate.server.model.WarpList;
import dev.galvimex.slate.server.net.ServerNet;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1928;
import net.minecraft.class_2487;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * An in-memory stand-in for a Slate server, used by the previews.
 *
 * {@link #fill(String)} builds the sample state and hands it to {@link ServerState#installPreview};
 * {@link #answer} computes data requests over that state through the wire codec, and {@link #act}
 * plays actions against it the way the real server would reply. Every mutation touches only
 * in-memory lists; nothing persists, nothing leaves the client.
 */
final class SampleServer {

	/** The two opposite rosters fill() can be asked for. */
	static final String FULL = "full";
	static final String EMPTY = "empty";

	/** The variant for a regular player's view. */
	static final String PLAYER = "player";

	/**
	 * All times are in milliseconds as long values, so MINUTE is 60,000, HOUR 3,600,000 and DAY
	 * 86,400,000; products such as 200 * DAY stay in long arithmetic.
	 */
	private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	/**
	 * Dimension ids used for places, dashboard rows, world times and the directory's dimension
	 * column.
	 */
	private static final String OVERWORLD = "minecraft:overworld";
	private static final String NETHER = "minecraft:the_nether";
	private static final String END = "minecraft:the_end";

	/** How many players the sample directory holds. */
	private static final int KNOWN = 2000;

	// Syllables that build the directory's generated names.
	private static final String[] FIRST = {
			"Al", "Bri", "Cor", "Dan", "El", "Fen", "Gar", "Hal", "Ira", "Jun", "Kor", "Lin", "Mar",
			"Nor", "Ori", "Per", "Quin", "Ros", "Syl", "Tor", "Una", "Val", "Wen", "Xan", "Yor", "Zel"};
	/**
	 * Together with FIRST this gives 26 × 14 = 364 plain names before makeDirectory starts adding
	 * numeric suffixes.
	 */
	private static final String[] LAST = {
			"a", "an", "ric", "da", "en", "is", "o", "us", "wyn", "ix", "ara", "el", "ith", "or"};

	// Names of the hand-made sample players.
	private static final String[] ON = {
			"Mira", "Tobias", "Juno", "Aldric", "Wren", "Sable", "Oskar", "Petra", "Lior", "Hana", "Bram"};

	/**
	 * Synthetic ranks pick a color at index i % 6, and the role_granted notice in scene uses index
	 * 1.
	 */
	private static final int[] RANK_COLORS = {0xE0A458, 0x7BB36A, 0x5BA8E0, 0xE5698A, 0x9B86E0, 0x5CC8A8};

	/**
	 * makeHistory cycles through these by index i % 7.
	 */
	private static final String[] REASONS = {
			"Spamming the chat", "Griefing at the market", "Rude to other players", "Advertising",
			"X-ray", "Ignoring a warning", "Kill aura"};

	/**
	 * Rebuilt on every fill and edited by role_save, role_delete and roleSet's sanitize, so it
	 * always reflects the last preview's edits.
	 */
	private static RoleBook roles = RoleBook.defaults();
	/**
	 * The kit definitions; self.kits holds separate views built from the first four, and kit_save
	 * or kit_delete do not touch those views.
	 */
	private static List<Kit> kits = new ArrayList<>();
	/**
	 * The editable rules object returned by admin_rules and changed field by field in rule_set.
	 */
	private static ServerRules rules = new ServerRules();
	private static AdminData.WorldInfo world = new AdminData.WorldInfo();
	/**
	 * Online players come first, then generated offline rows up to KNOWN; every lookup is a linear
	 * scan by UUID, and the list is cleared and refilled on each fill.
	 */
	private static final List<AdminData.PlayerRow> directory = new ArrayList<>();
	/**
	 * Filled lazily by detail() and cleared by fill, so edits made through the admin actions live
	 * here until the next fill.
	 */
	private static final Map<UUID, AdminData.PlayerDetail> details = new HashMap<>();
	/**
	 * Kept newest first: makeHistory adds entries with falling timestamps, and punish inserts at
	 * index 0.
	 */
	private static final List<AdminData.PunishmentRow> punishments = new ArrayList<>();
	/**
	 * Kept newest first, because each entry's time lies further back as the index grows.
	 */
	private static final List<AdminData.AuditEntry> audit = new ArrayList<>();

	/**
	 * Only static members; no instance is ever made.
	 */
	private SampleServer() {}

	/**
	 * A name-based UUID from "OfflinePlayer:" plus the name, so the same name always yields the
	 * same id; this links sample players, mail senders, request partners, punishment authors and
	 * note authors.
	 */
	private static UUID id(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Every place that credits something to the local account calls this: the first online row,
	 * pardons, grants, notes, new warps and one audit actor.
	 */
	private static String selfName() {
		return class_310.method_1551().method_1548().method_1676();
	}

	/* ------------------------------------------------------------------ fill */

	/**
	 * Fills the preview state. {@link #EMPTY} leaves the player's own lists empty, {@link #FULL}
	 * fills them as an operator sees them, anything else as a regular player.
	 *
	 * @param variant {@link #FULL}, {@link #EMPTY} or another variant name.
	 */
	static void fill(String variant) {
		// One timestamp for the whole fill, so every relative time (joins, deaths, cooldowns,
		// expiries) shares the same base.
		long now = System.currentTimeMillis();
		// EMPTY and FULL exclude each other; any other string, PLAYER included, leaves both false
		// and produces the regular player's view.
		boolean empty = EMPTY.equals(variant);
		boolean full = FULL.equals(variant);
		// Resetting to the defaults before extraRoles keeps repeated fills from piling up
		// duplicate VIP, Builder and Helper entries.
		roles = RoleBook.defaults();
		extraRoles();
		// Any of these may be null if the book lacks that id; the admin and vip uses below check
		// for null, and online() accepts a null role.
		Role admin = roles.get("admin");
		Role moderator = roles.get("moderator");
		Role vip = roles.get("vip");
		Role builder = roles.get("builder");

		Hello hello = new Hello();
		// The server's feature switches; the full variant also has thirst on.
		hello.features = new ServerRules().features();
		// The main features come from a fresh ServerRules.
		if (full) hello.features.add("thirst");
		// Only slate_server nodes are offered. Numeric nodes always carry their declared default,
		// and a boolean node with a nonzero default level is granted only in the full variant, so
		// the regular and empty views get the level-0 nodes alone.
		for (Perms.Node n : Perms.declared()) {
			if (!n.module().equals("slate_server")) continue;
			if (n.number()) { hello.numbers.put(n.id(), n.defaultNumber()); continue; }
			if (!full && n.defaultLevel() != 0) continue;
			hello.may.add(n.id());
		}
		// This overrides the declared default for the home limit: 5 in the full view and 3
		// otherwise. home_set reads it back through ServerState.number when a new home is added.
		hello.numbers.put(Nodes.HOMES_MAX.id(), full ? 5 : 3);
		// The operator wears admin, a regular wears VIP.
		if (full && admin != null) hello.roles.add(new Role.Tag(admin));
		else if (!empty && vip != null) hello.roles.add(new Role.Tag(vip));

		// A fresh rules object per fill, so rule_set edits from an earlier preview are dropped.
		rules = new ServerRules();
		rules.rules = new ArrayList<>(List.of(
				"Be kind to each other.",
				"No griefing: claim your land with a team.",
				"Ask before you take from a chest that is not yours.",
				"Keep the spawn tidy: build your own things at least a hundred blocks away from it."));
		// Three links; the hello shows them only outside the empty variant.
		rules.links.add(link("Live map", "https://example.org/map"));
		rules.links.add(link("Discord", "https://example.org/discord"));
		rules.links.add(link("The pack", "https://example.org/pack"));
		// The %player% and %online% placeholders stay literal here; nothing in this class
		// substitutes them.
		rules.joinMessage = new ArrayList<>(List.of(
				"Welcome back, %player%! %online% are on.",
				"Type /menu to see what this server offers."));
		rules.announcements = new ArrayList<>(List.of(
				"Vote for the next build contest in the market hall.",
				"The end resets on the first of the month."));
		rules.maintenanceMessage = "Back in an hour: we are moving to a faster machine.";
		// The empty variant hides rules and links from the hello, while the admin rules object
		// still holds all four rules and the links.
		hello.rules = empty ? new ArrayList<>() : new ArrayList<>(rules.rules);
		if (!empty) hello.links.addAll(rules.links);
		// stats() builds its rankings map from these same featured keys in rules.
		hello.featuredRankings = new ArrayList<>(rules.featuredRankings);

		// In the empty variant this stays a default SelfState: no homes, no death point, no back
		// place, no unread mail and no cooldowns.
		SelfState self = new SelfState();
		if (!empty) {
			self.homes.add(home("home", OVERWORLD, 128.5, 71, -342.5, 0xD9805E, "HOME", now - 21 * DAY));
			self.homes.add(home("mine", OVERWORLD, -804.5, 12, 1190.5, 0x9AA5B4, "minecraft:iron_pickaxe", now - 9 * DAY));
			self.homes.add(home("fortress", NETHER, 44.5, 68, -120.5, 0xE06C4B, "minecraft:blaze_rod", now - 2 * DAY));
			// The death point is copied into back with backIsDeath set, so "back" leads to the
			// death spot until a completed warmup replaces it in tick.
			self.death = new Place(OVERWORLD, -211.5, 34, 902.5, 0f, 0f);
			self.deathAt = now - 14 * MINUTE;
			self.back = self.death.copy();
			self.backIsDeath = true;
			self.unreadMail = 1;
			// Cooldowns are absolute end times; at fill time 4 minutes 20 seconds remain, so an
			// rtp at once fails with a remaining time of 260 seconds.
			self.cooldowns.put("rtp", now + 4 * MINUTE + 20 * SECOND);
		}

		// Arguments after the icon are cooldown seconds, oneTime, firstJoin and restricted, then
		// "item:count" strings. Starter has no cooldown and is a first-join kit, Daily waits
		// 86,400 seconds, Builder waits 3,600 seconds and is restricted, and Welcome is one-time.
		kits = new ArrayList<>();
		kits.add(kit("starter", "Starter", "minecraft:bread", 0, false, true, false,
				"minecraft:stone_sword:1", "minecraft:stone_pickaxe:1", "minecraft:stone_axe:1",
				"minecraft:bread:16", "minecraft:torch:32", "minecraft:oak_log:16", "minecraft:white_bed:1"));
		kits.add(kit("daily", "Daily ration", "minecraft:cooked_beef", 86400, false, false, false,
				"minecraft:cooked_beef:8", "minecraft:golden_carrot:4", "minecraft:experience_bottle:6",
				"minecraft:firework_rocket:16"));
		kits.add(kit("builder", "Builder", "minecraft:scaffolding", 3600, false, false, true,
				"minecraft:scaffolding:64", "minecraft:stone_bricks:64", "minecraft:glass:64",
				"minecraft:oak_planks:64", "minecraft:lantern:16", "minecraft:water_bucket:1"));
		kits.add(kit("welcome", "Welcome gift", "minecraft:diamond", 0, true, false, false,
				"minecraft:diamond:3", "minecraft:elytra:1", "minecraft:name_tag:1"));
		if (!empty) {
			// readyAt follows one rule: 0 means ready now, a future time means ready then, and -1
			// means claimed and never available again.
			self.kits.add(view(kits.get(0), 0));                                  // first-join kit, ready
			self.kits.add(view(kits.get(1), now + 2 * HOUR + 5 * MINUTE));        // daily, ready in 2h5m
			if (full) self.kits.add(view(kits.get(2), 0));                        // builder, open to the staff
			self.kits.add(view(kits.get(3), -1));                                 // one-time, already claimed
		}

		// Spawn exists in every variant; the named warps appear only outside the empty one.
		WarpList warps = new WarpList();
		warps.spawn = new Place(OVERWORLD, 0.5, 68, 0.5, 0f, 0f);
		if (!empty) {
			// The last argument is the visit count; only staff_room, added in the full variant, is
			// restricted.
			warps.warps.add(warp("market", OVERWORLD, 64.5, 70, 18.5, 0xE0A458, "minecraft:emerald",
					"Stalls and the trading hall.", false, now - 40 * DAY, 312));
			warps.warps.add(warp("end_portal", OVERWORLD, -1420.5, 28, 760.5, 0x9B86E0, "minecraft:ender_eye",
					"The stronghold, lit and safe.", false, now - 33 * DAY, 97));
			warps.warps.add(warp("arena", OVERWORLD, 510.5, 82, -260.5, 0xE06C4B, "SWORD",
					"Friday evenings.", false, now - 12 * DAY, 41));
			warps.warps.add(warp("farms", OVERWORLD, -96.5, 64, 244.5, 0x7BB36A, "minecraft:wheat",
					"Public crops, iron and wool. Replant what you take.", false, now - 25 * DAY, 208));
			warps.warps.add(warp("nether_hub", NETHER, 8.5, 110, -3.5, 0xE5698A, "minecraft:obsidian",
					"Ice roads to every base.", false, now - 19 * DAY, 153));
			if (full) warps.warps.add(warp("staff_room", OVERWORLD, 12.5, 96, -6.5, 0x5BA8E0, "SHIELD",
					"", true, now - 30 * DAY, 18));
		}

		// The local account is always present: admin in the full view, no role in the empty view,
		// VIP otherwise.
		List<OnlinePlayer> online = new ArrayList<>();
		// The account itself comes first.
		online.add(online(ServerState.selfId(), selfName(), "", full ? admin : (empty ? null : vip),
				false, now - 50 * MINUTE));
		if (!empty) {
			// These ids come from id(name), the same derivation request() and letter() use, so tpa
			// and mail lookups by UUID find these players.
			online.add(online(id("Mira"), "Mira", "", moderator, false, now - 3 * HOUR));
			online.add(online(id("Tobias"), "Tobias", "Toby", builder, true, now - 95 * MINUTE));
			online.add(online(id("Juno"), "Juno", "", null, false, now - 20 * MINUTE));
			online.add(online(id("Aldric"), "Aldric", "&6Gold&ebeard", vip, false, now - 6 * MINUTE));
			online.add(online(id("Wren"), "Wren", "", null, false, now - 4 * HOUR));
			online.add(online(id("Sable"), "Sable", "Night_Owl", null, true, now - 7 * HOUR));
			online.add(online(id("Oskar"), "Oskar", "", builder, false, now - 33 * MINUTE));
			// One player who does not take teleport requests.
			OnlinePlayer petra = online(id("Petra"), "Petra", "", null, false, now - 2 * HOUR);
			// A tpa aimed at this player fails with requests_off.
			petra.acceptsRequests = false;
			online.add(petra);
		}

		// Expiry times are absolute; tick drops each request once expiresAt ≤ now, so these two
		// vanish after 45 and 28 seconds unless used first.
		List<TeleportRequest> requests = new ArrayList<>();
		if (!empty) {
			// incoming marks requests sent to you; accepting Juno's only removes it, because here
			// is false, while Oskar's is your own outgoing request for them to come here.
			requests.add(request("Juno", true, false, now + 45 * SECOND));   // incoming: to you
			requests.add(request("Oskar", false, true, now + 28 * SECOND));  // outgoing: asking them here
		}

		// Only letter "1" is unread, which matches self.unreadMail = 1 set above.
		List<PlayerRecord.Mail> mail = new ArrayList<>();
		if (!empty) {
			mail.add(letter("1", "Mira", "The market stall next to yours is free again, if you still want it. "
					+ "I can hold it until Sunday, after that it goes to whoever asks first.", now - 2 * HOUR, false));
			mail.add(letter("2", "Aldric", "Thanks for the diamonds. I left the pickaxe in your barrel.", now - 3 * DAY, true));
			mail.add(letter("3", "Wren", "Are you coming to the arena on Friday? We are one short for the second team.", now - 5 * DAY, true));
		}

		AdminData.Dashboard dash = new AdminData.Dashboard();
		// Sixty samples; tick drops the oldest and appends one new value on every twentieth call
		// while watching.
		dash.msptHistory = new float[60];
		for (int i = 0; i < 60; i++) dash.msptHistory[i] = sampleTick(i);
		// 1 in the empty variant and 10 otherwise.
		dash.players = online.size();
		dash.maxPlayers = 20;
		dash.memoryUsed = 3180;
		dash.memoryTotal = 4096;
		dash.memoryMax = 6144;
		dash.uptimeMs = 3 * DAY + 5 * HOUR;
		// With 10 online, the overworld shows 8 players and the nether 2; with only yourself, the
		// overworld shows 1 and the nether 0.
		dash.dimensions.add(dimension(OVERWORLD, Math.max(1, online.size() - 2), 1840, 961, 412));
		dash.dimensions.add(dimension(NETHER, online.size() > 2 ? 2 : 0, 310, 225, 37));
		dash.dimensions.add(dimension(END, 0, 12, 49, 3));
		// Derives the current, worst and TPS figures from the history just filled.
		vitals(dash);

		// The directory must come first: makeHistory and the answers pick their players by
		// directory index.
		makeDirectory(now, online);
		makeHistory(now);
		makeWorld();
		// Cached details hold references to the previous directory's row objects, so they are
		// dropped and rebuilt on demand.
		details.clear();
		// The dashboard stays still until admin_watch turns watching on.
		watching = false;
		// Kept so that admin_watch can republish this dashboard when watching starts.
		vitalSigns = dash;

		// From here on the screens read these objects through ServerState, and every later change
		// is pushed with previewPut.
		ServerState.installPreview(hello, self, warps, requests, online, mail, dash);
	}

	/**
	 * A wave with pulses: a steady line with the occasional spike, so "worst" has something
	 * to show.
	 */
	private static float sampleTick(int i) {
		// The base lies between 11.5 and 22.5 ms; multiples of 17 add 24 ms and multiples of 41
		// add 38 ms. For example, i = 0 hits both, and with both sines at zero it gives 17 + 24 +
		// 38 = 79.
		double wave = 17 + 4 * Math.sin(i / 5.0) + 1.5 * Math.sin(i / 1.7);
		double spike = (i % 17 == 0 ? 24 : 0) + (i % 41 == 0 ? 38 : 0);
		return (float) (wave + spike);
	}

	/**
	 * TPS is capped at 20 by flooring the tick time at 50 ms: a 79 ms tick gives 1000 / 79 ≈ 12.7
	 * TPS, and a 20 ms tick gives 1000 / 50 = 20. An empty history gives latest 0 and a sum of 0,
	 * so both TPS figures come out at 20.
	 */
	private static void vitals(AdminData.Dashboard dash) {
		float sum = 0, worst = 0;
		for (float t : dash.msptHistory) { sum += t; worst = Math.max(worst, t); }
		float latest = dash.msptHistory.length == 0 ? 0 : dash.msptHistory[dash.msptHistory.length - 1];
		dash.mspt = latest;
		dash.msptWorst = worst;
		dash.tps = Math.min(20.0, 1000.0 / Math.max(50.0, latest));
		// The average tick time over the whole history, as ticks per second.
		dash.tpsMinute = Math.min(20.0, 1000.0
				/ Math.max(50.0, sum / Math.max(1, dash.msptHistory.length)));
	}

	/**
	 * The whole player directory: what is online first, then generated offline players up to
	 * {@link #KNOWN}. The names and flags are deterministic, so the list reads the same every run.
	 */
	private static void makeDirectory(long now, List<OnlinePlayer> online) {
		// Rebuilt from scratch, so row objects from an earlier fill are no longer reachable
		// through the directory.
		directory.clear();
		for (OnlinePlayer p : online) {
			AdminData.PlayerRow row = new AdminData.PlayerRow();
			row.id = p.id;
			row.name = p.name;
			row.nick = p.nick;
			row.role = p.role;
			row.online = true;
			row.afk = p.afk;
			row.lastSeen = p.joinedAt;
			// Every fourth row starting at index 2 is placed in the nether, which is Tobias in the
			// non-empty variants; later online rows and offline rows keep the overworld.
			row.dimension = directory.size() % 4 == 2 ? NETHER : OVERWORLD;
			directory.add(row);
		}
		// Offline fillers: some muted, some banned, every eleventh from the fourth on a VIP.
		Role vip = roles.get("vip");
		// n = 27 gives FIRST[1] + LAST[1] = "Brian". From n = 364 a suffix (n / 364) × 7 + n % 7
		// is appended, so n = 364 gives "Ala7". Because 364 is a multiple of 7, names whose bases
		// repeat in later blocks get suffixes 7 apart.
		int n = 0;
		while (directory.size() < KNOWN) {
			String name = FIRST[n % FIRST.length] + LAST[(n / FIRST.length) % LAST.length]
					+ (n >= FIRST.length * LAST.length ? Integer.toString((n / (FIRST.length * LAST.length)) * 7 + n % 7) : "");
			AdminData.PlayerRow row = new AdminData.PlayerRow();
			row.id = id(name);
			row.name = name;
			// Generated players were seen 37, 74, 111 … minutes ago, in directory order.
			row.lastSeen = now - (n + 1) * 37 * MINUTE;
			// Muted when n % 37 == 5 (n = 5, 42, …) and banned when n % 53 == 9 (n = 9, 62, …);
			// these flags are not backed by rows in the punishment history.
			row.muted = n % 37 == 5;
			row.banned = n % 53 == 9;
			row.frozen = false;
			// n = 3, 14, 25 … carry the VIP tag when the book has a vip role.
			if (n % 11 == 3 && vip != null) row.role = new Role.Tag(vip);
			directory.add(row);
			n++;
		}
	}

	/** A punishment history and an audit log, spread back over the past weeks. */
	private static void makeHistory(long now) {
		// Both are rebuilt from scratch on every fill.
		punishments.clear();
		audit.clear();
		// Seven kinds cycled by i % 7; only kinds whose lasts() is true get an expiry and a
		// possible pardon.
		Punishment.Kind[] kinds = {Punishment.Kind.MUTE, Punishment.Kind.WARN, Punishment.Kind.BAN,
				Punishment.Kind.KICK, Punishment.Kind.MUTE, Punishment.Kind.WARN, Punishment.Kind.FREEZE};
		// Four actors, including the local account, cycled by index.
		String[] actors = {"Mira", selfName(), "Mira", "Hana"};
		for (int i = 0; i < 137; i++) {
			// The index is 12 + (i × 29 % 400); since 29 and 400 share no factor, the 137 entries
			// land on 137 different rows between 12 and 411. For example, i = 1 picks row 41.
			AdminData.PlayerRow player = directory.get(Math.min(directory.size() - 1, 12 + i * 29 % 400));
			AdminData.PunishmentRow row = new AdminData.PunishmentRow();
			row.player = player.id;
			row.playerName = player.name;
			Punishment p = row.punishment;
			p.id = Integer.toString(i);
			p.kind = kinds[i % kinds.length];
			p.reason = REASONS[i % REASONS.length];
			p.byName = actors[i % actors.length];
			p.by = id(p.byName);
			// Entries are 5 hours apart, starting 20 minutes ago at i = 0, so the list runs newest
			// first.
			p.at = now - i * 5 * HOUR - 20 * MINUTE;
			if (p.kind.lasts()) {
				// i % 9 == 2 is permanent; otherwise i % 4 picks 7 days, 2 hours, 1 day or 30
				// minutes from the start. For example, i = 1 runs 2 hours from about 5 hours 20
				// minutes ago, so it has already expired.
				p.expiresAt = i % 9 == 2 ? 0                       // permanent
						: p.at + (i % 4 == 0 ? 7 * DAY : i % 4 == 1 ? 2 * HOUR : i % 4 == 2 ? DAY : 30 * MINUTE);
				// Every i with i % 5 == 3 is lifted 40 minutes after it began.
				if (i % 5 == 3) { p.liftedAt = p.at + 40 * MINUTE; p.liftedByName = selfName(); } // already pardoned
			}
			punishments.add(row);
		}
		// verbs and the local details array both have 20 entries and share index i % 20, so each
		// action gets its matching detail, for example punish_mute with "10m: Spamming the chat".
		String[] verbs = {"punish_mute", "role_grant", "warp_set", "player_goto", "rule_set", "punish_warn", "kit_give",
				"pardon_mute", "player_gamemode", "broadcast", "player_invsee", "punish_ban", "role_save",
				"world_set", "note_add", "player_bring", "home_go", "kit_save", "spawn_set", "maintenance"};
		// Inside this method the name details means this local array, which hides the static
		// details map.
		String[] details = {"10m: Spamming the chat", "VIP", "market", "", "afkSeconds", "Rude to other players",
				"Starter", "", "creative", "Restart in five minutes.", "", "7d: X-ray", "Builder", "time day",
				"", "", "base", "Daily ration", "0, 68, 0", "on"};
		for (int i = 0; i < 312; i++) {
			AdminData.AuditEntry e = new AdminData.AuditEntry();
			// 47-minute steps mean the 312 entries reach back 311 × 47 = 14,617 minutes, a little
			// over ten days.
			e.at = now - i * 47 * MINUTE - 3 * MINUTE;
			// i × 3 % 4 walks the four actors in the order 0, 3, 2, 1.
			e.actorName = actors[i * 3 % actors.length];
			e.actor = id(e.actorName);
			e.action = verbs[i % verbs.length];
			// Targets are rows 1 to 300 picked by 1 + (i × 13 % 300), so entries 300 and up reuse
			// the targets of entries 0 onward.
			AdminData.PlayerRow target = directory.get(Math.min(directory.size() - 1, 1 + i * 13 % 300));
			e.target = target.id;
			e.targetName = target.name;
			e.detail = details[i % details.length];
			audit.add(e);
		}
	}

	/**
	 * A fresh world object, so world_set changes from an earlier preview are dropped.
	 */
	private static void makeWorld() {
		world = new AdminData.WorldInfo();
		world.difficulty = "normal";
		// All three dimensions start at day time 6200 with clear weather.
		world.dimensions.add(time(OVERWORLD, 6200, false, false));
		world.dimensions.add(time(NETHER, 6200, false, false));
		world.dimensions.add(time(END, 6200, false, false));
		// method_20744 calls the visitor's method_20762 once per key, and each call adds one
		// GameRule read from the default-valued instance.
		try {
			class_1928 defaults = new class_1928();
			class_1928.method_20744(new class_1928.class_4311() {
				@Override public <T extends class_1928.class_4315<T>> void method_20762(class_1928.class_4313<T> key,
						class_1928.class_4314<T> type) {
					AdminData.GameRule rule = new AdminData.GameRule();
					T value = defaults.method_20746(key);
					rule.id = key.method_20771();
					// Translation keys, rendered by the client.
					rule.nameKey = key.method_27334();
					rule.categoryKey = key.method_27335().method_27328();
					// Only values that are class_1928.class_4310 instances are flagged as bool;
					// every value is also stored as text.
					rule.bool = value instanceof class_1928.class_4310;
					rule.value = value.method_20779();
					SampleServer.world.gameRules.add(rule);
				}
			});
		} catch (RuntimeException e) {
			// The sample world still works without game rules.
			SlateServer.LOGGER.debug("[Slate Server] the sample world has no game rules: {}", e.toString());
		}
	}

	/* ------------------------------------------------------------------ live */

	private static int ticks;
	/**
	 * Set by the admin_watch action; while true, tick moves the dashboard history along.
	 */
	private static boolean watching;
	/**
	 * The dashboard from the last fill, republished when watching is switched on.
	 */
	@Nullable private static AdminData.Dashboard vitalSigns;
	/** Where the player stood when the pending warmup began; it becomes the back place. */
	private static Place pendingPlace;

	/** The local server's heartbeat: completes warmups, expires requests, breathes the vitals. */
	static void tick() {
		// Outside preview mode the sample state must not be touched, so this does nothing.
		if (!ServerState.preview()) return;
		long now = System.currentTimeMillis();
		SelfState self = ServerState.self();
		// A warmup completing moves you: the back place takes the place you just left.
		if (self.pending != null && now >= self.pendingAt) {
			// pendingPlace was captured by travel when the warmup began. The place becomes back
			// and backIsDeath is cleared, and the 5-second tp cooldown makes a new travel within
			// that window fail with "cooldown".
			if (pendingPlace != null) { self.back = pendingPlace; self.backIsDeath = false; }
			self.pending = null;
			self.cooldowns.put("tp", now + 5 * SECOND);
			ServerState.previewPut("self", self);
		}
		// The warmup check runs on every call; everything below runs only on every twentieth call.
		ticks++;
		if (ticks % 20 != 0) return;

		// Edits a copy; removeIf returns true only when something expired, so the screens are
		// updated only on change.
		List<TeleportRequest> requests = new ArrayList<>(ServerState.requests());
		if (requests.removeIf(r -> r.expiresAt <= now)) ServerState.previewPut("requests", requests);

		AdminData.Dashboard d = ServerState.dashboard();
		if (watching && d != null) {
			// Drops the oldest sample: with 60 samples it copies indexes 1 to 59 into 0 to 58, and
			// the new sample goes in the last slot. A shorter history is copied from the start,
			// and the gap stays at zero.
			float[] shifted = new float[60];
			System.arraycopy(d.msptHistory, Math.max(0, d.msptHistory.length - shifted.length + 1),
					shifted, 0, Math.min(shifted.length - 1, d.msptHistory.length));
			// Continues the sampleTick pattern from index 61 upward, so spikes keep arriving at
			// multiples of 17 and 41.
			shifted[shifted.length - 1] = sampleTick(ticks / 20 + shifted.length);
			d.msptHistory = shifted;
			// One second of uptime per slow tick.
			d.uptimeMs += SECOND;
			// Memory wanders between 3000 and 3899 in steps of 37 modulo 900; the overworld's
			// entity count below wanders between 1840 and 1899.
			d.memoryUsed = 3000 + (ticks / 20 * 37) % 900;
			d.dimensions.get(0).entities = 1840 + (ticks / 20 * 13) % 60;
			vitals(d);
			ServerState.previewPut("dashboard", d);
		}
	}

	/** Stages a named preview scene on top of the filled state. */
	static void scene(String which) {
		// Scenes change the live preview state on top of what fill installed; unknown names do
		// nothing.
		long now = System.currentTimeMillis();
		SelfState self = ServerState.self();
		switch (which) {
			case "warmup": {                                  // starts a real warmup
				// Request id 0 and the result is ignored, so an existing pending warmup or tp
				// cooldown makes this scene do nothing.
				travel(0, "home:mine");
				break;
			}
			case "request": {
				// Two incoming, so the accept click visibly changes the list.
				List<TeleportRequest> reqs = new ArrayList<>(ServerState.requests());
				// Removing the earlier Wren request first keeps a repeated scene from stacking
				// duplicates; the new one lasts 60 seconds.
				reqs.removeIf(r -> r.name.equals("Wren"));
				reqs.add(request("Wren", true, false, now + 60 * SECOND));
				ServerState.previewPut("requests", reqs);
				break;
			}
			case "status": {
				// All three flags are set on self only; the online list is not changed here,
				// unlike the afk action.
				self.afk = true;
				self.vanished = true;
				self.frozen = true;
				ServerState.previewPut("self", self);
				break;
			}
			case "muted": {
				// Muted for 1 hour 58 minutes from now.
				self.mutedUntil = now + 2 * HOUR - 2 * MINUTE;
				ServerState.previewPut("self", self);
				ServerState.previewNotice("muted", 0, "Spamming the chat");
				break;
			}
			case "notices": {
				ServerState.previewNotice("mail_received", 0, "Mira");
				ServerState.previewNotice("role_granted", RANK_COLORS[1], "Builder");
				ServerState.previewNotice("warned", 0, "Keep the spawn tidy, please.", "Mira");
				break;
			}
			default: break;
		}
	}

	/* ------------------------------------------------------------------ answers */

	/**
	 * Answers a data question from the sample state, computed in process over the same state the
	 * screens read.
	 */
	@Nullable
	static <T> T answer(String method, class_2487 param, Class<T> type) {
		Object value = switch (method) {
			// Without an id in the parameters, the local account's stats are returned.
			case "stats" -> stats(param.method_25928("id") ? param.method_25926("id") : ServerState.selfId());
			// count is clamped to 1 to 100, while offset is passed through as given.
			case "board" -> board(param.method_10558("key"), param.method_10550("offset"),
					Math.max(1, Math.min(100, param.method_10550("count"))));
			case "players" -> {
				List<StatsLink.PlayerRef> refs = new ArrayList<>();
				// The first 60 directory rows, which are the online players followed by generated
				// offline players.
				for (int i = 0; i < Math.min(60, directory.size()); i++)
					refs.add(new StatsLink.PlayerRef(directory.get(i).id, directory.get(i).name, directory.get(i).online));
				yield refs.toArray(new StatsLink.PlayerRef[0]);
			}
			case "card" -> card(param.method_25928("id") ? param.method_25926("id") : ServerState.selfId());
			case "admin_players" -> players(param.method_10558("query"), param.method_10558("filter"), param.method_10550("page"));
			// Without an id, or for an unknown one, value is null and the whole answer is null.
			case "admin_player" -> param.method_25928("id") ? detail(param.method_25926("id")) : null;
			case "admin_roles" -> roleSet();
			case "admin_kits" -> kits.toArray(new Kit[0]);
			case "admin_punishments" -> punishmentPage(param.method_10558("filter"),
					Punishment.Kind.parse(param.method_10545("kind") ? param.method_10558("kind") : null), param.method_10550("page"));
			case "admin_audit" -> auditPage(param.method_10558("query"), param.method_10550("page"));
			case "admin_rules" -> rules;
			case "admin_world" -> world;
			default -> null;
		};
		// Unknown methods and missing players return null before any encoding is done.
		if (value == null) return null;
		// Through the wire codec, so the answer is exactly what the network would carry.
		return JsonWire.decode(JsonWire.encode(value), type);
	}

	/* ---- stats: deterministic from the directory's people ---- */

	/** A deterministic number per (player, key): the leaderboard sorts the same way every run. */
	private static long stat(UUID who, String key) {
		// Multiplication binds tighter than XOR, so the key's hash is first widened and scaled,
		// then mixed with the id's low bits and masked to a nonnegative value. Name-based ids and
		// String.hashCode make the result the same on every run.
		long h = (who.getLeastSignificantBits() ^ key.hashCode() * -7046029254386353131L) & Long.MAX_VALUE;
		if (key.endsWith("play_time") || key.equals("afk_ticks"))
			return h % (key.contains("afk") ? 10 * MINUTE : 9_000_000);   // tick-like
		if (key.endsWith("_one_cm")) return h % 80_000_000;                 // distance-like
		// Always between 1 and 400, so no player shows zero sessions.
		if (key.equals("sessions")) return 1 + h % 400;
		// Read as timestamps up to 200 days before the moment of the call, so these two keys shift
		// with the clock.
		if (key.endsWith("_seen_ms")) return System.currentTimeMillis() - h % (200 * DAY);
		return h % 4000;
	}

	private static StatsLink.Snapshot stats(UUID who) {
		// Insertion-ordered, so the rankings keep the order of rules.featuredRankings.
		LinkedHashMap<String, Long> rankings = new LinkedHashMap<>();
		LinkedHashMap<String, Long> extras = new LinkedHashMap<>();
		for (String key : rules.featuredRankings) rankings.put(key, stat(who, key));
		for (String key : List.of("afk_ticks", "sessions", "first_seen_ms", "last_seen_ms"))
			extras.put(key, stat(who, key));
		String name = selfName();
		// Falls back to the local account's name for an id missing from the directory; if several
		// rows matched, the last one would win.
		for (AdminData.PlayerRow row : directory) if (row.id.equals(who)) name = row.name;
		return new StatsLink.Snapshot(who, name, rankings, extras, System.currentTimeMillis());
	}

	private static StatsLink.Board board(String key, int offset, int count) {
		// Only the first 412 directory rows take part, so the board's total is 412 once fill has
		// built the full directory.
		int board = 412;   // the first 412 in the directory are ranked
		List<AdminData.PlayerRow> ranked = new ArrayList<>(
				directory.subList(0, Math.min(directory.size(), board)));
		// stat is recomputed for every comparison; List.sort is stable, so equal values keep
		// directory order.
		ranked.sort(Comparator.comparingLong((AdminData.PlayerRow r) -> stat(r.id, key))
				.reversed());   // highest first
		List<StatsLink.Row> rows = new ArrayList<>();
		StatsLink.Row self = null;
		for (int i = 0; i < ranked.size(); i++) {
			AdminData.PlayerRow row = ranked.get(i);
			StatsLink.Row entry = new StatsLink.Row(row.id, row.name,
					stat(row.id, key), i + 1);
			// Only ranks inside [offset, offset + count) go into rows, while the self entry is
			// picked up wherever it ranks; the local account is directory row 0, so it is always
			// ranked.
			if (i >= offset && i < offset + count) rows.add(entry);
			if (row.id.equals(ServerState.selfId())) self = entry;
		}
		return new StatsLink.Board(key, rows, ranked.size(), self);
	}

	private static PlayerCard card(UUID who) {
		PlayerCard card = new PlayerCard();
		card.id = who;
		// For an unknown id the name, nick and flags stay at their defaults, but the stats below
		// are still computed.
		for (AdminData.PlayerRow row : directory) if (row.id.equals(who)) {
			card.name = row.name; card.nick = row.nick; card.online = row.online;
			card.afk = row.afk; card.lastSeen = row.lastSeen;
			if (row.role != null) card.roles.add(row.role);
		}
		card.firstSeen = stat(who, "first_seen_ms");
		card.sessions = stat(who, "sessions");
		// The key ends in play_time, so stat gives it the tick range below 9,000,000.
		card.playTicks = stat(who, "minecraft:custom|minecraft:play_time");
		card.afkTicks = stat(who, "afk_ticks");
		return card;
	}

	/** Paged and filtered, fifty rows a page. */
	private static AdminData.PlayerPage players(@Nullable String query, String filter, int page) {
		// Trimmed and lowercased once; a row matches when its name or nick contains it.
		String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		List<AdminData.PlayerRow> matches = new ArrayList<>();
		for (AdminData.PlayerRow row : directory) {
			if (!needle.isEmpty() && !row.name.toLowerCase(Locale.ROOT).contains(needle)
					&& !row.nick.toLowerCase(Locale.ROOT).contains(needle)) continue;
			// A null or unrecognized filter keeps every row.
			boolean keep = switch (filter == null ? "" : filter) {
				case "online" -> row.online;
				case "offline" -> !row.online;
				case "muted" -> row.muted;
				case "banned" -> row.banned;
				case "frozen" -> row.frozen;
				default -> true;
			};
			if (keep) matches.add(row);
		}
		AdminData.PlayerPage out = new AdminData.PlayerPage();
		out.total = matches.size();
		// Clamps to the last page: 120 matches give (119) / 50 = 2, so page 5 becomes 2 with rows
		// 100 to 119. Zero matches give −1 / 50 = 0 in Java, so page 0 with no rows.
		page = Math.max(0, Math.min(page, Math.max(0, (matches.size() - 1) / 50)));
		out.page = page;
		// Copying the subList view decouples the page from later changes to the source list.
		out.rows = new ArrayList<>(matches.subList(
				Math.min(matches.size(), page * 50),
				Math.min(matches.size(), (page + 1) * 50)));
		return out;
	}

	@Nullable
	private static AdminData.PlayerRow row(UUID who) {
		for (AdminData.PlayerRow row : directory) if (row.id.equals(who)) return row;
		return null;
	}

	/** Built once per player and kept, so two looks never disagree and edits have somewhere to live. */
	@Nullable
	private static AdminData.PlayerDetail detail(UUID who) {
		AdminData.PlayerRow row = row(who);
		if (row == null) return null;
		return details.computeIfAbsent(who, author -> {
			long now = System.currentTimeMillis();
			AdminData.PlayerDetail d = new AdminData.PlayerDetail();
			d.row = row;
			d.firstSeen = stat(author, "first_seen_ms");
			d.sessions = stat(author, "sessions");
			d.playTicks = stat(author, "minecraft:custom|minecraft:play_time");
			d.afkTicks = stat(author, "afk_ticks");
			// Every player gets the same coordinates; only the dimension follows the row, with the
			// overworld used when it is empty.
			d.place = new Place(row.dimension.isEmpty() ? OVERWORLD : row.dimension, 340.5, 67, -118.5, 0f, 0f);
			d.death = new Place(OVERWORLD, -41.5, 22, 310.5, 0f, 0f);
			d.homes.add(home("home", OVERWORLD, 300.5, 66, -90.5, 0x5BA8E0, "minecraft:red_bed", now - 30 * DAY));
			d.homes.add(home("farm", OVERWORLD, 1210.5, 70, 44.5, 0x7BB36A, "minecraft:wheat", now - 11 * DAY));
			if (row.role != null) {
				Role.Grant grant = new Role.Grant();
				grant.role = row.role.id;
				grant.byName = "Mira";
				grant.at = now - 20 * DAY;
				// A VIP grant expires in 9 days; any other role is granted without an expiry (0).
				grant.expiresAt = row.role.id.equals("vip") ? now + 9 * DAY : 0; // VIP is a timed grant
				d.roles.add(grant);
			}
			for (AdminData.PunishmentRow p : punishments)
				if (p.player.equals(author)) d.punishments.add(0, p.punishment);
			// The fallback mute ended 30 minutes after it began, three days ago, so these players
			// show history but nothing active.
			if (d.punishments.isEmpty() && !author.equals(ServerState.selfId())) {
				// Something on the book for everyone but yourself.
				d.punishments.add(punishment("w1", Punishment.Kind.WARN, "Rude to other players", "Mira", now - 12 * DAY, 0, 0));
				d.punishments.add(punishment("m1", Punishment.Kind.MUTE, "Spamming the chat", "Mira", now - 3 * DAY, now - 3 * DAY + 30 * MINUTE, 0));
			}
			PlayerRecord.Note note = new PlayerRecord.Note();
			note.byName = "Mira";
			note.by = id("Mira");
			note.text = "Asked twice about the stall rules; friendly, just new. No action needed.";
			note.at = now - 6 * DAY;
			d.notes.add(note);
			d.health = 17.5f;
			d.maxHealth = 20f;
			d.food = 14;
			d.level = 31;
			d.ping = 42;
			d.gameMode = "survival";
			// The admin screens can act on anyone except the local account.
			d.mayActOn = !author.equals(ServerState.selfId()); // never on yourself
			return d;
		});
	}

	private static AdminData.RoleSet roleSet() {
		AdminData.RoleSet out = new AdminData.RoleSet();
		// The book is sanitized before its list is handed out; the list itself goes into the
		// result, not a copy.
		roles.sanitize();
		out.roles = roles.roles;
		for (Role role : roles.roles)
			// Plausible holder counts; a role everyone has counts the whole directory.
			out.holders.add(role.everyone ? KNOWN : switch (role.id) {
				case "admin" -> 2;
				case "moderator" -> 3;
				case "helper" -> 6;
				case "builder" -> 14;
				case "vip" -> 87;
				default -> 0;
			});
		// Every declared node is listed here, not only the slate_server ones used in fill.
		for (Perms.Node node : Perms.declared()) {
			AdminData.NodeInfo info = new AdminData.NodeInfo();
			info.id = node.id();
			info.level = node.defaultLevel();
			info.number = node.number();
			info.defaultNumber = node.defaultNumber();
			out.nodes.add(info);
		}
		// Per-warp and per-kit restriction nodes, which are not declared up front.
		for (String id : List.of("slate_server.warp.to.staff_room", "slate_server.kit.use.builder")) {
			AdminData.NodeInfo info = new AdminData.NodeInfo();
			info.id = id;
			info.level = 2;
			out.nodes.add(info);
		}
		return out;
	}

	private static AdminData.PunishmentPage punishmentPage(String filter, @Nullable Punishment.Kind kind, int page) {
		long now = System.currentTimeMillis();
		List<AdminData.PunishmentRow> matches = new ArrayList<>();
		for (AdminData.PunishmentRow row : punishments) {
			// A kind filter is applied first; a filter of "active" keeps only punishments active
			// at this moment, and any other filter keeps all.
			if (kind != null && row.punishment.kind != kind) continue;
			if ("active".equals(filter) && !row.punishment.active(now)) continue;
			matches.add(row);
		}
		AdminData.PunishmentPage out = new AdminData.PunishmentPage();
		out.total = matches.size();
		page = Math.max(0, Math.min(page, Math.max(0, (matches.size() - 1) / 50)));
		out.page = page;
		out.rows = new ArrayList<>(matches.subList(
				Math.min(matches.size(), page * 50),
				Math.min(matches.size(), (page + 1) * 50)));
		return out;
	}

	private static AdminData.AuditPage auditPage(@Nullable String query, int page) {
		String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		List<AdminData.AuditEntry> matches = new ArrayList<>();
		for (AdminData.AuditEntry e : audit) {
			// Actor, target and detail are lowercased before matching; the action is compared as
			// stored against the lowercased needle.
			if (!needle.isEmpty() && !e.actorName.toLowerCase(Locale.ROOT).contains(needle)
					&& !e.targetName.toLowerCase(Locale.ROOT).contains(needle)
					&& !e.action.contains(needle) && !e.detail.toLowerCase(Locale.ROOT).contains(needle)) continue;
			matches.add(e);
		}
		AdminData.AuditPage out = new AdminData.AuditPage();
		out.total = matches.size();
		page = Math.max(0, Math.min(page, Math.max(0, (matches.size() - 1) / 50)));
		out.page = page;
		out.rows = new ArrayList<>(matches.subList(
				Math.min(matches.size(), page * 50),
				Math.min(matches.size(), (page + 1) * 50)));
		return out;
	}

	/* ------------------------------------------------------------------ actions */

	/** Plays an action against the sample state, answering the way the real server would. */
	static ServerNet.Result act(int requestId, String op, class_2487 data) {
		// Any runtime failure inside play becomes a logged "invalid" failure instead of escaping
		// to the caller.
		try {
			return play(requestId, op, data);
		} catch (RuntimeException e) {
			SlateServer.LOGGER.warn("[Slate Server] the sample server could not play {}: {}", op, e.toString());
			return ServerNet.Result.fail(requestId, "invalid");
		}
	}

	private static ServerNet.Result ok(int requestId) {
		return new ServerNet.Result(requestId, true, "ok", List.of());
	}

	/** The action lands the way the real server replies, with every effect the screens can see. */
	private static ServerNet.Result play(int requestId, String op, class_2487 data) {
		long now = System.currentTimeMillis();
		SelfState self = ServerState.self();
		// Read once for the home and warp operations; other operations read their own keys.
		String name = data.method_10558("name");
		switch (op) {
			/* ---- the menu ---- */
			case "home_set" -> {
				// An empty name means the default home "home"; names match without regard to case,
				// and the last match wins.
				String label = name.isEmpty() ? "home" : name;
				Home home = null;
				for (Home probe : self.homes) if (probe.name.equalsIgnoreCase(label)) home = probe;
				if (home == null) {
					// The limit applies only to new homes: in the full view three homes exist
					// against a limit of 5, and overwriting an existing home is allowed even at
					// the limit.
					int max = ServerState.number(Nodes.HOMES_MAX);
					if (self.homes.size() >= max) return ServerNet.Result.fail(requestId, "home_limit", Integer.toString(max));
					// A new home starts at the current position with the default color and house
					// icon; the icon and color keys below can override them.
					home = home(label, here().dimension, here().x, here().y, here().z, 0xD9805E, "HOME", now);
					self.homes.add(home);
				} else home.place = here();
				if (data.method_10545("icon")) home.icon = data.method_10558("icon");
				if (data.method_10545("color")) home.color = data.method_10550("color");
				ServerState.previewPut("self", self);
			}
			case "home_edit" -> {   // rename, recolor, reicon in place: the location stays
				// Every home matching the name, ignoring case, is edited; a rename that clashes
				// with another home fails with name_taken before self is republished.
				for (Home probe : self.homes) if (probe.name.equalsIgnoreCase(name)) {
					String rename = data.method_10558("rename");
					if (!rename.isEmpty()) {
						for (Home other : self.homes) if (other != probe && other.name.equalsIgnoreCase(rename))
							return ServerNet.Result.fail(requestId, "name_taken");
						probe.name = rename;
					}
					if (data.method_10545("icon")) probe.icon = data.method_10558("icon");
					if (data.method_10545("color")) probe.color = data.method_10550("color");
				}
				ServerState.previewPut("self", self);
			}
			case "home_delete" -> {
				// Edits only a detail already cached by detail(); if it was never opened nothing
				// changes, and nothing is republished because admin screens fetch through answer.
				if (data.method_25928("owner")) {                       // another player's home, from the admin screens
					AdminData.PlayerDetail owner = details.get(data.method_25926("owner"));
					if (owner != null) owner.homes.removeIf(home -> home.name.equalsIgnoreCase(name));
				} else {
					self.homes.removeIf(home -> home.name.equalsIgnoreCase(name));
					ServerState.previewPut("self", self);
				}
			}
			case "home_go" -> {
				if (data.method_25928("owner")) return ok(requestId);   // another player's home is data, not travel
				// As in home_set, an empty name means "home"; the first match wins.
				Home home = self.homes.stream().filter(h -> h.name.equalsIgnoreCase(name.isEmpty() ? "home" : name)).findFirst().orElse(null);
				if (home == null) return ServerNet.Result.fail(requestId, "no_such_home", name);
				return travel(requestId, "home:" + home.name);
			}
			// The warp's existence is not checked here; travel only records the target string.
			case "warp_go" -> { return travel(requestId, "warp:" + name); }
			case "spawn_go" -> { return travel(requestId, "spawn"); }
			case "back" -> {
				if (self.back == null) return ServerNet.Result.fail(requestId, "no_back");
				return travel(requestId, "back");
			}
			case "rtp" -> {
				// The message carries whole seconds left, truncated: 4 minutes 20 seconds gives
				// 260.
				if (self.cooldown("rtp") > now)
					return ServerNet.Result.fail(requestId, "cooldown", Long.toString((self.cooldown("rtp") - now) / 1000));
				// rtp gets its own 5-minute cooldown on top of the tp cooldown that travel checks.
				self.cooldowns.put("rtp", now + 5 * MINUTE);
				return travel(requestId, "rtp");
			}
			case "tp_position" -> { return travel(requestId, "position"); }
			case "tp_cancel" -> {
				// Cancelling clears only pending; pendingPlace is overwritten by the next travel.
				if (self.pending == null) return ServerNet.Result.fail(requestId, "nothing_pending");
				self.pending = null;
				ServerState.previewPut("self", self);
			}

			/* ---- places ---- */
			case "spawn_set" -> {
				// Spawn moves to wherever the player stands now.
				WarpList warps = ServerState.warps();
				warps.spawn = here();
				ServerState.previewPut("warps", warps);
			}
			// warp_set creates a warp or moves an existing one to here, while warp_edit only edits
			// an existing warp and fails with no_such_warp otherwise. New warps start with 0
			// visits.
			case "warp_set", "warp_edit" -> {
				WarpList warps = ServerState.warps();
				Warp warp = null;
				for (Warp probe : warps.warps) if (probe.name.equalsIgnoreCase(name)) warp = probe;
				if (warp == null) {
					if (op.equals("warp_edit")) return ServerNet.Result.fail(requestId, "no_such_warp", name);
					warp = warp(name, here().dimension, here().x, here().y, here().z, 0x6FA8DC, "PIN", "", false, now, 0);
					warp.createdByName = selfName();
					warps.warps.add(warp);
				} else if (op.equals("warp_set")) warp.place = here();
				// Rename and retouch the same entry: renaming a warp keeps its visits.
				String rename = data.method_10558("rename");
				// A rename that matches another warp, ignoring case, fails with name_taken, and
				// the warp list is not republished in that case.
				if (!rename.isEmpty()) {
					for (Warp other : warps.warps) if (other != warp && other.name.equalsIgnoreCase(rename))
						return ServerNet.Result.fail(requestId, "name_taken");
					warp.name = rename;
				}
				if (data.method_10545("icon")) warp.icon = data.method_10558("icon");
				if (data.method_10545("color")) warp.color = data.method_10550("color");
				if (data.method_10545("description")) warp.description = data.method_10558("description");
				if (data.method_10545("restricted")) warp.restricted = data.method_10577("restricted");
				ServerState.previewPut("warps", warps);
			}
			case "warp_delete" -> {
				WarpList warps = ServerState.warps();
				warps.warps.removeIf(warp -> warp.name.equalsIgnoreCase(name));
				ServerState.previewPut("warps", warps);
			}

			/* ---- teleport requests ---- */
			case "tpa" -> {
				// The request needs a target id; if no online player has it, the list is put back
				// unchanged and the reply is ok.
				if (!data.method_25928("id")) return ServerNet.Result.fail(requestId, "invalid");
				UUID who = data.method_25926("id");
				List<TeleportRequest> requests = new ArrayList<>(ServerState.requests());
				for (OnlinePlayer p : ServerState.online()) if (p.id.equals(who)) {
					if (!p.acceptsRequests)
						return ServerNet.Result.fail(requestId, "requests_off", p.shownName());
					// An outgoing request that expires in one minute, with here taken from the
					// data; missing here falls to whatever method_10577 returns for an absent key.
					TeleportRequest request = request(p.name, false, data.method_10577("here"), now + MINUTE);
					request.player = p.id;
					requests.add(request);
				}
				ServerState.previewPut("requests", requests);
			}
			case "tpa_accept", "tpa_deny", "tpa_cancel" -> {
				boolean mine = !op.equals("tpa_cancel"); // accept and deny answer incoming requests, cancel withdraws yours
				List<TeleportRequest> requests = new ArrayList<>(ServerState.requests());
				TeleportRequest hit = null;
				for (TeleportRequest request : requests)
					if (request.incoming == mine && (!data.method_25928("id") || request.player.equals(data.method_25926("id")))) hit = request;
				if (hit == null) return ServerNet.Result.fail(requestId, "no_request");
				requests.remove(hit);
				ServerState.previewPut("requests", requests);
				// Accepting a request to come to them moves you.
				if (op.equals("tpa_accept") && hit.here) return travel(requestId, "player:" + hit.name);
			}
			case "tpa_toggle" -> {
				// An explicit on key sets the value; without it the flag toggles.
				self.acceptsRequests = data.method_10545("on") ? data.method_10577("on") : !self.acceptsRequests;
				ServerState.previewPut("self", self);
			}

			/* ---- you ---- */
			case "afk" -> {
				// Mirrored into your own online row so the player list agrees with self.
				self.afk = data.method_10545("on") ? data.method_10577("on") : !self.afk;
				List<OnlinePlayer> online = new ArrayList<>(ServerState.online());
				for (OnlinePlayer p : online) if (p.id.equals(ServerState.selfId())) p.afk = self.afk;
				ServerState.previewPut("online", online);
				ServerState.previewPut("self", self);
			}
			case "nick" -> {
				self.nick = data.method_10558("nick"); // empty clears
				List<OnlinePlayer> online = new ArrayList<>(ServerState.online());
				// The nick is mirrored the same way, so the online list shows it.
				for (OnlinePlayer p : online) if (p.id.equals(ServerState.selfId())) p.nick = self.nick;
				ServerState.previewPut("online", online);
				ServerState.previewPut("self", self);
			}
			case "stats_hide" -> { self.statsHidden = data.method_10577("on"); ServerState.previewPut("self", self); }
			case "mail_read", "mail_delete" -> {
				List<PlayerRecord.Mail> mail = new ArrayList<>(ServerState.mail());
				String which = data.method_10545("id") ? data.method_10558("id") : null;
				if (op.equals("mail_read")) {
					for (PlayerRecord.Mail m : mail)
						if (which == null || m.id.equals(which)) m.read = true; // no id marks them all
				} else mail.removeIf(m -> which == null ? m.read : m.id.equals(which));
				// The unread count is recounted from the list after the change rather than
				// adjusted.
				int unread = 0;
				for (PlayerRecord.Mail m : mail) if (!m.read) unread++;
				self.unreadMail = unread;
				ServerState.previewPut("mail", mail);
				ServerState.previewPut("self", self);
			}
			case "kit_claim" -> {
				for (Kit.View view : self.kits) if (view.id.equals(data.method_10558("kit"))) {
					Kit kit = kits.stream().filter(k -> k.id.equals(view.id)).findFirst().orElse(null);
					// One-time kits become −1 (never again); others are ready after their
					// cooldown, or after 10 seconds when it is 0 or the kit is gone. Starter is
					// ready again 10,000 ms later, and Daily 86,400,000 ms later.
					view.readyAt = kit != null && kit.oneTime ? -1 : now + (kit != null && kit.cooldownSeconds != 0 ? kit.cooldownSeconds : 10) * 1000L;
					ServerState.previewNotice("kit_received", 0, view.name);
				}
				ServerState.previewPut("self", self);
			}

			/* ---- administration ---- */
			case "admin_watch" -> {
				// Starting to watch republishes the saved dashboard, and tick then moves it along.
				watching = data.method_10577("on");
				if (watching && vitalSigns != null) ServerState.previewPut("dashboard", vitalSigns);
			}
			case "role_save" -> {
				// sanitize returns the role itself, which lets the check chain .id; an empty id is
				// rejected.
				Role role = JsonWire.GSON.fromJson(data.method_10558("role"), Role.class);
				if (role == null || role.sanitize().id.isEmpty()) return ServerNet.Result.fail(requestId, "invalid");
				// Replaces any role with the same id, then sanitizes the whole book again.
				roles.roles.removeIf(existing -> existing.id.equals(role.id));
				roles.roles.add(role);
				roles.sanitize();
			}
			case "role_delete" -> {
				// The default role can never be deleted.
				if ("default".equals(data.method_10558("id"))) return ServerNet.Result.fail(requestId, "role_protected");
				roles.roles.removeIf(role -> role.id.equals(data.method_10558("id")));
			}
			case "role_grant", "role_revoke" -> {
				AdminData.PlayerDetail target = data.method_25928("id") ? detail(data.method_25926("id")) : null;
				Role role = roles.get(data.method_10558("role"));
				// A missing target also reports no_such_role.
				if (target == null || role == null) return ServerNet.Result.fail(requestId, "no_such_role", data.method_10558("role"));
				// Any existing grant of this role is removed first. When granting a role the
				// player already had, a grant carrying only the role id is added back and
				// already_has_role is returned.
				boolean had = target.roles.removeIf(grant -> grant.role.equals(role.id));
				if (op.equals("role_grant")) {
					if (had) { Role.Grant keep = new Role.Grant(); keep.role = role.id; target.roles.add(keep); return ServerNet.Result.fail(requestId, "already_has_role", target.row.name); }
					Role.Grant grant = new Role.Grant();
					grant.role = role.id;
					grant.byName = selfName();
					grant.at = now;
					// seconds gives a timed grant; without it the grant has no expiry (0).
					grant.expiresAt = data.method_10545("seconds") ? now + data.method_10550("seconds") * 1000L : 0;
					target.roles.add(grant);
					// The row tag always shows the most recently granted role.
					target.row.role = new Role.Tag(role);
				} else {
					// Revoking clears the row tag only when the tag shows this role.
					if (target.row.role != null && target.row.role.id.equals(role.id))
						target.row.role = null;
				}
			}
			case "kit_save" -> {
				Kit kit = JsonWire.GSON.fromJson(data.method_10558("kit"), Kit.class);
				if (kit == null || kit.sanitize().id.isEmpty()) return ServerNet.Result.fail(requestId, "invalid");
				Kit old = kits.stream().filter(k -> k.id.equals(kit.id)).findFirst().orElse(null);
				// Taking from the inventory, or a new kit, gets a fixed stand-in set of items.
				if (data.method_10577("from_inventory") || old == null) {
					kit.items = new ArrayList<>(List.of("{id:\"minecraft:iron_sword\",count:1}",
							"{id:\"minecraft:cooked_beef\",count:16}", "{id:\"minecraft:torch\",count:32}"));
				} else kit.items = old.items;
				// Replaced by id, so an edited kit moves to the end of the list.
				kits.removeIf(k -> k.id.equals(kit.id));
				kits.add(kit);
			}
			case "kit_delete" -> kits.removeIf(kit -> kit.id.equals(data.method_10558("id")));
			case "rule_set" -> {
				try {
					// getField finds only public fields, and an unknown name ends in no_such_rule.
					// The value is parsed as JSON into the field's generic type, so list fields
					// take JSON arrays.
					Field field = ServerRules.class.getField(data.method_10558("rule"));
					field.set(rules, JsonWire.GSON.fromJson(data.method_10558("value"), field.getGenericType()));
					rules.sanitize();
					// Mirror the changed rules into the hello so the screens redraw from them.
					Hello hello = ServerState.hello();
					// thirst is added on top of rules.features() in fill, so it is carried over
					// here if the hello had it.
					boolean thirst = hello.feature("thirst");
					hello.maintenance = rules.maintenance;
					hello.features = rules.features();
					if (thirst) hello.features.add("thirst");
					hello.rules = new ArrayList<>(rules.rules);
					hello.links = new ArrayList<>(rules.links);
					ServerState.previewPut("hello", hello);
				} catch (NoSuchFieldException e) { return ServerNet.Result.fail(requestId, "no_such_rule", data.method_10558("rule")); }
				catch (IllegalAccessException | RuntimeException e) { return ServerNet.Result.fail(requestId, "value_invalid"); }
			}
			case "world_set" -> {
				String value = data.method_10558("value");
				switch (data.method_10558("what")) {
					case "difficulty" -> world.difficulty = value;
					case "gamerule" -> {
						for (AdminData.GameRule rule : world.gameRules)
							if (rule.id.equals(data.method_10558("key"))) rule.value = value;
					}
					case "time" -> {
						// Named times map to fixed day ticks (day 1000, noon 6000, night 13000,
						// midnight 18000), and any other word gives 0.
						long ticks = switch (value) { case "day" -> 1000; case "noon" -> 6000; case "night" -> 13000; case "midnight" -> 18000; default -> 0; };
						for (AdminData.DimensionTime dim : world.dimensions)
							if (!data.method_10545("dimension") || dim.id.equals(data.method_10558("dimension")))
								dim.dayTime = ticks;
					}
					case "weather" -> {
						for (AdminData.DimensionTime dim : world.dimensions)
							if (!data.method_10545("dimension") || dim.id.equals(data.method_10558("dimension"))) {
								// "clear" stops rain, "thunder" sets rain and thunder, and any
								// other value sets rain alone.
								dim.raining = !value.equals("clear");
								dim.thundering = value.equals("thunder");
							}
					}
					// An unknown kind of world change fails as invalid.
					default -> { return ServerNet.Result.fail(requestId, "invalid"); }
				}
			}
			case "punish", "pardon" -> {
				AdminData.PlayerDetail target = data.method_25928("id") ? detail(data.method_25926("id")) : null;
				// An unparsed kind, or a missing or unknown player, fails as invalid.
				Punishment.Kind kind = Punishment.Kind.parse(data.method_10558("kind"));
				if (target == null || kind == null) return ServerNet.Result.fail(requestId, "invalid");
				if (op.equals("punish")) {
					// The id is "n" followed by the current time. An expiry is set only when the
					// kind lasts and seconds are given; otherwise it is 0.
					Punishment punishment = punishment("n" + now, kind, data.method_10558("reason"), selfName(), now,
							kind.lasts() && data.method_10545("seconds") ? now + data.method_10550("seconds") * 1000L : 0, 0);
					target.punishments.add(punishment);
					AdminData.PunishmentRow row = new AdminData.PunishmentRow();
					row.player = target.row.id;
					row.playerName = target.row.name;
					row.punishment = punishment;
					// The same Punishment object goes into the detail and, at the front, into the
					// global list, so both views show later pardons.
					punishments.add(0, row);
				} else {
					boolean hit = false;
					for (Punishment p : target.punishments)
						if (p.kind == kind && p.active(now)) { p.liftedAt = now; p.liftedByName = selfName(); hit = true; }
					if (!hit) return ServerNet.Result.fail(requestId, "not_punished", target.row.name);
				}
				// The row flags are recomputed from the detail's punishments after both punish and
				// pardon, replacing the generated muted and banned values.
				target.row.muted = target.punishments.stream().anyMatch(p -> p.kind == Punishment.Kind.MUTE && p.active(now));
				target.row.banned = target.punishments.stream().anyMatch(p -> p.kind == Punishment.Kind.BAN && p.active(now));
				target.row.frozen = target.punishments.stream().anyMatch(p -> p.kind == Punishment.Kind.FREEZE && p.active(now));
			}
			case "note_add", "note_delete" -> {
				AdminData.PlayerDetail target = data.method_25928("id") ? detail(data.method_25926("id")) : null;
				if (target == null) return ServerNet.Result.fail(requestId, "invalid");
				if (op.equals("note_add")) {
					PlayerRecord.Note note = new PlayerRecord.Note();
					note.byName = selfName();
					note.by = ServerState.selfId();
					note.text = data.method_10558("text");
					note.at = now;
					target.notes.add(note);
				} else if (data.method_10550("index") >= 0 && data.method_10550("index") < target.notes.size())
					target.notes.remove(data.method_10550("index"));
			}
			case "player_do" -> {
				AdminData.PlayerDetail target = data.method_25928("id") ? detail(data.method_25926("id")) : null;
				if (target == null) return ServerNet.Result.fail(requestId, "invalid");
				// on is true only for the exact value "on", while gamemode stores the raw value.
				boolean on = "on".equals(data.method_10558("value"));
				switch (data.method_10558("what")) {
					case "heal" -> target.health = target.maxHealth;
					case "feed" -> target.food = 20;
					case "fly" -> target.fly = on;
					case "god" -> target.god = on;
					case "vanish" -> target.row.vanished = on;
					case "gamemode" -> target.gameMode = data.method_10558("value");
					// Unknown player actions are ignored and still answered ok.
					default -> { }
				}
			}
			// Unknown operations change nothing and are answered ok.
			default -> { }
		}
		return ok(requestId);
	}

	/** Starts a warmup: its completion in tick() moves you. */
	private static ServerNet.Result travel(int requestId, String target) {
		SelfState self = ServerState.self();
		long now = System.currentTimeMillis();
		// Only one warmup at a time. The remaining cooldown is rounded up to whole seconds, so
		// 4,001 ms left gives (4001 + 999) / 1000 = 5.
		if (self.pending != null) return ServerNet.Result.fail(requestId, "already_pending");
		if (self.cooldown("tp") > now)
			return ServerNet.Result.fail(requestId, "cooldown", Long.toString((self.cooldown("tp") - now + 999) / 1000));
		// The warmup is at least one second even if the node's number is 0 or negative; a value of
		// 3 puts pendingAt 3,000 ms ahead.
		int warmup = Math.max(1, ServerState.number(Nodes.TP_WARMUP));
		self.pending = target;
		self.pendingAt = now + warmup * 1000L;
		// The starting position becomes the back place when tick completes the warmup.
		pendingPlace = here();
		ServerState.previewPut("self", self);
		// A successful start answers "warmup" with the seconds as its only argument.
		return new ServerNet.Result(requestId, true, "warmup", List.of(Integer.toString(warmup)));
	}

	/**
	 * Falls back to a fixed overworld place whenever field_1724 or field_1687 is null.
	 */
	private static Place here() {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || mc.field_1687 == null) return new Place(OVERWORLD, 24.5, 70, -12.5, 0f, 0f);
		return new Place(mc.field_1687.method_27983().method_29177().toString(),
				mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
				mc.field_1724.method_36454(), mc.field_1724.method_36455());
	}

	/* ------------------------------------------------------------------ builders */

	/**
	 * Adds VIP, Builder and Helper to the role book, plus up to eighteen synthetic ranks set by
	 * the slate.server.sampleRoles property.
	 */
	private static void extraRoles() {
		// VIP inherits default, and Builder, Helper and every synthetic rank inherit VIP.
		Role vip = new Role(); vip.id = "vip"; vip.name = "VIP"; vip.color = 0xE0A458; vip.prefix = "VIP";
		vip.priority = 10; vip.inherits.add("default");
		vip.allow.add("slate_server.nick.color"); vip.allow.add("slate_server.enderchest.use");
		// These numbers live on the role; fill sets the hello's home limit separately.
		vip.numbers.put("slate_server.homes.max", 6); vip.numbers.put("slate_server.rtp.cooldown", 120);
		roles.roles.add(vip);

		Role builder = new Role(); builder.id = "builder"; builder.name = "Builder"; builder.color = 0x7BB36A;
		builder.prefix = "Build"; builder.priority = 20; builder.inherits.add("vip");
		builder.allow.add("slate_server.warp.set"); builder.allow.add("slate_server.workbench.use");
		builder.allow.add("slate_server.kit.use.builder");
		// Builder gets warp setting, the workbench and the builder kit, and has teleporting
		// anywhere denied.
		builder.deny.add("slate_server.tp.anywhere");
		roles.roles.add(builder);

		Role helper = new Role(); helper.id = "helper"; helper.name = "Helper"; helper.color = 0x5CC8A8;
		helper.prefix = "Help"; helper.priority = 30; helper.inherits.add("vip");
		helper.allow.add("slate_server.mod.warn"); helper.allow.add("slate_server.mod.mute");
		helper.allow.add("slate_server.mod.history"); helper.allow.add("slate_server.mod.staffchat");
		helper.allow.add("slate_server.admin.menu"); helper.allow.add("slate_server.admin.players");
		roles.roles.add(helper);

		// Synthetic ranks, to fill the roles tab on demand.
		int extra = Math.max(0, Math.min(18, Integer.getInteger("slate.server.sampleRoles", 0)));
		for (int i = 1; i <= extra; i++) {
			Role rank = new Role(); rank.id = "rank" + i; rank.name = "Rank " + i;
			// Rank i takes color index i % 6 and priority 30 + i, so ranks sort after Helper at
			// 30.
			rank.color = RANK_COLORS[i % RANK_COLORS.length]; rank.priority = 30 + i;
			rank.inherits.add("vip");
			roles.roles.add(rank);
		}
		// The book is sanitized once after all additions.
		roles.sanitize();
	}

	private static ServerRules.Link link(String name, String url) {
		ServerRules.Link link = new ServerRules.Link();
		link.name = name;
		link.url = url;
		return link;
	}

	/**
	 * Homes always face yaw 0 and pitch 0.
	 */
	private static Home home(String name, String dimension, double x, double y, double z, int color, String icon, long at) {
		Home home = new Home();
		home.name = name;
		home.place = new Place(dimension, x, y, z, 0f, 0f);
		home.color = color;
		home.icon = icon;
		home.createdAt = at;
		return home;
	}

	/**
	 * Every warp built here is credited to Mira; warp_set only overwrites the creator's name.
	 */
	private static Warp warp(String name, String dimension, double x, double y, double z, int color,
			String icon, String description, boolean restricted, long at, long visits) {
		Warp warp = new Warp();
		warp.name = name;
		warp.place = new Place(dimension, x, y, z, 0f, 0f);
		warp.color = color;
		warp.icon = icon;
		warp.description = description;
		warp.restricted = restricted;
		// createdBy comes from id("Mira"), so it matches Mira's other records.
		warp.createdBy = id("Mira");
		warp.createdByName = "Mira";
		warp.createdAt = at;
		warp.visits = visits;
		return warp;
	}

	private static Kit kit(String id, String name, String icon, int cooldownSeconds, boolean oneTime,
			boolean firstJoin, boolean restricted, String... items) {
		Kit kit = new Kit();
		kit.id = id;
		kit.name = name;
		kit.icon = icon;
		kit.cooldownSeconds = cooldownSeconds;
		kit.oneTime = oneTime;
		kit.firstJoin = firstJoin;
		kit.restricted = restricted;
		// "item:count" becomes the SNBT the server sends; view() reads this same text back.
		for (String item : items) {
			// Splitting at the last colon keeps the namespace: "minecraft:stone_sword:1" becomes
			// {id:"minecraft:stone_sword",count:1}.
			int colon = item.lastIndexOf(':');
			kit.items.add("{id:\"" + item.substring(0, colon) + "\",count:" + item.substring(colon + 1) + '}');
		}
		return kit;
	}

	private static Kit.View view(Kit kit, long readyAt) {
		Kit.View view = new Kit.View();
		view.id = kit.id;
		view.name = kit.name;
		view.icon = kit.icon;
		view.readyAt = readyAt;
		for (String snbt : kit.items) {
			Kit.View.Entry entry = new Kit.View.Entry();
			// The id lies between the first and last quote, and the count between the last colon
			// and the closing brace: {id:"minecraft:torch",count:32} gives minecraft:torch and 32.
			int quote = snbt.indexOf('"'), end = snbt.lastIndexOf('"');
			entry.item = snbt.substring(quote + 1, end);
			entry.count = Integer.parseInt(snbt.substring(snbt.lastIndexOf(':') + 1, snbt.length() - 1));
			view.contents.add(entry);
		}
		return view;
	}

	private static OnlinePlayer online(UUID id, String name, String nick, @Nullable Role role, boolean afk, long joinedAt) {
		OnlinePlayer player = new OnlinePlayer();
		player.id = id;
		player.name = name;
		player.nick = nick;
		// A null role leaves the player without a tag.
		player.role = role == null ? null : new Role.Tag(role);
		player.afk = afk;
		player.joinedAt = joinedAt;
		return player;
	}

	private static TeleportRequest request(String name, boolean incoming, boolean here, long expiresAt) {
		TeleportRequest request = new TeleportRequest();
		// The id comes from the name, so it matches the sample player's UUID; tpa overwrites it
		// with the online player's id anyway.
		request.player = id(name);
		request.name = name;
		request.incoming = incoming;
		request.here = here;
		request.expiresAt = expiresAt;
		return request;
	}

	private static PlayerRecord.Mail letter(String id, String from, String text, long at, boolean read) {
		PlayerRecord.Mail mail = new PlayerRecord.Mail();
		mail.id = id;
		// The sender id is derived from the name, like every other sample player id.
		mail.from = id(from);
		mail.fromName = from;
		mail.text = text;
		mail.at = at;
		mail.read = read;
		return mail;
	}

	private static Punishment punishment(String id, Punishment.Kind kind, String reason, String by,
			long at, long expiresAt, long liftedAt) {
		Punishment punishment = new Punishment();
		punishment.id = id;
		punishment.kind = kind;
		punishment.reason = reason;
		punishment.byName = by;
		// The author id is derived from the author name, so punishments by the same name share an
		// id.
		punishment.by = id(by);
		punishment.at = at;
		punishment.expiresAt = expiresAt;
		punishment.liftedAt = liftedAt;
		return punishment;
	}

	private static AdminData.Dimension dimension(String id, int players, int entities, int chunks, int tiles) {
		AdminData.Dimension dim = new AdminData.Dimension();
		dim.id = id;
		dim.players = players;
		dim.entities = entities;
		dim.chunks = chunks;
		// The tiles argument fills blockEntities.
		dim.blockEntities = tiles;
		return dim;
	}

	private static AdminData.DimensionTime time(String id, long dayTime, boolean raining, boolean thundering) {
		AdminData.DimensionTime time = new AdminData.DimensionTime();
		time.id = id;
		time.dayTime = dayTime;
		time.raining = raining;
		time.thundering = thundering;
		return time;
	}

}
