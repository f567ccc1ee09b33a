package dev.galvimex.slate.core.client.quick;

import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.mixin.ContainerScreenAccessor;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1144;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_518;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The row of quick action buttons shown beside a container screen.  It prefers a strip above the
 * panel and falls back to a column left of the panel (or of an open recipe book); if neither fits
 * without overlapping another widget, it hides.
 */
final class QuickBar extends SlateWidget {

	/**
	 * Side of one square button; buttons in a row or column are laid SIZE + GAP apart, so n
	 * buttons span n * SIZE + (n - 1) * GAP, e.g. 3 buttons span 58 pixels.
	 */
	static final int SIZE = 18;
	static final int GAP = 2;

	// A 16x16 glyph inset one pixel inside the button.
	static final int GLYPH = 16;

	/** The gap kept between the row and whatever it steps around. */
	private static final int LIFT = 6;

	/** Height of the creative tab strip. */
	private static final int TAB_H = 28;

	/** Minimum margin from the window edge. */
	private static final int EDGE = 2;

	/** Package prefix of slate's own creative screens. */
	private static final String SLATE_CREATIVE = "dev.galvimex.slate.menu.client.creative.";

	private final class_465<?> screen;
	private final ContainerScreenAccessor place;
	private final boolean tabsAbove;

	/**
	 * Actions currently allowed, in enum order; rebuilt on every follow(), so indices into it are
	 * only valid until the next refresh.
	 */
	private final List<QuickAction> shown = new ArrayList<>();
	/**
	 * One hover animation per enum constant, indexed by position in shown; shown never holds more
	 * entries than there are constants.
	 */
	private final Anim[] hover = new Anim[QuickAction.values().length];

	private boolean column;
	private int focusIndex;
	/**
	 * -1 when no button is held down.
	 */
	private int pressedIndex = -1;

	QuickBar(class_465<?> screen, ContainerScreenAccessor place) {
		super(0, 0, 0, 0, class_2561.method_43473());
		this.screen = screen;
		this.place = place;
		// Vanilla creative screens draw tabs above and below the panel; slate's own creative
		// screens are excluded.
		this.tabsAbove = screen instanceof class_481 && !screen.getClass().getName().startsWith(SLATE_CREATIVE);
		for (int i = 0; i < hover.length; i++) {
			hover[i] = new Anim(0f, 140, Ease.OUT_CUBIC);
		}
		follow();
	}

	private void refresh() {
		shown.clear();
		if (QuickActions.enabled()) {
			for (QuickAction action : QuickAction.values()) {
				if (QuickActions.allowed(action)) {
					shown.add(action);
				}
			}
		}
		// Keeps focusIndex a valid index when fewer actions are allowed; when shown is empty it
		// resets to 0, which is still out of range, so callers check field_22763 first.
		if (focusIndex >= shown.size()) {
			focusIndex = 0;
		}
	}

	/**
	 * Places the row where it overlaps nothing else on the screen, or hides it when there is no
	 * such place.
	 */
	private void follow() {
		refresh();
		final int n = shown.size();
		if (n == 0) {
			// Zero size and inactive, so hit testing, key handling and narration all skip the bar.
			place(0, 0, false, 0);
			return;
		}

		final int panelLeft = place.slate$leftPos();
		final int panelTop = place.slate$topPos();
		final int panelW = place.slate$imageWidth();
		final int panelH = place.slate$imageHeight();
		final List<int[]> blocked = obstacles(panelLeft, panelTop, panelW, panelH);
		final int width = n * SIZE + (n - 1) * GAP;

		// Above the panel, or above the tabs when they are there; stepped up past each obstacle.
		int x = panelLeft;
		// The bar's bottom sits LIFT pixels above the panel or tab strip, e.g. panelTop 40 without
		// tabs gives y = 40 - 6 - 18 = 16.
		int y = (tabsAbove ? panelTop - TAB_H : panelTop) - LIFT - SIZE;
		// At most six steps, so a stack of obstacles cannot loop forever; the spot is checked
		// again below.
		for (int pass = 0; pass < 6; pass++) {
			int[] hit = hit(x, y, width, SIZE, blocked);
			if (hit == null) {
				break;
			}
			// Moves the row so its bottom clears the obstacle's top by LIFT.
			y = hit[1] - SIZE - LIFT;
		}
		// Pushed off the top: clamp to the edge if that spot is free.
		if (y < EDGE && hit(x, EDGE, width, SIZE, blocked) == null) {
			y = EDGE;
		}
		if (y >= EDGE && x >= EDGE && x + width <= screen.field_22789 - EDGE
				&& hit(x, y, width, SIZE, blocked) == null) {
			place(x, y, false, n);
			return;
		}

		// Otherwise a column left of the panel or the open book, stepped down past each obstacle.
		final int bookRight = bookOpen() ? bookLeft() : panelLeft;
		// The column's right edge sits LIFT pixels left of whichever is further left, the panel or
		// the book.
		x = Math.min(panelLeft, bookRight) - LIFT - SIZE;
		y = Math.max(EDGE, panelTop);
		for (int pass = 0; pass < 6; pass++) {
			int[] hit = hit(x, y, SIZE, width, blocked);
			if (hit == null) {
				break;
			}
			// Moves the column so its top clears the obstacle's bottom by LIFT.
			y = hit[1] + hit[3] + LIFT;
		}
		// Hides the bar if the column would leave the window or still overlaps something after six
		// steps.
		if (x < EDGE || y + width > screen.field_22790 - EDGE || hit(x, y, SIZE, width, blocked) != null) {
			// No room anywhere: hide.
			place(0, 0, false, 0);
			return;
		}
		place(x, y, true, n);
	}

	private void place(int x, int y, boolean column, int n) {
		this.column = column;
		final int width = n == 0 ? 0 : n * SIZE + (n - 1) * GAP;
		final int height = n == 0 ? 0 : SIZE;
		method_46421(x);
		method_46419(y);
		// In column mode the row's length becomes the height and SIZE the width.
		method_25358(column ? height : width);
		method_53533(column ? width : height);
		field_22763 = n > 0;
	}

	private List<int[]> obstacles(int panelLeft, int panelTop, int panelW, int panelH) {
		final List<int[]> out = new ArrayList<>();
		// The panel itself, with the creative tabs above and below it.
		out.add(new int[] { panelLeft, tabsAbove ? panelTop - TAB_H : panelTop, panelW,
				panelH + (tabsAbove ? TAB_H * 2 : 0) });
		// The open recipe book.
		if (bookOpen()) {
			// A 147 by 166 box, vertically centred in the screen.
			out.add(new int[] { bookLeft(), (screen.field_22790 - 166) / 2, 147, 166 });
		}
		// Effects a recipe viewer draws over the panel, which are not widgets.
		int[] effects = ViewerEffects.overPanel(screen, panelLeft, panelTop, panelW);
		if (effects != null) {
			out.add(effects);
		}
		// Every other visible widget on the screen.
		for (class_364 child : screen.method_25396()) {
			// InventoryRow widgets are not treated as obstacles.
			if (child == this || child instanceof InventoryRow || !(child instanceof class_339 widget)) {
				continue;
			}
			if (!widget.field_22764 || widget.method_25368() <= 0 || widget.method_25364() <= 0) {
				continue;
			}
			out.add(new int[] { widget.method_46426(), widget.method_46427(), widget.method_25368(),
					widget.method_25364() });
		}
		return out;
	}

	@Nullable
	private static int[] hit(int x, int y, int w, int h, List<int[]> blocked) {
		for (int[] b : blocked) {
			// Overlap test with each obstacle grown by one pixel on every side, so merely touching
			// an obstacle also counts as a hit.
			if (x < b[0] + b[2] + 1 && x + w > b[0] - 1 && y < b[1] + b[3] + 1 && y + h > b[1] - 1) {
				return b;
			}
		}
		return null;
	}

	private boolean bookOpen() {
		// Any runtime failure while asking for the book's state counts as closed.
		try {
			return screen instanceof class_518 lectern && lectern.method_2659().method_2605();
		} catch (RuntimeException e) {
			return false;
		}
	}

	private int bookLeft() {
		// Left edge of the open book: a 147-wide box centred on the screen, then shifted 86 left.
		return (screen.field_22789 - 147) / 2 - 86;
	}

	private int buttonX(int i) {
		return method_46426() + (column ? 0 : i * (SIZE + GAP));
	}

	private int buttonY(int i) {
		return method_46427() + (column ? i * (SIZE + GAP) : 0);
	}

	private int indexAt(double mouseX, double mouseY) {
		// A hidden bar has zero width, so nothing is under the cursor.
		if (method_25368() <= 0) {
			return -1;
		}
		for (int i = 0; i < shown.size(); i++) {
			int bx = buttonX(i);
			int by = buttonY(i);
			if (mouseX >= bx && mouseX < bx + SIZE && mouseY >= by && mouseY < by + SIZE) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean method_25405(double mouseX, double mouseY) {
		return field_22763 && field_22764 && indexAt(mouseX, mouseY) >= 0;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Re-placed first so the press is tested against the current layout.
		follow();
		if (button == 0 && indexAt(mouseX, mouseY) >= 0) {
			// Only the left button and only on a button; the superclass then calls method_25348.
			return super.method_25402(mouseX, mouseY, button);
		}
		return false;
	}

	@Override
	public void method_25348(double mouseX, double mouseY) {
		int i = indexAt(mouseX, mouseY);
		if (i < 0) {
			return;
		}
		pressedIndex = i;
		focusIndex = i;
		// Have the screen ignore the following mouse release.
		place.slate$skipNextRelease(true);
		SlateSounds.click();
		QuickActions.run(shown.get(i));
	}

	@Override
	public void method_25354(class_1144 handler) {
		// The click sound is played in the click handler instead.
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (!field_22763) {
			return false;
		}
		// Arrows follow the bar's direction and stop at either end rather than wrapping.
		if (keyCode == (column ? GLFW.GLFW_KEY_DOWN : GLFW.GLFW_KEY_RIGHT) && focusIndex < shown.size() - 1) {
			focusIndex++;
			return true;
		}
		if (keyCode == (column ? GLFW.GLFW_KEY_UP : GLFW.GLFW_KEY_LEFT) && focusIndex > 0) {
			focusIndex--;
			return true;
		}
		// shown is non-empty here, since an active bar always holds at least one action.
		if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
			SlateSounds.click();
			QuickActions.run(shown.get(focusIndex));
			return true;
		}
		return false;
	}

	private void draw(class_332 g, int mouseX, int mouseY, boolean vanilla) {
		// Re-placed every frame, since the widgets around it can move without a resize.
		follow();
		if (method_25368() <= 0) {
			return;
		}

		final Palette p = Theme.current().palette();
		final float a = effectiveAlpha();
		// Only tests the buttons when the cursor lies inside the current scissor area.
		final int hot = g.method_58135(mouseX, mouseY) ? indexAt(mouseX, mouseY) : -1;

		// Clear the pressed state once the left mouse button is no longer held.
		if (pressedIndex >= 0 && GLFW.glfwGetMouseButton(
				class_310.method_1551().method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT)
				!= GLFW.GLFW_PRESS) {
			pressedIndex = -1;
		}
		for (int i = 0; i < shown.size(); i++) {
			final QuickAction action = shown.get(i);
			final QuickAction.State state = QuickActions.state(action);
			hover[i].set(i == hot);
			final float h = hover[i].get();
			// Sinks by one pixel while pressed and still under the cursor.
			final boolean down = i == pressedIndex && i == hot;
			final float focused = (i == focusIndex) ? focus() : 0f;
			final int x = buttonX(i);
			final int y = buttonY(i) + (down ? 1 : 0);
			if (vanilla) {
				SlateDraw.vanillaButton(g, x, y, SIZE, SIZE, Math.max(h, focused), true, a);
				Icons.draw(g, state.icon, x + 1, y + 1, GLYPH, Colors.scaleAlpha(0xFFFFFFFF, a));
			} else {
				SlateDraw.darkFace(g, x, y, SIZE, SIZE, h, down ? 1f : 0f, true, a);
				Icons.draw(g, state.icon, x + 1, y + 1, GLYPH,
						Colors.scaleAlpha(Colors.lerp(p.textMuted(), p.text(), h), a));
				SlateDraw.focusRing(g, x, y, SIZE, SIZE, focused * a);
			}
			// Tooltip once the hover has nearly faded in.
			if (i == hot && h > 0.9f) {
				SlateTooltips.request(List.of(
						action.title(state),
						action.hint(action.after(state)).method_27661().method_27692(class_124.field_1080)),
						this);
			}
		}
	}

	@Override
	protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
		draw(g, mouseX, mouseY, false);
	}

	@Override
	protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
		draw(g, mouseX, mouseY, true);
	}

	@Override
	protected void method_47399(class_6382 out) {
		if (!field_22763) {
			return;
		}
		// Clamped so a focus index left over from a longer list still addresses a shown action.
		QuickAction action = shown.get(Math.min(focusIndex, shown.size() - 1));
		QuickAction.State state = QuickActions.state(action);
		out.method_37034(class_6381.field_33788, action.title(state));
		out.method_37034(class_6381.field_33791, action.hint(action.after(state)));
	}
}
