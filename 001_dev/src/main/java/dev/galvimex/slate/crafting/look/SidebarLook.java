package dev.galvimex.slate.crafting.look;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.config.SidebarTheme;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.crafting.team.client.TeamPage;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * The slate look for EMI's sidebar panels: panel background, header band
 * and hover highlight. Every hook returns {@code false} when the slate look
 * is off ({@link Look#slate()}) so the stock drawing runs instead.
 */
public final class SidebarLook {
	private static final int CELL = 18;
	private static final int HEADER = 18;
	private static final Map<EmiScreenManager.SidebarPanel, Anim> PAGE_MARK = new IdentityHashMap<>();
	/** Line height of the empty-panel hint. */
	private static final int LINE = 10;
	/** Narrowest text room in which the empty-panel hint is shown. */
	private static final int MIN_HINT_WIDTH = 64;

	/** Screen height capped to what the window actually shows at the
	 *  current GUI scale. */
	public static int shownHeight(int screenHeight) {
		class_1041 w = class_310.method_1551().method_22683();
		// The scale is floored at 1.0 so the division never grows the height.
		return Math.min(screenHeight, (int) Math.floor(w.method_4506() / Math.max(1.0, w.method_4495())));
	}

	/**
	 * Returns {xMin, xMax, yMax}, tightened only on the edges the bounds reach, with at least 3px
	 * kept from each edge.
	 */
	public static int[] fit(Bounds bounds, int screenW, int screenH, int xMin, int xMax, int yMax, int hPad, int vPad) {
		if (!Look.slate()) {
			return new int[]{xMin, xMax, yMax};
		}
		/* Panels touching a screen edge are kept inside the visible area,
		 * measured from the window's framebuffer at the current scale. */
		class_1041 w = class_310.method_1551().method_22683();
		double scale = Math.max(1.0, w.method_4495());
		int shownW = Math.min(screenW, (int) Math.floor(w.method_4489() / scale));
		int shownH = Math.min(screenH, (int) Math.floor(w.method_4506() / scale));
		int side = Math.max(3, hPad);
		int foot = Math.max(3, vPad);
		// Only panels that reach a screen edge are pulled in; others keep the limits they were
		// given.
		if (bounds.left() <= 0) {
			xMin = Math.max(xMin, side);
		}
		if (bounds.right() >= screenW) {
			xMax = Math.min(xMax, shownW - side);
		}
		if (bounds.bottom() >= screenH) {
			yMax = Math.min(yMax, shownH - foot);
		}
		return new int[]{xMin, xMax, yMax};
	}

	/**
	 * Returns true without drawing when the panel has no main space, so the stock background is
	 * skipped.
	 */
	public static boolean background(EmiScreenManager.SidebarPanel panel, EmiDrawContext context, int mouseX, int mouseY, float delta) {
		if (!Look.slate()) {
			return false;
		}
		EmiScreenManager.ScreenSpace main = panel.space;
		if (main == null) {
			return true;
		}
		class_332 g = context.raw();
		class_310 mc = class_310.method_1551();
		int screenW = mc.method_22683().method_4486();
		int screenH = mc.method_22683().method_4502();
		Palette p = Look.palette();
		Bounds bounds = panel.getBounds();
		// A drag over favorites shows the full plate and a drop zone, so hugging is off while
		// dropping.
		boolean dropping = panel.getType() == SidebarType.FAVORITES && !EmiScreenManager.draggedStack.isEmpty();
		int shown = rowsShown(panel);
		boolean hugs = !dropping && hugs(panel);
		List<class_5481> hint = hugs && shown == 0 ? hintLines(panel, main) : List.of();
		/* Rows needed to fit the hint with some padding, capped to the grid. */
		int rows = hint.isEmpty() ? Math.max(1, shown) : Math.min(Math.max(1, main.th), (hint.size() * LINE + 6 + CELL - 1) / CELL);
		int gridBottom = hugs ? main.ty + rows * CELL : bounds.bottom() - panel.theme.verticalPadding;
		/* The panel plate ends right below the filled rows for hugging panels. */
		int top = bounds.y();
		int height = gridBottom + panel.theme.verticalPadding - top;
		// Extra plate margin that makes up any horizontal padding under 3px.
		int pad = Math.max(0, 3 - panel.theme.horizontalPadding);
		LookDraw.panelPlate(g, bounds.x(), top, bounds.width(), height, pad, screenW, screenH, 1.0F);
		if (panel.getType() == SidebarType.CHESS) {
			board(g, main, p, 255);
		} else if (panel.theme == SidebarTheme.MODERN) {
			for (EmiScreenManager.ScreenSpace space : panel.getSpaces()) {
				board(g, space, p, 80);
			}
		}
		/* A separator line 2px above every space but the main one. */
		for (EmiScreenManager.ScreenSpace space : panel.getSpaces()) {
			if (space != main) {
				SlateDraw.hline(g, space.tx, space.ty - 2, space.tw * CELL, p.border());
			}
		}
		if (!hint.isEmpty()) {
			/* Centred in the filled rows. */
			int y = main.ty + (rows * CELL - ((hint.size() * LINE) - 1)) / 2;
			for (class_5481 line : hint) {
				g.method_51430(SlateDraw.font(), line, main.tx + 4, y, p.textDim(), false);
				y += LINE;
			}
		}
		if (dropping) {
			dropZone(g, main, p);
		}
		return true;
	}

	/** Single-space, single-page panels other than search, chess and index
	 *  shrink their plate to the rows they fill. */
	private static boolean hugs(EmiScreenManager.SidebarPanel panel) {
		if (panel.getSpaces().size() != 1 || panel.isSearch() || panel.hasMultiplePages()) {
			return false;
		}
		SidebarType type = panel.getType();
		return type != SidebarType.CHESS && type != SidebarType.INDEX;
	}

	/** How many rows of the current page actually hold stacks. */
	private static int rowsShown(EmiScreenManager.SidebarPanel panel) {
		EmiScreenManager.ScreenSpace space = panel.space;
		if (space != null && space.pageSize > 0) {
			List<? extends EmiIngredient> stacks = space.getStacks();
			// Stacks left for the current page, clamped to 0 on a page past the end and to
			// pageSize on a full page.
			int left = Math.max(0, Math.min(space.pageSize, stacks.size() - space.pageSize * panel.page));
			int rows = 0;
			// Rows are counted to the last non-empty one, so a zero-width row in the middle does
			// not end the count early.
			for (int y = 0; y < space.th && left > 0; y++) {
				int w = space.getWidth(y);
				if (w > 0) {
					rows = y + 1;
				}
				left -= w;
			}
			return rows;
		}
		return 0;
	}

	private static void board(class_332 g, EmiScreenManager.ScreenSpace space, Palette p, int alpha) {
		for (int y = 0; y < space.th; y++) {
			for (int x = 0; x < space.tw; x++) {
				int c = (x + y) % 2 == 0 ? p.surfaceActive() : p.bg2();
				SlateDraw.rect(g, space.tx + x * CELL, space.ty + y * CELL, CELL, CELL, Colors.withAlpha(c, alpha));
			}
		}
	}

	/** The wrapped hint for an empty panel, or an empty list when the panel
	 *  type has none or the space is too narrow. */
	private static List<class_5481> hintLines(EmiScreenManager.SidebarPanel panel, EmiScreenManager.ScreenSpace space) {
		@Nullable class_2561 hint = switch (panel.getType()) {
			case FAVORITES -> EmiConfig.favorite.isBound() ? class_2561.method_43469("slate_crafting.look.empty.favorites", EmiConfig.favorite.getBindText()) : class_2561.method_43471("slate_crafting.look.empty.favorites.unbound");
			case CRAFTABLES -> class_2561.method_43471("slate_crafting.look.empty.craftables");
			case LOOKUP_HISTORY -> class_2561.method_43471("slate_crafting.look.empty.lookup_history");
			case CRAFT_HISTORY -> class_2561.method_43471("slate_crafting.look.empty.craft_history");
			case TEAM -> TeamPage.hint();
			default -> null;
		};
		if (hint == null) {
			return List.of();
		}
		int room = space.tw * CELL - 8;
		if (room < MIN_HINT_WIDTH) {
			return List.of();
		}
		// Lines that fit the grid height less 6px of padding, always at least 1.
		int most = Math.max(1, (Math.max(1, space.th) * CELL - 6) / LINE);
		List<class_5481> lines = SlateDraw.font().method_1728(hint, room);
		if (lines.size() <= most) {
			return lines;
		}
		/* Too many lines: a single truncated line, or the first lines that fit. */
		return most == 1 ? List.of(SlateDraw.truncate(hint, room)) : lines.subList(0, most);
	}

	private static void dropZone(class_332 g, EmiScreenManager.ScreenSpace space, Palette p) {
		int x = space.tx;
		int y = space.ty;
		int w = space.tw * CELL;
		int h = space.th * CELL;
		int c = Colors.withAlpha(p.accent(), 160);
		// Dashes 3px long every 6px along each edge; the last dash is clipped so it stays inside
		// the zone.
		for (int i = 0; i < w; i += 6) {
			SlateDraw.rect(g, x + i, y, Math.min(3, w - i), 1, c);
			SlateDraw.rect(g, x + i, y + h - 1, Math.min(3, w - i), 1, c);
		}
		for (int i = 0; i < h; i += 6) {
			SlateDraw.rect(g, x, y + i, 1, Math.min(3, h - i), c);
			SlateDraw.rect(g, x + w - 1, y + i, 1, Math.min(3, h - i), c);
		}
	}

	public static boolean header(EmiScreenManager.SidebarPanel panel, EmiDrawContext context, int page, int totalPages) {
		// The team page may draw its own header, and it takes over even when the slate look is
		// off.
		if (panel.getType() == SidebarType.TEAM && TeamPage.header(panel, context, page, totalPages)) {
			return true;
		}
		if (!Look.slate()) {
			return false;
		}
		EmiScreenManager.ScreenSpace space = panel.space;
		if (space == null) {
			return true;
		}
		class_332 g = context.raw();
		Palette p = Look.palette();
		int x = space.tx;
		int w = space.tw * CELL;
		int top = space.ty - HEADER;
		// Text runs between two cells on the left and one cell on the right, less 2px each side;
		// the page count shrinks the room from the right before the name is placed.
		int from = x + 2 * CELL + 2;
		int until = x + w - CELL - 2;
		int textY = SlateDraw.textY(top, 16);
		if (totalPages > 1 && until > from) {
			/* The page count, long form if it fits, otherwise the short
			 * "n/m" form, otherwise nothing. */
			class_2561 full = class_2561.method_43469("slate_crafting.look.page", page + 1, totalPages);
			class_2561 brief = class_2561.method_43470((page + 1) + "/" + totalPages);
			class_2561 count = SlateDraw.width(full) <= until - from ? full
				: SlateDraw.width(brief) <= until - from ? brief : null;
			if (count != null) {
				SlateDraw.textRight(g, count, until, textY, p.textMuted());
				until -= SlateDraw.width(count) + 6;
			}
		} else if (searching(panel) && until > from) {
			int found = space.getStacks().size();
			class_2561 count = found == 0
				? class_2561.method_43471("slate_crafting.look.found.none")
				: class_2561.method_43469("slate_crafting.look.found", found);
			if (SlateDraw.width(count) <= until - from) {
				SlateDraw.textRight(g, count, until, textY, found == 0 ? p.textDim() : p.textMuted());
				until -= SlateDraw.width(count) + 6;
			}
		}
		/* The panel's name, only when it fits in the room left. */
		class_2561 name = panel.getType().getText();
		int nameW = SlateDraw.width(name);
		if (nameW <= until - from) {
			SlateDraw.text(g, name, from, textY, p.text());
		}
		int lineY = space.ty - 2;
		SlateDraw.hline(g, x, lineY, w, p.border());
		if (totalPages > 1) {
			/* An accent mark over the line that slides to the current
			 * page; jumps of more than one page snap instead. */
			Anim mark = PAGE_MARK.computeIfAbsent(panel, k -> new Anim(page, 160, Ease.OUT_CUBIC));
			// Jumps of more than one page snap, so the mark does not sweep over many pages.
			if (Math.abs(mark.target() - page) > 1.0F) {
				mark.snap(page);
			} else {
				mark.set(page);
			}
			int markW = Math.max(6, Math.round(w / (float) totalPages));
			// The mark position goes from 0 on the first page to w-markW on the last. The max(1,
			// ...) guards a division by zero, though totalPages is always above 1 here.
			int markX = x + Math.round((w - markW) * (mark.get() / Math.max(1, totalPages - 1)));
			SlateDraw.rect(g, markX, lineY - 1, markW, 2, p.accent());
		}
		return true;
	}

	/** A search panel (not chess) with a non-empty search query. */
	private static boolean searching(EmiScreenManager.SidebarPanel panel) {
		return panel.isSearch() && panel.getType() != SidebarType.CHESS && !EmiScreenManager.search.method_1882().isEmpty();
	}

	/** The last hovered cell and when the hover arrived there, for the fade-in. */
	private static int lastX = Integer.MIN_VALUE;
	private static int lastY = Integer.MIN_VALUE;
	private static long lastSince;
	@Nullable
	private static Object lastSpace;

	public static boolean highlight(EmiScreenManager.ScreenSpace space, EmiDrawContext context, int x, int y) {
		if (!Look.slate()) {
			return false;
		}
		class_332 g = context.raw();
		Palette p = Look.palette();
		long now = Clock.nowMs();
		// Only a new space or cell restarts the fade, so the same cell hovered over several frames
		// keeps fading in.
		if (space != lastSpace || x != lastX || y != lastY) {
			lastSpace = space;
			lastX = x;
			lastY = y;
			lastSince = now;
		}
		/* Fades in from 35% over the theme's duration. */
		int fadeMs = Theme.current().ms(90);
		// A zero duration from the theme would divide by zero, so it shows at full strength at
		// once.
		float a = fadeMs <= 0 ? 1.0F : Math.min(1.0F, 0.35F + 0.65F * (now - lastSince) / fadeMs);
		/* Accent fill while the mouse button is held, faint white otherwise. */
		boolean pressed = class_310.method_1551().field_1729.method_1608();
		int fill = pressed ? Colors.withAlpha(p.accent(), 88) : Colors.withAlpha(0xFFFFFF, 30);
		SlateDraw.pixelRound(g, x, y, 18, 18, Colors.scaleAlpha(fill, a), 2);
		SlateDraw.outline(g, x, y, 18, 18, Colors.scaleAlpha(Colors.withAlpha(p.accent(), 216), a), 2);
		return true;
	}

	private SidebarLook() {
	}
}
