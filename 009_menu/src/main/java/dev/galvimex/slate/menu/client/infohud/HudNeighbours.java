/*
 * Builds the list of screen rectangles that the info overlay must avoid, into a caller-supplied
 * Rects, on each call to collect. The first call runs look(), which records once which map mods
 * and Slate modules are present. collect then clears the buffer, adds the vanilla HUD zones
 * through game, and adds each optional neighbour inside its own try. When a neighbour fails, its
 * flag is cleared, so it is skipped on every later call. All state is static: the presence flags,
 * a scoreboard measurement that is refreshed at most once a second, and reflective handles
 * resolved on first use.
 */
package dev.galvimex.slate.menu.client.infohud;

import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.mixin.BossHealthOverlayAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1659;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_338;
import net.minecraft.class_8646;
import net.minecraft.class_9011;

import org.jetbrains.annotations.Nullable;

/** The on-screen rectangles the info overlay keeps clear of: vanilla's own HUD, the
 * installed minimaps, and Slate's party frames and quest tracker. The Slate modules are
 * read reflectively; a neighbour whose bounds cannot be read is dropped from then on,
 * never a crash. */
final class HudNeighbours {

    private HudNeighbours() {}

    private static boolean looked;
    private static boolean xaero;
    private static boolean journeymap;
    private static boolean teams;
    private static boolean quests;

    /**
     * Cached output of scoreboard(). The timestamp starts at 0, so the first call whose nowMs is
     * above 1000 takes a measurement.
     */
    private static long scoreboardAtMs;
    private static int scoreboardRows;
    private static int scoreboardWidth;

    /**
     * The subtitle zone is a fixed estimate of six 10-pixel lines, 128 wide, rather than a
     * measurement.
     */
    private static final int SUBTITLES_LINES = 6, SUBTITLES_WIDTH = 128;

    /* --- lookups resolved lazily, once -------------------------------------------- */
    @Nullable private static Method partyBounds;
    /**
     * questTracker fills these handles together and assigns trackerEntries last, so a non-null
     * trackerEntries means every handle was resolved.
     */
    @Nullable private static Method questsConfig;
    @Nullable private static Method entryHeight;
    @Nullable private static Field trackerOn;
    @Nullable private static Field trackerAnchor;
    @Nullable private static Field trackerX;
    @Nullable private static Field trackerY;
    @Nullable private static Field trackerScale;
    @Nullable private static Field trackerEntries;

    private static void look() {
        if (looked) return;
        // Set before any check runs, so a check that throws is not repeated on later calls.
        looked = true;

        /* Asked inside try so a failing lookup only costs the map mods. */
        try  {

            xaero = XaeroStyle.minimapInstalled();
            journeymap = SlatePlatform.get().isModLoaded("journeymap");

        } catch (Exception e) {

            // If either query throws, any map flag not yet assigned stays false and its zone is
            // never added.
            SlateMenu.LOGGER.debug("[Slate Menu] info overlay: could not ask which map mods are installed: {}", e.toString());

        }
        // These checks are outside the try, so an exception here leaves collect. Because looked is
        // already set, both flags then stay false.
        teams = Modules.isLoaded("slate_teams");
        quests = Modules.isLoaded("slate_quests");
    }

    /** Fills {@code out} with the zones to keep clear of on a screen {@code sw} x {@code sh}
     * right now. */
    static void collect(dev.galvimex.slate.menu.client.infohud.Rects out, class_310 mc, int sw, int sh, long nowMs) {

        look();

        // Cleared first so that out holds only this call's zones, even when the caller reuses one
        // Rects.
        out.clear();

        game(out, mc, sw, sh, nowMs);

        // Catching Throwable also covers linkage errors from a missing class. Clearing the flag
        // drops this neighbour for the rest of the run.
        if (xaero) {

            try {

                XaeroMinimapSpot.add(out, sh);

            } catch (Throwable t) {

                xaero = false;
                gone("Xaero's Minimap", t);

            }
        }

        if (journeymap) {

            try {

                JourneyMapMinimapSpot.add(out, mc.method_22683().method_4495());

            } catch (Throwable t) {

                journeymap = false;
                gone("JourneyMap's minimap", t);

            }
        }

        if (teams) {

            try {

                partyFrames(out);

            } catch (Throwable t) {

                teams = false;
                gone("Slate Teams' party frames", t);

            }
        }

        if (quests) {

            try {

                questTracker(out, sw, sh);

            } catch (Throwable t) {

                quests = false;
                gone("Slate Quests' tracker", t);

            }
        }
    }

    /**
     * Each neighbour is logged at most once, because its flag is cleared before this call.
     */
    private static void gone(String what, Throwable t) {

        SlateMenu.LOGGER.info("[Slate Menu] info overlay: cannot see where {} is on the screen, so it will not keep off it ({})", what, t.toString());
    }

    /* --- vanilla ------------------------------------------------------------------ */
    private static void game(dev.galvimex.slate.menu.client.infohud.Rects out, class_310 mc, int sw, int sh, long nowMs) {

        /* Boss bars stack from the top of the screen. */
        int bars = 0;
        // If the cast or a call throws a RuntimeException, bars stays 0 and no boss-bar zone is
        // added.
        try { bars = ((BossHealthOverlayAccessor) mc.field_1705.method_1740()).slate$events().size(); } catch (RuntimeException ignored) {}
        if (bars > 0) {

            // Caps the rows by screen height and always allows at least one. For sh=240:
            // (80-12)/19+1 = 4 rows, so the zone is 186 wide and 19*4+2 = 78 tall, centred.
            int visible = Math.min(bars, Math.max(1, ((sh / 3) - 12) / 19 + 1));
            out.add(sw / 2 - 93, 0, sw / 2 + 93, 19 * visible + 2);

        }

        if (mc.field_1724 != null) {

            Collection<net.minecraft.class_1293> effects = mc.field_1724.method_6026();
            if (!effects.isEmpty()) {

                int good = 0;
                int bad = 0;
                for (net.minecraft.class_1293 effect : effects) {

                    // Effects for which method_5592 returns false take no slot. Each counted
                    // effect widens its row by 25 pixels, so two give a zone from sw-52 to sw.
                    if (!effect.method_5592()) continue;
                    if (effect.method_5579().comp_349().method_5573()) good++; else bad++;

                }
                // Both rows move down 15 pixels when method_1530 returns true. The second row
                // starts at top+26, overlapping the first by one pixel.
                int top = mc.method_1530() ? 15 : 0;
                if (good > 0) out.add(sw - 25 * good - 2, top, sw, top + 27);
                if (bad > 0) out.add(sw - 25 * bad - 2, top + 26, sw, top + 53);

            }
        }

        /* The chat's window and the line above it. */
        if (mc.field_1690.method_42539().method_41753() != net.minecraft.class_1659.field_7536) {

            net.minecraft.class_338 chat = mc.field_1705.method_1743();
            // Spans from x=0 to method_1811()+12, and vertically from sh-42-method_1810() down to
            // sh-26.
            out.add(0, sh - 40 - chat.method_1810() - 2, chat.method_1811() + 12, sh - 26);

        }

        /* Subtitles sit bottom-right when shown. */
        if ((Boolean) mc.field_1690.method_42443().method_41753()) {

            // For sh=240 this covers y 150 to 210 across the rightmost 128 pixels.
            out.add(sw - SUBTITLES_WIDTH, sh - 30 - SUBTITLES_LINES * 10, sw, sh - 30);

        }

        /* The hotbar, its tooltip strip above it. */
        out.add(sw / 2 - 124, sh - 62, sw / 2 + 124, sh);

        /* The scoreboard is measured at most once a second. */
        if (mc.field_1687 != null && nowMs - scoreboardAtMs > 1000L) {

            // The time is stored before measuring, so even a scoreboard() call that returns early
            // waits a full second before the next one.
            scoreboardAtMs = nowMs;
            scoreboard(mc);

        }
        if (scoreboardRows > 0) {

            int height = scoreboardRows * 9;
            // For 5 rows on sh=240: height is 45 and centre is 120+15 = 135. The zone then runs
            // from y=79 to 137 and starts scoreboardWidth+7 pixels in from the right edge.
            int centre = sh / 2 + height / 3;
            out.add(sw - scoreboardWidth - 7, centre - height - 11, sw, centre + 2);

        }
    }

    private static void scoreboard(class_310 mc) {

        // Reset first, so a missing objective yields no zone rather than the previous one.
        scoreboardRows = 0;
        scoreboardWidth = 0;
        net.minecraft.class_269 board = mc.field_1687.method_8428();
        net.minecraft.class_266 objective = board.method_1189(net.minecraft.class_8646.field_45157);
        if (objective == null) return;

        net.minecraft.class_327 font = mc.field_1772;
        int rows = 0;
        int width = font.method_27525(objective.method_1114());
        for (net.minecraft.class_9011 entry : board.method_1184(objective)) {

            if (entry.method_55385()) continue;
            // Entries skipped above do not count toward the limit. A sixteenth counted entry stops
            // the loop before its width is measured.
            if (++rows > 15) { rows = 15; break; }
            // Row width is the text width plus 12 plus the width of the score's digits. The
            // objective's title width serves as the minimum.
            width = Math.max(width, font.method_27525(entry.method_55387()) + 12 + font.method_1727(Integer.toString(entry.comp_2128())));

        }
        scoreboardRows = rows;
        scoreboardWidth = width;
    }

    /* --- other mods --------------------------------------------------------------- */
    private static void partyFrames(dev.galvimex.slate.menu.client.infohud.Rects out) throws ReflectiveOperationException {

        // Resolved once and cached. The method is static, so it is invoked with a null receiver.
        if (partyBounds == null) {

            Class<?> frames = Class.forName("dev.galvimex.slate.teams.client.hud.PartyFrames");
            Method bounds = frames.getDeclaredMethod("bounds");
            bounds.setAccessible(true);
            partyBounds = bounds;

        }
        // Accepted only as an int[] of at least four values, read as x0, y0, x1, y1 and padded by
        // 2 pixels on every side. Any other result adds nothing.
        if (partyBounds.invoke(null) instanceof int[] b && b.length >= 4) out.add(b[0] - 2, b[1] - 2, b[2] + 2, b[3] + 2);
    }

    private static void questTracker(dev.galvimex.slate.menu.client.infohud.Rects out, int sw, int sh) throws ReflectiveOperationException {

        if (trackerEntries == null) {

            Class<?> config = Class.forName("dev.galvimex.slate.quests.QuestsConfig");
            questsConfig = config.getMethod("get");
            trackerOn = config.getField("tracker");
            trackerAnchor = config.getField("trackerAnchor");
            trackerX = config.getField("trackerX");
            trackerY = config.getField("trackerY");
            trackerScale = config.getField("trackerScale");

            // The height method is resolved on the nested Entry type, and each list element is
            // called through it.
            Method height = Class.forName("dev.galvimex.slate.quests.client.hud.QuestTracker$Entry").getDeclaredMethod("height");
            height.setAccessible(true);
            entryHeight = height;

            Field entries = Class.forName("dev.galvimex.slate.quests.client.hud.QuestTracker").getDeclaredField("ENTRIES");
            entries.setAccessible(true);
            trackerEntries = entries;

        }
        // The config and its switch are read on every call, so a change applies on the next frame.
        Object config = questsConfig.invoke(null);
        if (config == null || !trackerOn.getBoolean(config)) return;
        if (!(trackerEntries.get(null) instanceof java.util.List<?> entries) || entries.isEmpty()) return;

        int total = 0;
        // Every entry adds its height plus a 4-pixel gap. Two entries of height 20 give a total of
        // 48.
        for (int i = 0; i < entries.size(); i++) total += (int) entryHeight.invoke(entries.get(i)) + 4;
        // Scale is clamped to 0.5 through 2.0. At 1.5 with total 48: w = 225, h = 72, and the
        // trailing gap is floor(6) = 6, leaving a height of 66.
        double scale = Math.max(0.5, Math.min(2.0, trackerScale.getDouble(config)));
        String anchor = String.valueOf(trackerAnchor.get(config));
        int w = (int) Math.ceil(150 * scale);
        int h = (int) Math.ceil(total * scale);
        // An anchor ending in RIGHT measures trackerX from the right edge: sw=400, trackerX=10,
        // w=225 gives x=165. An anchor starting with BOTTOM measures trackerY from the bottom in
        // the same way.
        int x = anchor.endsWith("RIGHT") ? sw - trackerX.getInt(config) - w : trackerX.getInt(config);
        int y = anchor.startsWith("BOTTOM") ? sh - trackerY.getInt(config) - h : trackerY.getInt(config);
        /* Leave out the gap after the last entry. */
        out.add(x, y, x + w, y + h - (int) Math.floor(4 * scale));
    }

    private static final int TRACKER_WIDTH = 150, TRACKER_GAP = 4;
}
