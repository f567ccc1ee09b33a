/*
 * Registers screen factories that return their parent screen unchanged, so that a scripted
 * screenshot run can switch the skin, the window size or the GUI scale. Each factory key ends in
 * the value it applies, for example "slate_menu:stats_shot/size/1280x720".
 */
package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Screen factories that set the skin, window size and GUI scale for screenshots. */
final class StatsShots {
	static void register() {
		for (String skin : new String[]{"DARK", "VANILLA"}) {
			CoreActions.SCREEN_FACTORIES.put("slate_menu:stats_shot/skin/" + skin.toLowerCase(Locale.ROOT),
					(Function<class_437, class_437>) parent -> {
						// The skin is written to the config first, and only then is the theme
						// reloaded and Reskin invalidated.
						Slate.config().skin = skin;
						Theme.reload();
						Reskin.invalidate();
						return parent;
					});
		}
		/* Window sizes from slate.stats.shotSizes, as WIDTHxHEIGHT. */
		for (String size : System.getProperty("slate.stats.shotSizes", "854x480,1280x720,1920x1080").split(",")) {
			// An entry such as " 1280X720" trims and lowercases to "1280x720" and splits into
			// "1280" and "720". An entry without exactly one 'x' is skipped.
			String[] wh = size.trim().toLowerCase(Locale.ROOT).split("x");
			if (wh.length != 2) continue;
			int w;
			int h;
			try {
				w = Integer.parseInt(wh[0].trim());
				h = Integer.parseInt(wh[1].trim());
			} catch (NumberFormatException e) {
				continue;
			}
			CoreActions.SCREEN_FACTORIES.put("slate_menu:stats_shot/size/" + w + "x" + h, (Function<class_437, class_437>) parent -> {
				class_310.method_1551().method_22683().method_36813(w, h);
				return parent;
			});
		}
		/* GUI scales 0 to 4. */
		for (int scale = 0; scale <= 4; scale++) {
			// The loop counter is copied, because a lambda can only capture an effectively final
			// local.
			int value = scale;
			CoreActions.SCREEN_FACTORIES.put("slate_menu:stats_shot/scale/" + scale, (Function<class_437, class_437>) parent -> {
				class_310 mc = class_310.method_1551();
				mc.field_1690.method_42474().method_41748(value);
				/* Apply the new scale. */
				mc.method_15993();
				return parent;
			});
		}
	}

	private StatsShots() {}
}
