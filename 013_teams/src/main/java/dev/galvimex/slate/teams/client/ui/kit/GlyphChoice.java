/*
 * Lays out the waypoint icon names as a grid of square cells that wraps to the widget's width, and
 * lets the user choose one by click or arrow keys. The column count is recomputed from
 * method_25368() on each call, so cellX, cellY, at and the key steps all share one layout. Each
 * change of selection goes through pick, which plays a tick and reports the chosen name to onPick.
 */
package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.teams.client.WaypointIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.class_1144;
import net.minecraft.class_332;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.lwjgl.glfw.GLFW;

/**
 * A grid of {@link WaypointIcons} for picking a waypoint glyph. Selects on click or with the
 * arrow keys; the selected cell is tinted with the supplied colour.
 */
public class GlyphChoice extends SlateWidget {

	public static final int CELL = 14;
	public static final int GAP = 1;

	private final Consumer<String> onPick;
	private final IntSupplier color;
	/**
	 * Copied at construction; selected and the hover list both index into it.
	 */
	private final List<String> names = new ArrayList<>(WaypointIcons.names());
	private final List<Anim> hover = new ArrayList<>();
	private int selected;

	public GlyphChoice(int x, int y, int width, String selected, IntSupplier color, Consumer<String> onPick) {
		super(x, y, width, CELL, TeamsText.t("waypoint.icon"));
		this.onPick = onPick;
		this.color = color;
		// A name that is not in the list gives -1 from indexOf, so the first icon is selected
		// instead.
		this.selected = Math.max(0, names.indexOf(selected));
		for (int i = 0; i < names.size(); i++) {
			hover.add(new Anim(0F, 120, Ease.OUT_CUBIC));
		}
		method_53533(rows() * (CELL + GAP) - GAP);
	}

	public static int heightFor(int width) {
		// Adding one GAP to the width counts whole cells at a pitch of CELL + GAP. For example,
		// width 100 gives 101 / 15 = 6 per row, so 20 icons need (20 + 5) / 6 = 4 rows and 4 * 15
		// - 1 = 59 pixels.
		int per = Math.max(1, (width + GAP) / (CELL + GAP));
		return (WaypointIcons.names().size() + per - 1) / per * (CELL + GAP) - GAP;
	}

	public String selected() {
		return names.get(selected);
	}

	private int perRow() {
		return Math.max(1, (method_25368() + GAP) / (CELL + GAP));
	}

	private int rows() {
		return (names.size() + perRow() - 1) / perRow();
	}

	private int cellX(int i) {
		return method_46426() + (i % perRow()) * (CELL + GAP);
	}

	private int cellY(int i) {
		return method_46427() + (i / perRow()) * (CELL + GAP);
	}

	/**
	 * This is a linear scan with half-open cell bounds, so a point on a gap pixel or outside the
	 * grid returns -1; the enter slide offset used in drawing is not applied here.
	 */
	private int at(double mx, double my) {
		for (int i = 0; i < names.size(); i++) {
			if (mx >= cellX(i) && mx < cellX(i) + CELL && my >= cellY(i) && my < cellY(i) + CELL) {
				return i;
			}
		}

		return -1;
	}

	private void pick(int i) {
		// Rejects the -1 that at returns and any re-selection of the current cell, so no sound
		// plays and no callback fires when nothing changes.
		if (i < 0 || i >= names.size() || i == selected) {
			return;
		}

		selected = i;
		SlateSounds.tick();
		onPick.accept(names.get(i));
	}

	@Override
	public void method_25348(double mouseX, double mouseY) {
		super.method_25348(mouseX, mouseY);
		pick(at(mouseX, mouseY));
	}

	/**
	 * The empty body skips the superclass behaviour here, so the only sound comes from pick, and
	 * only when the selection actually changes.
	 */
	@Override
	public void method_25354(class_1144 handler) {
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (!field_22763 || !field_22764) {
			return false;
		}

		// Steps move through the flat index, so Left on a row's first cell lands on the previous
		// row's last cell. At the ends, clamping makes pick a no-op, but the key still counts as
		// handled.
		switch (keyCode) {
			case GLFW.GLFW_KEY_RIGHT -> pick(Math.min(names.size() - 1, selected + 1));
			case GLFW.GLFW_KEY_LEFT -> pick(Math.max(0, selected - 1));
			case GLFW.GLFW_KEY_DOWN -> pick(Math.min(names.size() - 1, selected + perRow()));
			case GLFW.GLFW_KEY_UP -> pick(Math.max(0, selected - perRow()));
			default -> {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
		draw(g, mouseX, mouseY, false);
	}

	@Override
	protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
		draw(g, mouseX, mouseY, true);
	}

	private void draw(class_332 g, int mouseX, int mouseY, boolean vanilla) {
		float alpha = effectiveAlpha();
		if (alpha <= 0.004F) {
			return;
		}

		Palette palette = Theme.current().palette();
		// Hover only counts while method_49606() and field_22763 both hold; otherwise no cell
		// animates up or gets a tooltip.
		int over = method_49606() && field_22763 ? at(mouseX, mouseY) : -1;
		// The alpha byte of the supplied colour is dropped before it is passed to TeamsDraw.ink.
		int ink = TeamsDraw.ink(color.getAsInt() & 0xFFFFFF);
		int yOffset = enterOffset();

		for (int i = 0; i < names.size(); i++) {
			Anim anim = hover.get(i);
			// Every cell's animation is updated each frame, so cells the cursor has left ease back
			// toward zero.
			anim.set(i == over);
			float hoverValue = anim.get();
			int x = cellX(i);
			int y = cellY(i) + yOffset;
			boolean chosen = i == selected;

			if (vanilla) {
				SlateDraw.rect(g, x, y, CELL, CELL,
						Colors.scaleAlpha(chosen ? 0xC0000000 : Colors.lerp(0x60000000, 0x90000000, hoverValue), alpha));
				SlateDraw.outline(g, x, y, CELL, CELL, Colors.scaleAlpha(chosen ? 0xFFFFFFFF : Colors.lerp(0xFF404040, 0xFFA0A0A0, hoverValue), alpha), 0);
			} else {
				SlateDraw.pixelRound(g, x, y, CELL, CELL, Colors.scaleAlpha(chosen ? Colors.withAlpha(ink, 56) : Colors.lerp(palette.bg2(), palette.surfaceHover(), hoverValue), alpha), 2);
				SlateDraw.outline(g, x, y, CELL, CELL, Colors.scaleAlpha(chosen ? ink : Colors.lerp(palette.border(), palette.borderStrong(), hoverValue), alpha), 2);
			}

			Icon icon = WaypointIcons.get(names.get(i));
			Icons.draw(g, icon, x + 3, y + 3, 8, Colors.scaleAlpha(chosen ? ink : Colors.lerp(palette.textMuted(), palette.text(), hoverValue), alpha));
		}

		if (over >= 0) {
			SlateTooltips.request(TeamsText.t("waypoint.icon." + names.get(over)), this);
		}

		if (method_25370() && SlateDraw.focusShown()) {
			SlateDraw.focusRing(g, cellX(selected), cellY(selected) + yOffset, CELL, CELL, focus() * alpha);
		}
	}

	@Override
	protected void method_47399(class_6382 out) {
		out.method_37034(class_6381.field_33788, method_25369());
		out.method_37034(class_6381.field_33790, TeamsText.t("waypoint.icon." + names.get(selected)));
	}
}
