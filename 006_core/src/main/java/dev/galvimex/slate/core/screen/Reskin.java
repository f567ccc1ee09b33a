package dev.galvimex.slate.core.screen;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.config.CoreConfig;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Whether the open screen's vanilla widgets are restyled, and in which look.
 *
 * <p>The reskin reaches a screen unless the core settings' {@code reskinScope} is "none", its
 * class starts with a {@code reskinDenylist} entry, or another mod has claimed it
 * ({@link #leaveTo}). The answer is worked out once per screen and kept until
 * {@link #invalidate()}.
 */
public final class Reskin {

    /** Class-name prefix of Slate's own classes. */
    private static final String OWN = "dev.galvimex.slate.";

    private static final List<Predicate<Screen>> OTHERS = new CopyOnWriteArrayList<>();

    /** The screen the kept answers are for; null with nothing kept. */
    @Nullable private static Screen seen;
    private static boolean seenActive;
    private static boolean seenDark;

    /** Whether the open screen is restyled at all (in either look). */
    public static boolean active() {
        look();
        return seenActive;
    }

    /** Whether the open screen is restyled in Slate's dark look. */
    public static boolean dark() {
        look();
        return seenDark;
    }

    /** Whether tooltips are drawn on Slate's plate: over screens in the dark look. */
    public static boolean tooltip() {
        return dark();
    }

    /** Drops the kept answers, after a setting or a claim changed. */
    public static synchronized void invalidate() {
        seen = null;
    }

    /** Leaves every screen {@code claims} accepts to another mod: it is never restyled. */
    public static void leaveTo(Predicate<Screen> claims) {
        OTHERS.add(claims);
        invalidate();
    }

    /** Whether another mod has claimed {@code screen}. */
    public static boolean leftToOther(@Nullable Screen screen) {
        if (screen == null) return false;
        for (Predicate<Screen> claims : OTHERS) {
            if (claims.test(screen)) return true;
        }
        return false;
    }

    /** Whether {@code className} is one of Slate's own classes. */
    public static boolean ownClass(String className) {
        return className.startsWith(OWN);
    }

    /** Works the answers out again when the open screen is not the one they were kept for. */
    private static synchronized void look() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && screen == seen) return;
        seen = screen;
        seenActive = reaches(screen);
        seenDark = seenActive && MenuSlots.styleOf(screen) == Style.SLATE;
    }

    private static boolean reaches(@Nullable Screen screen) {
        if (screen == null) return false;
        CoreConfig config = Slate.config();
        if (config.reskinScope != null && config.reskinScope.trim().equalsIgnoreCase("none")) return false;
        String name = screen.getClass().getName();
        if (config.reskinDenylist != null) {
            for (String prefix : config.reskinDenylist) {
                // An empty entry would match every name, so it is skipped.
                if (prefix != null && !prefix.isEmpty() && name.startsWith(prefix)) return false;
            }
        }
        return !leftToOther(screen);
    }

    private Reskin() {}
}
