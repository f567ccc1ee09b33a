package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.TeamsServerConfig;
import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.InviteView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.PingData;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.net.TeamsNet;
import dev.galvimex.slate.teams.server.protect.Protection;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Where every change to a team is made.
 *
 * <p>The client's actions arrive through {@link #run}, the operator commands through the admin
 * methods, and the rest of the mod calls the public methods directly.
 *
 * <p>The rules live here: which rank may do what, who may join without being asked, how large a
 * team may grow and what it may hold, and how long an invitation waits.
 */
public final class TeamService {
	/** A single action never touches more chunks than this. */
	static final int MAX_CHUNKS_PER_ACTION = 1024;

	/** How many join requests a team keeps waiting before the door counts as closed. */
	private static final int MAX_REQUESTS_PER_TEAM = 64;
	/** How many requests a single player keeps open elsewhere at once. */
	private static final int MAX_REQUESTS_PER_PLAYER = 8;

	/** The longest a waypoint name may be, in characters. */
	private static final int WAYPOINT_NAME_MAX = 32;

	/** The longest a team chat line may be. */
	private static final int CHAT_MAX = 256;
	/** The least time between two pings, and between two chat lines, of one player. */
	private static final long PING_GAP_MS = 250;
	private static final long CHAT_GAP_MS = 400;

	/** The server this service runs on. */
	public final MinecraftServer server;
	/** False for the scratch copy: no files, no events, no players. */
	public final boolean live;

	private final Supplier<TeamsServerConfig> config;

	/** The land rules the server has pinned for every team. */
	private LandPins pins;

	final TeamStore store;

	final ClaimMap claims;

	/** The server's own land, kept apart from {@link #store}. */
	final ServerLand serverLand;

	final Sync sync;

	final Stashes stashes;

	/** Who is on their way home right now. */
	final Homes homes;

	final ForceLoads forceLoads;

	final ScoreboardMirror mirror;

	/** Empties the land of teams that have been away too long. */
	final Expiry expiry;

	public final Protection protection;

	/** Null for the scratch copy: it never writes. */
	@Nullable
	final Saver saver;
	/** The folder this world's slate/teams is in; null for the scratch copy. */
	@Nullable
	final Path dir;

	/** Where {@link #record} writes what happened, when set. */
	@Nullable
	private List<String> trace;

	/** When each player last pinged or chatted, so a button held down does not spam. */
	private final Object2LongOpenHashMap<UUID> lastPing = new Object2LongOpenHashMap<>();
	private final Object2LongOpenHashMap<UUID> lastChat = new Object2LongOpenHashMap<>();

	/** Ticks since this service started. */
	private int ticks;

	private TeamService(MinecraftServer server, boolean live, Supplier<TeamsServerConfig> config, @Nullable Path dir) {
		this.server = server;
		this.live = live;
		this.config = config;
		this.dir = dir;
		this.pins = LandPins.parse(config.get().pinnedLandRules);
		this.store = new TeamStore(dir);
		this.claims = new ClaimMap(dir == null ? null : dir.resolve("claims.json"));
		this.serverLand = new ServerLand(dir == null ? null : dir.resolve("server-land.json"));
		this.saver = live ? new Saver() : null;
		this.sync = new Sync(this);
		this.stashes = new Stashes(this);
		this.homes = new Homes(this);
		this.forceLoads = new ForceLoads(this);
		this.mirror = new ScoreboardMirror(this);
		this.expiry = new Expiry(this);
		this.protection = new Protection(this);
	}

	/** Load what was saved and open for business. */
	static TeamService start(MinecraftServer server) {
		Path dir = server.method_27050(net.minecraft.class_5218.field_24188).resolve("slate").resolve("teams").normalize();
		TeamService s = new TeamService(server, true, TeamsServerConfig::get, dir);
		s.store.load();
		s.serverLand.load();
		s.claims.load(s::holder);
		// What lapsed while the server was down is freed now, before any player has walked in.
		int released = s.expiry.run().size();
		s.mirror.syncAll();
		s.forceLoads.refreshAll(null);
		SlateTeams.LOGGER.info("[Slate Teams] {} team(s), {} claimed chunk(s), {} of them the server's own ({})", s.store.size(), s.claims.total(), s.claims.count(TeamSummary.SERVER_LAND), dir);
		if (released > 0) {
			SlateTeams.LOGGER.info("[Slate Teams] {} team(s) had been away for more than {} day(s): their land is free again", released, s.cfg().claimExpiryDays);
		}
		return s;
	}

	/**
	 * Whoever holds a chunk: a team, or the server's own land. This is how a {@link ClaimMap}
	 * entry is understood when it is loaded.
	 */
	@Nullable
	TeamData holder(UUID id) {
		return TeamSummary.SERVER_LAND.equals(id) ? serverLand.data : store.get(id);
	}

	/** A copy with nothing to save to, running on the given rules. */
	static TeamService scratch(MinecraftServer server, TeamsServerConfig rules) {
		return new TeamService(server, false, () -> rules, null);
	}

	/** Called once a tick. */
	void tick() {
		ticks++;
		homes.tick();
		if (ticks % 10 == 0) {
			sync.teammates();
		}
		if (ticks % 200 == 0) {
			expireInvites();
		}
		if (ticks % 20 == 0) {
			stashes.tick();
		}
		if (ticks % 100 == 0) {
			sync.operators();
		}
		// Every 72000 ticks, whether or not anybody is online: lapsed land should not wait for
		// somebody to log in before it frees up.
		if (ticks % 72000 == 0) {
			expiry.run();
		}
		// Sync is flushed every tick after the periodic work, so anything that work queued goes
		// out in the same tick.
		sync.flush();
		// The scratch copy has no saver, so it never writes.
		if (saver != null) {
			// The three files, handed to the saver.
			store.tick(saver);
			claims.tick(saver);
			serverLand.tick(saver);
		}
	}

	/** A player came into the world: bring their team up to date. */
	void joined(net.minecraft.class_3222 player) {
		UUID id = player.method_5667();
		String name = player.method_7334().getName();
		store.remember(id, name);
		TeamData t = store.ofPlayer(id);
		if (t != null) {
			TeamData.Member m = t.member(id);
			// A changed account name is carried to the member, the scoreboard entry and, for a
			// personal team, the team name.
			if (m != null && !name.equals(m.name)) {
				// Somebody changed their name. That has to reach the team, the personal team's
				// name, and the scoreboard.
				mirror.rename(t, m.name, name);
				m.name = name;
				if (t.solo) {
					store.rename(t, name);
				}
				changed(t);
			}
			expiry.seen(t);
			mirror.update(t);
			forceLoads.refresh(t, null);
			sync.directory(false);
		}
		// Every player gets the full picture, team or not.
		sync.everything(player);
		if (!TeamsNet.has(player)) {
			// Clients without the mod get their open invitations as chat lines.
			for (InviteView v : invitesOf(id)) {
				player.method_43496(inviteLine(v.teamName, v.color, v.byName));
			}
		}
	}

	/** A player left: nothing of theirs should keep running after them. */
	void left(net.minecraft.class_3222 player) {
		UUID id = player.method_5667();
		// A home warmup for somebody who is gone is called off.
		homes.cancel(id);
		sync.forget(id);
		protection.forget(id);
		// The rate-limit entries go with the player, so the maps do not grow with everybody who
		// has ever played.
		lastPing.removeLong(id);
		lastChat.removeLong(id);
		TeamData t = store.ofPlayer(id);
		if (t == null) {
			return;
		}
		TeamData.Member m = t.member(id);
		if (m != null) {
			m.lastSeen = now();
			changed(t);
		}
		expiry.seen(t);
		// The team's force loads are decided again without the one who left.
		forceLoads.refresh(t, id);
		sync.directory(false);
	}

	/** Everything settles before the server goes quiet: last seen times are recorded, and one last write is made. */
	void stop() {
		// One time is used for every player online, and their team's last-seen time moves along
		// with them, before the final save.
		long now = now();
		for (net.minecraft.class_3222 p : server.method_3760().method_14571()) {
			TeamData t = store.ofPlayer(p.method_5667());
			TeamData.Member m = t == null ? null : t.member(p.method_5667());
			if (m != null) {
				m.lastSeen = now;
				t.lastSeen = now;
				store.touch(t);
			}
		}
		forceLoads.stopping();
		if (saver != null) {
			stashes.saveAll();
			store.save(saver);
			claims.save(saver);
			serverLand.save(saver);
			saver.close();
		}
	}

	/** Read the pinned land rules from the config again. */
	void repin() {
		pins = LandPins.parse(cfg().pinnedLandRules);
	}

	/** The config was reloaded: everything the old values decided is decided again. */
	void reloaded() {
		repin();
		mirror.syncAll();
		forceLoads.refreshAll(null);
		for (net.minecraft.class_3222 p : server.method_3760().method_14571()) {
			sync.player(p.method_5667());
		}
		sync.directory(true);
	}

	/** The server's config as it stands now; read for every decision. */
	public TeamsServerConfig cfg() {
		return config.get();
	}

	/** The land rules this server has pinned. */
	public LandPins pins() {
		return pins;
	}

	long now() {
		return clock.getAsLong();
	}

	/** A clock the tests control. Everything else reads the real one. */
	private LongSupplier clock = System::currentTimeMillis;

	void clock(LongSupplier clock) {
		this.clock = clock;
	}

	/** Written to by the tests that need to know what was done, and in what order. */
	void trace(@Nullable List<String> trace) {
		this.trace = trace;
	}

	private void record(String what) {
		if (trace != null) {
			trace.add(what);
		}
	}

	public TeamStore store() {
		return store;
	}

	public ClaimMap claims() {
		return claims;
	}

	/**
	 * The team a player is in. A player who only holds land of their own has a {@link TeamData#solo
	 * personal} team in the store; for them this is null.
	 */
	@Nullable
	public TeamData teamOf(@Nullable UUID player) {
		TeamData t = store.ofPlayer(player);
		return t != null && !t.solo ? t : null;
	}

	/**
	 * The team a player belongs to, personal or not. Everything that asks about land asks about
	 * this; everything that asks about a team asks about {@link #teamOf}.
	 */
	@Nullable
	public TeamData holderOf(@Nullable UUID player) {
		return store.ofPlayer(player);
	}

	/** The player's personal team, if that is what they have. */
	@Nullable
	public TeamData personalOf(@Nullable UUID player) {
		TeamData t = store.ofPlayer(player);
		return t != null && t.solo ? t : null;
	}

	/** A team by id, if it is a team and not a player's own land. */
	@Nullable
	public TeamData team(@Nullable UUID id) {
		TeamData t = store.get(id);
		return t != null && !t.solo ? t : null;
	}

	/** The real teams, without the personal ones. */
	public List<TeamData> teams() {
		List<TeamData> out = new ArrayList<>(store.size());
		for (TeamData t : store.all()) {
			if (!t.solo) {
				out.add(t);
			}
		}
		return out;
	}

	/** The player, if they are online. */
	@Nullable
	public net.minecraft.class_3222 online(UUID player) {
		return server.method_3760().method_14602(player);
	}

	/** How many members of a team are in the world right now, leaving one out. */
	int onlineCount(TeamData t, @Nullable UUID excluding) {
		// The scratch copy has no players, so it always counts zero.
		if (!live) {
			return 0;
		}
		int n = 0;
		for (TeamData.Member m : t.members) {
			if (!m.id.equals(excluding) && online(m.id) != null) {
				n++;
			}
		}
		return n;
	}

	/** Whether any of the team's members is in the world right now. */
	boolean anyOnline(TeamData t) {
		for (TeamData.Member m : t.members) {
			if (online(m.id) != null) {
				return true;
			}
		}
		return false;
	}

	/** How many chunks a team may hold. */
	public int claimLimit(@Nullable TeamData t) {
		TeamsServerConfig c = cfg();
		int members = t == null ? 1 : t.members.size();
		int level = t == null ? 1 : t.level;
		// Computed in long so the sums cannot overflow int before the clamp. Example: base 16, 4
		// per member, 8 per level, 3 members, level 2: 16 + 12 + 8 = 36, then held between 0 and
		// maxClaims. With no team it counts as one member at level 1.
		long limit = c.baseClaims + (long) c.claimsPerMember * members + (long) c.claimsPerLevel * (level - 1);
		return (int) Math.max(0, Math.min(c.maxClaims, limit));
	}

	/** How many chunks a team may keep force-loaded. */
	public int forceLimit(@Nullable TeamData t) {
		TeamsServerConfig c = cfg();
		// The same clamp as the claim limit, with no per-member part. Example: base 2, 1 per
		// level, level 4: 2 + 3 = 5, at most maxForceLoads.
		long limit = c.baseForceLoads + (long) c.forceLoadsPerLevel * ((t == null ? 1 : t.level) - 1);
		return (int) Math.max(0, Math.min(c.maxForceLoads, limit));
	}

	/** Marks the team as changed and sends it out. */
	void changed(TeamData t) {
		store.touch(t);
		sync.team(t);
	}

	/** A failed result with a message code and its arguments. */
	private static OpResult fail(String code, Object... args) {
		return OpResult.fail(code, args);
	}

	public OpResult create(Actor a, @Nullable String rawName, @Nullable String rawTag, @Nullable Integer color) {
		if (a.isConsole()) {
			return fail("player_only");
		}
		if (!cfg().playersCreateTeams && !a.admin()) {
			return fail("disabled");
		}
		TeamData held = store.ofPlayer(a.id());
		// A personal team is not being in a team: it becomes the new one.
		if (held != null && !held.solo) {
			return fail("already_in_team");
		}
		String name = Names.team(rawName);
		if (name == null) {
			return fail("name_invalid");
		}
		if (store.named(name) != null) {
			return fail("name_taken");
		}
		String tag = Names.tag(rawTag);
		if (tag == null) {
			return fail("tag_invalid");
		}
		if (store.tagged(tag) != null) {
			return fail("tag_taken");
		}
		if (held != null) {
			return found(held, a, name, tag, color);
		}
		TeamData t = new TeamData();
		// Ids are drawn until unused; a personal team also avoids the server land's id, because
		// holder() treats that id as the server's land.
		do {
			t.id = UUID.randomUUID();
		} while (store.get(t.id) != null);
		t.name = name;
		t.tag = tag;
		t.color = color != null ? color & 0xFFFFFF : Names.colorFor(name);
		t.banner = new BannerData(Names.nearestDye(t.color).method_7792());
		t.createdAt = now();
		t.lastSeen = t.createdAt;
		TeamData.Member owner = new TeamData.Member();
		owner.id = a.id();
		owner.name = a.name();
		owner.rank = Rank.OWNER;
		owner.joinedAt = t.createdAt;
		owner.lastSeen = t.createdAt;
		t.members.add(owner);
		store.add(t);
		store.remember(a.id(), a.name());
		forgetAsks(a.id());
		append(t, "created", a.id(), a.name(), "");
		changed(t);
		sync.player(a.id());
		sync.directory(true);
		mirror.update(t);
		record("event created " + t.name);
		record("event joined " + a.name());
		if (live) {
			TeamsApi.TEAM_CREATED.invoke(l -> l.accept(t));
			TeamsApi.MEMBER_JOINED.invoke(l -> l.changed(t, a.id()));
		}
		return OpResult.ok(t.name);
	}

	/**
	 * Turns the land a player was holding alone into a real team. Its claims stay; its colour
	 * stays unless a new one is given, and the banner follows the colour.
	 */
	private OpResult found(TeamData t, Actor a, String name, String tag, @Nullable Integer color) {
		store.becomeTeam(t, name, tag);
		if (color != null) {
			t.color = color & 0xFFFFFF;
		}
		t.banner = new BannerData(Names.nearestDye(t.color).method_7792());
		t.createdAt = now();
		t.lastSeen = t.createdAt;
		TeamData.Member owner = t.member(a.id());
		if (owner != null) {
			owner.name = a.name();
			owner.rank = Rank.OWNER;
		}
		store.remember(a.id(), a.name());
		forgetAsks(a.id());
		append(t, "created", a.id(), a.name(), "");
		changed(t);
		sync.player(a.id());
		sync.directory(true);
		mirror.update(t);
		record("event created " + t.name);
		record("event joined " + a.name());
		if (live) {
			TeamsApi.TEAM_CREATED.invoke(l -> l.accept(t));
			TeamsApi.MEMBER_JOINED.invoke(l -> l.changed(t, a.id()));
		}
		return OpResult.ok(t.name);
	}

	public OpResult disband(Actor a) {
		TeamData t = store.ofPlayer(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		// A personal team is simply given up.
		if (t.solo) {
			return giveUp(t, a);
		}
		if (!t.may(a.id(), Permission.OWN)) {
			return fail("no_permission");
		}
		dissolve(t, a);
		return OpResult.ok(t.name);
	}

	/** The personal team of a player with no team, named and coloured for them. */
	private TeamData personal(Actor a) {
		TeamData t = new TeamData();
		do {
			t.id = UUID.randomUUID();
		} while (store.get(t.id) != null || TeamSummary.SERVER_LAND.equals(t.id));
		t.solo = true;
		t.name = a.name();
		t.color = Names.colorFor(a.name());
		t.banner = new BannerData(Names.nearestDye(t.color).method_7792());
		t.createdAt = now();
		t.lastSeen = t.createdAt;
		TeamData.Member owner = new TeamData.Member();
		owner.id = a.id();
		owner.name = a.name();
		owner.rank = Rank.OWNER;
		owner.joinedAt = t.createdAt;
		owner.lastSeen = t.createdAt;
		t.members.add(owner);
		store.add(t);
		store.remember(a.id(), a.name());
		return t;
	}

	/** Give up the land you are holding on your own: what disband and leave become for a personal team. */
	private OpResult giveUp(TeamData t, Actor a) {
		int chunks = claims.count(t.id);
		drop(t);
		notice(a.id(), "land_given_up", t, chunks);
		return OpResult.ok(t.name, chunks);
	}

	/** Remove a team with all its land and members. Nobody is told. */
	void drop(TeamData t) {
		for (ClaimMap.Entry e : claims.of(t)) {
			free(e.dim().id, e.chunk(), e.claim());
		}
		for (TeamData.Member m : new ArrayList<>(t.members)) {
			store.removeMember(t, m.id);
			homes.cancel(m.id);
			sync.player(m.id);
		}
		store.remove(t);
		sync.directory(true);
		record("dropped " + t.name);
	}

	/** Remove a personal team once it holds no land. */
	private void dropIfBare(TeamData t) {
		// Checks that it is still the same object in the store, so a team that was already dropped
		// or replaced is not dropped twice.
		if (t.solo && store.get(t.id) == t && claims.count(t.id) == 0) {
			drop(t);
		}
	}

	/**
	 * Move a personal team's land into the team its player has just joined, as far as the team's
	 * claim limit allows; what does not fit is freed. Forced chunks stay forced while the team's
	 * force-load limit allows.
	 */
	private void bringIn(List<ClaimMap.Entry> land, TeamData t, UUID player, String name) {
		if (land.isEmpty()) {
			return;
		}
		// Forced chunks first, so they are the ones kept.
		land.sort((x, y) -> Boolean.compare(y.claim().forced, x.claim().forced));
		int limit = claimLimit(t);
		int loads = forceLimit(t);
		int moved = 0;
		int freed = 0;
		for (ClaimMap.Entry e : land) {
			boolean forced = e.claim().forced;
			// Every chunk is freed from the personal team first, whether it then fits or not; a
			// chunk that does not fit under the limit stays free.
			free(e.dim().id, e.chunk(), e.claim());
			ClaimMap.Claim c = claims.count(t.id) < limit ? claims.put(e.dim().id, e.chunk(), t) : null;
			if (c == null) {
				freed++;
				continue;
			}
			moved++;
			// A chunk keeps its forced state only while the team is still under its force-load
			// limit; past that it moves as an ordinary claim.
			if (forced && claims.forced(t.id) < loads) {
				claims.setForced(e.dim(), e.chunk(), c, true);
				forceLoads.apply(e.dim(), e.chunk(), c, null);
			}
		}
		if (moved > 0) {
			append(t, "claimed", player, name, String.valueOf(moved));
			changed(t);
		}
		sync.directory(true);
		// The notice key depends on the outcome: everything moved, nothing moved, or the land was
		// cut down to fit.
		notice(player, freed == 0 ? "land_moved" : moved == 0 ? "land_freed" : "land_cut", t, t.name, moved, freed);
	}

	/** Remove the team and everything it held. Facts only; every check has already passed. */
	void dissolve(TeamData t, Actor by) {
		for (TeamData.Member m : t.members) {
			notice(m.id, "disbanded", t, t.name, by.name());
		}
		for (ClaimMap.Entry e : claims.of(t)) {
		forceLoads.release(e.dim(), e.chunk(), e.claim());
		claims.remove(e.dim().id, e.chunk());
		}
		stashes.dissolve(t, by.player());
		for (TeamData other : store.all()) {
			// Every other team drops the dissolved team from its allies, so no ally list keeps an
			// id that is no longer in the store.
			if (other != t && other.allies.remove(t.id)) {
				changed(other);
			}
		}

		// Copies are taken before the team is removed, so the invited and the requesting players
		// can still be told their view changed afterwards.
		List<TeamData.Invite> invites = new ArrayList<>(t.invites);
		List<TeamData.Request> requests = new ArrayList<>(t.requests);
		for (TeamData.Member m : new ArrayList<>(t.members)) {
			store.removeMember(t, m.id);
			homes.cancel(m.id);
			sync.player(m.id);
			record("event left " + m.name);
			if (live) {
				TeamsApi.MEMBER_LEFT.invoke(l -> l.changed(t, m.id));
			}
		}
		record("event disbanded " + t.name);
		if (live) {
			TeamsApi.TEAM_DISBANDED.invoke(l -> l.accept(t));
		}
		// The listeners run while the team is still in the store; only then is it removed.
		store.remove(t);
		for (TeamData.Invite i : invites) {
			sync.invites(i.player);
		}
		for (TeamData.Request r : requests) {
			sync.invites(r.player);
		}
		mirror.remove(t);
		sync.directory(true);
	}

	public OpResult leave(Actor a) {
		TeamData t = store.ofPlayer(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		// Leaving your own land is giving it up.
		if (t.solo) {
			return giveUp(t, a);
		}
		TeamData.Member m = t.member(a.id());
		if (m == null) {
			return fail("not_in_team");
		}
		if (m.rank == Rank.OWNER) {
			return fail("owner_must_transfer");
		}
		exit(t, m);
		append(t, "left", m.id, m.name, "");
		for (TeamData.Member other : t.members) {
			notice(other.id, "left", t, m.name, t.name);
		}
		return OpResult.ok(t.name);
	}

	/**
	 * Bring a player into a team. Their personal land comes too, as far as the team's limit
	 * allows.
	 */
	private void enter(TeamData t, UUID player, String name) {
		// The personal team is taken out of the store before the player joins, so store.ofPlayer
		// never finds the player in two teams at once; its land list was read before the removal.
		TeamData own = personalOf(player);
		List<ClaimMap.Entry> land = own == null ? new ArrayList<>() : claims.of(own);
		if (own != null) {
			store.removeMember(own, player);
			store.remove(own);
		}
		for (TeamData.Member other : t.members) {
			notice(other.id, "joined", t, name, t.name);
		}
		TeamData.Member m = new TeamData.Member();
		m.id = player;
		m.name = name;
		m.rank = Rank.MEMBER;
		m.joinedAt = now();
		m.lastSeen = m.joinedAt;
		store.addMember(t, m);
		store.removeInvite(t, player);
		store.removeRequest(t, player);
		store.remember(player, name);
		forgetAsks(player);
		t.lastSeen = m.joinedAt;
		append(t, "joined", player, name, "");
		changed(t);
		sync.limits(t);
		sync.player(player);
		sync.directory(true);
		mirror.update(t);
		forceLoads.refresh(t, null);
		record("event joined " + name);
		if (live) {
			TeamsApi.MEMBER_JOINED.invoke(l -> l.changed(t, player));
		}
		// Only once the member is in, so the team's claim limit counts them.
		if (own != null) {
			bringIn(land, t, player, name);
		}
	}

	private void exit(TeamData t, TeamData.Member m) {
		store.removeMember(t, m.id);
		homes.cancel(m.id);
		// A stash they have open is closed for them.
		net.minecraft.class_3222 p = live ? online(m.id) : null;
		if (p != null) {
			stashes.closeFor(p, t);
		}
		mirror.update(t);
		changed(t);
		sync.limits(t);
		sync.player(m.id);
		sync.directory(true);
		forceLoads.refresh(t, null);
		record("event left " + m.name);
		if (live) {
			TeamsApi.MEMBER_LEFT.invoke(l -> l.changed(t, m.id));
		}
	}

	// Joining or founding a team drops the player's other invitations and requests.

	private void forgetAsks(UUID player) {
		for (UUID teamId : new ArrayList<>(store.invitersOf(player))) {
			TeamData other = store.get(teamId);
			if (other != null && store.removeInvite(other, player) != null) {
				changed(other);
			}
		}
		for (UUID teamId : new ArrayList<>(store.askedBy(player))) {
			TeamData other = store.get(teamId);
			if (other != null && store.removeRequest(other, player) != null) {
				changed(other);
			}
		}
		sync.invites(player);
	}

	// Renaming, tagging, colour, appearance, settings: the same checks every time. Names and tags
	// are unique across teams.

	public OpResult rename(Actor a, @Nullable String rawName) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.SETTINGS)) {
			return fail("no_permission");
		}
		String name = Names.team(rawName);
		if (name == null) {
			return fail("name_invalid");
		}
		TeamData holder = store.named(name);
		if (holder != null && holder != t) {
			return fail("name_taken");
		}
		if (name.equals(t.name)) {
			return OpResult.ok(name);
		}
		store.rename(t, name);
		append(t, "renamed", a.id(), a.name(), name);
		changed(t);
		sync.directory(true);
		mirror.update(t);
		return OpResult.ok(name);
	}

	public OpResult setTag(Actor a, @Nullable String rawTag) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.SETTINGS)) {
			return fail("no_permission");
		}
		String tag = Names.tag(rawTag);
		if (tag == null) {
			return fail("tag_invalid");
		}
		TeamData holder = store.tagged(tag);
		if (holder != null && holder != t) {
			return fail("tag_taken");
		}
		if (tag.equals(t.tag)) {
			return OpResult.ok(tag);
		}
		store.retag(t, tag);
		changed(t);
		sync.directory(true);
		mirror.update(t);
		return OpResult.ok(tag);
	}

	public OpResult setColor(Actor a, int rgb) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.SETTINGS)) {
			return fail("no_permission");
		}
		t.color = rgb & 0xFFFFFF;
		changed(t);
		sync.directory(true);
		mirror.update(t);
		return OpResult.OK;
	}

	public OpResult setMotto(Actor a, @Nullable String motto) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.SETTINGS)) {
			return fail("no_permission");
		}
		t.motto = Names.line(motto, 96);
		changed(t);
		sync.directory(true);
		return OpResult.OK;
	}

	public OpResult setBanner(Actor a, @Nullable BannerData banner) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.SETTINGS)) {
			return fail("no_permission");
		}
		if (banner == null) {
			return fail("invalid");
		}
		t.banner = cleanBanner(banner);
		changed(t);
		sync.directory(true);
		return OpResult.OK;
	}

	/**
	 * A banner is kept as names. Each layer is kept only if its dye is known and, when the server
	 * has a banner pattern registry, its pattern is in it; an unknown base dye becomes white.
	 */
	private BannerData cleanBanner(BannerData in) {
		in.sanitize();
		BannerData out = new BannerData(dye(in.base, net.minecraft.class_1767.field_7952).method_7792());
		net.minecraft.class_2378<net.minecraft.class_2582> patterns = server.method_30611()
				.method_33310(net.minecraft.class_7924.field_41252)
				.orElse(null);
		for (BannerData.Layer l : in.layers) {
			net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(l.pattern);
			net.minecraft.class_1767 c = dye(l.color, null);
			if (id != null && c != null && (patterns == null || patterns.method_10250(id))) {
				out.layer(id.toString(), c.method_7792());
			}
		}
		return out;
	}

	@Nullable
	private static net.minecraft.class_1767 dye(String name, @Nullable net.minecraft.class_1767 fallback) {
		return net.minecraft.class_1767.method_7793(name == null ? "" : name.toLowerCase(java.util.Locale.ROOT),
				fallback);
	}

	public OpResult setPrivacy(Actor a, @Nullable Privacy privacy) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.SETTINGS)) {
			return fail("no_permission");
		}
		if (privacy == null) {
			return fail("invalid");
		}
		t.privacy = privacy;
		changed(t);
		sync.directory(true);
		return OpResult.OK;
	}

	public OpResult setFriendlyFire(Actor a, boolean on) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.SETTINGS)) {
			return fail("no_permission");
		}
		t.friendlyFire = on;
		changed(t);
		mirror.update(t);
		return OpResult.OK;
	}

	/**
	 * A land rule is what the team picks, unless the server has pinned it for everybody. Personal
	 * teams may set them too.
	 */
	public OpResult setLandRule(Actor a, @Nullable String rawRule, @Nullable String value) {
		TeamData t = store.ofPlayer(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.SETTINGS)) {
			return fail("no_permission");
		}
		String rule = LandPins.canonical(rawRule);
		if (rule == null || value == null) {
			return fail("invalid");
		}
		if (pins.pins(rule)) {
			return fail("pinned");
		}
		if (!LandPins.set(t.land, rule, value)) {
			return fail("invalid");
		}
		changed(t);
		return OpResult.ok(rule, LandPins.get(t.land, rule));
	}

	// Invitations: every one has a bounded lifetime, so stale ones cannot build up. Every door
	// that leads in checks first whether the team is full.

	public OpResult invite(Actor a, @Nullable UUID id, @Nullable String name) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.INVITE)) {
			return fail("no_permission");
		}
		UUID target = id;
		String targetName = null;
		if (target != null) {
			net.minecraft.class_3222 p = live ? online(target) : null;
			targetName = p != null ? p.method_7334().getName() : store.nameOf(target);
		} else if (name != null && !name.isBlank()) {
			net.minecraft.class_3222 p = live ? server.method_3760().method_14566(name.trim()) : null;
			target = p != null ? p.method_5667() : store.idOf(name.trim());
			targetName = p != null ? p.method_7334().getName() : target == null ? null : store.nameOf(target);
		}
		if (target == null || targetName == null) {
			return fail("no_such_player", name != null ? name : String.valueOf(id));
		}
		if (t.isMember(target)) {
			return fail("already_member");
		}
		// Inviting someone who has already asked in is accepting their request.
		UUID who = target;
		for (TeamData.Request r : t.requests) {
			if (r.player.equals(who)) {
				return acceptRequest(a, who);
			}
		}
		TeamData.Invite open = invite(t, target);
		if (open != null) {
			return fail("already_invited");
		}
		// The team-full check comes after the duplicate check, so a team that is already full
		// still answers "already_invited" to a repeated invitation.
		if (t.members.size() >= cfg().maxMembers) {
			return fail("team_full");
		}
		TeamData.Invite i = new TeamData.Invite();
		i.player = target;
		i.playerName = targetName;
		i.by = a.id();
		i.byName = a.name();
		// At least one minute even if the config says zero or less, so an invitation never lapses
		// the moment it is made.
		i.expiresAt = now() + Math.max(1, cfg().inviteMinutes) * 60_000L;
		store.addInvite(t, i);
		changed(t);
		sync.invites(target);
		notice(target, "invited", t, t.name, a.name());
		return OpResult.ok(targetName);
	}

	/** The open invitation from a team to a player, if it is still standing. */
	@Nullable
	private TeamData.Invite invite(TeamData t, UUID player) {
		for (TeamData.Invite i : t.invites) {
			if (!i.player.equals(player)) {
				continue;
			}
			// Expiry is strict: an invitation whose time equals now already counts as lapsed, the
			// same test the sweep uses.
			if (i.expiresAt > now()) {
				return i;
			}
			// Lapsed: it is removed here too, rather than only on the next sweep.
			store.removeInvite(t, player);
			changed(t);
			sync.invites(player);
			return null;
		}
		return null;
	}

	public OpResult cancelInvite(Actor a, @Nullable UUID player) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.INVITE)) {
			return fail("no_permission");
		}
		if (player != null && store.removeInvite(t, player) != null) {
			changed(t);
			sync.invites(player);
			return OpResult.OK;
		}
		return fail("not_invited");
	}

	/**
	 * The invitation is checked before membership, so a lapsed invitation is cleaned up even when
	 * the player is already in a team.
	 */
	public OpResult acceptInvite(Actor a, @Nullable UUID teamId) {
		TeamData t = team(teamId);
		if (t == null) {
			return fail("no_such_team");
		}
		if (invite(t, a.id()) == null) {
			return fail("not_invited");
		}
		if (teamOf(a.id()) != null) {
			return fail("already_in_team");
		}
		if (t.members.size() >= cfg().maxMembers) {
			return fail("team_full");
		}
		enter(t, a.id(), a.name());
		return OpResult.ok("joined", t.name);
	}

	public OpResult declineInvite(Actor a, @Nullable UUID teamId) {
		TeamData t = store.get(teamId);
		if (t == null) {
			return fail("no_such_team");
		}
		TeamData.Invite i = store.removeInvite(t, a.id());
		if (i == null) {
			return fail("not_invited");
		}
		changed(t);
		sync.invites(a.id());
		notice(i.by, "declined", t, a.name(), t.name);
		return OpResult.ok(t.name);
	}

	/**
	 * Join a team that is open or has invited you, ask to join one that takes requests, and do
	 * neither when it is invite only.
	 */
	public OpResult join(Actor a, @Nullable UUID teamId) {
		if (a.isConsole()) {
			return fail("player_only");
		}
		TeamData t = team(teamId);
		if (t == null) {
			return fail("no_such_team");
		}
		if (teamOf(a.id()) != null) {
			return fail("already_in_team");
		}
		// A standing invitation opens any door.
		boolean invited = invite(t, a.id()) != null;
		// A standing invitation skips the privacy rules; a team that is not open and not
		// invite-only takes a request instead.
		if (!invited && t.privacy != Privacy.OPEN) {
			if (t.privacy == Privacy.INVITE) {
				return fail("not_invited");
			}
			for (TeamData.Request r : t.requests) {
				if (r.player.equals(a.id())) {
					return fail("already_requested");
				}
			}
			// A team holding MAX_REQUESTS_PER_TEAM requests answers "team_full" even when it still
			// has room for members.
			if (t.requests.size() >= MAX_REQUESTS_PER_TEAM) {
				return fail("team_full");
			}
			// The per-player cap counts requests open at every team, so one player cannot queue at
			// more than MAX_REQUESTS_PER_PLAYER teams at once.
			if (store.askedBy(a.id()).size() >= MAX_REQUESTS_PER_PLAYER) {
				return fail("too_fast");
			}
			TeamData.Request r = new TeamData.Request();
			r.player = a.id();
			r.playerName = a.name();
			r.at = now();
			store.addRequest(t, r);
			store.remember(a.id(), a.name());
			changed(t);
			sync.invites(a.id());
			for (TeamData.Member m : t.members) {
				if (Permission.INVITE.allows(m.rank)) {
					notice(m.id, "request", t, a.name(), t.name);
				}
			}
			return OpResult.ok("requested", t.name);
		}
		if (t.members.size() >= cfg().maxMembers) {
			return fail("team_full");
		}
		enter(t, a.id(), a.name());
		return OpResult.ok("joined", t.name);
	}

	public OpResult cancelRequest(Actor a, @Nullable UUID teamId) {
		TeamData t = store.get(teamId);
		if (t == null) {
			return fail("no_such_team");
		}
		if (store.removeRequest(t, a.id()) == null) {
			return fail("no_request");
		}
		changed(t);
		sync.invites(a.id());
		return OpResult.ok(t.name);
	}

	/** Accept someone who asked in. The checks are made again: things may have changed while they waited. */
	public OpResult acceptRequest(Actor a, @Nullable UUID player) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.INVITE)) {
			return fail("no_permission");
		}
		TeamData.Request found = null;
		for (TeamData.Request r : t.requests) {
			if (r.player.equals(player)) {
				found = r;
			}
		}
		if (found == null) {
			return fail("no_request");
		}
		// A requester who has joined a real team elsewhere in the meantime has the stale request
		// removed here before the call fails.
		if (teamOf(found.player) != null) {
			store.removeRequest(t, found.player);
			changed(t);
			sync.invites(found.player);
			return fail("player_in_team");
		}
		if (t.members.size() >= cfg().maxMembers) {
			return fail("team_full");
		}
		net.minecraft.class_3222 p = live ? online(found.player) : null;
		String name = p != null ? p.method_7334().getName() : found.playerName;
		// The acceptance notice goes out before enter(), which drops the request and the player's
		// other asks.
		notice(found.player, "accepted", t, t.name, a.name());
		enter(t, found.player, name);
		return OpResult.ok(name);
	}

	public OpResult denyRequest(Actor a, @Nullable UUID player) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.INVITE)) {
			return fail("no_permission");
		}
		if (player != null && store.removeRequest(t, player) != null) {
			changed(t);
			sync.invites(player);
			notice(player, "denied", t, t.name, a.name());
			return OpResult.OK;
		}
		return fail("no_request");
	}

	/** Drop the invitations that have waited too long. */
	private void expireInvites() {
		long now = now();
		// Invitations are gathered per player and then per inviting team; the list of inviting
		// teams is copied because removeInvite changes the set being walked.
		for (UUID player : store.invited()) {
			for (UUID teamId : new ArrayList<>(store.invitersOf(player))) {
				TeamData t = store.get(teamId);
				if (t == null) {
					continue;
				}
				boolean ranOut = false;
				for (TeamData.Invite i : t.invites) {
					if (i.player.equals(player) && i.expiresAt <= now) {
						ranOut = true;
					}
				}
				if (!ranOut) {
					continue;
				}
				store.removeInvite(t, player);
				changed(t);
				sync.invites(player);
			}
		}
	}

	/** Runs the invitation sweep at once; in play it runs every 200 ticks. */
	void sweep() {
		expireInvites();
	}

	List<InviteView> invitesOf(UUID player) {
		Set<UUID> from = store.invitersOf(player);
		if (from.isEmpty()) {
			return List.of();
		}
		long now = now();
		List<InviteView> out = new ArrayList<>(from.size());
		for (UUID teamId : from) {
			TeamData t = store.get(teamId);
			if (t == null) {
				continue;
			}
			for (TeamData.Invite i : t.invites) {
				if (i.player.equals(player) && i.expiresAt > now) {
					InviteView v = new InviteView();
					v.team = t.id;
					v.teamName = t.name;
					v.tag = t.tag;
					v.color = t.color;
					v.banner = t.banner;
					v.members = t.members.size();
					v.byName = i.byName;
					v.expiresAt = i.expiresAt;
					out.add(v);
				}
			}
		}
		return out;
	}

	public OpResult kick(Actor a, @Nullable UUID target) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.KICK)) {
			return fail("no_permission");
		}
		TeamData.Member m = t.member(target);
		if (m == null) {
			return fail("not_a_member");
		}
		if (m.id.equals(a.id())) {
			return fail("not_yourself");
		}
		Rank mine = t.rankOf(a.id());
		if (mine == null || !mine.above(m.rank)) {
			return fail("rank_too_low");
		}
		remove(t, m, a);
		return OpResult.ok(m.name);
	}

	/** Take a member out of the team, and tell them and the rest. */
	void remove(TeamData t, TeamData.Member m, Actor by) {
		exit(t, m);
		append(t, "kicked", by.id(), by.name(), m.name);
		notice(m.id, "kicked", t, t.name, by.name());
		for (TeamData.Member other : t.members) {
			if (!other.id.equals(by.id())) {
				notice(other.id, "left", t, m.name, t.name);
			}
		}
	}

	public OpResult promote(Actor a, @Nullable UUID target) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.RANKS)) {
			return fail("no_permission");
		}
		TeamData.Member m = t.member(target);
		if (m == null) {
			return fail("not_a_member");
		}
		if (m.id.equals(a.id())) {
			return fail("not_yourself");
		}
		Rank mine = t.rankOf(a.id());
		// Nobody may promote somebody to their own rank or above.
		Rank next = m.rank.promoted();
		if (next == null) {
			return fail("cannot_promote");
		}
		if (mine == null || !mine.above(next)) {
			return fail("rank_too_low");
		}
		m.rank = next;
		append(t, "promoted", a.id(), a.name(), m.name);
		changed(t);
		notice(m.id, "promoted", t, next.key(), a.name());
		return OpResult.ok(m.name, next.key());
	}

	public OpResult demote(Actor a, @Nullable UUID target) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.RANKS)) {
			return fail("no_permission");
		}
		TeamData.Member m = t.member(target);
		if (m == null) {
			return fail("not_a_member");
		}
		if (m.id.equals(a.id())) {
			return fail("not_yourself");
		}
		Rank mine = t.rankOf(a.id());
		// A demotion needs the actor to outrank the member's present rank, so equals cannot demote
		// each other.
		if (mine == null || !mine.above(m.rank)) {
			return fail("rank_too_low");
		}
		Rank next = m.rank.demoted();
		if (next == null) {
			return fail("cannot_demote");
		}
		m.rank = next;
		append(t, "demoted", a.id(), a.name(), m.name);
		changed(t);
		notice(m.id, "demoted", t, next.key(), a.name());
		return OpResult.ok(m.name, next.key());
	}

	public OpResult transfer(Actor a, @Nullable UUID target) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.OWN)) {
			return fail("no_permission");
		}
		TeamData.Member m = t.member(target);
		if (m == null) {
			return fail("not_a_member");
		}
		if (m.id.equals(a.id())) {
			return fail("not_yourself");
		}
		handOver(t, m, a);
		return OpResult.ok(m.name);
	}

	/** Hand the team over; every check has already passed. The old owner becomes an admin. */
	void handOver(TeamData t, TeamData.Member to, Actor by) {
		// Every owner found becomes an admin, so exactly one owner is left afterwards even if the
		// data held more than one.
		for (TeamData.Member m : t.members) {
			if (m.rank == Rank.OWNER) {
				m.rank = Rank.ADMIN;
			}
		}
		to.rank = Rank.OWNER;
		append(t, "transferred", by.id(), by.name(), to.name);
		changed(t);
		// The directory shows the owner, so it is sent again at once.
		sync.directory(true);
		for (TeamData.Member m : t.members) {
			if (!m.id.equals(by.id())) {
				notice(m.id, "transferred", t, to.name, by.name());
			}
		}
	}

	public OpResult ally(Actor a, @Nullable UUID teamId) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.ALLIES)) {
			return fail("no_permission");
		}
		TeamData other = team(teamId);
		if (other == null) {
			return fail("no_such_team");
		}
		if (other == t) {
			return fail("not_yourself");
		}
		if (t.isAlly(other.id)) {
			return fail("already_ally");
		}
		if (t.allies.size() >= cfg().maxAllies) {
			return fail("ally_limit");
		}
		t.allies.add(other.id);
		append(t, "ally", a.id(), a.name(), other.name);
		changed(t);
		sync.directory(true);
		// The other team hears whether the alliance is now mutual.
		boolean mutual = other.isAlly(t.id);
		for (TeamData.Member m : other.members) {
			notice(m.id, mutual ? "ally_mutual" : "ally", t, t.name, other.name);
		}
		return OpResult.ok(other.name);
	}

	public OpResult unally(Actor a, @Nullable UUID teamId) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.ALLIES)) {
			return fail("no_permission");
		}
		TeamData other = store.get(teamId);
		// The name is kept for the log, so that it says who used to be an ally and not a bare UUID.
		if (teamId == null || !t.allies.remove(teamId)) {
			return fail("not_ally");
		}
		String otherName = other == null ? "" : other.name;
		append(t, "unally", a.id(), a.name(), otherName);
		changed(t);
		sync.directory(true);
		if (other != null) {
			for (TeamData.Member m : other.members) {
				notice(m.id, "unally", t, t.name, other.name);
			}
		}
		return OpResult.ok(otherName);
	}

	// The team home: one per team. Setting and clearing it needs the HOME permission; going there
	// needs only the team and the config's homeTeleport.

	public OpResult setHome(Actor a) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.HOME)) {
			return fail("no_permission");
		}
		net.minecraft.class_3222 p = a.player();
		if (p == null) {
			return fail("player_only");
		}
		TeamData.Place home = new TeamData.Place();
		home.dimension = p.method_37908().method_27983().method_29177().toString();
		home.x = p.method_23317();
		home.y = p.method_23318();
		home.z = p.method_23321();
		home.yaw = p.method_36454();
		home.pitch = p.method_36455();
		t.home = home;
		append(t, "home", a.id(), a.name(), "");
		changed(t);
		return OpResult.OK;
	}

	public OpResult clearHome(Actor a) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!t.may(a.id(), Permission.HOME)) {
			return fail("no_permission");
		}
		if (t.home == null) {
			return fail("no_home");
		}
		t.home = null;
		changed(t);
		return OpResult.OK;
	}

	/** Start the trip to the team home. */
	public OpResult goHome(Actor a) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!cfg().homeTeleport) {
			return fail("disabled");
		}
		if (t.home == null) {
			return fail("no_home");
		}
		net.minecraft.class_3222 p = a.player();
		if (p == null) {
			return fail("player_only");
		}
		return homes.start(p, t);
	}

	public OpResult addWaypoint(Actor a, @Nullable String rawName, int x, int y, int z, @Nullable String dimension,
			@Nullable Integer color, @Nullable String icon) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (t.waypoints.size() >= cfg().maxWaypoints) {
			return fail("waypoint_limit");
		}
		String name = Names.line(rawName, WAYPOINT_NAME_MAX);
		String dim = dimensionId(dimension != null ? dimension : a.dimension());
		if (name.isEmpty() || dim == null) {
			return fail("invalid");
		}
		TeamData.Waypoint w = new TeamData.Waypoint();
		do {
			// Eight characters of a random UUID are drawn until the id is unused within this team;
			// ids are unique per team, not across teams.
			w.id = UUID.randomUUID().toString().substring(0, 8);
		} while (t.waypoint(w.id) != null);
		w.name = name;
		w.dimension = dim;
		w.x = x;
		w.y = y;
		w.z = z;
		if (color != null) {
			w.color = color & 0xFFFFFF;
		}
		w.icon = iconName(icon, w.icon);
		w.by = a.id();
		w.at = now();
		t.waypoints.add(w);
		append(t, "waypoint", a.id(), a.name(), name);
		changed(t);
		return OpResult.ok(name, w.id);
	}

	/**
	 * The one who set a waypoint may edit it; anybody else needs the WAYPOINTS permission.
	 *
	 * <p>Only the fields present in {@code changes} are changed; who set it, and when, never are.
	 */
	public OpResult editWaypoint(Actor a, @Nullable String id, net.minecraft.class_2487 changes) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		TeamData.Waypoint w = t.waypoint(id);
		if (w == null) {
			return fail("no_such_waypoint");
		}
		if (!w.by.equals(a.id()) && !t.may(a.id(), Permission.WAYPOINTS)) {
			return fail("no_permission");
		}
		// 8 is a string tag, 99 any number.
		if (changes.method_10573("name", 8)) {
			String name = Names.line(changes.method_10558("name"), WAYPOINT_NAME_MAX);
			if (name.isEmpty()) {
				return fail("invalid");
			}
			w.name = name;
		}
		if (changes.method_10573("dimension", 8)) {
			String dim = dimensionId(changes.method_10558("dimension"));
			if (dim == null) {
				return fail("invalid");
			}
			w.dimension = dim;
		}
		if (changes.method_10573("x", 99)) {
			w.x = changes.method_10550("x");
		}
		if (changes.method_10573("y", 99)) {
			w.y = changes.method_10550("y");
		}
		if (changes.method_10573("z", 99)) {
			w.z = changes.method_10550("z");
		}
		if (changes.method_10573("color", 99)) {
			w.color = changes.method_10550("color") & 0xFFFFFF;
		}
		if (changes.method_10573("icon", 8)) {
			w.icon = iconName(changes.method_10558("icon"), w.icon);
		}
		changed(t);
		return OpResult.ok(w.name);
	}

	public OpResult removeWaypoint(Actor a, @Nullable String id) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		TeamData.Waypoint w = t.waypoint(id);
		if (w == null) {
			return fail("no_such_waypoint");
		}
		if (!w.by.equals(a.id()) && !t.may(a.id(), Permission.WAYPOINTS)) {
			return fail("no_permission");
		}
		t.waypoints.remove(w);
		changed(t);
		return OpResult.ok(w.name);
	}

	/** Look a waypoint up by its id or by its name, the way a player would type it. */
	@Nullable
	TeamData.Waypoint waypointNamed(TeamData t, String nameOrId) {
		TeamData.Waypoint byId = t.waypoint(nameOrId);
		if (byId != null) {
			return byId;
		}
		for (TeamData.Waypoint w : t.waypoints) {
			// An exact id wins over a name; names match ignoring case, and the first match in list
			// order is returned.
			if (w.name.equalsIgnoreCase(nameOrId.trim())) {
				return w;
			}
		}
		return null;
	}

	/** An icon is kept as a plain lower-case name; anything else keeps the fallback. */
	private static String iconName(@Nullable String icon, String fallback) {
		if (icon == null) {
			return fallback;
		}
		String s = icon.trim().toLowerCase(java.util.Locale.ROOT);
		// An icon must be 1 to 32 characters of lower-case letters, digits and underscores after
		// trimming; anything else keeps the fallback.
		return !s.isEmpty() && s.length() <= 32 && s.matches("[a-z0-9_]+") ? s : fallback;
	}

	@Nullable
	private static String dimensionId(@Nullable String raw) {
		if (raw == null) {
			return null;
		}
		net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(raw.trim());
		return id == null ? null : id.toString();
	}

	/**
	 * Claim chunks for the player's team, or their personal land. A player with no team at all
	 * gets a personal team, if the server allows personal land.
	 */
	public OpResult claim(Actor a, @Nullable String dimension, long[] chunks) {
		TeamData t = store.ofPlayer(a.id());
		if (t == null) {
			return claimOwn(a, dimension, chunks);
		}
		if (!mayClaim(t, a.id())) {
			return fail("no_permission");
		}
		return claimFor(t, a, dimension, chunks);
	}

	/**
	 * A player with no team is claiming land for themselves, on their own limit, or is told they
	 * cannot when the server has not switched personal land on.
	 */
	private OpResult claimOwn(Actor a, @Nullable String dimension, long[] chunks) {
		if (a.isConsole() || !cfg().soloLand) {
			return fail("not_in_team");
		}
		TeamData t = personal(a);
		OpResult r = claimFor(t, a, dimension, chunks);
		if (!r.ok()) {
			// A first claim that came to nothing leaves no personal team behind.
			store.removeMember(t, a.id());
			store.remove(t);
			return r;
		}
		sync.player(a.id());
		sync.directory(true);
		record("personal " + a.name());
		return r;
	}

	/** The answer for somebody with no land at all: which one depends on whether personal land is on. */
	private OpResult noLand(Actor a) {
		return fail(cfg().soloLand && !a.isConsole() ? "not_claimed" : "not_in_team");
	}

	/** Whether the player's rank may claim and unclaim for the team. */
	private boolean mayClaim(TeamData t, UUID player) {
		Rank r = t.rankOf(player);
		// The rank needed to claim comes from the pins for this team, so the server may set it for
		// every team.
		return r != null && r.atLeast(pins.claimRank(t));
	}

	/** Claims chunks for a team, personal or not. */
	OpResult claimFor(TeamData t, Actor a, @Nullable String dimension, long[] chunks) {
		TeamsServerConfig c = cfg();
		if (!c.claims) {
			return fail("claims_disabled");
		}
		String dim = dimensionId(dimension != null ? dimension : a.dimension());
		if (dim == null || level(dim) == null) {
			return fail("wrong_dimension");
		}
		if (c.claimDimensions != null && !c.claimDimensions.isEmpty() && !c.claimDimensions.contains(dim)) {
			return fail("wrong_dimension");
		}
		long[] asked = distinct(chunks);
		if (asked.length == 0) {
			return fail("invalid");
		}
		int limit = claimLimit(t);

		// Every chunk that is refused keeps its reason. A chunk that does not yet touch the team's
		// land is tried again as long as other chunks are being taken.
		OpResult[] why = new OpResult[asked.length];
		boolean[] done = new boolean[asked.length];
		int taken = 0;
		boolean progress = true;
		while (progress) {
			progress = false;
			for (int i = 0; i < asked.length; i++) {
				if (done[i]) {
					continue;
				}
				long chunk = asked[i];
				ClaimMap.Claim held = claims.at(dim, chunk);
				if (held != null) {
					why[i] = fail("already_claimed", held.team.name);
					done[i] = true;
					continue;
				}
				if (!a.admin() && !inReach(a, dim, chunk, c.claimReach)) {
					why[i] = fail("too_far");
					done[i] = true;
					continue;
				}
				// The count is read again for every chunk, so the limit applies to what this call
				// has taken so far as well as to what the team held before.
				if (claims.count(t.id) >= limit) {
					why[i] = fail("claim_limit", limit);
					done[i] = true;
					continue;
				}
				// The touching rule is waived for a team with no land yet, so its very first chunk
				// may be anywhere; every later one must border land the team already holds.
				if (c.claimsMustTouch && claims.count(t.id) > 0 && !claims.touches(dim, chunk, t)) {
					// Not settled: the team may yet grow towards it.
					why[i] = fail("must_touch");
					continue;
				}
				if (claims.put(dim, chunk, t) == null) {
					why[i] = fail("wrong_dimension");
					done[i] = true;
					continue;
				}
				why[i] = null;
				done[i] = true;
				taken++;
				progress = true;
			}
		}
		// With nothing taken, the reason of the first refused chunk in the order asked is
		// returned; "invalid" is left only for the case where no chunk kept a reason.
		if (taken == 0) {
			for (OpResult r : why) {
				if (r != null) {
					return r;
				}
			}
			return fail("invalid");
		}
		append(t, "claimed", a.id(), a.name(), String.valueOf(taken));
		changed(t);
		sync.directory(false);
		// The result carries how many chunks were taken and how many of those asked were not,
		// counted after duplicates were dropped.
		return OpResult.ok(taken, asked.length - taken);
	}

	public OpResult unclaim(Actor a, @Nullable String dimension, long[] chunks) {
		TeamData t = store.ofPlayer(a.id());
		if (t == null) {
			return noLand(a);
		}
		if (!mayClaim(t, a.id())) {
			return fail("no_permission");
		}
		String dim = dimensionId(dimension != null ? dimension : a.dimension());
		if (dim == null) {
			return fail("wrong_dimension");
		}
		long[] asked = distinct(chunks);
		if (asked.length == 0) {
			return fail("invalid");
		}
		int freed = 0;
		for (long chunk : asked) {
			ClaimMap.Claim held = claims.at(dim, chunk);
			if (held != null && held.team == t) {
				free(dim, chunk, held);
				freed++;
			}
		}
		if (freed == 0) {
			return fail("not_claimed");
		}
		append(t, "unclaimed", a.id(), a.name(), String.valueOf(freed));
		changed(t);
		sync.directory(false);
		// A personal team with no land left goes; a real team does not.
		dropIfBare(t);
		return OpResult.ok(freed, asked.length - freed);
	}

	public OpResult unclaimAll(Actor a) {
		TeamData t = store.ofPlayer(a.id());
		if (t == null) {
			return noLand(a);
		}
		if (!mayClaim(t, a.id())) {
			return fail("no_permission");
		}
		return adminUnclaimAll(t, a);
	}

	/** Give the chunk back, and let go of its force load. */
	void free(String dimension, long chunk, ClaimMap.Claim held) {
		ClaimMap.Dim d = claims.dim(dimension);
		if (d != null) {
			forceLoads.release(d, chunk, held);
		}
		claims.remove(dimension, chunk);
	}

	public OpResult forceLoad(Actor a, @Nullable String dimension, long[] chunks, boolean on) {
		TeamData t = store.ofPlayer(a.id());
		if (t == null) {
			return noLand(a);
		}
		// Spending the team's limits is for those who may spend the team's land.
		if (!mayClaim(t, a.id())) {
			return fail("no_permission");
		}
		if (!cfg().claims) {
			return fail("claims_disabled");
		}
		String dim = dimensionId(dimension != null ? dimension : a.dimension());
		ClaimMap.Dim d = dim == null ? null : claims.dim(dim);
		if (d == null) {
			// Only land which is actually claimed gets kept loaded.
			return fail("not_claimed");
		}
		long[] asked = distinct(chunks);
		if (asked.length == 0) {
			return fail("invalid");
		}
		int limit = forceLimit(t);
		OpResult why = null;
		int changed = 0;
		for (long chunk : asked) {
			ClaimMap.Claim held = d.chunks.get(chunk);
			if (held == null || held.team != t) {
				if (why == null) {
					why = fail("not_claimed");
				}
				continue;
			}
			if (held.forced == on) {
				continue;
			}
			// Switching off never counts against the limit; switching on stops at it, and the
			// first reason a chunk was refused is kept for the answer.
			if (on && claims.forced(t.id) >= limit) {
				if (why == null) {
					why = fail("force_load_limit", limit);
				}
				continue;
			}
			claims.setForced(d, chunk, held, on);
			forceLoads.apply(d, chunk, held, null);
			changed++;
		}
		// A reason is returned only when nothing changed; chunks that were already in the state
		// asked count as neither changed nor refused.
		if (changed == 0 && why != null) {
			return why;
		}
		return OpResult.ok(changed, asked.length - changed);
	}

	private static boolean inReach(Actor a, String dimension, long chunk, int reach) {
		if (a.dimension() == null || !a.dimension().equals(dimension)) {
			return false;
		}
		int dx = Math.abs(class_1923.method_8325(chunk) - a.chunkX());
		int dz = Math.abs(class_1923.method_8332(chunk) - a.chunkZ());
		// Reach is a square in chunks (the larger of the two distances). Example: reach 2 from
		// chunk 10,10 allows 8..12 on both axes. A negative reach counts as 0, only the player's
		// own chunk.
		return Math.max(dx, dz) <= Math.max(0, reach);
	}

	private static long[] distinct(@Nullable long[] chunks) {
		if (chunks == null || chunks.length == 0) {
			return new long[0];
		}
		// The linked set keeps the order asked and drops duplicates; input past
		// MAX_CHUNKS_PER_ACTION distinct chunks is ignored rather than refused.
		LongLinkedOpenHashSet seen = new LongLinkedOpenHashSet();
		for (long c : chunks) {
			if (seen.size() >= MAX_CHUNKS_PER_ACTION) {
				break;
			}
			seen.add(c);
		}
		return seen.toLongArray();
	}

	@Nullable
	class_3218 level(String dimension) {
		net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(dimension);
		if (id == null) {
			return null;
		}
		return server.method_3847(class_5321.method_29179(class_7924.field_41223, id));
	}

	/** Who holds this chunk, if anybody. */
	@Nullable
	public TeamData ownerOf(class_5321<net.minecraft.class_1937> dimension, int chunkX, int chunkZ) {
		ClaimMap.Claim c = claims.at(dimension, chunkX, chunkZ);
		return c == null ? null : c.team;
	}

	/** A message for the team's ears only. */
	public OpResult chat(Actor a, @Nullable String raw) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		String message = Names.line(raw, CHAT_MAX);
		if (message.isEmpty()) {
			return fail("message_empty");
		}
		if (tooSoon(lastChat, a.id(), CHAT_GAP_MS)) {
			return fail("too_fast");
		}
		net.minecraft.class_2561 line = chatLine(t, a.name(), message);
		if (live) {
			for (TeamData.Member m : t.members) {
				net.minecraft.class_3222 p = online(m.id);
				if (p != null) {
					// Every member online gets the line, with the mod or without.
					p.method_43496(line);
				}
			}
			SlateTeams.LOGGER.info("[Slate Teams] [{}] {}: {}", t.name, a.name(), message);
		}
		record("chat " + line.getString());
		return OpResult.OK;
	}

	/**
	 * A team chat line: the tag (or the name, without one) in the team's colour, marked with
	 * {@link #CHAT_MARK}, then the sender and the message.
	 */
	static net.minecraft.class_2561 chatLine(TeamData t, String sender, String message) {
		// Without a tag the team's name is shown in its place.
		String label = t.tag.isEmpty() ? t.name : t.tag;
		net.minecraft.class_5250 tag = net.minecraft.class_2561.method_43470("[" + label + "] ")
				.method_27696(net.minecraft.class_2583.field_24360.method_36139(t.color & 0xFFFFFF).method_10975(CHAT_MARK)
						.method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,
								Msg.tr("slate_teams.chat.hover", t.name))));
		return net.minecraft.class_2561.method_43473().method_10852(tag)
				.method_10852(net.minecraft.class_2561.method_43470(sender).method_27696(net.minecraft.class_2583.field_24360.method_10975(sender)))
				.method_10852(net.minecraft.class_2561.method_43470(": " + message));
	}

	/** Marks a team chat line. */
	public static final String CHAT_MARK = "slate_teams:chat";

	/** Send a ping to every member of the team who is online. */
	public OpResult ping(Actor a, double x, double y, double z, int kind, int entity) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!cfg().pings) {
			return fail("disabled");
		}
		if (a.dimension() == null) {
			return fail("player_only");
		}
		// NaN and infinite coordinates are refused before anything is sent.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return fail("invalid");
		}
		if (tooSoon(lastPing, a.id(), PING_GAP_MS)) {
			return fail("too_fast");
		}
		// The kind is clamped to 0..4 and an entity below -1 becomes -1, so an out-of-range value
		// from a client still makes a valid ping.
		PingData ping = new PingData(a.id(), a.dimension(), x, y, z, Math.max(0, Math.min(4, kind)), Math.max(-1, entity));
		if (live) {
			TeamsNet.Ping payload = new TeamsNet.Ping(ping);
			for (TeamData.Member m : t.members) {
				net.minecraft.class_3222 p = online(m.id);
				if (p != null) {
					TeamsNet.send(p, payload);
				}
			}
		}
		record("ping " + PingData.kindKey(ping.kind()));
		return OpResult.OK;
	}

	/**
	 * Whether the player acted again too soon; if not, now is remembered. The maps are cleared
	 * when the player leaves.
	 */
	private boolean tooSoon(Object2LongOpenHashMap<UUID> last, UUID player, long gapMs) {
		// The rate limit reads the system clock and not now(), so a test clock set with clock()
		// does not affect it.
		long now = System.currentTimeMillis();
		// A refused attempt does not move the remembered time; only an accepted one restarts the
		// gap.
		if (last.containsKey(player) && now - last.getLong(player) < gapMs) {
			return true;
		}
		last.put(player, now);
		return false;
	}

	/** Open the team stash for the player. */
	public OpResult openStash(Actor a) {
		TeamData t = teamOf(a.id());
		if (t == null) {
			return fail("not_in_team");
		}
		if (!cfg().stash) {
			return fail("disabled");
		}
		net.minecraft.class_3222 p = a.player();
		if (p == null) {
			return fail("player_only");
		}
		stashes.open(p, t);
		return OpResult.OK;
	}

	/** Send the asking player everything again. Nothing changes, so nobody else is sent anything. */
	public OpResult sync(Actor a) {
		if (a.player() != null) {
			sync.everything(a.player());
		}
		return OpResult.OK;
	}

	/** Give the team experience; levels raise the claim and force-load limits. */
	public void addXp(TeamData t, long amount) {
		if (amount <= 0) {
			return;
		}
		t.xp += amount;
		boolean levelled = false;
		// Several levels may be gained at once; the leftover experience carries over. The log line
		// is written with an all-zero id and an empty name as its actor.
		while (t.xp >= TeamData.xpForLevel(t.level)) {
			t.xp -= TeamData.xpForLevel(t.level);
			t.level++;
			levelled = true;
			append(t, "level", new UUID(0, 0), "", String.valueOf(t.level));
		}
		changed(t);
		if (levelled) {
			sync.limits(t);
			sync.directory(false);
			for (TeamData.Member m : t.members) {
				notice(m.id, "level", t, String.valueOf(t.level), t.name);
			}
		}
	}

	/** Game progress counters (quests, achievements). There is no rule in them. */
	public void count(TeamData t, String counter, long delta) {
		if (counter == null || counter.isEmpty() || delta == 0) {
			return;
		}
		t.counters.merge(counter, delta, Long::sum);
		changed(t);
		if (counter.equals("quests")) {
			// The quest count is shown in the directory; no other counter is.
			sync.directory(false);
		}
	}

	/** Write a line into the team's log. */
	public void log(TeamData t, String type, UUID actor, String actorName, String subject) {
		append(t, type, actor, actorName, subject);
		changed(t);
	}

	private void append(TeamData t, String type, UUID actor, String actorName, String subject) {
		TeamData.LogEntry e = new TeamData.LogEntry();
		e.at = now();
		e.type = type;
		e.actor = actor;
		e.actorName = actorName == null ? "" : actorName;
		e.subject = subject == null ? "" : subject;
		t.log.add(e);
		// The log keeps only the newest 60 entries; the oldest go first.
		while (t.log.size() > 60) {
			t.log.remove(0);
		}
	}

	/**
	 * Tell a player, if they are online, something that has just happened: a notice packet for a
	 * client with the mod, a chat line for any other.
	 */
	void notice(UUID player, String key, TeamData team, Object... args) {
		record("notice " + key + " " + nameFor(player));
		if (!live) {
			return;
		}
		net.minecraft.class_3222 p = online(player);
		if (p == null) {
			return;
		}
		if (TeamsNet.has(p)) {
			TeamsNet.send(p, Sync.notice(key, team.color, args));
			// A client with the mod gets a packet; any other gets a chat line, with answer buttons
			// for an invitation.
			return;
		}
		if (key.equals("invited")) {
			// An invitation comes with buttons to answer it.
			p.method_43496(inviteLine(team.name, team.color, args.length > 1 ? String.valueOf(args[1]) : ""));
			return;
		}
		p.method_43496(prefix(team.color).method_10852(Msg.tr("slate_teams.notice." + key + ".body", args)));
	}

	private String nameFor(UUID player) {
		String n = store.nameOf(player);
		return n == null ? player.toString() : n;
	}

	private static net.minecraft.class_5250 prefix(int color) {
		return net.minecraft.class_2561.method_43473()
				.method_10852(Msg.tr("slate_teams.chat.prefix")
						.method_27696(net.minecraft.class_2583.field_24360.method_36139(color & 0xFFFFFF)))
				.method_27693(" ");
	}

	/** An invitation on the plain client: the team and whoever sent it, and buttons to answer with. */
	private static net.minecraft.class_2561 inviteLine(String teamName, int color, String byName) {
		net.minecraft.class_5250 accept = Msg.tr("slate_teams.invite.accept")
				.method_27696(net.minecraft.class_2583.field_24360.method_36139(0x5CB176).method_10982(true)
						.method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_11750, "/team accept " + teamName))
						.method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342, net.minecraft.class_2561.method_43470("/team accept " + teamName))));
		net.minecraft.class_5250 decline = Msg.tr("slate_teams.invite.decline")
				.method_27696(net.minecraft.class_2583.field_24360.method_36139(0xE5484D)
						.method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_11750, "/team decline " + teamName))
						.method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342, net.minecraft.class_2561.method_43470("/team decline " + teamName))));
		return prefix(color).method_10852(Msg.tr("slate_teams.notice.invited.body", teamName, byName))
				.method_27693(" ").method_10852(accept).method_27693(" ").method_10852(decline);
	}

	/**
	 * Run an action a client asked for, by name. The server answers to these names and nothing
	 * else; an unknown one fails with "unknown".
	 *
	 * <p>Anything that goes wrong is logged and answered with a failed result rather than thrown.
	 */
	public OpResult run(Actor a, String op, net.minecraft.class_2487 args) {
		try {
			return switch (op) {
				case "create" -> create(a, args.method_10558("name"), args.method_10558("tag"), number(args, "color"));
				case "disband" -> disband(a);
				case "leave" -> leave(a);
				case "rename" -> rename(a, args.method_10558("name"));
				case "set_tag" -> setTag(a, args.method_10558("tag"));
				case "set_color" -> args.method_10573("color", 99) ? setColor(a, args.method_10550("color")) : fail("invalid");
				case "set_motto" -> setMotto(a, args.method_10558("motto"));
				case "set_banner" -> setBanner(a, banner(args.method_10558("banner")));
				case "set_privacy" -> setPrivacy(a, Privacy.parse(args.method_10558("privacy"), null));
				case "set_friendly_fire" -> setFriendlyFire(a, args.method_10577("on"));
				case "set_land_rule" -> setLandRule(a, args.method_10558("rule"), args.method_10558("value"));
				case "invite" -> invite(a, id(args, "id"), args.method_10573("player", 8) ? args.method_10558("player") : null);
				case "cancel_invite" -> cancelInvite(a, id(args, "id"));
				case "accept_invite" -> acceptInvite(a, id(args, "team"));
				case "decline_invite" -> declineInvite(a, id(args, "team"));
				case "join" -> join(a, id(args, "team"));
				case "cancel_request" -> cancelRequest(a, id(args, "team"));
				case "accept_request" -> acceptRequest(a, id(args, "id"));
				case "deny_request" -> denyRequest(a, id(args, "id"));
				case "kick" -> kick(a, id(args, "id"));
				case "promote" -> promote(a, id(args, "id"));
				case "demote" -> demote(a, id(args, "id"));
				case "transfer" -> transfer(a, id(args, "id"));
				case "ally" -> ally(a, id(args, "team"));
				case "unally" -> unally(a, id(args, "team"));
				case "set_home" -> setHome(a);
				case "clear_home" -> clearHome(a);
				case "go_home" -> goHome(a);
				case "add_waypoint" -> addWaypoint(a, args.method_10558("name"), args.method_10550("x"), args.method_10550("y"), args.method_10550("z"), text(args, "dimension"), number(args, "color"), text(args, "icon"));
				case "edit_waypoint" -> editWaypoint(a, args.method_10558("id"), args);
				case "remove_waypoint" -> removeWaypoint(a, args.method_10558("id"));
				case "claim" -> args.method_10577("server")
						? claimServerLand(a, text(args, "dimension"), args.method_10565("chunks"))
						: claim(a, text(args, "dimension"), args.method_10565("chunks"));
				case "unclaim" -> args.method_10577("server")
						? unclaimServerLand(a, text(args, "dimension"), args.method_10565("chunks"))
						: unclaim(a, text(args, "dimension"), args.method_10565("chunks"));
				// A missing "on" means switching force loading on.
				case "force_load" -> forceLoad(a, text(args, "dimension"), args.method_10565("chunks"), !args.method_10545("on") || args.method_10577("on"));
				case "chat" -> chat(a, args.method_10558("message"));
				case "ping" -> ping(a, args.method_10574("x"), args.method_10574("y"), args.method_10574("z"), args.method_10550("kind"), args.method_10573("entity", 99) ? args.method_10550("entity") : -1);
				case "open_stash" -> openStash(a);
				case "sync" -> sync(a);
				default -> fail("unknown");
			};
		} catch (RuntimeException e) {
			SlateTeams.LOGGER.warn("[Slate Teams] the action {} of {} failed", op, a.name(), e);
			return fail("invalid");
		}
	}

	@Nullable
	private static UUID id(net.minecraft.class_2487 args, String key) {
		return args.method_25928(key) ? args.method_25926(key) : null;
	}

	@Nullable
	private static Integer number(net.minecraft.class_2487 args, String key) {
		return args.method_10573(key, 99) ? args.method_10550(key) : null;
	}

	@Nullable
	private static String text(net.minecraft.class_2487 args, String key) {
		return args.method_10573(key, 8) ? args.method_10558(key) : null;
	}

	/** A banner sent as JSON; null if it is missing, too long or unreadable. */
	@Nullable
	private static BannerData banner(String json) {
		// JSON longer than 4096 characters is refused before it is parsed.
		if (json == null || json.isEmpty() || json.length() > 4096) {
			return null;
		}
		try {
			return JsonWire.GSON.fromJson(json, BannerData.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Rename the server's own land. Operators only. */
	OpResult nameServerLand(Actor a, @Nullable String raw) {
		if (!a.admin()) {
			return fail("operators_only");
		}
		String name = Names.line(raw, 24);
		if (name.isEmpty()) {
			return fail("invalid");
		}
		// A name is at most 24 characters and may not be empty after cleaning.
		serverLand.data.name = name;
		serverLand.touch();
		sync.directory(true);
		return OpResult.ok(name);
	}

	OpResult colorServerLand(Actor a, int rgb) {
		if (!a.admin()) {
			return fail("operators_only");
		}
		serverLand.data.color = rgb & 0xFFFFFF;
		serverLand.touch();
		sync.directory(true);
		return OpResult.OK;
	}

	/** Set a land rule of the server's own land. Operators only. */
	OpResult ruleServerLand(Actor a, @Nullable String rawRule, @Nullable String rawValue) {
		if (!a.admin()) {
			return fail("operators_only");
		}
		String rule = LandPins.canonical(rawRule);
		if (rule == null || rawValue == null || !ServerLand.set(serverLand.data.land, rule, rawValue)) {
			return fail("invalid");
		}
		serverLand.touch();
		return OpResult.ok(rule, serverLandRule(rule));
	}

	/** The value a land rule of the server's own land has now. */
	String serverLandRule(String rule) {
		return ServerLand.get(serverLand.data.land, rule);
	}

	/** A player's id by name: online players first, then the names the store remembers. */
	@Nullable
	private UUID known(String name) {
		net.minecraft.class_3222 p = live ? server.method_3760().method_14566(name) : null;
		return p != null ? p.method_5667() : store.idOf(name);
	}

	// Operator and console commands: no permission checks, and the player need not be online.
	// They go through the same functions as everything else.

	OpResult adminAdd(String playerName, @Nullable TeamData t) {
		if (t == null) {
			return fail("no_such_team");
		}
		UUID id = known(playerName);
		if (id == null) {
			return fail("no_such_player", playerName);
		}
		if (teamOf(id) != null) {
			return fail("player_in_team");
		}
		if (t.members.size() >= cfg().maxMembers) {
			return fail("team_full");
		}
		net.minecraft.class_3222 p = live ? online(id) : null;
		String name = p != null ? p.method_7334().getName() : store.nameOf(id);
		enter(t, id, name == null ? playerName : name);
		return OpResult.ok(name == null ? playerName : name);
	}

	OpResult adminRemove(String playerName, Actor by) {
		UUID id = known(playerName);
		TeamData t = id == null ? null : store.ofPlayer(id);
		TeamData.Member m = t == null ? null : t.member(id);
		if (m == null) {
			return fail("no_such_player", playerName);
		}
		// A personal team simply goes, land and all.
		if (t.solo) {
			drop(t);
			return OpResult.ok(m.name);
		}
		// An owner with others in the team must hand it over first; a lone owner's team ends.
		if (m.rank == Rank.OWNER) {
			// A lone owner has nobody to hand over to, so their team is dissolved; with others
			// present the operator must transfer first.
			if (t.members.size() > 1) {
				return fail("owner_must_transfer");
			}
			dissolve(t, by);
			return OpResult.ok(m.name);
		}
		remove(t, m, by);
		return OpResult.ok(m.name);
	}

	OpResult adminOwner(String playerName, Actor by) {
		UUID id = known(playerName);
		TeamData t = id == null ? null : teamOf(id);
		TeamData.Member m = t == null ? null : t.member(id);
		if (m == null) {
			return fail("no_such_player", playerName);
		}
		// Making the present owner the owner again changes nothing and still succeeds.
		if (m.rank == Rank.OWNER) {
			return OpResult.ok(m.name);
		}
		handOver(t, m, by);
		return OpResult.ok(m.name);
	}

	/** Give these chunks back, whoever held them. */
	OpResult adminUnclaim(Actor a, long[] chunks) {
		String dim = a.dimension();
		if (dim == null) {
			return fail("player_only");
		}
		int freed = 0;
		Set<TeamData> touched = new HashSet<>();
		for (long chunk : distinct(chunks)) {
			ClaimMap.Claim held = claims.at(dim, chunk);
			if (held != null) {
				free(dim, chunk, held);
				touched.add(held.team);
				freed++;
			}
		}
		if (freed == 0) {
			return fail("not_claimed");
		}
		for (TeamData t : touched) {
			// The server's land has no entry in the store, so it is not touched or sent as a team;
			// the directory is sent in full only when it was among the holders.
			if (t != serverLand.data) { // the server's land is not a team in the store
				changed(t);
			}
		}
		sync.directory(touched.contains(serverLand.data));
		// A personal team left with no land goes.
		for (TeamData t : touched) {
			dropIfBare(t);
		}
		return OpResult.ok(freed);
	}

	OpResult adminUnclaimAll(TeamData t, Actor a) {
		List<ClaimMap.Entry> all = claims.of(t);
		if (all.isEmpty()) {
			return fail("not_claimed");
		}
		for (ClaimMap.Entry e : all) {
			free(e.dim().id, e.chunk(), e.claim());
		}
		append(t, "unclaimed", a.id(), a.name(), String.valueOf(all.size()));
		changed(t);
		sync.directory(false);
		dropIfBare(t); // a personal team with no land left goes
		return OpResult.ok(all.size());
	}

	/** Whether this is the server's own land. */
	public boolean isServerLand(@Nullable TeamData land) {
		return land == serverLand.data;
	}

	public ServerLand serverLand() {
		return serverLand;
	}

	/**
	 * Claim free chunks for the server's own land. Operators only, and without a limit; chunks
	 * somebody already holds are left alone.
	 */
	public OpResult claimServerLand(Actor a, @Nullable String dimension, long[] chunks) {
		if (!a.admin()) {
			return fail("operators_only");
		}
		String dim = dimensionId(dimension != null ? dimension : a.dimension());
		if (dim == null || level(dim) == null) {
			return fail(dimension == null && a.dimension() == null ? "player_only" : "wrong_dimension");
		}
		long[] asked = distinct(chunks);
		if (asked.length == 0) {
			return fail("invalid");
		}
		TeamData land = serverLand.data;
		int taken = 0;
		TeamData inTheWay = null; // who held a chunk in the way; a team is named before the server itself
		for (long chunk : asked) {
			ClaimMap.Claim held = claims.at(dim, chunk);
			if (held != null) {
				// The first holder found is named, except that a team found later takes the place
				// of the server's own land, so a team's name is what gets reported.
				if (inTheWay == null || (inTheWay == land && held.team != land)) {
					inTheWay = held.team;
				}
				continue;
			}
			if (claims.put(dim, chunk, land) != null) {
				taken++;
			}
		}
		if (taken == 0) {
			// "wrong_dimension" is returned only when no chunk was held yet none could be put.
			return inTheWay != null ? fail("already_claimed", inTheWay.name) : fail("wrong_dimension");
		}
		sync.directory(true);
		if (live) {
			SlateTeams.LOGGER.info("[Slate Teams] {} claimed {} chunk(s) in {} for the server ({})", a.name(), taken, dim, land.name);
		}
		return OpResult.ok(taken, asked.length - taken);
	}

	/** Give back land the server holds. Nothing else is touched. */
	public OpResult unclaimServerLand(Actor a, @Nullable String dimension, long[] chunks) {
		if (!a.admin()) {
			return fail("operators_only");
		}
		String dim = dimensionId(dimension != null ? dimension : a.dimension());
		if (dim == null) {
			return fail(a.dimension() == null ? "player_only" : "wrong_dimension");
		}
		long[] asked = distinct(chunks);
		if (asked.length == 0) {
			return fail("invalid");
		}
		int freed = 0;
		for (long chunk : asked) {
			ClaimMap.Claim held = claims.at(dim, chunk);
			if (held != null && held.team == serverLand.data) {
				free(dim, chunk, held);
				freed++;
			}
		}
		if (freed == 0) {
			return fail("not_server_land");
		}
		sync.directory(true);
		if (live) {
			SlateTeams.LOGGER.info("[Slate Teams] {} gave up {} chunk(s) of the server's land in {}", a.name(), freed, dim);
		}
		return OpResult.ok(freed, asked.length - freed);
	}

}
