package dev.galvimex.slate.teams.compat.xaero;

import dev.galvimex.slate.teams.compat.MapClaims;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_5348;

import org.jetbrains.annotations.Nullable;

import xaero.common.minimap.highlight.ChunkHighlighter;
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler;

/**
 * Colours claimed chunks on Xaero's Minimap: a translucent fill with a border on
 * every side that faces other land. Own land in a forced chunk is marked kept, and
 * hovering a claim shows the owner line from {@link XaeroLand#line}.
 */
final class MinimapClaims extends ChunkHighlighter {
    /** Enabled flag handed to the highlighter base class. */
    private static final boolean ENABLED = true;

    /**
     * Last tooltip inputs; the wrapped lines in tip are rebuilt only when team, kept state or
     * width differ from these.
     */
    @Nullable
    private MapClaims.Team tipTeam;
    private boolean tipKept;
    private int tipWidth;
    private List<class_2561> tip = List.of();

    MinimapClaims() { super(ENABLED); }

    /** Empty while the minimap bridge is off. */
    private static MapClaims.Dim land(class_5321<class_1937> dim) {
        // While the bridge is off every query sees empty land, so nothing is highlighted and no
        // tooltip is built.
        return XaeroMinimapBridge.off() ? MapClaims.Dim.EMPTY : MapClaims.of(dim);
    }

    /** Whether any claim lies in the region. */
    public boolean regionHasHighlights(class_5321<class_1937> dim, int rx, int rz) {
        // A nonzero region summary is taken to mean at least one claim; zero lets the highlighter
        // skip the whole region.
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
        // Unclaimed chunk: null tells the base class there is nothing to draw.
        if (t == null) return null;
        int fill = XaeroLand.color(t.rgb, t.fillAlpha);
        int edge = XaeroLand.color(t.rgb, t.borderAlpha);
        // Reuses the base class's shared array, so the returned values are only valid until the
        // next call.
        int[] out = resultStore;
        out[0] = fill;
        // Sides compare team objects by identity, so a border is drawn toward unclaimed land and
        // toward any other team alike.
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
        // Arrays shorter than 256 entries are passed through untouched, so markKept only ever sees
        // a full colour array.
        if (out == null || out.length < 256) return out;
        MapClaims.Dim land = land(dim);
        if (!land.forced(cx, cz)) return out;
        MapClaims.Team t = land.at(cx, cz);
        if (t != null && t.relation == MapClaims.Relation.OWN) XaeroLand.markKept(out, t);
        return out;
    }

    /** Hover lines, wrapped to the given width and memoised on (team, kept, width). */
    public void addChunkHighlightTooltips(InfoDisplayCompiler compiler, class_5321<class_1937> dim, int cx, int cz,
            int width) {
        MapClaims.Dim land = land(dim);
        MapClaims.Team t = land.at(cx, cz);
        if (t == null) return;
        // Only the player's own team gets the kept line; forced chunks of other teams read as
        // plain claims.
        boolean kept = land.forced(cx, cz) && t.relation == MapClaims.Relation.OWN;
        if (tipTeam != t || tipKept != kept || tipWidth != width) {
            tipTeam = t;
            tipKept = kept;
            tipWidth = width;
            // Width is clamped to at least 40 so a very narrow panel still wraps to readable
            // lines.
            tip = lines(XaeroLand.line(t, kept), Math.max(40, width));
        }
        for (class_2561 line : tip) compiler.addLine(line);
    }

    private static List<class_2561> lines(class_2561 line, int width) {
        List<class_2561> out = new ArrayList<>();
        class_310 mc = class_310.method_1551();
        // Splits the line by font width, keeping each piece's style.
        for (class_5348 t : mc.field_1772.method_27527().method_27495(line, width, class_2583.field_24360)) {
            class_5250 c = class_2561.method_43473();
            // Rebuilds each wrapped piece as a styled text component; returning empty keeps the
            // visitor going over every piece.
            t.method_27658((style, s) -> { c.method_10852(class_2561.method_43470(s).method_27696(style)); return Optional.empty(); }, class_2583.field_24360);
            out.add(c);
        }
        return out;
    }
}
