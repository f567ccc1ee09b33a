package dev.galvimex.slate.hud.client;

import it.unimi.dsi.fastutil.ints.Int2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;

/**
 * What has been hurt, and by whom, kept for a while after it was.
 */
public final class Combat {
	/** How many ticks a hit is remembered. */
	private static final int KEPT = 200;

	/** Ticks counted by {@link #tick}. */
	private static long now;

	private static final Int2LongOpenHashMap BY_PLAYER = new Int2LongOpenHashMap();
	private static final Int2LongOpenHashMap ANY = new Int2LongOpenHashMap();
	private static final Int2LongOpenHashMap CRITICAL = new Int2LongOpenHashMap();

	/** Whether the <em>last</em> thing to hurt {@code entity} was the player. */
	private static final Int2BooleanOpenHashMap LAST_MINE = new Int2BooleanOpenHashMap();

	/// an id never seen reads as hit long ago
	static {
		// Half of MIN_VALUE so that now minus it cannot overflow; an id never hit therefore always
		// reads as old.
		BY_PLAYER.defaultReturnValue(Long.MIN_VALUE / 2);
		ANY.defaultReturnValue(Long.MIN_VALUE / 2);
		CRITICAL.defaultReturnValue(Long.MIN_VALUE / 2);
	}

	private Combat() {
	}

	/**
	 * Whether either part that reads this is drawn.
	 */
	public static boolean listening() {
		return HudClient.draws(Part.HEALTH_BARS) || HudClient.draws(Part.DAMAGE_NUMBERS);
	}

	/** Records that {@code entity} was damaged, and whether the player caused it. */
	public static void damaged(int entity, int cause) {
		ANY.put(entity, now);
		Minecraft mc = Minecraft.getInstance();
		// A hit the player deals to itself does not count as one of the player's hits.
		boolean mine = mc.player != null && cause == mc.player.getId() && entity != cause;
		if (mine) {
			BY_PLAYER.put(entity, now);
		}
		// Written for every hit, so one taken from someone else clears an earlier true.
		LAST_MINE.put(entity, mine);
	}

	/** Records a critical hit on {@code entity}. */
	public static void critical(int entity) {
		CRITICAL.put(entity, now);
	}

	/** Whether the player hurt {@code entity} within the last {@code ticks}. */
	static boolean byPlayer(int entity, int ticks) {
		return now - BY_PLAYER.get(entity) <= ticks;
	}

	/** Whether anything hurt {@code entity} within the last {@code ticks}. */
	static boolean hurt(int entity, int ticks) {
		return now - ANY.get(entity) <= ticks;
	}

	/** The last thing to have hurt {@code entity}, within {@code ticks}, was the player. */
	static boolean lastByPlayer(int entity, int ticks) {
		// LAST_MINE reads false for an id it has no entry for.
		return hurt(entity, ticks) && LAST_MINE.get(entity);
	}

	/** Whether {@code entity} took a critical hit within the last {@code ticks}. */
	static boolean critical(int entity, int ticks) {
		return now - CRITICAL.get(entity) <= ticks;
	}

	/** Advances the clock and, once a second, forgets old hits. */
	static void tick() {
		now++;
		if (now % 20 != 0) {
			return;
		}
		forget(BY_PLAYER);
		forget(ANY);
		forget(CRITICAL);
		if (!LAST_MINE.isEmpty()) {
			// Pruned after ANY, so a flag is dropped once its entity's last hit has been
			// forgotten.
			LAST_MINE.int2BooleanEntrySet().removeIf(e -> !ANY.containsKey(e.getIntKey()));
		}
	}

	private static void forget(Int2LongOpenHashMap ages) {
		if (ages.isEmpty()) {
			return;
		}
		// Entries older than 200 ticks go; any window asked for that is longer than KEPT is cut
		// short by this.
		ages.int2LongEntrySet().removeIf(e -> now - e.getLongValue() > KEPT);
	}

	/** Forgets every hit. */
	static void clear() {
		BY_PLAYER.clear();
		ANY.clear();
		CRITICAL.clear();
		LAST_MINE.clear();
	}
}
