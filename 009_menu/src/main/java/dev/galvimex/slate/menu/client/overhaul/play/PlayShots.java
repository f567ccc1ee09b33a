/*
 * Fills CoreActions.SCREEN_FACTORIES with screen builders keyed under slate_menu:shots/, one per
 * skin plus one per window size read from a system property. Each builder applies its setting only
 * when it is invoked, not at registration, and then returns a new class_442.
 */
package dev.galvimex.slate.menu.client.overhaul.play;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Registers the scripted screens used for screenshots: one per skin (DARK, VANILLA) plus one per
 * {@code -Dslate.shots.windows=WxH+WxH+...} entry of at least 320x240.
 */
public final class PlayShots {
    public static void register() {
        for (String skin : new String[] { "DARK", "VANILLA" }) {
            // Keys are lower-cased, so DARK becomes skin_dark, while the config still receives the
            // upper-case name.
            CoreActions.SCREEN_FACTORIES.put("slate_menu:shots/skin_" + skin.toLowerCase(Locale.ROOT),
                    (Function<class_437, class_437>) parent -> {
                Slate.config().skin = skin;
                Theme.reload();
                Reskin.invalidate();
                return new class_442();
            });
        }
        // An empty property splits into one empty entry, whose split on x has length 1, so no
        // window builder is added.
        String windowList = System.getProperty("slate.shots.windows", "");
        for (String size : windowList.split("[+]")) {
            // Case is folded, so 1280X720 parses, while 800x600x2 has three parts and is skipped,
            // as are non-numeric parts and sizes under 320x240.
            String[] wh = size.trim().toLowerCase(Locale.ROOT).split("x");
            if (wh.length != 2) continue;
            try {
                int w = Integer.parseInt(wh[0].trim());
                int h = Integer.parseInt(wh[1].trim());
                if (w < 320 || h < 240) continue;
                CoreActions.SCREEN_FACTORIES.put("slate_menu:shots/window_" + w + "x" + h,
                        (Function<class_437, class_437>) parent -> {
                    class_310.method_1551().method_22683().method_36813(w, h);
                    return new class_442();
                });
            } catch (NumberFormatException ignored) {}
        }
    }

    private PlayShots() {}
}
