package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.hud.HudConfig;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Damage numbers that pop and fade over whatever a hit landed on.
 *
 * <p>The client is not told the damage, so the numbers are worked out here: each living
 * entity's health and absorption is watched every tick, and a drop during a hit that
 * {@link Combat} saw is shown as a number. Healing is ignored.
 *
 * <p>The ink tells the kind: one for your hits, one for critical hits, one for damage you
 * took and a muted one for hits that were not yours. Taken damage and other fights are
 * shown only when the config asks for them.</p>
 */
public final class DamageNumbers {

    /** Nanoseconds a number rises and fades for. */
    private static final long LIFE_NS = 1_000_000_000L;

    /** Pixels a number climbs while it lives. */
    private static final float RISE = 18f;

    /** How far away a hit may be, in blocks. */
    private static final double REACH = 32;

    /** Ticks back a hit is looked for. */
    private static final int HIT = 10;

    /** Pills alive at once. The oldest makes way. */
    private static final int MOST = 24;

    private static final int PILL_H = 11;
    private static final int PAD = 3;

    private static final int DEALT = 0, CRITICAL = 1, TAKEN = 2, OTHER = 3;

    // The ring. Each number is born once and fades where it was hit.
    private static final double[] X = new double[MOST];
    private static final double[] Y = new double[MOST];
    private static final double[] Z = new double[MOST];
    private static final long[] BORN = new long[MOST];
    private static final String[] TEXT = new String[MOST];
    private static final int[] WIDTH = new int[MOST];
    private static final int[] KIND = new int[MOST];
    private static final boolean[] OWN = new boolean[MOST];
    private static int next, live;

    // The last health of everything worth watching. An entity leaves it when it has not
    // been seen for a while.
    private static final Int2FloatOpenHashMap HEALTH = new Int2FloatOpenHashMap();
    private static final Int2LongOpenHashMap LOOKED = new Int2LongOpenHashMap();

    private static final RandomSource RANDOM = RandomSource.create();

    /** The level the totals are from. A new one forgets them all. */
    @Nullable
    private static ClientLevel seenLevel;

    /** Ticks spent watching. */
    private static long ticks;

    // Frame state the painter cannot be passed. Set again every draw.
    private static HudInks inks;
    private static Font font;
    private static int count;
    private static float size = 1f;

    // The survivors of a frame, ready to paint together in one batch.
    private static final int[] PX = new int[MOST], PY = new int[MOST];
    private static final int[] INK = new int[MOST], AT = new int[MOST];
    private static final float[] FADE = new float[MOST];

    private static final Runnable PAINT = DamageNumbers::paint;

    private DamageNumbers() {
    }

    /// ### Gathering

    /** Watches what is around you, adding a number for each thing losing health. */
    static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level != seenLevel) {
            seenLevel = level;
            forget();
        }
        if (level == null || mc.player == null || !HudClient.draws(Part.DAMAGE_NUMBERS)) {
            // Off or no level: stale totals would turn into a false number later.
            if (!HEALTH.isEmpty() || live > 0) {
                forget();
            }
            return;
        }

        ticks++;
        HudConfig cfg = HudConfig.get();
        Entity camera = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;

        for (Entity entity : level.entitiesForRendering()) {
            // The square of REACH, so no square root per entity; 32 blocks is 1024.
            if (!(entity instanceof LivingEntity living) || living.distanceToSqr(camera) > 32.0 * 32.0) {
                continue;
            }
            int id = living.getId();
            // Absorption counts, so a hit soaked by it still shows.
            float now = Math.max(0f, living.getHealth()) + Math.max(0f, living.getAbsorptionAmount());
            // Asked before the put, which returns the map's default for a new id; without it a
            // first sighting would read as a drop from that default.
            boolean known = HEALTH.containsKey(id);
            float was = HEALTH.put(id, now);
            LOOKED.put(id, ticks);
            // Drops under a hundredth are float noise, not hits; a drop outside a recent hit seen
            // by Combat is regeneration loss, starving or similar and stays silent.
            if (!known || now >= was - 0.01f || !Combat.hurt(id, HIT)) {
                continue;
            }

            int kind;
            if (living == mc.player) {
                if (!cfg.damageNumbersTaken) continue;
                kind = TAKEN;
            } else if (Combat.lastByPlayer(id, HIT)) {
                kind = Combat.critical(id, HIT) ? CRITICAL : DEALT;
            } else if (cfg.damageNumbersAll) {
                kind = OTHER;
            } else {
                continue;  // Not the player's hit, and other fights are off.
            }
            // The shown amount is the fall in health plus absorption; e.g. 20 to 14.5 reads as
            // 5.5.
            add(mc, level, camera, living, was - now, kind);
        }

        // Every second, forget what has not been seen for a second.
        if (ticks % 20 == 0) {
            // Removing from HEALTH inside the LOOKED iteration keeps the two maps holding the same
            // ids.
            LOOKED.int2LongEntrySet().removeIf(e -> {
                boolean gone = ticks - e.getLongValue() > 20;
                if (gone) HEALTH.remove(e.getIntKey());
                return gone;
            });
        }
    }

    /** The pill for a hit, unless there is wall between your eye and the hurt. */
    private static void add(Minecraft mc, ClientLevel level, Entity camera, LivingEntity living,
                            float amount, int kind) {
        // Spreads pills across the hitbox, half a width either side, so repeated hits do not
        // overlap.
        double x = living.getX() + (RANDOM.nextFloat() - 0.5f) * living.getBbWidth();
        // Between 55% and 80% of the entity's height.
        double y = living.getY() + living.getBbHeight() * (0.55 + RANDOM.nextFloat() * 0.25);
        double z = living.getZ() + (RANDOM.nextFloat() - 0.5f) * living.getBbWidth();

        // Your own hurt in first person needs no line of sight; anyone else's shows only if
        // nothing blocks the view to it.
        boolean own = living == camera && mc.options.getCameraType().isFirstPerson();
        if (!own) {
            Vec3 eye = camera.getEyePosition(1f);
            // Only block colliders stop the view; fluids and entities do not.
            HitResult ray = level.clip(new ClipContext(eye, new Vec3(x, y, z),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            if (ray.getType() != HitResult.Type.MISS) {
                return;
            }
        }

        // Writing at next overwrites the oldest slot once the ring is full, so at most MOST pills
        // live and the newest always wins.
        int slot = next;
        next = (next + 1) % MOST;
        if (live < MOST) live++;
        X[slot] = x;
        Y[slot] = y;
        Z[slot] = z;
        OWN[slot] = own;
        BORN[slot] = System.nanoTime();
        TEXT[slot] = amount(amount);
        WIDTH[slot] = mc.font.width(TEXT[slot]);
        KIND[slot] = kind;
    }

    /**
     * The digits a drop reads as: rounded to a tenth, with whole numbers shown without
     * the decimal.
     */
    static String amount(float amount) {
        // E.g. 3.04 rounds to 3.0 and prints "3"; 2.46 rounds to 2.5 and prints "2.5".
        float tenths = Math.round(amount * 10f) / 10f;
        // The 0.05 margin absorbs float error left by dividing by ten.
        if (Math.abs(tenths - Math.round(tenths)) < 0.05f) {
            return Integer.toString(Math.round(tenths));
        }
        // Locale.ROOT keeps the point as the decimal mark under every locale.
        return String.format(Locale.ROOT, "%.1f", tenths);
    }

    /** Drops everything remembered: a new level, watching switched off. */
    private static void forget() {
        // Resetting next with live keeps the ring's oldest slot at next - live.
        HEALTH.clear();
        LOOKED.clear();
        live = 0;
        next = 0;
    }

    /// ### Drawing

    public static void draw(GuiGraphics g) {
        if (live == 0 || !HudClient.draws(Part.DAMAGE_NUMBERS) || !WorldView.ready()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) {
            return;
        }
        try {
            frame(g, mc);
        } catch (RuntimeException e) {
            HudClient.fail("the damage numbers", e);
        }
    }

    /** One frame of numbers: find the survivors, then paint them together in one batch. */
    private static void frame(GuiGraphics g, Minecraft mc) {
        // Read once per frame.
        Theme theme = HudClient.theme();
        inks = HudInks.of(theme);
        font = mc.font;

        long now = System.nanoTime();
        boolean moving = theme.motion() > 0f;
        int w = g.guiWidth(), h = g.guiHeight();
        size = Mth.clamp(HudConfig.get().damageNumbersSize, 50, 200) / 100f;

        // The oldest pills expire here, on the frame their time runs out.
        while (live > 0 && now - BORN[Math.floorMod(next - live, MOST)] >= LIFE_NS) {
            live--;
        }

        count = 0;
        for (int n = 0; n < live; n++) {
            int i = Math.floorMod(next - live + n, MOST);
            float age = (now - BORN[i]) / (float) LIFE_NS;
            // A negative age can only come from a clock step backwards; skipping it keeps the
            // easing in range.
            if (age >= 1f || age < 0f) {
                continue;
            }

            float px, py;
            if (OWN[i]) {
                // Your own hurt has no place in the world: below and left of the crosshair,
                // fanned by slot so a burst does not stack into one unreadable number.
                px = w / 2f - 28f - (i % 3) * 6f;
                py = h / 2f + 18f;
            } else if (WorldView.project(X[i], Y[i], Z[i], w, h)) {
                px = WorldView.x;
                py = WorldView.y;
            } else {
                continue;
            }

            // At age 0.5 the number has climbed 75% of its rise.
            float rise = moving ? 1f - (1f - age) * (1f - age) : 0f;  // ease-out
            // Full opacity by 1/12 of its life; at age 0.9 fade is 0.3.
            float fade = moving ? Math.min(1f, age * 12f)             // quick fade-in
                    * Mth.clamp((1f - age) * 3f, 0f, 1f) : 1f;        // fades out over the last third
            if (fade <= 0.03f) {
                continue;
            }

            int drawn = count++;
            AT[drawn] = i;
            PX[drawn] = Math.round(px);
            // The rise is scaled with the pill so it matches at every size.
            PY[drawn] = Math.round(py - rise * RISE * size);
            FADE[drawn] = fade;
            INK[drawn] = switch (KIND[i]) {
                case CRITICAL -> inks.timeLow;
                case TAKEN -> inks.health;
                case OTHER -> inks.muted;
                default -> inks.text;
            };
        }

        if (count == 0) {
            return;
        }
        batch(g);
    }

    private static void batch(GuiGraphics g) {
        // The painter reads the graphics from GuiCanvas, since a Runnable cannot be handed it.
        GuiCanvas.INSTANCE.g = g;
        g.drawManaged(PAINT);
    }

    private static void paint() {
        try {
            GuiGraphics g = GuiCanvas.INSTANCE.g;
            for (int drawn = 0; drawn < count; drawn++) {
                int i = AT[drawn];
                // The plate is the text width plus PAD on each side, centred on the point.
                int w = WIDTH[i] + PAD * 2;
                g.pose().pushPose();
                g.pose().translate(PX[drawn], PY[drawn], 0f);
                if (size != 1f) {
                    g.pose().scale(size, size, 1f);
                }

                // A themed plate behind the number, faded with it.
                HudLook.plate(GuiCanvas.INSTANCE, inks, -w / 2, -PILL_H / 2, w, PILL_H,
                        inks.smallRadius, FADE[drawn]);

                int ink = Colors.scaleAlpha(INK[drawn], FADE[drawn]);
                if (Colors.alpha(ink) >= 8) {
                    g.drawString(font, TEXT[i], -w / 2 + PAD, -PILL_H / 2 + 2, ink, false);
                }
                g.pose().popPose();
            }
        } catch (RuntimeException e) {
            HudClient.fail("the damage numbers", e);
        }
    }
}
