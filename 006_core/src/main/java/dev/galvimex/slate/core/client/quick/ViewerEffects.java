package dev.galvimex.slate.core.client.quick;

import dev.galvimex.slate.core.platform.Loader;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.lang.reflect.Field;

import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_485;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * Estimates where EMI draws status effects over an inventory screen, so the quick bar can stay
 * out of it.
 *
 * <p>EMI's config is read by reflection, so without EMI this simply reports nothing.
 */
final class ViewerEffects {

	/**
	 * Checked once per class load.
	 */
	private static final boolean VIEWER = SlatePlatform.get().isModLoaded("emi");
	/** Outside Fabric the creative screen has page buttons, which push the effect row further up. */
	private static final boolean PAGE_BUTTONS = SlatePlatform.get().loader() != Loader.FABRIC;
	/** Inventory Tabs adds a tab strip above the inventory. */
	private static final boolean INVENTORY_TABS = SlatePlatform.get().isModLoaded("inventorytabs");

	@Nullable
	private static Field location;
	private static boolean looked;

	/**
	 * The rectangle EMI's effect row takes above the panel, or {@code null}.
	 */
	static int @Nullable [] overPanel(class_465<?> screen, int left, int top, int panelWidth) {
		// Only for this inventory screen type, and only when EMI places effects at the top.
		if (!VIEWER || !(screen instanceof class_485) || !onTop()) {
			return null;
		}
		class_746 player = class_310.method_1551().field_1724;
		int count = player == null ? 0 : player.method_6026().size();
		if (count == 0) {
			return null;
		}
		boolean creative = screen instanceof class_481;
		// The effect row is placed 34 pixels above the panel, 28 more above a tab strip, and 22
		// more for creative page buttons; e.g. creative outside Fabric with top 100 gives y = 100
		// - 34 - 28 - 22 = 16.
		int y = top - 34;
		// The row sits above a tab strip when there is one.
		if (creative || INVENTORY_TABS) {
			y -= 28;
		}
		if (creative && PAGE_BUTTONS) {
			y -= 22;
		}
		// One effect is shown wide; up to five sit 34 apart; more are spread across the panel.
		int step = count == 1 ? 122 : count > 5 ? (panelWidth - 32) / (count - 1) : 34;
		int width = (count - 1) * step + (count == 1 ? 120 : 32);
		// Centred horizontally over the panel, 32 pixels tall.
		return new int[] { left + (panelWidth - width) / 2, y, width, 32 };
	}

	/**
	 * Whether EMI's config puts effects at the top, read by name so EMI is not required.
	 */
	private static boolean onTop() {
		// The field lookup runs once; a failure is remembered as null and not retried.
		if (!looked) {
			looked = true;
			try {
				location = Class.forName("dev.emi.emi.config.EmiConfig").getField("effectLocation");
			} catch (ReflectiveOperationException | LinkageError e) {
				location = null;
			}
		}
		if (location == null) {
			return false;
		}
		try {
			Object value = location.get(null);
			// Read on every call, so a config change takes effect without restarting; a value
			// other than an enum constant named TOP counts as not on top.
			return value instanceof Enum<?> e && "TOP".equals(e.name());
		} catch (ReflectiveOperationException | RuntimeException e) {
			return false;
		}
	}

	private ViewerEffects() {}
}
