package dev.galvimex.slate.teams.compat.xaero;

import dev.galvimex.slate.teams.compat.MapClaims;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

import xaero.map.highlight.ChunkHighlighter;

/**
 * Colours claimed chunks on Xaero's World Map: a translucent fill with a border on
 * every side that faces other land. Own land in a forced chunk is marked kept, and
 * hovering a claim shows the owner line from {@link XaeroLand#line}.
 */
final class WorldMapClaims extends ChunkHighlighter {
    /** Enabled flag handed to the highlighter base class. */
    private static final boolean ENABLED = true;

    /**
     * Last tooltip inputs; the line is rebuilt only when team or kept state changes.
     */
    @Nullable
    private MapClaims.Team tipTeam;
    private boolean tipKept;
    @Nullable
    private class_2561 tip;

    WorldMapClaims() { super(ENABLED); }

    /** Empty while the world map bridge is off. */
    private static MapClaims.Dim land(class_5321<class_1937> dim) {
        return XaeroWorldMapBridge.off() ? MapClaims.Dim.EMPTY : MapClaims.of(dim);
    }

    /** Region summary from the claim book, used as the region's cache hash. */
    public int calculateRegionHash(class_5321<class_1937> dim, int rx, int rz) {
        // The same summary that gates highlights doubles as the region cache key, so a change in
        // claims redraws the region.
        return land(dim).regionLook(rx, rz);
    }

    /** Whether any claim lies in the region. */
    public boolean regionHasHighlights(class_5321<class_1937> dim, int rx, int rz) {
        // Zero means no claims, letting the map skip the region.
        return land(dim).regionLook(rx, rz) != 0;
    }

    public boolean chunkIsHighlit(class_5321<class_1937> dim, int cx, int cz) {
        return land(dim).at(cx, cz) != null;
    }

    /** Fill colour, then the N/E/S/W sides: fill toward the same team, border colour
        everywhere else. */
    protected int[] getColors(class_5321<class_1937> dim, int cx, int cz) {
        MapClaims.Dim land = land(dim);
        MapClaims.Team t = land.at(cx, cz);
        // Unclaimed chunk: null means nothing to draw.
        if (t == null) return null;
        int fill = XaeroLand.color(t.rgb, t.fillAlpha);
        int edge = XaeroLand.color(t.rgb, t.borderAlpha);
        // Shared base-class array, overwritten on every call.
        int[] out = resultStore;
        out[0] = fill;
        // Identity comparison: borders face unclaimed land and other teams alike.
        out[1] = land.at(cx, cz - 1) == t ? fill : edge; // N
        out[2] = land.at(cx + 1, cz) == t ? fill : edge; // E
        out[3] = land.at(cx, cz + 1) == t ? fill : edge; // S
        out[4] = land.at(cx - 1, cz) == t ? fill : edge; // W
        return out;
    }

    /** Marks own claims in forced chunks as kept on the full colour array. */
    @Override
    public int[] getChunkHighlitColor(class_5321<class_1937> dim, int cx, int cz) {
        int[] out = super.getChunkHighlitColor(dim, cx, cz);
        // Short arrays pass through unchanged; markKept only gets full 256-entry arrays.
        if (out == null || out.length < 256) return out;
        MapClaims.Dim land = land(dim);
        if (!land.forced(cx, cz)) return out;
        MapClaims.Team t = land.at(cx, cz);
        if (t != null && t.relation == MapClaims.Relation.OWN) XaeroLand.markKept(out, t);
        return out;
    }

    /** Hover line on the world map, memoised on (team, kept). */
    public class_2561 getChunkHighlightSubtleTooltip(class_5321<class_1937> dim, int cx, int cz) {
        MapClaims.Dim land = land(dim);
        MapClaims.Team t = land.at(cx, cz);
        if (t == null) return null;
        // Only the player's own forced chunks count as kept.
        boolean kept = land.forced(cx, cz) && t.relation == MapClaims.Relation.OWN;
        // The null check forces a build on first use.
        if (tip == null || tipTeam != t || tipKept != kept) {
            tipTeam = t;
            tipKept = kept;
            tip = XaeroLand.line(t, kept);
        }
        return tip;
    }

    public class_2561 getChunkHighlightBluntTooltip(class_5321<class_1937> dim, int cx, int cz) {
        // No blunt tooltip: the subtle one carries the owner line.
        return null;
    }

    public void addMinimapBlockHighlightTooltips(List<class_2561> lines, class_5321<class_1937> dim, int blockX,
            int blockZ, int width) {}
}
