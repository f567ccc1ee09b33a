package dev.galvimex.slate.core.stage;

import dev.galvimex.slate.core.stage.node.StageNode;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * Widget host for a {@link Stage}: fills its rect with the stage and routes
 * input events into it.
 */
public class StageWidget extends class_339 {
	private final Stage stage;

	public StageWidget(int x, int y, int width, int height, Stage stage, class_2561 label) {
		super(x, y, width, height, label);
		this.stage = stage;
	}

	public Stage stage() {
		return stage;
	}

	@Override
	protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
		// Focus highlight shows only while this widget is focused.
		stage.focusVisible(method_25370());
		// A pointer outside the widget or the scissor area is passed on far off-screen,
		// so nothing in the stage counts as hovered.
		var mouse = method_49606() && g.method_58135(mouseX, mouseY);
		// The -1e9 coordinates sit far outside any node, so hover tests fail without needing a
		// separate no-pointer flag.
		stage.render(g, method_46426(), method_46427(), method_25368(), method_25364(),
				mouse ? mouseX : -1e9, mouse ? mouseY : -1e9, partialTick);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Presses outside the rect, or while inactive or hidden, are not claimed, so other widgets
		// can take them.
		if (!field_22763 || !field_22764 || !method_25405(mouseX, mouseY)) return false;
		return stage.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// Release is passed on without a bounds or active check, so a drag that ends outside the
		// widget still reaches the stage.
		return stage.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		return field_22763 && field_22764 && stage.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public void method_25365(boolean focused) {
		super.method_25365(focused);
		// Keeps the stage's highlight in step when focus changes between render calls.
		stage.focusVisible(focused);
		// Gaining focus with no node focused moves focus onto a node.
		if (focused && stage.focused() == null) stage.focusNext(1);
	}

	@Override
	public void method_25354(class_1144 handler) {
		// The host widget plays no click sound of its own.
	}

	@Override
	protected void method_47399(class_6382 out) {
		out.method_37034(class_6381.field_33788, method_25369());
		// Narration names the focused node first, falling back to the hovered one.
		StageNode n = stage.focused() != null ? stage.focused() : stage.hovered();
		if (n != null) out.method_37034(class_6381.field_33791, n.name());
	}
}
