/*
 * Shows Slate's places on Xaero's World Map and adds Slate's entries to the map's right-click
 * menu. attach registers a pin renderer with the map's element render handler. menu inserts
 * Slate's map actions, plus one places entry, into the options Xaero builds for a clicked spot or
 * selection. mapScreen opens a map screen for the current session. A static volatile flag set by
 * abandon makes menu return at once, and the flag can be read through off().
 */
package dev.galvimex.slate.core.compat.maps.xaero;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.compat.maps.MapMenus;
import dev.galvimex.slate.core.compat.maps.MapPins;
import dev.galvimex.slate.core.compat.maps.MapsCompat;
import dev.galvimex.slate.core.compat.maps.PlaceBridge;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.map.MapSpots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

import xaero.map.WorldMap;
import xaero.map.WorldMapSession;
import xaero.map.element.MapElementRenderHandler;
import xaero.map.gui.GuiMap;
import xaero.map.gui.IRightClickableElement;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * Shows Slate's places on Xaero's World Map and adds Slate's entries to its
 * right-click menu.
 */
public final class XaeroWorldMapPlaces implements PlaceBridge, MapsCompat.XaeroMenu {
	/** The height Xaero passes when a clicked spot has none. */
	private static final int NO_HEIGHT = 32767;

	/** Our menu entries go just before this option. */
	private static final String BEFORE = "gui.xaero_right_click_box_map_export";

	/**
	 * Set by abandon and never cleared in this class. It is volatile so a thread other than the
	 * one that set it sees the change.
	 */
	private static volatile boolean off;

	/** True once Slate's map bridges are to do nothing. */
	static boolean off() {
		return off;
	}

	@Override
	public String id() {
		return "xaeroworldmap";
	}

	@Override
	public boolean attach() {
		try {
			// A null handler is the only case that returns false. A handler that rejects the pins
			// only logs a warning, and attach still returns true.
			MapElementRenderHandler handler = WorldMap.mapElementRenderHandler;
			if (handler == null) {
				return false;
			}
			if (!WorldMapPins.fits()) {
				throw new IllegalStateException("its element renderers ask for more than Slate knows");
			}
			handler.add(new WorldMapPins());
		} catch (Throwable t) {
			Slate.LOGGER.warn("[Slate] Xaero's World Map has changed since this version was made; Slate's places are not shown on it ({})", t.toString());
		}
		return true;
	}

	@Override
	public void menu(Object screen, ArrayList<?> options, int x, int y, int z, @Nullable class_5321<class_1937> dimension, @Nullable int[] selection) {
		if (off || !(screen instanceof IRightClickableElement target)) return;
		boolean places = MapPins.any();
		if (!places && !MapSpots.any()) return;
		String where = dimension != null
				? dimension.method_29177().toString()
				: current();
		if (where == null) return;
		// Xaero's no-height value is turned into Integer.MIN_VALUE before the spot is built.
		MapSpots.Spot spot = MapMenus.spot(where, x, y == NO_HEIGHT ? Integer.MIN_VALUE : y, z);
		// The selection's corners are put in order, so {10, 5, 2, 8} gives an area from (2, 5) to
		// (10, 8), whichever corner came first.
		MapSpots.Area area = selection == null ? null
				: new MapSpots.Area(where,
						Math.min(selection[0], selection[2]), Math.min(selection[1], selection[3]),
						Math.max(selection[0], selection[2]), Math.max(selection[1], selection[3]));
		List<MapAction> actions = MapMenus.at(spot, area);
		if (actions.isEmpty() && !places) return;
		// ours go just before Xaero's export option, or at the end when it is not there
		@SuppressWarnings("unchecked")
		ArrayList<RightClickOption> list = (ArrayList<RightClickOption>) options;
		int at = list.size();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getDisplayName().method_10851() instanceof class_2588 words && BEFORE.equals(words.method_11022())) {
				at = i;
				break;
			}
		}
		List<RightClickOption> ours = new ArrayList<>(actions.size() + 1);
		for (MapAction action : actions) {
			// Each option is given the index it will hold once inserted. With the export option at
			// 4 and two actions, the actions get 4 and 5 and the places entry gets 6.
			ours.add(XaeroOptions.action(action, at + ours.size(), target));
		}
		if (places) {
			ours.add(XaeroOptions.places(at + ours.size(), target));
		}
		list.addAll(at, ours);
	}

	/** The dimension id of the world loaded right now, or null when there is none. */
	@Nullable
	private static String current() {
		net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
		return mc.field_1687 == null ? null : mc.field_1687.method_27983().method_29177().toString();
	}

	@Override
	public void abandon() {
		off = true;
	}

	@Override
	@Nullable
	public class_437 mapScreen() {
		WorldMapSession session = WorldMapSession.getCurrentSession();
		if (session == null || session.getMapProcessor() == null) return null;
		// Null while there is no session or map processor; otherwise a new map screen over the
		// session's processor.
		return new GuiMap(null, null, session.getMapProcessor(), net.minecraft.class_310.method_1551().method_1560());
	}
}
