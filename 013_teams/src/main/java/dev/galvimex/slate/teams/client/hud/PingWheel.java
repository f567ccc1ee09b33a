package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.TeamsClient;
import dev.galvimex.slate.teams.client.TeamsState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

/**
 * The ping wheel, drawn as a HUD overlay around the crosshair.
 * <ul>
 *   <li><b>Tap the ping key</b>: send a plain ping at what the crosshair was on when the key went down.</li>
 *   <li><b>Hold the ping key</b>: open the wheel. Aim with the mouse, release to send the hovered kind.
 *       Left click sends, right click or Esc closes without sending.</li>
 *   <li><b>Hotbar keys 1-5</b>: jump straight to a kind and send it.</li>
 * </ul>
 * The wheel draws at a depth above the rest of the HUD. Pings are rate limited.
 */
public final class PingWheel {
    private static final int HOLD_MS = 190;
    private static final int REPEAT_MS = 350;
    private static final double BLOCK_REACH = 256.0;
    private static final double ENTITY_REACH = 96.0;
    private static final double OPEN_AIR = 64.0;

    private static final int OUTER = 46;
    private static final int INNER = 19;
    private static final int GAP = 2;
    private static final int PUSH = 3;
    private static final int NONE = -1;
    private static final int[] KINDS = {0, 1, 2, 3, 4};
    private static final String[] DIGITS = {"1", "2", "3", "4", "5"};
    private static final float OVER_THE_HUD = 7000.0F;

    private static boolean open;
    private static boolean closing;
    private static boolean pinned; // stays open after the key is released
    private static boolean wasDown;
    private static boolean armed; // a press that may still become a hold
    private static long pressedAt;
    private static long lastPing;
    @Nullable private static Target target;

    /** Accumulated mouse-look offset from the centre; near zero means no slice. */
    private static float cursorX;
    private static float cursorY;

    private record Target(double x, double y, double z, int entity) {
    }

    private static int hovered = NONE;
    private static int picked = NONE; // the slice whose ping left, played out while the wheel closes

    private static final Anim OPEN = new Anim(0F, 180, Ease.OUT_BACK);
    private static final Anim FADE = new Anim(0F, 140, Ease.OUT_CUBIC);
    private static final Anim FLASH = new Anim(0F, 320, Ease.OUT_CUBIC);
    private static final Anim[] HOVER = new Anim[KINDS.length];

    static {
        for (int i = 0; i < HOVER.length; i++) HOVER[i] = new Anim(0F, 120, Ease.OUT_CUBIC);
    }

    private static final Ring RING = new Ring(INNER, OUTER, KINDS.length, GAP);

    static void tick() {
        class_310 mc = class_310.method_1551();
        // Drain clicks so they never pile up behind the press that detected them.
        boolean down = TeamsClient.PING_KEY.method_1434();
        // Each press is also queued as a click; emptying the queue here keeps stale clicks from
        // firing later, since state is read from isDown alone.
        while (TeamsClient.PING_KEY.method_1436()) {
        }

        // A screen opening underneath the wheel drops it unsent.
        boolean playing = mc.field_1755 == null && mc.field_1724 != null && mc.field_1687 != null;
        long now = Clock.nowMs();
        if (open) {
            if (!playing) {
                close(false);
            } else if (!down && !pinned) {
                close(true);
            }
        } else if (!playing) {
            armed = false;
        } else if (down && !wasDown) {
            if (!TeamsState.available()) {
                armed = false;
            } else if (!TeamsState.hasTeam()) {
                armed = false;
                mc.field_1705.method_1758(class_2561.method_43471("slate_teams.hud.ping.no_team"), false);
            } else {
                armed = true;
                pressedAt = now;
                target = pick(mc);
            }
        } else if (armed && down && now - pressedAt >= HOLD_MS) {
            armed = false;
            open(false);
        } else if (armed && !down) {
            armed = false;
            send(0);
        }
        wasDown = down;
    }

    private static void open(boolean pin) {
        open = true;
        closing = false;
        pinned = pin;
        // Start centred rather than wherever the wheel last died.
        cursorY = 0F;
        cursorX = 0F;
        picked = NONE;
        hovered = NONE;
        // Snapping to a tiny nonzero value rather than zero ensures the OUT_BACK animation
        // restarts from nearly nothing each time the wheel opens.
        OPEN.snap(0.001F);
        OPEN.set(1F);
        FADE.snap(0F);
        FADE.set(1F, 140);
        for (Anim anim : HOVER) anim.snap(0F);
    }

    private static void close(boolean send) {
        if (!open) return;
        open = false;
        pinned = false;
        closing = true;
        // Only a slice hovered at close time is sent; releasing with the cursor near the centre
        // closes without a ping.
        picked = send ? hovered : NONE;
        if (picked != NONE) {
            send(KINDS[picked]);
            FLASH.snap(1F);
            FLASH.set(0F);
        }
        // A sent ping fades out over 220 ms so the flash can play; a dismissal fades in 110 ms.
        FADE.set(0F, picked != NONE ? 220 : 110);
    }

    private static void send(int kind) {
        Target t = target;
        long now = Clock.nowMs();
        // Pings closer than REPEAT_MS (350 ms) to the previous one are dropped silently, and
        // nothing is sent when no target was captured.
        if (t == null || now - lastPing < REPEAT_MS) return;
        lastPing = now;
        TeamActions.ping(t.x, t.y, t.z, kind, t.entity);
    }

    /**
     * What the crosshair is on: the entity it rests on, else the block, else a point out in front so open-air
     * pings still mean "look this way".
     */
    @Nullable
    private static Target pick(class_310 mc) {
        class_1297 camera = mc.method_1560();
        if (camera == null || mc.field_1687 == null) return null;
        float partial = mc.method_60646().method_60637(true);
        class_243 eye = camera.method_5836(partial);
        class_243 look = camera.method_5828(partial);
        class_3965 block = mc.field_1687.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(BLOCK_REACH)),
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, camera));
        boolean hit = block.method_17783() != class_239.class_240.field_1333;
        // With no block hit, the full block reach is used, so entity search still extends to
        // ENTITY_REACH.
        double blockAt = hit ? block.method_17784().method_1022(eye) : BLOCK_REACH;
        // Entities are searched only up to the nearer of the block hit and 96 blocks, so an entity
        // behind a wall is never picked.
        double reach = Math.min(blockAt, ENTITY_REACH);
        class_243 end = eye.method_1019(look.method_1021(reach));
        // The search box is the camera's box swept along the look ray and grown by one block on
        // every side.
        class_238 box = camera.method_5829().method_18804(look.method_1021(reach)).method_1014(1.0);
        class_3966 entity = class_1675.method_18075(camera, eye, end, box,
                e -> !e.method_7325() && e.method_5863(), reach * reach);
        if (entity != null) {
            class_1297 e = entity.method_17782();
            return new Target(e.method_23317(), e.method_23318(), e.method_23321(), e.method_5628());
        }
        if (hit) return new Target(block.method_17784().field_1352, block.method_17784().field_1351,
                block.method_17784().field_1350, -1);
        class_243 far = eye.method_1019(look.method_1021(OPEN_AIR));
        return new Target(far.field_1352, far.field_1351, far.field_1350, -1);
    }

    /** Is the wheel taking the mouse (and the keys) for itself right now? */
    public static boolean isOpen() {
        return open;
    }

    /** Should the game crosshair stand down while the wheel is up, or still fading out? */
    public static boolean hidesCrosshair() {
        return open || (closing && FADE.get() > 0.2F);
    }

    /**
     * Fold raw mouse movement into the aim and report whether the wheel consumed it. The cursor follows the mouse
     * in GUI units, scaled by the vanilla sensitivity.
     */
    public static boolean onMouseLook(double dx, double dy) {
        if (!open) return false;
        class_310 mc = class_310.method_1551();
        // GUI pixels per screen pixel: a 1920-wide window at GUI scale 3 gives 640 / 1920, about
        // 0.333.
        double perPixel = (double) mc.method_22683().method_4486() / Math.max(1, mc.method_22683().method_4480());
        // The sensitivity option runs 0 to 1, so this factor runs 0.6 to 1.4; the default 0.5
        // gives 1.0.
        double sensitivity = 0.6 + mc.field_1690.method_42495().method_41753() * 0.8;
        cursorX += (float) (dx * perPixel * sensitivity);
        cursorY += (float) (dy * perPixel * sensitivity);
        // Clamping the cursor to 52 GUI units keeps it near the ring so turning back toward
        // another slice takes little travel.
        float max = 52.0F;
        float d = (float) Math.sqrt(cursorX * cursorX + cursorY * cursorY);
        if (d > max) {
            cursorX *= max / d;
            cursorY *= max / d;
        }
        // Inside a radius of about 11.4 the cursor counts as centred and hovers nothing, so a
        // small stray motion does not pick a slice.
        hover(d >= 11.400001F ? RING.sliceAt(cursorX, cursorY) : NONE);
        return true;
    }

    /** Take mouse clicks for the wheel: a left click fires it, a right click dismisses. */
    public static boolean onMousePress(int button) {
        if (!open) return false;
        if (button == 0) close(true);
        else if (button == 1) close(false);
        return true;
    }

    /** Take hotbar keys for quick picks. Everything else falls through and stays bindable. */
    public static boolean onKeyPress(int key, int scancode) {
        if (!open) return false;
        if (key == 256) {
            close(false);
            // Returning false lets Esc reach the game too after the wheel has closed.
            return false; // let the game handle Esc as well
        }
        class_310 mc = class_310.method_1551();
        // All nine hotbar keys are consumed while the wheel is open, so keys 6 to 9 do nothing
        // instead of switching the held item; only 1 to 5 pick a kind.
        for (int i = 0; i < 9; i++) {
            if (!mc.field_1690.field_1852[i].method_1417(key, scancode)) continue;
            if (i < KINDS.length) {
                hover(i);
                // Moving the cursor to the slice centre keeps the pointer consistent with the
                // chosen slice during the closing animation.
                pointAt(i);
                close(true);
            }
            return true;
        }
        return false;
    }

    private static void hover(int slice) {
        if (slice == hovered) return;
        hovered = slice;
        if (slice != NONE && open) SlateSounds.tick();
    }

    /** Put the cursor on a slice's centre, so a quick pick still points at what it names. */
    private static void pointAt(int slice) {
        float angle = RING.angle(slice);
        float r = (INNER + OUTER) / 2.0F;
        cursorX = class_3532.method_15362(angle) * r;
        cursorY = class_3532.method_15374(angle) * r;
    }

    static void render(class_332 g) {
        if (!open && !closing) return;
        class_310 mc = class_310.method_1551();
        float fade = FADE.get();
        // Once the fade-out is nearly done the closing state ends here, which also stops
        // hidesCrosshair from holding the crosshair back.
        if (closing && fade <= 0.01F) {
            closing = false;
            return;
        }
        if (mc.field_1724 == null) return;

        Theme t = HudDraw.theme();
        Palette p = t.palette();
        boolean vanilla = t.isVanilla();
        int w = g.method_51421();
        int h = g.method_51443();
        int cx = w / 2;
        int cy = h / 2;
        // OUT_BACK overshoots past 1, which the 1.2 cap allows, so the wheel briefly grows beyond
        // full size as it opens.
        float grown = class_3532.method_15363(OPEN.get(), 0F, 1.2F);
        float scale = closing ? 0.95F + 0.05F * fade : 0.86F + 0.14F * grown;
        int shown = closing ? picked : hovered;
        for (int i = 0; i < HOVER.length; i++) HOVER[i].set(i == shown ? 1F : 0F);
        float veil = fade * Math.min(1F, grown);

        g.method_25296(0, 0, w, h,
                Colors.scaleAlpha(0x30000000, veil), Colors.scaleAlpha(0x48000000, veil));

        g.method_51448().method_22903();
        // The whole wheel is raised to depth OVER_THE_HUD so other HUD elements drawn at lower
        // depth do not cover it.
        g.method_51448().method_46416(0F, 0F, OVER_THE_HUD);
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, cy, 0F);
        g.method_51448().method_22905(scale, scale, 1F);
        float flash = FLASH.get();
        float mid = (INNER + OUTER) / 2.0F;

        HudDraw.batch(g, () -> {
            for (int i = 0; i < KINDS.length; i++) {
                float hover = HOVER[i].get();
                // Slices come in one after another: slice i starts at grown = 0.14 i / 1.7 and is
                // fully in 1 / 1.7 later, so slice 4 starts near 0.33.
                float entry = closing ? 1F : class_3532.method_15363(grown * 1.7F - i * 0.14F, 0F, 1F);
                float alpha = fade * entry;
                int kindColour = Pings.color(KINDS[i]);
                float angle = RING.angle(i);
                // The hovered slice moves outward by up to PUSH pixels; slices still entering
                // start 5 pixels nearer the centre.
                float push = hover * PUSH - (1 - entry) * 5F;
                int ox = Math.round(class_3532.method_15362(angle) * push);
                int oy = Math.round(class_3532.method_15374(angle) * push);

                int fill;
                int stroke;
                if (vanilla) {
                    fill = Colors.mix(Colors.lerp(0xF0262626, 0xF0404040, hover),
                            kindColour, 0.22F * hover + (i == picked ? 0.4F * flash : 0F));
                    stroke = Colors.lerp(0xFF000000, 0xFFFFFFFF, hover);
                } else {
                    fill = Colors.mix(Colors.lerp(Colors.withAlpha(p.surface(), 236),
                                    Colors.withAlpha(p.surfaceHover(), 244), hover),
                            kindColour, 0.20F * hover + (i == picked ? 0.45F * flash : 0F));
                    stroke = Colors.lerp(Colors.lerp(p.border(), p.borderStrong(), 0.4F), kindColour, hover);
                    RING.draw(g, i, ox + 2, oy + 2, Colors.scaleAlpha(p.shadow(), alpha), 0);
                }
                RING.draw(g, i, ox, oy, Colors.scaleAlpha(fill, alpha), Colors.scaleAlpha(stroke, alpha));

                // The number badge that makes "quick pick" honest.
                int kx = Math.round(class_3532.method_15362(angle) * (OUTER + 10 + push));
                int ky = Math.round(class_3532.method_15374(angle) * (OUTER + 10 + push));
                HudDraw.pill(g, kx - 4, ky - 5, 9, 11, alpha * 0.9F);
                HudDraw.text(g, DIGITS[i], kx - 2, ky - 3,
                        hover > 0.5F ? HudDraw.textColor() : HudDraw.mutedColor(), alpha);
            }

            // No slice hovered: draw the pointer at the cursor.
            if (open && shown == NONE) {
                int px = Math.round(cursorX);
                int py = Math.round(cursorY);
                SlateDraw.pixelCircle(g, px, py, 2,
                        Colors.scaleAlpha(vanilla ? 0xFF000000 : Colors.withAlpha(p.bg(), 255), fade));
                SlateDraw.pixelCircle(g, px, py, 1, Colors.scaleAlpha(HudDraw.textColor(), fade));
            }
        });

        // Icons are drawn outside the batch, after the wedges, so they appear on top of the fills.
        for (int i = 0; i < KINDS.length; i++) {
            float hover = HOVER[i].get();
            float in = closing ? 1F : class_3532.method_15363(grown * 1.7F - i * 0.14F, 0F, 1F);
            float angle = RING.angle(i);
            float r = mid + hover * PUSH - (1 - in) * 5F;
            int kindColour = HudDraw.readable(Pings.color(KINDS[i]));
            int ix = Math.round(class_3532.method_15362(angle) * r) - 8;
            int iy = Math.round(class_3532.method_15374(angle) * r) - 8;
            Icons.draw(g, Pings.icon(KINDS[i]), ix, iy, 16,
                    Colors.scaleAlpha(Colors.lerp(Colors.mix(kindColour, vanilla ? 0xFF9A9A9A : p.textMuted(), 0.25F),
                            kindColour, hover), fade * in));
        }

        // This pop only undoes the centring and scale; the depth push stays, so the label also
        // draws above the HUD.
        g.method_51448().method_22909();

        class_2561 label = shown == NONE ? class_2561.method_43471("slate_teams.hud.ping.choose")
                : Pings.words(KINDS[shown]);
        int lw = SlateDraw.width(label) + (shown == NONE ? 12 : 26);
        int lx = cx - lw / 2;
        // The label sits 68 GUI units below centre, scaled with the wheel, which places it just
        // below the numbered badges.
        int ly = cy + Math.round(68.0F * scale);
        HudDraw.batch(g, () -> {
            HudDraw.notice(g, lx, ly, lw, 16, fade);
            HudDraw.text(g, label, lx + (shown == NONE ? 6 : 20), ly + 4,
                    shown == NONE ? HudDraw.mutedColor() : HudDraw.textColor(), fade);
        });
        if (shown != NONE) {
            Icons.draw(g, Pings.icon(KINDS[shown]), lx + 6, ly + 4, 8,
                    Colors.scaleAlpha(HudDraw.readable(Pings.color(KINDS[shown])), fade));
        }
        g.method_51448().method_22909();
    }

    /**
     * The wheel's slices, precomputed as horizontal pixel runs: a fill run list and an edge run list per slice,
     * cut from one shared mask so neighbouring slices never overlap.
     */
    private static final class Ring {
        private final int slices;
        private final float step;
        private final int[][] body;
        private final int[][] rim;

        Ring(int inner, int outer, int slices, int gap) {
            this.slices = slices;
            // Full turn divided by the slice count: with five slices each one spans about 1.2566
            // rad, or 72 degrees.
            this.step = 6.2831855F / slices;
            int size = outer * 2;
            byte[][] at = new byte[size][size]; // -1 outside the wheel, else the slice
            for (int j = 0; j < size; j++) {
                for (int i = 0; i < size; i++) {
                    float x = i - outer + 0.5F;
                    float y = j - outer + 0.5F;
                    float d = (float) Math.sqrt(x * x + y * y);
                    // Every pixel starts as -1 (255 as a signed byte); only pixels inside the ring
                    // and outside the gap get a slice number.
                    at[j][i] = (byte) 255;
                    if (d < inner || d > outer) continue;
                    // atan2(x, -y) measures clockwise from straight up in screen space, where y
                    // grows downward; adding half a step centres slice 0 on up instead of starting
                    // it there.
                    float rel = (float) Math.atan2(x, -y) + step / 2F; // slice 0 centred on straight up
                    if (rel < 0F) rel += 6.2831855F;
                    // Floating-point rounding can push rel / step to exactly slices at the top of
                    // the circle; the clamp keeps k a valid slice index instead of one past the
                    // end.
                    int k = Math.min(slices - 1, (int) (rel / step));
                    float inSlice = rel - k * step;
                    // Perpendicular distance from this pixel to the nearer slice border is d *
                    // sin(angle to that border); pixels closer than half the gap stay -1, so
                    // adjacent wedges sit gap pixels apart.
                    if (d * class_3532.method_15374(Math.min(inSlice, step - inSlice)) < gap / 2F) continue;
                    at[j][i] = (byte) k;
                }
            }

            this.body = new int[slices][];
            this.rim = new int[slices][];
            for (int k = 0; k < slices; k++) {
                List<Integer> rows = new ArrayList<>();
                List<Integer> edges = new ArrayList<>();
                for (int j = 0; j < size; j++) {
                    int start = -1;
                    int edgeStart = -1;
                    // The loop runs one past the last column so a run that reaches the right edge
                    // is still closed and recorded.
                    for (int i = 0; i <= size; i++) {
                        boolean in = i < size && at[j][i] == k;
                        // A pixel is an edge when any of its four neighbours is outside the grid
                        // or belongs to another slice; these runs become the stroke drawn over the
                        // fill.
                        boolean edge = in && (i == 0 || at[j][i - 1] != k || i == size - 1 || at[j][i + 1] != k
                                || j == 0 || at[j - 1][i] != k || j == size - 1 || at[j + 1][i] != k);
                        if (in && start < 0) start = i;
                        if (!in && start >= 0) {
                            // Runs are stored as triples (row, start, end) relative to the centre,
                            // with end exclusive, matching the fill rectangle in draw.
                            rows.add(j - outer);
                            rows.add(start - outer);
                            rows.add(i - outer);
                            start = -1;
                        }
                        if (edge && edgeStart < 0) edgeStart = i;
                        if (!edge && edgeStart >= 0) {
                            edges.add(j - outer);
                            edges.add(edgeStart - outer);
                            edges.add(i - outer);
                            edgeStart = -1;
                        }
                    }
                }
                body[k] = rows.stream().mapToInt(Integer::intValue).toArray();
                rim[k] = edges.stream().mapToInt(Integer::intValue).toArray();
            }
        }

        /** Screen angle of a slice's centre, with slice 0 pointing straight up. */
        float angle(int k) {
            // Subtracting a quarter turn moves angle 0 from the +x axis to straight up, the same
            // origin sliceAt uses, so icons and badges line up with the mask.
            return k * step - 1.5707964F;
        }

        /** The slice the cursor lies in, by angle. */
        int sliceAt(float x, float y) {
            // Same angle rule as the mask in the constructor; the two must stay identical or the
            // hovered slice will disagree with the drawn one.
            float rel = (float) Math.atan2(x, -y) + step / 2F;
            if (rel < 0F) rel += 6.2831855F;
            return Math.min(slices - 1, (int) (rel / step));
        }

        /** One wedge, offset from centre, filled and stroked from the shared pixels. */
        void draw(class_332 g, int k, int ox, int oy, int fill, int edge) {
            if (Colors.alpha(fill) > 0) {
                int[] rows = body[k];
                for (int n = 0; n < rows.length; n += 3) {
                    g.method_25294(rows[n + 1] + ox, rows[n] + oy, rows[n + 2] + ox, rows[n] + oy + 1, fill);
                }
            }
            if (Colors.alpha(edge) > 0) {
                int[] rows = rim[k];
                for (int n = 0; n < rows.length; n += 3) {
                    g.method_25294(rows[n + 1] + ox, rows[n] + oy, rows[n + 2] + ox, rows[n] + oy + 1, edge);
                }
            }
        }
    }

    /** Drop the wheel and any pending press without sending. */
    static void reset() {
        armed = false;
        pinned = false;
        closing = false;
        open = false;
        // Clearing the target means a send that arrives before the next press does nothing.
        target = null;
        FADE.snap(0F);
    }

    // --- Demo hooks.

    /** Open the wheel pinned, without taking real input. */
    static void demo(int slice) {
        class_310 mc = class_310.method_1551();
        target = pick(mc);
        open(true);
        if (slice >= 0 && slice < KINDS.length) {
            pointAt(slice);
            hovered = slice;
        }
    }

    static void demoClose(boolean send) {
        close(send);
    }

    private PingWheel() {
    }
}
