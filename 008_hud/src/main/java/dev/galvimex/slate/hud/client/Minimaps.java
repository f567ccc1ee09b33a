package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.hud.SlateHud;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Where the minimaps of Xaero's Minimap and JourneyMap sit on screen, read reflectively from those mods.
 * <p>
 * Found boxes are written four {@code int}s apiece into {@link #RECTS}, room for two rectangles; the
 * reflective handles are looked up once and cached.
 */
final class Minimaps {

    /** The mod ids that carry Xaero's minimap. */
    private static final String[] XAERO_MODS = {
            "xaerominimap", "xaerominimapfair", "xaerobetterpvp", "xaerobetterpvpfair"
    };

    /** Extra room kept on the side of Xaero's minimap away from the screen's middle. */
    private static final int XAERO_TEXT = 22;

    /** Least room kept above and below JourneyMap's minimap. */
    private static final int JOURNEYMAP_LABELS = 24;

    /** {@code x0,y0,x1,y1, ...} in scaled GUI pixels. */
    static final int[] RECTS = new int[8];
    static int count;

    private static boolean looked;
    private static boolean xaero;
    private static boolean journeyMap;

    private static @Nullable Object xaeroModule;
    private static @Nullable Object journeyMapUi;

    private static @Nullable Method xaeroSession;
    private static @Nullable Method xaeroActive;
    private static @Nullable Method xaeroPlace;
    private static @Nullable Method journeyMapOn;
    private static @Nullable Method journeyMapMap;
    private static @Nullable Method journeyMapVars;

    private static @Nullable Field xaeroX;
    private static @Nullable Field xaeroY;
    private static @Nullable Field xaeroW;
    private static @Nullable Field xaeroH;
    private static @Nullable Field journeyMapX;
    private static @Nullable Field journeyMapY;
    private static @Nullable Field journeyMapW;
    private static @Nullable Field journeyMapH;
    private static @Nullable Field journeyMapMargin;

    private Minimaps() {
    }

    /** Clears the rectangles and collects them again for this frame. */
    static void look(Minecraft mc, int screenHeight) {
        // Cleared every call, so a map that disappears or fails leaves no stale rectangle behind.
        count = 0;
        if (!looked) {
            // Which map mods are installed is asked only once.
            looked = true;
            try {
                for (String id : XAERO_MODS) {
                    // Any one of the listed ids turns on the Xaero lookup.
                    xaero |= SlatePlatform.get().isModLoaded(id);
                }
                journeyMap = SlatePlatform.get().isModLoaded("journeymap");
            } catch (RuntimeException e) {
                SlateHud.LOGGER.debug("[Slate HUD] could not ask which map mods are installed: {}", e.toString());
            }
        }
        if (xaero) {
            try {
                xaero(screenHeight);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // Any failure reading the mod stops asking it for the rest of the session.
                xaero = false;
                gone("Xaero's Minimap", e);
            }
        }
        if (journeyMap) {
            try {
                journeyMap(mc.getWindow().getGuiScale());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                journeyMap = false;
                gone("JourneyMap's minimap", e);
            }
        }
    }

    private static void gone(String what, Throwable e) {
        SlateHud.LOGGER.info("[Slate HUD] cannot see where {} is on the screen, so the pickup feed will not keep off it ({})", what, e.toString());
    }

    private static void xaero(int screenHeight) throws ReflectiveOperationException {
        // The module and its methods are looked up once; afterwards only the cheap invocations run
        // each frame.
        if (xaeroModule == null) {
            Object module = Class.forName("xaero.hud.minimap.BuiltInHudModules").getField("MINIMAP").get(null);
            xaeroSession = module.getClass().getMethod("getCurrentSession");
            xaeroPlace = module.getClass().getMethod("getPushState");
            xaeroModule = module;
        }

        Object session = xaeroSession.invoke(xaeroModule);
        if (session == null) {
            return;
        }
        if (xaeroActive == null) {
            xaeroActive = session.getClass().getMethod("isActive");
        }
        if (!Boolean.TRUE.equals(xaeroActive.invoke(session))) {
            return;
        }

        Object at = xaeroPlace.invoke(xaeroModule);
        if (at == null) {
            return;
        }
        // Fields are resolved on the first non-null push state and cached from then on.
        if (xaeroH == null) {
            xaeroX = at.getClass().getField("x");
            xaeroY = at.getClass().getField("y");
            xaeroW = at.getClass().getField("w");
            xaeroH = at.getClass().getField("h");
        }
        int x = number(xaeroX, at);
        int y = number(xaeroY, at);
        int w = number(xaeroW, at);
        int h = number(xaeroH, at);
        // A zero or negative size means no map to keep clear of.
        if (w <= 0 || h <= 0) {
            return;
        }

        // The extra room goes above a map in the lower half of the screen and below one in the upper half.
        boolean low = y + h / 2 > screenHeight / 2;
        add(x - 2, y - 2 - (low ? XAERO_TEXT : 0), x + w + 2, y + h + 2 + (low ? 0 : XAERO_TEXT));
    }

    private static void journeyMap(double guiScale) throws ReflectiveOperationException {
        if (journeyMapUi == null) {
            Class<?> manager = Class.forName("journeymap.client.ui.UIManager");
            journeyMapOn = manager.getMethod("isMiniMapEnabled");
            journeyMapMap = manager.getMethod("getMiniMap");
            journeyMapUi = manager.getField("INSTANCE").get(null);
        }
        // A null INSTANCE or non-positive scale returns quietly instead of failing, so the lookup
        // stays on.
        if (journeyMapUi == null || guiScale <= 0 || !Boolean.TRUE.equals(journeyMapOn.invoke(journeyMapUi))) {
            return;
        }
        Object map = journeyMapMap.invoke(journeyMapUi);
        if (map == null) {
            return;
        }
        if (journeyMapVars == null) {
            journeyMapVars = map.getClass().getMethod("getDisplayVars");
        }
        Object vars = journeyMapVars.invoke(map);
        if (vars == null) {
            return;
        }
        if (journeyMapMargin == null) {
            journeyMapX = vars.getClass().getField("textureX");
            journeyMapY = vars.getClass().getField("textureY");
            journeyMapW = vars.getClass().getField("minimapWidth");
            journeyMapH = vars.getClass().getField("minimapHeight");
            journeyMapMargin = vars.getClass().getField("marginY");
        }
        int x = number(journeyMapX, vars);
        int y = number(journeyMapY, vars);
        int w = number(journeyMapW, vars);
        int h = number(journeyMapH, vars);
        if (w <= 0 || h <= 0) {
            return;
        }
        // JourneyMap's values are in window pixels, so they are divided down to GUI pixels.
        int room = Math.max(JOURNEYMAP_LABELS, number(journeyMapMargin, vars));
        // Bounds are rounded outward, floor for the top-left and ceil for the bottom-right, so the
        // box never shrinks; e.g. x 10 at scale 3 gives floor(6 / 3) = 2.
        add(Mth.floor((x - 4) / guiScale), Mth.floor((y - room) / guiScale),
                Mth.ceil((x + w + 4) / guiScale), Mth.ceil((y + h + room) / guiScale));
    }

    private static int number(Field field, Object of) throws ReflectiveOperationException {
        // A null or non-numeric field reads as 0, which the size checks then turn away.
        return field.get(of) instanceof Number n ? n.intValue() : 0;
    }

    private static void add(int x0, int y0, int x1, int y1) {
        // Beyond two rectangles, or for an empty or inverted box, nothing is stored.
        if (count * 4 >= RECTS.length || x1 <= x0 || y1 <= y0) {
            return;
        }
        int i = count++ * 4;
        RECTS[i] = x0;
        RECTS[i + 1] = y0;
        RECTS[i + 2] = x1;
        RECTS[i + 3] = y1;
    }
}
