package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.hud.SlateHud;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Reads Xaero's Minimap's waypoints through reflection, so Slate needs no dependency on it.
 * This class asks the platform whether the mod is present, does nothing when it is not, and
 * looks up the types it needs when it is; a version of Xaero's whose shape does not match
 * makes this quietly absent rather than failing, and says so once, at info.
 */
final class XaeroWaypoints {

	/** The mod ids Xaero's Minimap and Xaero's Better PVP publish themselves under, fair-play builds included. */
	private static final String[] MODS = {
			"xaerominimap", "xaerominimapfair",
			"xaerobetterpvp", "xaerobetterpvpfair"
		};

	/**
	 * Set after the first check so the platform is asked only once.
	 */
	private static boolean looked;
	private static boolean there;

	// The reflected shape, looked up once. Any failure to find or call it is treated by the
	// caller as "no waypoints from Xaero", never a crash.
	@Nullable private static Object module;
	@Nullable private static Method session;
	@Nullable private static Method worlds;
	@Nullable private static Method world;
	@Nullable private static Method set;
	@Nullable private static Method list;
	@Nullable private static Method dimension;
	@Nullable private static Method x;
	@Nullable private static Method y;
	@Nullable private static Method z;
	@Nullable private static Method name;
	@Nullable private static Method color;
	@Nullable private static Method hex;
	@Nullable private static Method disabled;

	private XaeroWaypoints() {}

	/** Whether Xaero's Minimap is loaded at all. */
	static boolean there() {
		if (!looked) {
			looked = true;
			try {
				// Any one of these ids being loaded counts as present.
				for (String id : MODS) there |= SlatePlatform.get().isModLoaded(id);
			} catch (RuntimeException e) {
				// A platform that cannot answer is treated as absent.
				SlateHud.LOGGER.debug("[Slate HUD] could not ask whether Xaero's Minimap is installed: {}", e.toString());
			}
		}
		return there;
	}

	/**
	 * Reports every enabled waypoint of the set Xaero's currently holds, if its current world is
	 * in the dimension given.
	 */
	static void read(ResourceKey<Level> dimension, Sink sink) {
		if (!there()) return;
		try {
			each(dimension, sink);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// A version of Xaero's this class does not fit. Disable, log once, and stay quiet
			// after - the compass just lacks these pins for the rest of the session.
			there = false;
			SlateHud.LOGGER.info("[Slate HUD] cannot read the waypoints of Xaero's Minimap, so the " +
					"compass shows none of them ({})", e.toString());
		}
	}

	/**
	 * Walks Xaero's minimap module to its current {@code MinimapSession}, its
	 * {@code MinimapWorldManager}, the current {@code MinimapWorld} and that world's current
	 * {@code WaypointSet}, and reports each waypoint in it that is not disabled. Nothing is
	 * reported when any step is missing or the world is in another dimension.
	 */
	private static void each(ResourceKey<Level> at, Sink sink) throws ReflectiveOperationException {
		// Looked up once; module is set last, so a lookup that fails partway through is tried
		// again next call.
		if (module == null) {
			var modules = Class.forName("xaero.hud.minimap.BuiltInHudModules");
			var hudModule = Class.forName("xaero.hud.module.HudModule");
			var session = Class.forName("xaero.hud.minimap.module.MinimapSession");
			var worlds = Class.forName("xaero.hud.minimap.world.MinimapWorldManager");
			var world = Class.forName("xaero.hud.minimap.world.MinimapWorld");
			var waypointSet = Class.forName("xaero.hud.minimap.waypoint.set.WaypointSet");
			var waypoint = Class.forName("xaero.common.minimap.waypoints.Waypoint");
			var color = Class.forName("xaero.hud.minimap.waypoint.WaypointColor");

			XaeroWaypoints.session = hudModule.getMethod("getCurrentSession");
			XaeroWaypoints.worlds = session.getMethod("getWorldManager");
			XaeroWaypoints.world = worlds.getMethod("getCurrentWorld");
			XaeroWaypoints.set = world.getMethod("getCurrentWaypointSet");
			XaeroWaypoints.dimension = world.getMethod("getDimId");
			XaeroWaypoints.list = waypointSet.getMethod("getWaypoints");
			XaeroWaypoints.x = waypoint.getMethod("getX");
			XaeroWaypoints.y = waypoint.getMethod("getY");
			XaeroWaypoints.z = waypoint.getMethod("getZ");
			XaeroWaypoints.name = waypoint.getMethod("getLocalizedName");
			XaeroWaypoints.color = waypoint.getMethod("getWaypointColor");
			XaeroWaypoints.disabled = waypoint.getMethod("isDisabled");
			XaeroWaypoints.hex = color.getMethod("getHex");
			XaeroWaypoints.module = modules.getField("MINIMAP").get(null);
		}

		var current = session.invoke(module);
		if (current == null) return;
		var manager = worlds.invoke(current);
		if (manager == null) return;
		var here = world.invoke(manager);
		if (here == null) return;
		// The dimension is compared first, so waypoints of another dimension are never reported.
		if (!at.equals(dimension.invoke(here))) return;
		var waypoints = set.invoke(here);
		if (waypoints == null) return;

		// Anything that is not an Iterable is taken as no waypoints.
		if (!(list.invoke(waypoints) instanceof Iterable<?> all)) return;
		for (Object w : all) {
			if (Boolean.TRUE.equals(disabled.invoke(w))) continue;
			var c = color.invoke(w);
			// Masked to RGB; with no colour object the pin is white.
			int rgb = c == null ? 0xFFFFFF : ((Number) hex.invoke(c)).intValue() & 0xFFFFFF;
			var label = name.invoke(w);
			sink.waypoint(((Number) x.invoke(w)).intValue(), ((Number) y.invoke(w)).intValue(),
					((Number) z.invoke(w)).intValue(), label == null ? "" : label.toString(), rgb);
		}
	}

	/** Receives one waypoint; see {@link #read}. */
	@FunctionalInterface
	interface Sink {
		void waypoint(int x, int y, int z, String label, int rgb);
	}
}
