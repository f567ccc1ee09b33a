package dev.galvimex.slate.crafting.look;

import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.SlateToasts;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * The slate look for EMI's reload and baking status and the hidden-viewer
 * toast. The draw hooks return {@code false} when the slate look is off
 * ({@link Look#slate()}) so the stock drawing runs instead.
 */
public final class StatusLook {
	private static final int CHIP_H = 14;

	private StatusLook() {
	}

	public static boolean reloading(EmiDrawContext context, int x, int screenHeight, int room) {
		if (!Look.slate()) {
			return false;
		}
		class_332 g = context.raw();
		class_2561 label;
		Icon icon;
		boolean danger = false;
		@Nullable class_2561 tail = null;
		int status = EmiReloadManager.getStatus();
		if (status == -1) {
			label = class_2561.method_43471("slate_crafting.look.status.error");
			icon = Icon.WARNING;
			danger = true;
			tail = class_2561.method_43471("slate_crafting.look.status.error.detail");
		} else if (status == 0) {
			label = class_2561.method_43471("slate_crafting.look.status.waiting");
			icon = null;
		} else {
			label = class_2561.method_43471(System.currentTimeMillis() > EmiReloadManager.reloadWorry
				? "slate_crafting.look.status.slow" : "slate_crafting.look.status.loading");
			icon = null;
			tail = EmiReloadManager.reloadStep;
		}
		chip(g, x, screenHeight, room, label, icon, danger, tail);
		return true;
	}

	public static boolean baking(EmiDrawContext context, int x, int screenHeight, int room) {
		if (!Look.slate()) {
			return false;
		}
		chip(context.raw(), x, screenHeight, room,
			class_2561.method_43471("slate_crafting.look.status.baking"), null, false, null);
		return true;
	}

	/**
	 * The status chip: an icon (or a spinner when there is none), the label
	 * truncated to the room left, and an optional dim tail when it fits.
	 * An errored tail is shown whole or not at all.
	 */
	private static void chip(class_332 g, int x, int screenHeight, int room, class_2561 label, @Nullable Icon icon, boolean errored, @Nullable class_2561 tail) {
		Theme t = Theme.current();
		Palette p = t.palette();
		// Worked number: on a 240 high screen the chip top is at 221, so its 14px end 5px above
		// the bottom.
		int y = screenHeight - 22 + 3;
		// Room for text once the 16px icon area, the 4px left margin and 6px of gap are taken off.
		int textRoom = room - x - 4 - 16 - 6;
		class_5481 line;
		if (textRoom >= SlateDraw.width(label)) {
			line = label.method_30937();
		} else if (textRoom >= 40) {
			line = SlateDraw.truncate(label, textRoom);
		} else {
			line = null;
		}
		int textW = line == null ? 0 : SlateDraw.width(line);
		@Nullable class_5481 tailLine = null;
		// The tail is left out when the label is hidden, or when its text is empty.
		if (line != null && tail != null && !tail.getString().isEmpty()) {
			// 8px is kept as the gap between the label and the tail, matching the step in tx
			// below.
			int left = textRoom - textW - 8;
			if (SlateDraw.width(tail) <= left) {
				tailLine = tail.method_30937();
			} else if (!errored && left >= 40) {
				tailLine = SlateDraw.truncate(tail, left);
			}
		}
		// The chip width covers the icon area, then the label plus 6px, then the tail plus 8px,
		// each only when shown.
		int w = 16 + (line == null ? 0 : textW + 6)
			+ (tailLine == null ? 0 : SlateDraw.width(tailLine) + 8);
		int tint = errored ? p.danger() : p.accent();
		SlateDraw.shadow(g, x, y, w, CHIP_H, 0.4F);
		SlateDraw.pixelRound(g, x, y, w, CHIP_H, p.surface(), 2);
		SlateDraw.outline(g, x, y, w, CHIP_H, errored ? Colors.withAlpha(p.danger(), 176) : p.border(), 2);
		if (icon != null) {
			Icons.draw(g, icon, x + 4, y + 3, 8, tint);
		} else {
			SlateSpinner.draw(g, x + 3, y + 2, 10, tint);
		}
		if (line == null) {
			return;
		}
		int tx = x + 16;
		int textColor = errored ? Colors.brighten(p.danger(), 0.25F) : p.text();
		g.method_51430(SlateDraw.font(), line, tx, SlateDraw.textY(y, CHIP_H), textColor, false);
		tx += textW + 8;
		if (tailLine != null) {
			g.method_51430(SlateDraw.font(), tailLine, tx, SlateDraw.textY(y, CHIP_H), p.textDim(), false);
		}
	}

	/** Shows a toast naming the key that brings the hidden viewer back;
	 *  returns {@code false} when the theme has toasts turned off. */
	public static boolean disabledToast() {
		if (!Theme.current().toasts()) {
			return false;
		}
		SlateToasts.show(HIDDEN, class_2561.method_43469("slate_crafting.look.toast.hidden.key",
			EmiConfig.toggleVisibility.getBindText()), Icon.EYE_OFF, null, 8000);
		return true;
	}

	/** Dismisses the hidden-viewer toast once the viewer is shown again. */
	public static void viewerBack() {
		SlateToasts.dismiss(HIDDEN);
	}

	/**
	 * The same text instance is used as the toast key by both show and dismiss.
	 */
	private static final class_2561 HIDDEN = class_2561.method_43471(
		"slate_crafting.look.toast.hidden");
}
