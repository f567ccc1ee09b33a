package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.theme.Theme;

import java.util.function.Consumer;

import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

import org.jetbrains.annotations.Nullable;

/**
 * UI sounds: the button click, a quieter higher tick, and a chime. All of them respect the theme's
 * UI-sound setting.
 *
 * <p>Clicks and ticks share one spacing: while the previous one is still sounding (its length
 * shortened by its pitch), new ones are dropped, so rapid repeats thin out into a steady tick.
 * Chimes are spaced the same way on their own timer.
 */
public final class SlateSounds {

    /** Base length of a click in milliseconds, divided by its pitch. */
    private static final float CLICK_MS = 160f;
    /** Base length of a chime in milliseconds, divided by its pitch. */
    private static final float CHIME_MS = 1103f;
    private static long clickOver;
    private static long chimeOver;

    /** Receives a description of each sound decision, when set. */
    @Nullable
    public static Consumer<String> trace;

    private static void trace(String what) {
        if (trace != null) {
            trace.accept(what);
        }
    }

    /** The button click; lower and quieter outside the vanilla theme. */
    public static void click(class_1144 sounds) {
        boolean vanilla = Theme.current().isVanilla();
        click(sounds, "click", vanilla ? 1f : 0.85f, vanilla ? 1f : 0.60f);
    }

    /** {@link #click(class_1144)} on the running client, for components holding no manager. */
    public static void click() {
        click(class_310.method_1551().method_1483());
    }

    /** A higher-pitched, quiet click, sharing the click's spacing. */
    public static void tick() {
        click(class_310.method_1551().method_1483(), "tick", 1.25f, 0.30f);
    }

    private static void click(class_1144 sounds, String name, float pitch, float volume) {
        // With UI sounds off nothing plays and neither deadline moves, so turning sounds back on
        // is never held up.
        if (!Theme.current().uiSounds()) {
            return;
        }
        long now = class_156.method_658();
        // Clicks and ticks share this one deadline, so a tick can drop a click and the other way
        // round.
        if (now < clickOver) {
            trace(name + ": dropped, the last one sounds for " + (clickOver - now) + " ms more");
            return;
        }
        // Higher pitch plays shorter: the default click at 0.85 holds for round(160/0.85) = 188
        // ms, a tick at 1.25 for 128 ms.
        clickOver = now + Math.round(CLICK_MS / pitch);
        trace(name + ": plays");
        sounds.method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), pitch, volume));
    }

    /** A chime, rate-limited so consecutive chimes do not stack. */
    public static void chime() {
        if (!Theme.current().uiSounds()) {
            return;
        }
        long now = class_156.method_658();
        if (now < chimeOver) {
            trace("chime: dropped, the last one sounds for " + (chimeOver - now) + " ms more");
            return;
        }
        // Played at pitch 1.4, so it lasts CHIME_MS / 1.4.
        chimeOver = now + Math.round(CHIME_MS / 1.4f);
        trace("chime: plays");
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(class_3417.field_14725.comp_349(), 1.4f, 0.5f));
    }

    private SlateSounds() {
    }
}
