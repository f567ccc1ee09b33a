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

    /**
     * Predicates from leaveTo. Copy-on-write, so claims can be checked while another mod adds one.
     */
    private static final List<Predicate<Screen>> OTHERS = new CopyOnWriteArrayList<>();

    /** Class-name prefixes other mods' screens that Slate draws itself are counted under ({@link #own}). */
    private static final List<String> OWNED = new CopyOnWriteArrayList<>();

    /** How deep Slate's own tooltip drawing is nested now ({@link #beginOwnTooltip}). */
    private static int ownTooltipDepth;

    /** The screen the kept answers are for; null with nothing kept. */
    @Nullable private static Screen seen;
    /**
     * Valid only while seen is the open screen; look() refreshes both.
     */
    private static boolean seenActive;
    private static boolean seenDark;

    /** Whether the open screen is restyled at all (in either look). */
    public static boolean active() {
        // Refresh first, so a screen change is noticed before the kept answer is read.
        look();
        return seenActive;
    }

    /** Whether the open screen is restyled in Slate's dark look. */
    public static boolean dark() {
        look();
        return seenDark;
    }

    /**
     * Whether tooltips are drawn on Slate's plate: over screens in the dark look, and for Slate's own
     * tooltips unless the theme is vanilla's.
     */
    public static boolean tooltip() {
        // Inside Slate's own tooltip the theme decides, whatever the screen's reskin.
        if (ownTooltipDepth > 0) return !dev.galvimex.slate.core.theme.Theme.current().isVanilla();
        return dark();
    }

    /** Marks the start of a tooltip Slate draws itself (paired with {@link #endOwnTooltip()}). */
    public static void beginOwnTooltip() {
        ownTooltipDepth++;
    }

    /** Marks the end of a tooltip Slate draws itself. */
    public static void endOwnTooltip() {
        // An unmatched end never drives the depth below zero.
        if (ownTooltipDepth > 0) ownTooltipDepth--;
    }

    /** Counts the classes under {@code prefix} as Slate's own, as for screens Slate restyles itself. */
    public static void own(String prefix) {
        // A null or empty prefix is skipped, as empty would match every class name; a repeated
        // prefix is not added twice. The kept answers are dropped either way.
        if (prefix != null && !prefix.isEmpty() && !OWNED.contains(prefix)) OWNED.add(prefix);
        invalidate();
    }

    /** Drops the kept answers, after a setting or a claim changed. */
    public static synchronized void invalidate() {
        // The next active() or dark() call works the answers out again.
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
        if (className.startsWith(OWN)) return true;
        for (String prefix : OWNED) {
            if (className.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Works the answers out again when the open screen is not the one they were kept for. */
    private static synchronized void look() {
        Screen screen = Minecraft.getInstance().screen;
        // With no screen open, nothing counts as kept, so each call recomputes; reaches answers
        // false at once.
        if (screen != null && screen == seen) return;
        seen = screen;
        seenActive = reaches(screen);
        // Dark only when restyled at all.
        seenDark = seenActive && MenuSlots.styleOf(screen) == Style.SLATE;
    }

    private static boolean reaches(@Nullable Screen screen) {
        if (screen == null) return false;
        CoreConfig config = Slate.config();
        // "none" matches ignoring case and surrounding spaces; a null scope leaves the reskin on.
        if (config.reskinScope != null && config.reskinScope.trim().equalsIgnoreCase("none")) return false;
        String name = screen.getClass().getName();
        if (config.reskinDenylist != null) {
            for (String prefix : config.reskinDenylist) {
                // An empty entry would match every name, so it is skipped.
                if (prefix != null && !prefix.isEmpty() && name.startsWith(prefix)) return false;
            }
        }
        // Checked last, after the config lets the screen through.
        return !leftToOther(screen);
    }

    private Reskin() {}
}
