package dev.galvimex.slate.core.compat.voicechat;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Draws Simple Voice Chat's screens in Slate's style: the window as a Slate panel
 * with a well around its list, the list rows as Slate's outlined slabs, and the
 * icons, labels and volume sliders in the theme's colours.
 */
public final class VoicechatDraw {
	private static final String NAMESPACE = "voicechat";

	private static final String WINDOW_SHEETS = "textures/gui/gui_";
	private static final String SEARCH_SHEET = "textures/gui/gui_volumes.png";
	private static final int ICON_PIECE = 16;

	// Fill colours of the host's list rows, recognised by value.
	private static final int ROW = 0xFF4A4A4A;
	private static final int ROW_HOVERED = 0xFF5A5A5A;
	private static final int ROW_CHOSEN = 0xFF282828;

	/** The host's dark title text colour. */
	private static final int TITLE = 0x404040;
	private static final int WHITE = 0xFFFFFF;

	/** How far the well keeps from the frame's sides. */
	private static final int WELL_INSET = 7;
	/** Where the well starts below the frame's top. */
	private static final int WELL_TOP = 15;
	/** Offset from the list's scrollbar position to where its bar is drawn. */
	private static final int SCROLLBAR_GAP = 10;
	private static final int SCROLLBAR_WIDTH = 6;

	/** The screen a window is being drawn for, and what its frame was. */
	@Nullable
	private static class_437 framed;
	private static int left, top, width, height;

	/** The window's box: the bounds of the art drawn when there was any, otherwise the frame. */
	private static int artX0, artY0, artX1, artY1;
	private static boolean art;

	/** Where the search icon's piece was drawn. */
	private static int searchX, searchY, searchW, searchH;
	private static boolean search;
	private static boolean panelDrawn;
	private static boolean windowHooked;

	/** Whether a row is being painted, and the last row painted. */
	private static boolean inRow;
	private static int rowX0, rowY0, rowX1, rowY1;

	private VoicechatDraw() {
	}

	/**
	 * Clears the per-window state and the row guard, so nothing from an earlier screen leaks into
	 * the new one.
	 */
	static void beginScreen() {
		endScreen();
		inRow = false;
	}

	static void endScreen() {
		framed = null;
		panelDrawn = false;
		art = false;
		search = false;
		// Zeroing the row box makes it empty, so nameY moves no text until a new row is painted.
		rowX0 = rowY0 = rowX1 = rowY1 = 0;
	}

	/** Handed a window's frame before Simple Voice Chat draws the window's chrome. */
	public static void frame(class_437 screen, int x, int y, int width, int height) {
		framed = screen;
		VoicechatDraw.left = x;
		VoicechatDraw.top = y;
		VoicechatDraw.width = width;
		VoicechatDraw.height = height;
		// A new frame starts with no art bounds, no search icon and no panel, so the panel is
		// drawn once for each frame given.
		panelDrawn = false;
		art = false;
		search = false;
	}

	/**
	 * Records a blit off one of the host's window sheets: small pieces off the
	 * volumes sheet mark the search icon, larger ones widen the panel's bounds.
	 * Returns whether the blit is to be skipped, which is only once the window hook
	 * has been seen.
	 */
	public static boolean windowPiece(class_2960 texture, int x, int y, int u, int v, int w, int h) {
		// Only blits off the voicechat namespace's window sheets are looked at, and only while a
		// frame is set; all else is drawn as usual.
		if (framed == null || !NAMESPACE.equals(texture.method_12836())
				|| !texture.method_12832().startsWith(WINDOW_SHEETS)) return false;
		try {
			if (w <= ICON_PIECE && h <= ICON_PIECE) {
				// a small piece off the volumes sheet is the search field's icon
				if (texture.method_12832().equals(SEARCH_SHEET)) {
					search = true;
					searchX = x;
					searchY = y;
					searchW = w;
					searchH = h;
				}
				// Blits are suppressed only after window has run once; before that the host's own
				// chrome still draws, so nothing vanishes if the hook never fires.
				return windowHooked;
			}
			int[] box = VoicechatSheets.filled(texture, u, v, w, h);
			if (box != null) {
				int x0 = x + box[0], y0 = y + box[1], x1 = x + box[2], y1 = y + box[3];
				// The first box starts the bounds and later boxes widen them, so the panel covers
				// the union of all art drawn.
				artX0 = art ? Math.min(artX0, x0) : x0;
				artY0 = art ? Math.min(artY0, y0) : y0;
				artX1 = art ? Math.max(artX1, x1) : x1;
				artY1 = art ? Math.max(artY1, y1) : y1;
				art = true;
			}
			return windowHooked;
		} catch (RuntimeException e) {
			VoicechatStyle.failed("the window", e);
			// On failure the blit is let through so the host still draws its window.
			return false;
		}
	}

	/** Draws the window's panel once per frame, with the list's well and the search icon. */
	public static void window(class_332 graphics) {
		windowHooked = true;
		class_437 screen = framed;
		if (screen == null || panelDrawn) return;
		panelDrawn = true;
		// Without recorded art the panel falls back to the frame handed to frame.
		int x = art ? artX0 : left, y = art ? artY0 : top;
		int w = art ? artX1 - artX0 : width, h = art ? artY1 - artY0 : height;
		if (w <= 0 || h <= 0) return;
		SlateDraw.floatingPanel(graphics, x, y, w, h, 1.0F);
		well(graphics, screen, x + w);
		if (search) {
			// the lens is centred on where the search piece was drawn
			Icons.draw(graphics, Icon.SEARCH, searchX + (searchW - 12) / 2, searchY + (searchH - 12) / 2, 12, Theme.current().palette().textMuted());
		}
	}

	/**
	 * A sunken well inside the frame for the screen's list to sit in, reaching out
	 * past the panel's right edge when the list's scrollbar sits there.
	 */
	private static void well(class_332 graphics, class_437 screen, int panelRight) {
		class_350<?> list = list(screen);
		if (list == null) return;
		Theme t = Theme.current();
		Palette p = t.palette();
		int x = left + WELL_INSET, y = top + WELL_TOP;
		int w = width - WELL_INSET * 2;
		// The well runs from its top down to one pixel past the list's bottom; if that is 8 pixels
		// or less, or the width is, nothing is drawn.
		int h = list.method_55443() + 1 - y;
		if (w <= 8 || h <= 8) return;
		int r = Math.min(2, t.radius());
		// The bar position is shifted by the gap so it matches where the scrollbar is drawn; the
		// tab only shows when there is scrolling and the bar lies within a few pixels of the
		// panel's right edge.
		int bar = list.method_31383() - 2 + SCROLLBAR_GAP;
		if (list.method_25331() > 0 && bar >= panelRight - 2 && bar <= panelRight + 4) {
			// a tab beside the panel behind the scrollbar, joined to the panel's edge
			int rx = panelRight - 1, rw = bar + SCROLLBAR_WIDTH + 2 - rx;
			SlateDraw.shadow(graphics, rx, y, rw, h, 0.6F);
			SlateDraw.pixelRound(graphics, rx, y, rw, h, t.panel(p.bg()), r);
			SlateDraw.outline(graphics, rx, y, rw, h, p.border(), r);
			// One panel-coloured column over the tab's left outline joins the tab to the panel
			// with no seam.
			SlateDraw.rect(graphics, rx, y + 1, 1, h - 2, t.panel(p.bg()));
		}
		SlateDraw.pixelRound(graphics, x, y, w, h, Colors.brighten(p.bg(), -0.32F), r);
		SlateDraw.outline(graphics, x, y, w, h, p.border(), r);
		// a faint inner shadow under the well's top edge, and a line above the list
		// when the list starts lower down
		SlateDraw.hline(graphics, x + r, y + 1, w - r * 2, Colors.withAlpha(0, 72));
		if (list.method_46427() > y + 8) {
			SlateDraw.hline(graphics, x + 1, list.method_46427() - 1, w - 2, p.border());
		}
	}

	/** The screen's first list, if it has one. */
	@Nullable
	private static class_350<?> list(class_437 screen) {
		for (class_364 child : screen.method_25396()) {
			if (child instanceof class_350<?> list) return list;
		}
		return null;
	}

	/**
	 * Paints a host row fill, recognised by its colour, as a Slate row and returns
	 * true; any other fill is left to the host and false is returned.
	 */
	public static boolean row(class_332 graphics, int x0, int y0, int x1, int y1, int color) {
		// The guard stops drawing a row from re-entering this method through its own fills; only
		// the three host row colours are taken over.
		if (inRow || (color != ROW && color != ROW_HOVERED && color != ROW_CHOSEN)) return false;
		inRow = true;
		try {
			Theme t = Theme.current();
			Palette p = t.palette();
			// Corners may come in either order; the box is normalised so width and height are
			// never negative.
			int x = Math.min(x0, x1), y = Math.min(y0, y1);
			int w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
			// remembered so a name drawn on this row can be nudged down
			rowX0 = x;
			rowY0 = y;
			rowX1 = x + w;
			rowY1 = y + h;
			int r = Math.min(2, t.radius());
			if (color == ROW_CHOSEN) {
				// The chosen row is drawn as a Slate selection in place of a slab.
				ReskinDraw.selection(graphics, x, y, w, h, false);
				return true;
			}
			boolean hovered = color == ROW_HOVERED;
			SlateDraw.pixelRound(graphics, x, y, w, h, hovered ? p.surfaceHover() : p.surface(), r);
			SlateDraw.outline(graphics, x, y, w, h, hovered ? p.borderStrong() : p.border(), r);
			return true;
		} catch (RuntimeException e) {
			VoicechatStyle.failed("a list's row", e);
			return false;
		} finally {
			inRow = false;
		}
	}

	/** Moves text without a shadow down one pixel when it is drawn inside the last row painted. */
	public static int nameY(int x, int y, boolean shadow) {
		// The box is half-open, so text on a row's right or bottom edge is not moved; shadowed
		// text is never moved.
		return !shadow && x >= rowX0 && x < rowX1 && y >= rowY0 && y < rowY1 ? y + 1 : y;
	}

	/**
	 * Recolours white labels, and the dark title once the panel is drawn, in the
	 * theme's text colour, keeping their alpha; other colours are left alone.
	 */
	public static int textColor(int color) {
		int rgb = color & 0xFFFFFF;
		// White is always recoloured; the dark title only once the panel is drawn, so it stays
		// readable on the host's own art otherwise.
		if (rgb == TITLE ? !panelDrawn : rgb != WHITE) return color;
		return (color & 0xFF000000) | (Theme.current().palette().text() & 0xFFFFFF);
	}

	/**
	 * Paints a button's sprite from Slate's matching icon, centred on the button and
	 * tinted in the palette's text colours. Returns whether it was handled, in which
	 * case the caller must not blit the sprite itself.
	 */
	public static boolean icon(class_332 graphics, class_339 button, class_2960 sprite, int sheetW, int sheetH, int u, int v, int w, int h) {
		if (sheetW <= 0 || sheetH <= 0 || w <= 0 || h <= 0) return false;
		VoicechatIcons.Split icon = VoicechatIcons.of(sprite);
		if (icon.id == null) return false;
		// Scales from the host's sheet to Slate's icon sheet; a 16-pixel cell on a 256 sheet maps
		// to 8 pixels on a 128 icon sheet.
		float sx = (float) icon.width / sheetW;
		float sy = (float) icon.height / sheetH;
		int cellW = Math.round(w * sx), cellH = Math.round(h * sy);
		int cellU = Math.round(u * sx), cellV = Math.round(v * sy);
		int[] box = icon.box(cellW, cellH, cellV);
		// Having an icon but nothing drawn in its cell still counts as handled, so the host's
		// sprite is not blitted.
		if (box == null) return true;
		// centred on the drawn part of the icon rather than on its cell
		float boxX = (box[0] + box[2]) / (2.0F * sx);
		float boxY = (box[1] + box[3]) / (2.0F * sy);
		float hover = ReskinDraw.hover(button);
		float press = ReskinDraw.press(button);
		int x = Math.round(button.method_46426() + button.method_25368() / 2.0F - boxX);
		// Pressing shifts the icon down by the rounded press amount.
		int y = Math.round(button.method_46427() + button.method_25364() / 2.0F - boxY) + Math.round(press);
		Palette p = Theme.current().palette();
		int ink = button.field_22763 ? Colors.lerp(p.textMuted(), p.text(), Math.max(hover, button.method_25370() ? 1.0F : 0.0F)) : p.textDim();
		float alpha = button.field_22763 ? 1.0F : 0.7F;
		RenderSystem.enableBlend();
		try {
			// the sheet's top half is tinted with the ink, its bottom half laid over it untinted
			graphics.method_51422(Colors.red(ink) / 255.0F, Colors.green(ink) / 255.0F, Colors.blue(ink) / 255.0F, alpha);
			// The texture is given as twice the icon's height, so each sheet half is one icon
			// tall.
			graphics.method_25293(icon.id, x, y, w, h, cellU, cellV, cellW, cellH, icon.width, icon.height * 2);
			graphics.method_51422(1.0F, 1.0F, 1.0F, alpha);
			graphics.method_25293(icon.id, x, y, w, h, cellU, cellV + icon.height, cellW, cellH, icon.width, icon.height * 2);
		} finally {
			// Tint and blend are reset even on failure so later draws are not tinted.
			graphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.disableBlend();
		}
		return true;
	}

	/** The Adjust Volumes sliders' track: a rounded fill with Slate's edge around it. */
	public static void levelTrack(class_332 graphics, class_339 slider, int x, int y, int w, int h) {
		Theme t = Theme.current();
		Palette p = t.palette();
		float hover = ReskinDraw.hover(slider);
		int fill = slider.field_22763
				? Colors.lerp(p.bg2(), p.surface(), hover)
				: Colors.withAlpha(p.bg2(), 0x80);
		SlateDraw.pixelRound(graphics, x, y, w, h, fill, t.radius());
		levelEdge(graphics, slider, x, y, w, h);
	}

	/** The Adjust Volumes sliders' track, edge only. */
	public static void levelEdge(class_332 graphics, class_339 slider, int x, int y, int w, int h) {
		Theme t = Theme.current();
		Palette p = t.palette();
		int edge = slider.field_22763
				? Colors.lerp(p.border(), p.borderStrong(), ReskinDraw.hover(slider))
				: Colors.withAlpha(p.border(), 0x80);
		SlateDraw.outline(graphics, x, y, w, h, edge, t.radius());
	}

	/** How far the fill stops short of the track's edge: at least one pixel. */
	public static int levelInset() {
		// With radius 0 or 1 this is still one pixel; radius 4 gives 3.
		return Math.max(1, Theme.current().radius() - 1);
	}

	/** The Adjust Volumes sliders' handle, drawn like Slate's own sliders' handle. */
	public static void levelHandle(class_332 graphics, class_339 slider, int x, int y, int w, int h) {
		ReskinDraw.sliderHandle(graphics, x, y, w, h, ReskinDraw.hover(slider), slider.field_22763);
	}
}
