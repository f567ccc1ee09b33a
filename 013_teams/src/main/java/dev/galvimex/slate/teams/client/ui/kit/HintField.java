/*
 * Draws the hint on top of an empty text field while it has focus, after the superclass has
 * rendered it.
 */
package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateTextField;

import net.minecraft.class_2561;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link SlateTextField} with a hint: while the field is focused and empty, the hint is drawn
 * (inset past any leading icon).
 */
public class HintField extends SlateTextField {

	private final class_2561 hint;
	private boolean hasIcon;

	public HintField(int x, int y, int width, class_2561 hint) {
		super(x, y, width, 20, hint);
		this.hint = hint;
		placeholder(hint);
	}

	@Override
	public HintField icon(@Nullable Icon icon) {
		super.icon(icon);
		this.hasIcon = icon != null;
		return this;
	}

	@Override
	public HintField maxLength(int length) {
		super.maxLength(length);
		return this;
	}

	@Override
	public void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
		super.method_48579(g, mouseX, mouseY, partialTick);

		if (!field_22764 || !method_25370() || !method_1882().isEmpty()) {
			return;
		}

		// The text starts 6 pixels in, plus 16 more to clear an icon set through icon.
		int x = method_46426() + 6 + (hasIcon ? 16 : 0);
		// With a height of 20 this gives (20 - 9) / 2 + 1 = 6 pixels below the top.
		int y = method_46427() + (method_25364() - 9) / 2 + 1;
		// The hint is truncated to method_1859() and faded with field_22765.
		g.method_51430(SlateDraw.font(), SlateDraw.truncate(this.hint, method_1859()), x, y,
				Colors.scaleAlpha(Theme.current().palette().textDim(), field_22765), false);
	}
}
