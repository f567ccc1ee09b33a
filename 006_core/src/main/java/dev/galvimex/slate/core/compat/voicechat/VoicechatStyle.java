package dev.galvimex.slate.core.compat.voicechat;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Slate's restyle of Simple Voice Chat's screens.
 *
 * <p>Once a hook fails, the mod keeps its own look for the rest of the session.
 */
public final class VoicechatStyle {

    private static final String MOD = "voicechat";
    private static final String CLASSES = "de.maxhenkel.voicechat.";

    private static boolean looked;

    /** whether Voice Chat is loaded; looked up once */
    private static boolean installed;

    /** whether the restyle is active */
    private static boolean on;

    /** once failed, gone for good: the mod keeps its look where it stands */
    private static boolean broken;

    /** whether a Voice Chat screen is being drawn with the restyle in a dark theme */
    private static boolean painting;

    private VoicechatStyle() {}

    /** whether Simple Voice Chat is loaded */
    public static boolean installed() {
        look();
        return installed;
    }

    private static synchronized void look() {
        // Synchronized and guarded so the loaded check runs once; if it throws, installed stays
        // false for the session.
        if (looked) return;
        try {
            installed = SlatePlatform.get().isModLoaded(MOD);
        } catch (Exception e) {
            Slate.LOGGER.warn("[Slate] could not ask whether Simple Voice Chat is installed: {}", e.toString());
        }
        looked = true;
    }

    /** Hooks the restyle up when Voice Chat is loaded. */
    public static void init() {
        look();
        if (!installed) return;
        // Voice Chat screens are given a menu slot before refresh reads that slot's style.
        MenuSlots.resolveWith(VoicechatStyle::slotOf);
        Theme.onChange(VoicechatStyle::refresh);
        MenuSlots.onChange(VoicechatStyle::refresh);
        refresh();
        // The check only logs; its outcome does not turn the restyle off.
        VoicechatPreflight.run();
        if (Boolean.getBoolean("slate.voicechat.harness")) {
            VoicechatHarness.register();
        }
    }

    private static void refresh() {
        // Once broken is set the restyle stays off, whatever theme or slot changes follow.
        boolean now = installed && !broken && MenuSlots.style("voicechat:menu") == Style.SLATE;
        // Reskin is invalidated only when the on state actually flips.
        if (now == on) return;
        on = now;
        // Turning off mid-draw drops painting at once instead of waiting for end.
        if (!on) painting = false;
        Reskin.invalidate();
    }

    /** Whether Voice Chat's screens are restyled. */
    public static boolean on() {
        return on;
    }

    /** Whether this class belongs to Simple Voice Chat; always false when it is not installed. */
    public static boolean owns(String className) {
        return installed && className.startsWith(CLASSES);
    }

    /** Whether Slate restyles this screen; the same answer for every screen. */
    public static boolean restyles(class_437 screen) {
        return on;
    }

    /** The menu slot of Voice Chat's screens; null for any other screen. */
    private static @Nullable String slotOf(class_437 screen) {
        return screen.getClass().getName().startsWith(CLASSES) ? "voicechat:menu" : null;
    }

    /** Called before a screen is drawn. */
    public static void begin(class_437 screen) {
        // Painting needs all three: restyle on, a Voice Chat screen and a dark theme.
        painting = on && screen.getClass().getName().startsWith(CLASSES) && Reskin.dark();
        VoicechatDraw.beginScreen();
    }

    public static void end() {
        painting = false;
        VoicechatDraw.endScreen();
    }

    /** Whether the screen being drawn is painted by the restyle. */
    public static boolean painting() {
        return painting;
    }

    /** Keep the mod's own look for the rest of the session. */
    public static void failed(String what, Throwable t) {
        // Only the first failure is logged and acted on; later ones return at once.
        if (broken) return;
        broken = true;
        painting = false;
        Slate.LOGGER.warn("[Slate] Simple Voice Chat keeps its own look: {} failed: {}", what, t.toString());
        refresh();
    }
}
