package dev.galvimex.slate.core.map;

import dev.galvimex.slate.core.Slate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Actions offered at a spot or over a selected area.
 *
 * <p>A provider turns a spot into {@link MapAction}s; every provider's actions
 * are collected in registration order.</p>
 */
public final class MapSpots {

	/** No height picked — only the point on the map is known. */
	public static final int NO_Y = Integer.MIN_VALUE;

	/**
	 * One spot in the world.
	 *
	 * @param y {@link #NO_Y} when only the point on the map is known
	 */
	public record Spot(String dimension, int x, int y, int z) {

		public boolean hasY() {
			return y != NO_Y;
		}

		public int chunkX() {
			// Arithmetic shift floors toward negative infinity, so x=-1 gives chunk -1, not 0.
			return x >> 4;
		}

		public int chunkZ() {
			return z >> 4;
		}
	}

	/** An area on the map, in chunks. */
	public record Area(String dimension, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {

		public int chunks() {
			// Bounds are inclusive: min 0 and max 2 on both axes gives 3*3 = 9 chunks. Assumes min
			// is not above max.
			return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
		}
	}

	public interface Provider {

		String id();

		/** What there is to do here. Empty offers nothing. */
		List<MapAction> at(Spot spot);

		/** Area actions. Default none. */
		default List<MapAction> in(Area area) {
			return List.of();
		}
	}

	private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

	public static void register(Provider provider) {
		PROVIDERS.add(provider);
	}

	public static boolean any() {
		return !PROVIDERS.isEmpty();
	}

	/** The actions on a selection, asked of every provider that offers them. */
	public static List<MapAction> in(Area area) {
		List<MapAction> out = new ArrayList<>();
		for (Provider p : PROVIDERS) {
			try {
				out.addAll(p.in(area));
			} catch (RuntimeException e) {
				Slate.LOGGER.warn(
						"[Slate] map selection actions of {} threw: {}", p.id(), e.toString());
			}
		}
		return out;
	}

	/** Every action every provider offers here, in registration order. */
	public static List<MapAction> at(Spot spot) {
		List<MapAction> out = new ArrayList<>();
		for (Provider p : PROVIDERS) {
			try {
				out.addAll(p.at(spot));
			} catch (RuntimeException e) {
				Slate.LOGGER.warn("[Slate] map spot actions of {} threw: {}", p.id(), e.toString());
			}
		}
		return out;
	}

	/**
	 * Every action at the spot, with the actions of the selection, if any, in
	 * front of it.
	 *
	 * <p>Where a provider answers the area and the spot with the same action id,
	 * the area's action is kept and the spot's copy is dropped. Actions of other
	 * providers are never dropped.</p>
	 */
	public static List<MapAction> at(Spot spot, @Nullable Area area) {
		List<MapAction> out = new ArrayList<>();
		// Identity map keys by provider instance, so two providers with equal() results still keep
		// separate id sets.
		Map<Provider, Set<String>> marked = new IdentityHashMap<>();
		if (area != null) {
			for (Provider p : PROVIDERS) {
				try {
					List<MapAction> offered = p.in(area);
					// A provider with no area actions is left unmarked, so all of its spot actions
					// pass through.
					if (offered.isEmpty()) continue;
					Set<String> ids = new HashSet<>();
					for (MapAction a : offered) ids.add(a.id());
					out.addAll(offered);
					marked.put(p, ids);
				} catch (RuntimeException e) {
					Slate.LOGGER.warn(
							"[Slate] map selection actions of {} threw: {}", p.id(), e.toString());
				}
			}
		}
		for (Provider p : PROVIDERS) {
			try {
				Set<String> ids = marked.get(p);
				for (MapAction a : p.at(spot)) {
					// Ids are compared only within the same provider; another provider's action
					// with the same id is kept.
					if (ids != null && ids.contains(a.id())) continue;
					out.add(a);
				}
			} catch (RuntimeException e) {
				Slate.LOGGER.warn(
						"[Slate] map spot actions of {} threw: {}", p.id(), e.toString());
			}
		}
		return out;
	}

	private MapSpots() {}
}
