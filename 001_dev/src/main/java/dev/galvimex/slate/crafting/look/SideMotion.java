package dev.galvimex.slate.crafting.look;

import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.config.SidebarSide;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.screen.ContainerMotion;
import dev.galvimex.slate.crafting.tree.TreeDockSeam;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Slide-in motion for the side panels (the sidebars and the tree dock).
 * {@link #begin} or {@link #beginDock} opens the motion for a panel's draw
 * and {@link #end} closes it.
 */
public final class SideMotion {
	/** Extra distance past the screen edge that a sliding panel starts from. */
	private static final int BEYOND = 4;

	private SideMotion() {
	}

	/**
	 * Only left and right sidebars slide; any other side is drawn in place with no motion started.
	 */
	public static void begin(EmiScreenManager.SidebarPanel panel, EmiDrawContext context) {
		if (!ContainerMotion.active()) {
			return;
		}
		if (panel.side != SidebarSide.LEFT && panel.side != SidebarSide.RIGHT) {
			return;
		}
		slide(context, panel.getBounds(), panel.side == SidebarSide.LEFT);
	}

	public static void beginDock(EmiDrawContext context) {
		if (!ContainerMotion.active()) {
			return;
		}
		slide(context, TreeDockSeam.bounds(), true);
	}

	public static void end(EmiDrawContext context) {
		ContainerMotion.endSide(context.raw());
	}

	/**
	 * Travel is how far the panel must move to leave the screen. Worked number: a right panel at
	 * left 300 on a 400 wide screen travels 100 plus BEYOND, so it starts at 104 off.
	 */
	private static void slide(EmiDrawContext context, Bounds bounds, boolean fromLeft) {
		class_437 screen = class_310.method_1551().field_1755;
		// No motion is begun here, so end still runs endSide without a matching beginSide.
		if (screen == null || bounds.empty()) {
			return;
		}
		int travel = fromLeft ? bounds.right() : screen.field_22789 - bounds.left();
		ContainerMotion.beginSide(context.raw(), fromLeft ? -1 : 1, 0, travel + BEYOND);
	}
}
