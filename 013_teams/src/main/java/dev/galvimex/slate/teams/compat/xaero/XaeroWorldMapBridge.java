/*
 * Connects Slate Teams to Xaero's World Map, and also supplies its map screen. claimsChanged walks
 * from the current session through the map world to the changed dimension's highlight handler.
 * There it clears cached highlight hashes, either region by region or all at once. mapScreen
 * builds a GuiMap for the current session. abandon sets the static flag read through off().
 */
package dev.galvimex.slate.teams.compat.xaero;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.compat.Linkage;
import dev.galvimex.slate.teams.compat.MapClaims;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.WorldMapSession;
import xaero.map.element.MapElementRenderHandler;
import xaero.map.gui.GuiMap;
import xaero.map.highlight.DimensionHighlighterHandler;
import xaero.map.highlight.HighlighterRegistry;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

/**
 * Xaero's World Map.
 *
 * <p>Everything of Xaero's World Map is named here, as on the minimap: the
 * element renderers, the claim highlighters, the refresh when claims change
 * and the map screen.</p>
 */
public final class XaeroWorldMapBridge implements XaeroBridge {

    /**
     * Past this many changed regions, all cached hashes are cleared at once
     * instead of one by one.
     */
    private static final int MANY_REGIONS = 256;

    /** The kill switch: set by {@link #abandon}. */
    private static volatile boolean off;

    /**
     * The flag is static and volatile, so a set from abandon on one thread is seen by readers on
     * any other.
     */
    static boolean off() {
        return off;
    }

    @Override
    public String id() {
        return "xaeroworldmap";
    }

    @Override
    public boolean attach() {
        // Returns false only while the map's element render handler does not exist yet. After
        // that, failures, including the throw when fits() says no, are logged and true is
        // returned.
        try {
            final MapElementRenderHandler handler = WorldMap.mapElementRenderHandler;
            if (handler == null) return false;
            if (!WorldMapMarks.fits()) throw new IllegalStateException("its element renderers ask for more than Slate Teams knows");
            handler.add(new WorldMapMarks());
        } catch (final Throwable t) {
            SlateTeams.LOGGER.warn(
                    "[Slate Teams] Xaero's World Map has changed since this version was made; teammates and waypoints are not shown on it ({})",
                    t.toString());
        }
        return true;
    }

    @Override
    public void highlighters(final Object registry) {
        if (!Linkage.complete(WorldMapClaims.class)) {
            // Thrown instead of registering, so a highlighter with missing hooks never reaches the
            // registry.
            throw new IllegalStateException("its highlighters ask for more than Slate Teams knows");
        }
        ((HighlighterRegistry) registry).register(new WorldMapClaims());
    }

    @Override
    public void claimsChanged(final String dimension, @Nullable final LongSet regions) {
        // A dimension string that cannot be parsed gives null, and the call returns without
        // clearing anything.
        final class_2960 id = class_2960.method_12829(dimension);
        final WorldMapSession session = WorldMapSession.getCurrentSession();
        if (id == null || session == null) return;
        final MapProcessor processor = session.getMapProcessor();
        final MapWorld world = processor == null ? null : processor.getMapWorld();
        if (world == null) return;
        // A dimension the map world has no data for gives null, and then there is nothing to
        // clear.
        final MapDimension mapped = world.getDimension(class_5321.method_29179(class_7924.field_41223, id));
        if (mapped == null) return;
        final DimensionHighlighterHandler handler = mapped.getHighlightHandler();
        if (handler == null) return;
        // Example: 300 changed regions exceed 256, so one clearCachedHashes call replaces 300
        // single clears. A null set is handled the same way, as a full clear.
        if (regions == null || regions.size() > MANY_REGIONS) {
            handler.clearCachedHashes();
        } else {
            for (final LongIterator it = regions.iterator(); it.hasNext(); ) {
                // Each long is turned by MapClaims.regionX and regionZ into the x and z that the
                // handler's clearCachedHash takes.
                final long region = it.nextLong();
                handler.clearCachedHash(MapClaims.regionX(region), MapClaims.regionZ(region));
            }
        }
    }

    @Override
    public void abandon() {
        off = true;
    }

    @Override
    @Nullable
    public class_437 mapScreen() {
        // Returns null when there is no session or no map processor, so callers must cope with
        // having no screen. Otherwise a new GuiMap is built on every call, with null as its first
        // two arguments.
        final WorldMapSession session = WorldMapSession.getCurrentSession();
        if (session == null || session.getMapProcessor() == null) return null;
        return new GuiMap(null, null, session.getMapProcessor(), class_310.method_1551().method_1560());
    }

}
