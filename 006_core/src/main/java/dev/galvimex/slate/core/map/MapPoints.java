package dev.galvimex.slate.core.map;

import dev.galvimex.slate.core.Slate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2561;

/**
 * The shared bus between whatever knows where interesting things are and the
 * map that draws them.
 *
 * <p>Anything that keeps a position registers a {@link Provider}; listeners
 * registered with {@link #onChange} are told when {@link #changed()} is
 * called.</p>
 *
 * <p>Providers offer more than points: per-point actions and the display name
 * of each group.</p>
 */
public final class MapPoints {

	public interface Provider {

		/** Used to tell one provider's points from another. */
		String id();

		/** The points as currently known. */
		List<MapPoint> points();

		/**
		 * What can be done with {@code point}.
		 *
		 * <p>Empty means the point is display-only.</p>
		 */
		default List<MapAction> actions(MapPoint point) {
			return List.of();
		}

		/** How this provider names one of its groups. */
		default class_2561 groupName(String group) {
			return class_2561.method_43470(group);
		}
	}

	private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	private static volatile int revision;

	public static void register(Provider provider) {
		PROVIDERS.add(provider);
		// Registering counts as a change, so listeners and revision readers redraw with the new
		// provider's points.
		changed();
	}

	/** Every provider, in registration order. */
	public static List<Provider> providers() {
		return List.copyOf(PROVIDERS);
	}

	/** Call when any provider's data changed; notifies every listener. */
	public static void changed() {
		// volatile makes the new value visible to other threads, but ++ is not atomic; concurrent
		// calls may merge into one bump.
		revision++;
		for (Runnable r : LISTENERS) {
			// One failing listener is logged and skipped so the rest are still told.
			try {
				r.run();
			} catch (RuntimeException e) {
				Slate.LOGGER.warn("[Slate] map point listener threw: {}", e.toString());
			}
		}
	}

	/** Counter bumped on every change; lets consumers know their cached view is stale. */
	public static int revision() {
		return revision;
	}

	public static void onChange(Runnable listener) {
		LISTENERS.add(listener);
	}

	public static List<MapPoint> all() {
		List<MapPoint> out = new ArrayList<>();
		for (Provider p : PROVIDERS) {
			try {
				// A throwing provider contributes nothing to this call instead of emptying the
				// whole map.
				out.addAll(p.points());
			} catch (RuntimeException e) {
				Slate.LOGGER.warn("[Slate] map points of {} threw: {}", p.id(), e.toString());
			}
		}
		return out;
	}

	public static List<MapPoint> in(String dimension) {
		List<MapPoint> out = new ArrayList<>();
		// Calls all(), so every provider's points() runs even for points outside the dimension.
		for (MapPoint p : all()) if (p.dimension().equals(dimension)) out.add(p);
		return out;
	}

	/**
	 * The actions {@code point}'s provider offers for it.
	 *
	 * <p>Matched by {@link MapPoint#id() id}.</p>
	 */
	public static List<MapAction> actions(MapPoint point) {
		// The first provider that lists a point with this id answers; a later provider with the
		// same id is never asked.
		for (Provider p : PROVIDERS) {
			try {
				for (MapPoint q : p.points()) {
					if (q.id().equals(point.id())) return p.actions(point);
				}
			} catch (RuntimeException e) {
				Slate.LOGGER.warn("[Slate] map actions of {} threw: {}", p.id(), e.toString());
			}
		}
		return List.of();
	}

	/** The name of {@code group}, asking whichever provider owns it. */
	public static class_2561 groupName(String group) {
		for (Provider p : PROVIDERS) {
			try {
				for (MapPoint q : p.points()) {
					// A group is named by the first provider holding a point in it; if none does,
					// or every one throws, the raw group string is shown.
					if (q.group().equals(group)) return p.groupName(group);
				}
			} catch (RuntimeException ignored) {}
		}
		return class_2561.method_43470(group);
	}

	private MapPoints() {}
}
