// Stand-in for FancyMenu's ScreenCustomization: whether customization is on, and which screens are kept off it.
package de.keksuccino.fancymenu.customization;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.screens.Screen;

/** Which screens FancyMenu customizes. */
public final class ScreenCustomization {
    private static final List<ScreenBlacklistRule> RULES = new CopyOnWriteArrayList<>();
    private static boolean enabled = true;

    private ScreenCustomization() {}

    /** A rule keeping screen classes off customization. */
    public interface ScreenBlacklistRule {
        boolean isScreenBlacklisted(String screenClassName);
    }

    public static void addScreenBlacklistRule(ScreenBlacklistRule rule) {
        RULES.add(rule);
    }

    public static boolean isScreenBlacklisted(String screenClassName) {
        for (ScreenBlacklistRule rule : RULES) {
            if (rule.isScreenBlacklisted(screenClassName)) return true;
        }
        return false;
    }

    public static boolean isScreenCustomizationEnabled() {
        return enabled;
    }

    public static boolean isCustomizationEnabledForScreen(Screen screen) {
        return enabled && screen != null && !isScreenBlacklisted(screen.getClass().getName());
    }

    /** Reads which screens are customizable; the stand-in keeps no such file. */
    public static void readCustomizableScreensFromFile() {
    }

    /** Lays the open screen out again; the stand-in has nothing of its own to lay out. */
    public static void reInitCurrentScreen() {
    }
}
