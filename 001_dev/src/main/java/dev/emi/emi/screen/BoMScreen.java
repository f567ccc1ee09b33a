package dev.emi.emi.screen;

import dev.galvimex.slate.crafting.tree.PlannerScreen;

import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * EMI's bill-of-materials screen, shown as a {@link PlannerScreen}.
 */
public class BoMScreen extends PlannerScreen {

	// Set while render() makes its own backdrop call; the backdrop is skipped for that call.
	private boolean upstreamBackdrop;

	public BoMScreen(class_465<?> parent) {
		super(parent);
	}

	/**
	 * This call runs with the flag set, so the override below skips it; the flag is cleared before
	 * super renders, so super's own backdrop call still draws.
	 */
	@Override
	public void method_25394(class_332 raw, int mouseX, int mouseY, float partialTick) {
		upstreamBackdrop = true;
		method_57735(raw);
		upstreamBackdrop = false;
		super.method_25394(raw, mouseX, mouseY, partialTick);
	}

	@Override
	protected void method_57735(class_332 raw) {
		if (!upstreamBackdrop) {
			super.method_57735(raw);
		}
	}
}
