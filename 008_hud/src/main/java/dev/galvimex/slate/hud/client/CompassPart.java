package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.compat.maps.MapPins;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.hud.HudConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A heading ribbon at the top of the screen: the eight points with their
 * 15-degree ticks, and up to forty-eight waypoints of the current dimension
 * (Slate's own pins and Xaero's waypoints). A mark with a glyph draws that
 * glyph in its color; a mark without one is a lozenge. The mark closest to
 * the heading is named in a caption below; marks past the ribbon's edges
 * are pinned there and dimmed.
 */
public final class CompassPart {
    /**
     * Height in GUI pixels of both the ribbon and the caption plate below it; the caption sits at
     * top + H + 2.
     */
    public static final int H = 13;

    private static final int SPAN = 180; // degrees of heading across the strip
    /**
     * Cap on stored marks; mark() drops anything past the forty-eighth, so later sources (Xaero's,
     * read after Slate's pins) lose out first.
     */
    private static final int MOST = 48;
    private static final int NAMES = 6;
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    // The marks, refreshed every ten ticks.
    private static final double[] MX = new double[MOST];
    private static final double[] MY = new double[MOST];
    private static final double[] MZ = new double[MOST];
    private static final int[] RGB = new int[MOST];
    private static final String[] NAME = new String[MOST];
    private static final Icon[] GLYPH = new Icon[MOST];
    private static int marks;
    /**
     * Starts high so the first tick after the compass turns on reads the marks at once instead of
     * waiting ten ticks.
     */
    private static int sinceRead = Integer.MAX_VALUE / 2;
    /**
     * Xaero's waypoints carry block coordinates; adding 0.5 on x and z aims at the block's center.
     * They bring no glyph, so they draw as lozenges.
     */
    private static final XaeroWaypoints.Sink SINK = (x, y, z, name, rgb) -> mark(x + 0.5, y, z + 0.5, rgb, name, null);

    // The strip's top glides to just below the boss bars, or near the screen
    // edge when there are none.
    private static final Glide TOP = new Glide();
    private static boolean placed;

    /** The label under the strip is derived state: rebuilt only when the
     *  nearest waypoint or its rounded distance changes. */
    private static int namedMark = -1;
    private static int namedDistance = -1;
    private static int namedWidth;
    private static String namedText = "";

    // The current frame.
    private static HudInks inks;
    private static Font font;
    private static int left, top, middle, width;
    private static int northInk, nearest, nearestX;
    private static float scale, heading;
    private static final int[] AT = new int[MOST];     // which mark each shown entry is
    private static final int[] POS = new int[MOST];    // its x along the strip
    private static final float[] FADE = new float[MOST];
    private static int shownMarks;
    private static final Runnable PAINT = CompassPart::paint;

    private CompassPart() {}

    /** Refresh the marks every ten ticks; clear them while the compass is off. */
    static void tick(Minecraft mc) {
        // Clearing placed makes the next frame snap the strip to its place instead of gliding in
        // from a stale top.
        if (!HudClient.draws(Part.COMPASS) || mc.level == null) {
            marks = 0;
            placed = false;
            return;
        }
        if (++sinceRead < 10) return;
        sinceRead = 0;
        // The list is rebuilt from scratch each read, so a removed or hidden pin disappears within
        // ten ticks.
        marks = 0;
        // Slate's own pins of this dimension, where both their group and the
        // pin itself are shown, then Xaero's waypoints.
        if (HudConfig.get().compassWaypoints) {
            List<MapPoint> places = MapPoints.in(mc.level.dimension().location().toString());
            for (MapPoint p : places) {
                if (MapPins.shown(p.group()) && MapPins.placeShown(p.id()))
                    mark(p.x(), p.y(), p.z(), p.rgb() & 0xffffff, p.label().getString(),
                            p.icon() != null ? p.icon() : MapPins.groupIcon(p.group()));
            }
            XaeroWaypoints.read(mc.level.dimension(), SINK);
        }
    }

    private static void mark(double x, double y, double z, int rgb, String name, @Nullable Icon glyph) {
        // Full: further marks are silently dropped.
        if (marks >= MOST) return;
        MX[marks] = x;
        MY[marks] = y;
        MZ[marks] = z;
        // Callers pass 24-bit color; the alpha byte is forced to opaque here so the fade scaling
        // later starts from full.
        RGB[marks] = 0xff000000 | rgb;
        NAME[marks] = name;
        GLYPH[marks] = glyph;
        marks++;
    }

    public static void draw(GuiGraphics g) {
        if (!HudClient.draws(Part.COMPASS)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;
        // A failure is reported through HudClient.fail rather than thrown out of the HUD render
        // pass.
        try {
            frame(g, mc);
        } catch (RuntimeException e) {
            HudClient.fail("the compass", e);
        }
    }

    private static void frame(GuiGraphics g, Minecraft mc) {
        Theme theme = HudClient.theme();
        inks = HudInks.of(theme);
        font = mc.font;
        long now = System.nanoTime();

        int foot = BossBarPart.foot(g);
        HudConfig cfg = HudConfig.get();
        // Example: boss bars ending at y=40 with compassDown 10 put the strip at 54; with no boss
        // bars it is 3 + 10 = 13.
        int wanted = (foot > 0 ? foot + 4 : 3) + Mth.clamp(cfg.compassDown, 0, 120);
        if (!placed) {
            placed = true;
            TOP.snap(wanted);
        }
        TOP.to(wanted);
        // The glide runs in nanoseconds of wall time, so its speed does not depend on frame rate.
        top = Math.round(TOP.step(now, 120f, theme.motion()));
        // Never wider than the screen less a 4px margin on each side, even if that is under the
        // 120 minimum.
        width = Math.min(Mth.clamp(cfg.compassWidth, 120, 320), g.guiWidth() - 8);
        // Pixels per degree; a 182-wide strip gives (182 - 2) / 180 = 1 px per degree.
        scale = (width - 2) / (float) SPAN;
        left = g.guiWidth() / 2 - width / 2;
        middle = g.guiWidth() / 2;
        northInk = Colors.withAlpha(theme.palette().accentInk(), 0xff);
        // Minecraft's yaw has north at 180; shift it so north reads 0.
        heading = Mth.positiveModulo(mc.gameRenderer.getMainCamera().getYRot() + 180f, 360f);
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();

        // The marks, each with its degrees off the heading; the one closest
        // to the heading wins the caption.
        shownMarks = 0;
        nearest = -1;
        // A mark must be within 6.5 degrees of the heading to be named; with none that close,
        // nearest stays -1 and no caption shows.
        float best = 6.5f;
        for (int i = 0; i < marks; i++) {
            double dx = MX[i] - eye.x, dz = MZ[i] - eye.z;
            if (dx * dx + dz * dz < 1) continue; // on top of us: nothing to show
            // atan2(dx, -dz) gives 0 for a mark due north (negative z) and 90 for east, matching
            // the heading's scale.
            float bearing = (float) Math.toDegrees(Math.atan2(dx, -dz));
            float off = Mth.wrapDegrees(bearing - heading);
            // Keep marks four pixels inside the strip's ends; those beyond
            // are pinned at the end and dimmed.
            float edge = (SPAN / 2f) - 4 / scale;
            AT[shownMarks] = i;
            POS[shownMarks] = Math.round(Mth.clamp(off, -edge, edge) * scale);
            FADE[shownMarks] = Math.abs(off) > edge ? 0.5f : 1f;
            if (Math.abs(off) < best) {
                best = Math.abs(off);
                nearest = i;
                nearestX = middle + POS[shownMarks];
            }
            shownMarks++;
        }
        if (nearest >= 0) {
            // Full 3D distance, rounded to whole blocks, so the caption text only changes when
            // that integer changes.
            int distance = (int) Math.round(Math.sqrt(Mth.square(MX[nearest] - eye.x)
                    + Mth.square(MY[nearest] - eye.y) + Mth.square(MZ[nearest] - eye.z)));
            // Rebuilds and re-measures the caption only on change; namedMark stays stale while
            // nearest is -1, which paint ignores.
            if (nearest != namedMark || distance != namedDistance) {
                namedMark = nearest;
                namedDistance = distance;
                namedText = Component.translatable("slate_hud.compass.mark", NAME[nearest], distance).getString();
                namedWidth = font.width(namedText);
            }
        }

        // Glyphs are drawn outside the managed batch so they sit over the plate painted inside it.
        batch(g);
        // Marks with a glyph draw it right on the ribbon, after the batch.
        for (int k = 0; k < shownMarks; k++) {
            int i = AT[k];
            if (GLYPH[i] != null)
                Icons.draw(g, GLYPH[i], middle + POS[k] - 4, top + 3, 8, Colors.scaleAlpha(RGB[i], FADE[k]));
        }
    }

    /** Plate, marks, and caption: one managed record, repainted as a whole. */
    private static void batch(GuiGraphics g) {
        // paint() takes no arguments, so the graphics context is handed over through the shared
        // canvas before the managed call.
        GuiCanvas.INSTANCE.g = g;
        g.drawManaged(PAINT);
    }

    private static void paint() {
        try {
            GuiCanvas c = GuiCanvas.INSTANCE;
            HudLook.plate(c, inks, left, top, width, H, inks.smallRadius, 1f);

            // The ticks, every 15 degrees; points every 45; fading toward the limit.
            int first = (int) Math.ceil((heading - SPAN / 2f) / 15);
            int last = (int) Math.floor((heading + SPAN / 2f) / 15);
            for (int step = first; step <= last; step++) {
                float off = step * 15 - heading;
                int x = Math.round(middle + off * scale);
                // Ticks fade out over the last 26 pixels before the strip's ends, reaching zero
                // 2px short of the edge.
                float fade = Mth.clamp((SPAN / 2f - 2 / scale - Math.abs(off)) * scale / 26f, 0f, 1f);
                if (fade <= 0.03f) continue;
                // floorMod keeps negative steps in 0..23, so step -1 maps to 23, the tick just
                // west of north.
                int which = Math.floorMod(step, 24); // 24 steps = circle
                // Every third step (45 degrees) is a point label; index which / 3 picks it from
                // POINTS.
                if (which % 3 == 0) {
                    String point = POINTS[which / 3];
                    // North takes the accent ink, the other cardinals full text ink, the
                    // intercardinals muted ink.
                    int ink = which == 0 ? northInk : which % 6 == 0 ? inks.text : inks.muted;
                    c.g.drawString(font, point, x - font.width(point) / 2, top + 3, Colors.scaleAlpha(ink, fade), false);
                } else {
                    HudLook.rect(c, x, top + H - 4, 1, 2, Colors.scaleAlpha(inks.dim, fade));
                }
            }
            // The heading marks at the ribbon's top and bottom edges.
            HudLook.rect(c, middle - 1, top, 3, 1, inks.text);
            HudLook.rect(c, middle - 1, top + H - 1, 3, 1, inks.text);

            // The glyph-less marks are lozenges in their own color (the glyphed
            // ones are drawn after the batch), outlined in the frame ink.
            for (int k = 0; k < shownMarks; k++) {
                if (GLYPH[AT[k]] != null) continue;
                diamond(c, middle + POS[k], top + H / 2, RGB[AT[k]], FADE[k]);
            }
            // The nearest one, named — a plate of its own as wide as it asks
            // (the text was measured once at change time).
            if (nearest >= 0 && namedWidth > 0) {
                int w = namedWidth + 9;
                // Centered on the mark but kept inside the strip; when the caption is wider than
                // the strip it aligns with the strip's left edge.
                int x = Mth.clamp(nearestX - w / 2, left, Math.max(left, left + width - w));
                HudLook.plate(c, inks, x, top + H + 2, w, H, inks.smallRadius, 1f);
                c.g.drawString(font, namedText, x + 5, top + H + 5, inks.text, false);
            }
        } catch (RuntimeException e) {
            HudClient.fail("the compass", e);
        }
    }

    /**
     * Two concentric 7- and 5-pixel diamonds built from one-pixel rows: the outer in frame ink,
     * the inner in the mark's color.
     */
    private static void diamond(GuiCanvas c, int x, int y, int argb, float fade) {
        int edge = Colors.scaleAlpha(inks.frame, fade);
        int ink = Colors.scaleAlpha(argb, fade);
        for (int r = -3; r <= 3; r++) {
            int half = 3 - Math.abs(r);
            HudLook.rect(c, x - half, y + r, half * 2 + 1, 1, edge);
        }
        for (int r = -2; r <= 2; r++) {
            int half = 2 - Math.abs(r);
            HudLook.rect(c, x - half, y + r, half * 2 + 1, 1, ink);
        }
    }
}
