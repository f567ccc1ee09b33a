package dev.galvimex.slate.crafting.team.client;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.config.SidebarPages;
import dev.emi.emi.config.SidebarSide;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.input.EmiBind;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.runtime.EmiFavorite;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.crafting.team.Pin;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;

import org.jetbrains.annotations.Nullable;

/**
 * The «Team» sidebar page.
 *
 * <p>It is added to the live left sidebar list while the player is on a team and taken out
 * again when they are not; it is never written to the saved config.
 */
public final class TeamPage {

	private TeamPage() {}

	/** One slot of EMI's grid */
	private static final int CELL = 18;

	/** Height of the header band above the grid */
	private static final int HEADER = 18;

	/** The page this class put into the live list, so it can be taken out again */
	private static @Nullable SidebarPages.SidebarPage injected;

	/** Set when the player removed the page themselves while it was wanted. */
	private static boolean refused;

	/** Pins as stacks, kept between frames. */
	private static List<TeamPinStack> stacks = List.of();

	/** What {@link #stacks()} was built against. */
	private static int builtAt = -1, builtGeneration = -1;

	/** Right click, and shift + right click. */
	private static final EmiBind MENU = new EmiBind("key.slate_crafting.team.menu",
			new EmiBind.ModifiedKey[]{new EmiBind.ModifiedKey(class_3675.class_307.field_1672.method_1447(1), 0)});

	private static final EmiBind MENU_SHIFT = new EmiBind("key.slate_crafting.team.menu",
			new EmiBind.ModifiedKey[]{new EmiBind.ModifiedKey(class_3675.class_307.field_1672.method_1447(1), 4)});

	/** Sliding position mark in the page's own header, one animation per panel. */
	private static final Map<EmiScreenManager.SidebarPanel, Anim> PAGE_MARK = new IdentityHashMap<>();

	public static List<? extends EmiIngredient> stacks() {
		if (!TeamPinsClient.active()) return List.of();

		// Rebuilt when the pins change or the bill of materials changes generation.
		if (builtAt != TeamPinsClient.version() || builtGeneration != BoM.generation) {
			builtAt = TeamPinsClient.version();
			builtGeneration = BoM.generation;

			List<TeamPinStack> out = new ArrayList<>();
			for (Pin pin : TeamPinsClient.pins()) {
				try {
					// A null from TeamPinStack.of leaves that pin out without any error.
					TeamPinStack stack = TeamPinStack.of(pin);
					if (stack != null) out.add(stack);
				} catch (RuntimeException e) {
					// One pin that cannot be resolved should not take the panel down with it.
				}
			}
			// The list is copied unmodifiable so callers cannot change the cached list.
			stacks = List.copyOf(out);
		}
		return stacks;
	}

	/** Repopulate only the team panel after the pins change. */
	static void changed() {
		try {
			EmiScreenManager.repopulatePanels(SidebarType.TEAM);
		} catch (RuntimeException e) {
			// Panels not available right now.
		}
	}

	/**
	 * The underlying stack for a pin stack; any other stack is returned as is.
	 */
	public static EmiIngredient plain(EmiIngredient stack) {
		// Lets callers see the stack underneath a pin wrapper without knowing the wrapper type.
		return stack instanceof TeamPinStack pin ? pin.plain() : stack;
	}

	/**
	 * @param joined true to offer the page again even if the player removed it before
	 */
	static void teamChanged(boolean joined) {
		// Leaving a team does not clear the refusal; only joining offers the page again.
		if (joined) refused = false;
		tick();
	}

	/**
	 * Reconcile the live sidebar list with whether the player is on a team.
	 */
	static void tick() {
		List<SidebarPages.SidebarPage> pages = EmiConfig.leftSidebarPages.pages;

		// Removed by the player while it was wanted: do not put it back.
		if (injected != null && !pages.contains(injected)) {
			injected = null;
			// A removal while there is no team is not taken as a refusal, since the page was not
			// wanted then anyway.
			if (TeamPinsClient.active()) refused = true;
		}

		boolean want = TeamPinsClient.active() && !refused;

		// If a team page is already in the list, for example one the player added, no second one
		// is added.
		if (want && injected == null && !has(pages)) {
			injected = new SidebarPages.SidebarPage(SidebarType.TEAM);
			pages.add(injected);
			relayout();
		} else if (!want && injected != null) {
			// The index is read before removal; afterwards it is gone.
			int at = pages.indexOf(injected);
			pages.remove(injected);
			injected = null;

			// The pages after it have shifted, so reset the left panel to its first page.
			EmiScreenManager.SidebarPanel panel = EmiScreenManager.getPanelFor(SidebarSide.LEFT);
			// Only a panel at or past the removed page moves back, and a panel already on page 0
			// is left alone.
			if (panel != null && panel.sidebarPage >= at && panel.sidebarPage > 0) panel.sidebarPage = 0;
			relayout();
		}
	}

	private static boolean has(List<SidebarPages.SidebarPage> pages) {
		for (SidebarPages.SidebarPage page : pages) {
			if (page.type == SidebarType.TEAM) return true;
		}
		return false;
	}

	/**
	 * Rebuild the panel layout now that the page list changed.
	 */
	private static void relayout() {
		try {
			EmiScreenManager.dockChanged();
		} catch (RuntimeException e) {
			// Panels not available right now.
		}
	}

	/**
	 * The page list as it should be saved: without the injected team page.
	 */
	public static List<SidebarPages.SidebarPage> written(List<SidebarPages.SidebarPage> pages) {
		// Copies the list rather than editing it, so the live sidebar keeps the page while the
		// saved config never gets it.
		if (injected != null && pages.contains(injected)) {
			List<SidebarPages.SidebarPage> out = new ArrayList<>(pages);
			out.remove(injected);
			return out;
		}
		return pages;
	}

	/**
	 * The page's own header: the page count, the team's flag and name, and a line with the
	 * page mark.
	 *
	 * @param page       the page showing now
	 * @param totalPages how many there are in total, for the number and the sliding mark
	 * @return true when the header was drawn, or when the panel has no space
	 */
	public static boolean header(EmiScreenManager.SidebarPanel panel, EmiDrawContext context, int page, int totalPages) {
		EmiScreenManager.ScreenSpace space = panel.space;
		if (space == null || !TeamPinsClient.active()) {
			// A panel with no space reports true, so nothing else tries to draw it; with no team
			// it returns false.
			return space == null;
		}

		var g = context.raw();
		Theme t = Theme.current();
		boolean van = t.isVanilla();
		TeamsView.Look look = TeamPinsClient.look();

		int x = space.tx;
		int w = space.tw * CELL;

		int top = space.ty - HEADER;
		// Example: with HEADER at 18, text starts 38 pixels in, after the + button and the two
		// paging arrows.
		int from = x + HEADER * 2 + 2;              // past the panel's + and the paging arrows
		int until = x + w - CELL - 2;

		int textY = SlateDraw.textY(top, 16);
		int text = van ? -1 : t.palette().text();
		int muted = van ? 0xFFA0A0A0 : t.palette().textMuted();

		// Where you are, when there is more than one page to be in.
		if (totalPages > 1 && until > from) {
			class_2561 full = class_2561.method_43469("slate_crafting.look.page", page + 1, totalPages);
			class_2561 brief = class_2561.method_43470((page + 1) + "/" + totalPages);
			// The full "page x of y" is tried first, then "x/y", and the count is left out when
			// neither fits.
			class_2561 count = SlateDraw.width(full) <= until - from ? full
					: SlateDraw.width(brief) <= until - from ? brief : null;
			if (count != null) {
				g.method_51439(SlateDraw.font(), count, until - SlateDraw.width(count), textY, muted, van);
				// The name's space shrinks by the count's width plus a 6 pixel gap.
				until -= SlateDraw.width(count) + 6;
			}
		}

		// The flag, or a plain colour bar when it cannot be drawn.
		if (until - from >= 8) {
			if (!flag(g, from, top + 2)) {
				SlateDraw.rect(g, from, top + 4, 5, 9, look.color());
			}
			from += 10;
		}

		class_2561 name = look.name().isEmpty() ? SidebarType.TEAM.getText() : class_2561.method_43470(look.name());
		// A team name too wide for the space falls back to the page's own title, and is left out
		// if even that does not fit.
		if (SlateDraw.width(name) > until - from) name = SidebarType.TEAM.getText();
		if (SlateDraw.width(name) <= until - from) {
			g.method_51439(SlateDraw.font(), name, from, textY, text, van);
		}

		// The line in the team's colour, and the mark for which page the panel is on.
		int lineY = space.ty - 2;
		g.method_25294(x, lineY, x + w, lineY + 1, Colors.withAlpha(look.color(), van ? 255 : 208));
		if (totalPages > 1) {
			// One animation per panel, so two panels on different pages do not fight over one
			// mark.
			Anim mark = PAGE_MARK.computeIfAbsent(panel, k -> new Anim(page, 160, Ease.OUT_CUBIC));
			// Jumps of more than one page snap; moves to a neighbouring page slide.
			if (Math.abs(mark.target() - page) > 1f) mark.snap(page);
			else mark.set(page);

			int markW = Math.max(6, Math.round((float) w / totalPages));
			// Example: w 162 with 3 pages gives a mark 54 wide, and page 2 puts it at x + 108.
			// Math.max(1, ...) keeps a single page from dividing by zero.
			int markX = x + Math.round((w - markW) * (mark.get() / Math.max(1, totalPages - 1)));
			g.method_25294(markX, lineY - 1, markX + markW, lineY + 1,
					van ? -1 : t.palette().accent());
		}
		return true;
	}

	/** Draws the team's flag; false when it was not drawn. */
	static boolean flag(class_332 g, int x, int y) {
		try {
			// A LinkageError is caught as well as a false return, so a teams view that fails to
			// load still ends in the colour bar.
			return TeamsView.flag(g, TeamPinsClient.team(), x, y, 6);
		} catch (LinkageError e) {
			// The teams view could not be loaded; the caller draws a fallback.
			return false;
		}
	}

	/** What to say in place of the grid when there is nothing to show. */
	public static @Nullable class_2561 hint() {
		return TeamPinsClient.active()
				? class_2561.method_43471("slate_crafting.team.empty")
				: class_2561.method_43471("slate_crafting.team.empty.no_team");
	}

	/**
	 * Pin interactions — a context menu, and the recipe tree.
	 *
	 * @return true when the stack was consumed
	 */
	public static boolean interact(EmiStackInteraction stack, Function<EmiBind, Boolean> general) {
		if (!TeamPinsClient.active() || !(stack instanceof EmiScreenManager.SidebarEmiStackInteraction sidebar)) return false;

		SidebarType type = sidebar.getType();
		class_310 mc = class_310.method_1551();
		// Scales the mouse from window pixels to GUI pixels; Math.max(1, ...) guards against a
		// window of zero size.
		double mx = mc.field_1729.method_1603() * mc.method_22683().method_4486() / Math.max(1, mc.method_22683().method_4480());
		double my = mc.field_1729.method_1604() * mc.method_22683().method_4502() / Math.max(1, mc.method_22683().method_4507());

		// Right click, with or without shift, opens the menu.
		if (type == SidebarType.TEAM && stack.getStack() instanceof TeamPinStack pin) {
			// The menu binds take priority over the view-recipes bind on team pins.
			if (!general.apply(MENU) && !general.apply(MENU_SHIFT)) {
				// Otherwise the view-recipes bind opens a tree pin's recipe tree.
				if (pin.pin.isTree() && general.apply(EmiConfig.viewRecipes)) {
					SlateSounds.click();
					TeamTrees.open(pin.pin, false);
					return true;
				}
				return false;
			}
			TeamMenus.pin(pin, mx, my);
			return true;
		}

		// Favourites: shift + right click on a real (non-synthetic) favourite.
		if (type == SidebarType.FAVORITES
				&& general.apply(MENU_SHIFT)
				&& stack.getStack() instanceof EmiFavorite fav
				&& !(fav instanceof EmiFavorite.Synthetic)) {
			TeamMenus.favorite(fav, mx, my);
			return true;
		}
		return false;
	}
}
