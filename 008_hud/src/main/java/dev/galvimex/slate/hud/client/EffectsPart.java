package dev.galvimex.slate.hud.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.hud.HudConfig;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

import org.jetbrains.annotations.Nullable;

/**
 * The effects you are under, packed along the top right.
 *
 * <p>Helpful effects take the top row and harmful ones the row below. Each icon sits on a
 * plate, and with effect time on, a ring shows how much of the effect is left against the
 * longest duration seen for it.</p>
 */
public final class EffectsPart {

    /** Icons drawn at most. */
    private static final int MOST = 64;

    /** Effects in the reverse of their natural order. */
    private static final Comparator<MobEffectInstance> ORDER = Comparator.reverseOrder();

    /** This tick's shown effects, sorted. */
    private static final ArrayList<MobEffectInstance> SHOWN = new ArrayList<>();

    // Per effect type, the longest duration seen in the high 32 bits and the last duration
    // seen in the low 32. Types that stop being shown are dropped in forget().
    private static final Object2LongOpenHashMap<Holder<MobEffect>> SPANS = new Object2LongOpenHashMap<>();

    /** The player the shown effects belong to. */
    @Nullable
    private static LocalPlayer seenPlayer;

    private static HudInks inks;
    private static int count;
    private static final int[] xs = new int[MOST], ys = new int[MOST];
    private static final float[] times = new float[MOST], alphas = new float[MOST];
    private static final boolean[] ambient = new boolean[MOST], low = new boolean[MOST];
    private static boolean timed;

    private static final Runnable PAINT = EffectsPart::paint;

    private EffectsPart() {
    }

    /// ### Gathering

    /** Gathers the shown effects and tracks their durations. */
    static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        seenPlayer = player;
        SHOWN.clear();

        if (!HudClient.draws(Part.EFFECTS)) {
            return;
        }

        // Only effects that show an icon and that the platform lets through.
        HudPlatform platform = HudPlatform.get();
        for (MobEffectInstance effect : player.getActiveEffects()) {
            if (effect.showIcon() && platform.effectVisible(effect)) {
                SHOWN.add(effect);
            }
        }
        SHOWN.sort(ORDER);

        // The longest duration is kept while the effect runs down; a renewal (the duration
        // going up) starts the measurement afresh.
        for (int i = 0; i < SHOWN.size(); i++) {
            MobEffectInstance effect = SHOWN.get(i);
            int left = effect.getDuration();
            // A type never seen yields 0, so longest is 0 and the current duration starts the
            // span.
            long packed = SPANS.getLong(effect.getEffect());
            int longest = (int) (packed >>> 32);
            // The low half cast to int is last tick's duration; a higher duration now means
            // renewed.
            if (longest <= 0 || left > (int) packed) {
                longest = left;
            }
            // Longest in the high half, this tick's duration in the low half.
            SPANS.put(effect.getEffect(), (long) longest << 32 | left & 0xffff_ffffL);
        }

        // Keys beyond the shown count mean some type is no longer shown; with fewer or equal
        // nothing is scanned.
        if (SPANS.size() > SHOWN.size()) {
            forget();
        }
    }

    /** Drops the spans of effect types no longer shown. */
    private static void forget() {
        ObjectIterator<Holder<MobEffect>> held = SPANS.keySet().iterator();
        while (held.hasNext()) {
            boolean there = false;
            Holder<MobEffect> effect = held.next();
            for (int i = 0; i < SHOWN.size() && !there; i++) {
                // Holders are compared by identity, as the map's keys come from these same
                // instances.
                there = SHOWN.get(i).getEffect() == effect;
            }
            if (!there) {
                held.remove();
            }
        }
    }

    /// ### Drawing

    /**
     * Draws the strip, answering whether this part handles the effects.
     */
    public static boolean draw(GuiGraphics g) {
        if (!HudClient.draws(Part.EFFECTS)) {
            return false;
        }
        if (HudClient.hidden(Part.EFFECTS)) {
            // Hidden still answers true, so vanilla does not draw the effects in its place.
            return true;
        }
        try {
            frame(g);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("the effects", e);
            // False after a failure lets the caller fall back to drawing the effects itself.
            return false;
        }
    }

    /** One frame of the strip. */
    private static void frame(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        // A new player since the last tick: the gathered effects were someone else's.
        if (player != seenPlayer) {
            seenPlayer = player;
            SHOWN.clear();
        }
        if (SHOWN.isEmpty()) {
            return;
        }
        if (mc.screen instanceof EffectRenderingInventoryScreen<?> s && s.canSeeEffects()) {
            return;  // the inventory screen already shows the effects
        }

        inks = HudInks.of(HudClient.theme());
        timed = HudConfig.get().effectTime;

        int width = g.guiWidth();
        // Starts lower in demo mode to clear the demo notice.
        int top = mc.isDemo() ? 16 : 1;
        int good = 0, bad = 0;

        count = Math.min(MOST, SHOWN.size());
        for (int i = 0; i < count; i++) {
            MobEffectInstance effect = SHOWN.get(i);
            boolean helpful = effect.getEffect().value().isBeneficial();
            // Each row fills right to left at 25 pixels per icon; the third helpful effect sits at
            // width - 75.
            xs[i] = width - 25 * (helpful ? ++good : ++bad);
            // Harmful effects sit 26 pixels below, one plate height plus a gap.
            ys[i] = helpful ? top : top + 26;
            ambient[i] = effect.isAmbient();
            low[i] = effect.endsWithin(200);

            // Vanilla's blink over the last ten seconds, skipped for ambient effects.
            float alpha = 1f;
            int left = effect.getDuration();
            if (!ambient[i] && low[i]) {
                // Counts up from 0 at ten seconds left to 10 at expiry, deepening the flicker.
                int beat = 10 - left / 20;
                // The base alpha falls from 0.5 toward 0 over the last second; the cosine swings
                // up to a quarter on top.
                alpha = Mth.clamp(left / 10f / 5f * 0.5f, 0f, 0.5f)
                        + Mth.cos(left * Mth.PI / 5f) * Mth.clamp((float) beat / 10f * 0.25f, 0f, 0.25f);
            }
            alphas[i] = alpha;
            times[i] = -1f;  // no ring unless timed, not ambient and not infinite
            if (timed && !ambient[i] && !effect.isInfiniteDuration()) {
                int longest = (int) (SPANS.getLong(effect.getEffect()) >>> 32);
                if (longest > 0) {
                    // Remaining over the longest seen.
                    times[i] = Mth.clamp((float) left / longest, 0f, 1f);
                }
            }
        }

        // Plates are queued first so the icons blitted after land on top of them.
        batch(g);

        // The icons, over the plates.
        MobEffectTextureManager textures = mc.getMobEffectTextures();
        HudPlatform platform = HudPlatform.get();
        RenderSystem.enableBlend();
        for (int i = 0; i < count; i++) {
            MobEffectInstance effect = SHOWN.get(i);
            // The platform may draw the icon itself; otherwise the vanilla sprite is blitted
            // at the blink alpha.
            if (!platform.effectIcon(effect, g, xs[i], ys[i], alphas[i])) {
                g.setColor(1f, 1f, 1f, alphas[i]);
                g.blit(xs[i] + 3, HudLook.effectIconY(ys[i], times[i] >= 0f), 0, 18, 18, textures.get(effect.getEffect()));
                // Colour is reset so the tint does not leak into later drawing.
                g.setColor(1f, 1f, 1f, 1f);
            }
        }
        RenderSystem.disableBlend();
    }

    private static void batch(GuiGraphics g) {
        GuiCanvas.INSTANCE.g = g;
        g.drawManaged(PAINT);
    }

    private static void paint() {
        try {
            Canvas canvas = GuiCanvas.INSTANCE;
            HudInks hudInks = inks;
            // Every shadow first, then the plates with their rings.
            for (int i = 0; i < count; i++) {
                HudLook.plateShadow(canvas, hudInks, xs[i], ys[i], 24, 24, hudInks.radius, 1f);
            }
            for (int i = 0; i < count; i++) {
                HudLook.effect(canvas, hudInks, xs[i], ys[i], ambient[i], times[i], low[i]);
            }
        } catch (RuntimeException e) {
            HudClient.fail("the effects", e);
        }
    }
}
