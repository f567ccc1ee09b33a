package dev.galvimex.slate.veinminer.server;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;
import dev.galvimex.slate.veinminer.net.VeinNet;
import dev.galvimex.slate.veinminer.vein.VeinFinder;
import dev.galvimex.slate.veinminer.vein.VeinPlanner;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Server-side VeinMiner: mode upkeep, the break hook, and the paced job runner. */
public final class VeinServer {

	/**
	 * A player's mode as last reported by the client. When {@link #active()} is
	 * false, breaking is not vein-mined.
	 */
	private record Mode(boolean active, VeinShape shape, boolean diagonals, boolean treeDiagonals,
						@Nullable Direction facing, boolean lookingUp) {

		@Nullable
		public Direction facing() {
			return this.facing;
		}
	}

	/** A scan taken at the origin break, finished by {@link #afterBreak}. */
	public static final class Plan {
		final ServerLevel level;
		final BlockPos origin;
		final long[] positions;
		final net.minecraft.world.level.block.Block[] expected;
		final boolean truncated;

		Plan(ServerLevel level, BlockPos origin, long[] positions,
			 net.minecraft.world.level.block.Block[] expected, boolean truncated) {
			this.level = level;
			this.origin = origin;
			this.positions = positions;
			this.expected = expected;
			this.truncated = truncated;
		}
	}

	private static final Map<UUID, Mode> MODES = new HashMap<>();
	/** Per-player notion of the gate we last sent,
	 *  so the periodic resync only re-sends when a player's permission actually changes. */
	private static final Map<UUID, Boolean> SENT_ALLOWED = new HashMap<>();
	private static final List<VeinJob> JOBS = new ArrayList<>();
	/** Config version last sent, so the config is only resent when it changed. */
	private static int syncedVersion = -1;
	private static int ticks;
	/** True while a secondary block is breaking; makes its own break hook a no-op. */
	private static boolean breaking;
	@Nullable
	private static MinecraftServer server;

	public static void onServerStarted(MinecraftServer srv) {
		server = srv;
		VeinServerConfig.reload();
		syncedVersion = VeinServerConfig.version();
	}

	public static void onServerStopping(MinecraftServer srv) {
		JOBS.clear();
		MODES.clear();
		SENT_ALLOWED.clear();
		DropCollector.end();
		breaking = false;
		server = null;
	}

	public static void onJoin(ServerPlayer player) {
		sync(player);
	}

	public static void onLeave(ServerPlayer player) {
		MODES.remove(player.getUUID());
		SENT_ALLOWED.remove(player.getUUID());
		// Compared by identity, so only jobs of this player object are dropped.
		JOBS.removeIf(j -> j.player == player);
	}

	public static void onState(ServerPlayer player, VeinNet.State netState) {
		// The client sends a 3D data value; any vertical direction is stored as null so only
		// horizontal facings reach the finder.
		Direction facing = Direction.from3DDataValue(netState.facing());
		MODES.put(player.getUUID(), new Mode(netState.active(), VeinShape.byOrdinal(netState.shape()),
				netState.diagonals(), netState.treeDiagonals(),
				facing.getAxis().isHorizontal() ? facing : null, netState.lookingUp()));
	}

	public static boolean allowed(ServerPlayer player, VeinRules rules) {
		// The permission level is 2 when operatorsOnly is set and 0 otherwise.
		return rules.enabled && Perms.has(player, "slate_veinminer.use", rules.operatorsOnly ? 2 : 0);
	}

	public static boolean active(ServerPlayer player) {
		Mode mode = MODES.get(player.getUUID());
		return mode != null && mode.active();
	}

	static boolean diagonals(ServerPlayer player, VeinRules rules, boolean tree) {
		Mode mode = MODES.get(player.getUUID());
		if (mode == null || !rules.allowDiagonals) {
			return false;
		}
		return mode.diagonals() || (tree && mode.treeDiagonals());
	}

	// ticking

	public static void onServerTick(MinecraftServer srv) {
		// Close any collector left open by a previous tick.
		DropCollector.end();
		breaking = false;

		if (!JOBS.isEmpty()) {
			runJobs();
		}

		// Every 20 ticks resend the config if its version changed; otherwise, every
		// 100 ticks, resync players whose permission no longer matches what was sent.
		if (++ticks % 20 == 0) {
			int v = VeinServerConfig.version();
			if (v != syncedVersion) {
				syncedVersion = v;
				syncAll();
			} else if (ticks % 100 == 0) {
				for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
					Boolean sent = SENT_ALLOWED.get(p.getUUID());
					// A null entry means nothing was ever sent to this player, so there is no
					// previous value to compare.
					if (sent != null && sent != allowed(p, VeinRules.local())) {
						sync(p);
					}
				}
			}
		}
	}

	// config sync

	public static void sync(ServerPlayer player) {
		SlateNetwork net = SlateNetwork.get();
		// Skip clients that cannot receive the rules payload.
		if (!net.canSendToPlayer(player, VeinNet.Rules.TYPE)) {
			return;
		}
		boolean allowed = allowed(player, VeinRules.local());
		SENT_ALLOWED.put(player.getUUID(), allowed);
		net.sendToPlayer(player, new VeinNet.Rules(JsonWire.encode(VeinServerConfig.get().copy()), allowed));
	}

	public static void syncAll() {
		MinecraftServer s = server;
		if (s == null) {
			return;
		}
		for (ServerPlayer p : s.getPlayerList().getPlayers()) {
			sync(p);
		}
	}

	/** Reload the config and resend it to everyone. */
	public static void reload() {
		VeinServerConfig.reload();
		syncedVersion = VeinServerConfig.version();
		syncAll();
	}

	// the break hook

	/**
	 * Called before the origin block breaks.
	 *
	 * @return a plan to finish in {@link #afterBreak}, or {@code null}
	 */
	@Nullable
	public static Plan beforeBreak(ServerPlayer player, ServerLevel level, BlockPos pos, @Nullable Direction face) {
		if (breaking || face == null || VeinExtras.busy()) {
			return null;
		}
		Mode mode = MODES.get(player.getUUID());
		if (mode == null || !mode.active() || player.isSpectator()) {
			return null;
		}
		VeinRules rules = VeinRules.local();
		if (!allowed(player, rules) || !rules.shapeEnabled(mode.shape())) {
			return null;
		}

		BlockState state = level.getBlockState(pos);
		VeinFinder.Context ctx = VeinPlanner.context(player, face, mode.facing(), mode.lookingUp(),
				mode.diagonals() && rules.allowDiagonals,
				mode.treeDiagonals() && rules.allowDiagonals, state);
		VeinFinder.Result result = VeinFinder.find(level, pos, state, mode.shape(), ctx, rules,
				VeinPlanner.harvest(player, rules), VeinPlanner.limit(player, rules), new VeinFinder.Result());

		if (result.isEmpty()) {
			return null;
		}

		// The origin is entry 0 of the result and is broken by the caller, so only entries 1..
		// become the shell; an origin-only result gives an empty array and afterBreak queues no
		// job.
		long[] positions = new long[result.size() - 1];
		net.minecraft.world.level.block.Block[] expected =
				new net.minecraft.world.level.block.Block[positions.length];
		for (int i = 1; i < result.size(); i++) {
			positions[i - 1] = result.get(i);
			// The block currently at each position.
			expected[i - 1] = level.getBlockState(BlockPos.of(result.get(i))).getBlock();
		}
		// Only inventory drops need a collector around the origin break; afterBreak closes it
		// whether or not a plan follows.
		if (rules.drops == VeinServerConfig.Drops.INVENTORY) {
			DropCollector.begin(level, player, pos, rules.drops);
		}
		return new Plan(level, pos.immutable(), positions, expected, result.truncated);
	}

	/** Called once the origin break resolved. Hand the shell over to the runner. */
	public static void afterBreak(ServerPlayer player, @Nullable Plan plan, boolean broken) {
		if (plan == null) {
			return;
		}
		// Closed before the job is queued, so the origin's drops are gathered in this collector
		// and not in a later one.
		DropCollector.end();
		if (!broken || plan.positions.length == 0) {
			return;
		}
		// The selected slot and held item are captured so the job can compare them against what
		// the player holds later.
		JOBS.add(new VeinJob(player, plan.level, plan.origin, plan.positions, plan.expected,
				player.getInventory().selected, player.getMainHandItem().getItem()));
	}

	/** Break one shell block through the real path. Called from {@link VeinJob}. */
	static boolean breakExtra(VeinJob job, BlockPos pos, VeinRules rules) {
		// Set before destroyBlock so the nested break hook for this block returns no plan and does
		// not start a second vein.
		breaking = true;
		DropCollector.begin(job.level, job.player, job.origin, rules.drops);
		try {
			return job.player.gameMode.destroyBlock(pos);
		} finally {
			// The finally clears both even when destroyBlock throws, so a failed block cannot
			// leave later breaks suppressed.
			DropCollector.end();
			breaking = false;
		}
	}

	// job runner

	private static void runJobs() {
		VeinRules rules = VeinRules.local();
		Map<UUID, Integer> used = new HashMap<>();
		Iterator<VeinJob> it = JOBS.iterator();
		while (it.hasNext()) {
			VeinJob job = it.next();
			// blocksPerTick is a per-player budget shared by all of that player's jobs.
			int left = rules.blocksPerTick
					- used.getOrDefault(job.player.getUUID(), 0);
			if (left > 0) {
				used.merge(job.player.getUUID(), job.run(left, rules), Integer::sum);
			}
			if (job.done()) {
				it.remove();
				// Reported after removal, so a job is told about only once.
				tell(job);
			}
		}
	}

	private static void tell(VeinJob job) {
		var line = job.stopMessage();
		if (line != null && !job.player.hasDisconnected()) {
			job.player.displayClientMessage(line, true);
		}

		// Outcome log - toggled by the `log` dev property.
		if ("true".equalsIgnoreCase(SlateVeinminer.devProperty("log"))) {
			SlateVeinminer.LOGGER.info("[Slate Veinminer] {} veinmined {} of {} blocks from {} ({})",
					job.player.getGameProfile().getName(), job.broken + 1, job.total() + 1,
					job.origin.toShortString(), job.stop);
		}
	}

	// instant vein (VeinMine)

	/**
	 * Vein-mine {@code pos} in the given shape, all in one tick, regardless of the
	 * player's current mode. Returns the number of blocks broken (including the
	 * origin), 1 when only the origin broke, or -1 when the origin did not break.
	 */
	public static int veinmineNow(ServerPlayer player, BlockPos pos, Direction face, VeinShape shape) {
		// The caller's mode is kept so the finally can restore it, or remove it when there was
		// none.
		Mode before = MODES.get(player.getUUID());
		// Force an active mode with the requested shape for the scan.
		MODES.put(player.getUUID(), new Mode(true, shape, false, false, null, VeinPlanner.lookingUp(player)));
		try {
			ServerLevel level = (ServerLevel) player.level();
			Plan plan = beforeBreak(player, level, pos, face);
			// Set after the scan, so the origin break itself does not trigger another vein.
			breaking = true;
			boolean ok;
			try {
				ok = player.gameMode.destroyBlock(pos);
			} finally {
				breaking = false;
				DropCollector.end();
			}
			if (plan == null) {
				return ok ? 1 : -1;
			}
			if (!ok) {
				return -1;
			}
			VeinJob job = new VeinJob(player, level, plan.origin, plan.positions, plan.expected,
					player.getInventory().selected, player.getMainHandItem().getItem());
			VeinRules rules = VeinRules.local();
			while (!job.done()) {
				// An unlimited budget drains the whole job in this tick instead of pacing it.
				job.run(Integer.MAX_VALUE, rules);
			}
			return 1 + job.broken;
		} finally {
			if (before == null) {
				MODES.remove(player.getUUID());
			} else {
				MODES.put(player.getUUID(), before);
			}
		}
	}

	private VeinServer() {
	}
}
