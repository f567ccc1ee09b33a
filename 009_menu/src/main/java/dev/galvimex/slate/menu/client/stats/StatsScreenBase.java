package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.stats.data.StatsFeed;
import dev.galvimex.slate.menu.client.stats.table.RowIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3469;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_447;
import net.minecraft.class_5481;
import net.minecraft.class_6379;

import org.jetbrains.annotations.Nullable;

/**
 * The part both flavours share — the live feed, the content, the tab set, the
 * key handling, the opening entrance, the state messages and the slate
 * background. Only the page chrome ({@link #renderFrame}) and its coordinates
 * are left to the subclasses.
 */
public abstract class StatsScreenBase extends class_447 implements StatsHost {
	/** Widgets added by this screen, in order; drives the entrance cascade. */
	private final List<class_4068> own = new ArrayList<>();
	protected final StatsFeed feed;
	protected final StatsContent content;
	protected final boolean preview;
	protected final Anim open = new Anim(0f, 260, Ease.OUT_CUBIC);
	protected StatsTab tab;
	protected List<StatsTab> tabs = List.of();
	/** Whether the entrance cascade has played. */
	private boolean entered;
	/** Whether the feed has been opened and the open animation started. */
	private boolean opened;
	/** The range of the tab's content widgets, so a fresh tab animates only its own content. */
	private int contentFrom;
	private int contentTo;
	private boolean tabOpened;
	/** The subject last built for — a change triggers a relayout. */
	private @Nullable UUID builtSubject;
	/** Guards against reentrant rebuilds. */
	private boolean rebuilding;
	private boolean relayoutDue;

	protected StatsScreenBase(@Nullable class_437 parent, class_3469 counter, boolean preview,
			@Nullable StatsTab first) {
		super(parent, counter);
		this.preview = preview;
		this.feed = new StatsFeed(counter, preview);
		this.content = new StatsContent(this, this::relayout);
		this.tab = first == null ? StatsTab.OVERVIEW : first;
	}

	/**
	 * Rebuilds the page. The first build plays the entrance for every widget,
	 * a freshly opened tab only for its content.
	 */
	@Override
	protected final void method_25426() {
		own.clear();
		tabs = availableTabs();
		// A tab remembered from an earlier build may vanish when the provider or the rankings
		// setting changes; fall back to OVERVIEW, which is never a server tab and so is always
		// listed.
		if (!tabs.contains(tab)) tab = StatsTab.OVERVIEW;
		builtSubject = feed.subject() == null ? null : feed.subject().id();
		// The feed is opened and the open animation started once per screen instance; later
		// rebuilds only lay out again.
		if (!opened) {
			opened = true;
			open.set(1f);
			feed.open();
		}
		// build() may call add(), so own must be cleared first and the cascade below runs only
		// after it returns; contentFrom and contentTo are set during this call.
		build();
		if (!entered) {
			entered = true;
			int i = 0;
			for (class_4068 r : own) i = SlateScreen.entrance(r, i);
		} else if (tabOpened) {
			int i = 0;
			// contentTo is clamped to own.size() so a stale range from a build that added fewer
			// widgets cannot index past the list.
			for (int k = contentFrom; k < Math.min(contentTo, own.size()); k++) i = SlateScreen.entrance(own.get(k), i);
		}
		// Reset on every build so a later relayout for another reason does not replay the content
		// entrance.
		tabOpened = false;
	}

	/** The flavour's chrome; expected to call {@link #buildContent} for the content area. */
	protected abstract void build();

	/** Builds the tab's content into {@code area} and records which widgets belong to it. */
	protected final void buildContent(Rect area) {
		contentFrom = own.size();
		content.build(tab, area, this::add);
		contentTo = own.size();
	}

	/** Registers and returns a widget — one list feeds both registration and the entrance cascade. */
	protected final <T extends class_364 & class_4068 & class_6379> T add(T widget) {
		own.add(widget);
		return (T) method_37063(widget);
	}

	/** The tabs to show: server tabs only with a stats provider, rankings only when enabled. */
	private List<StatsTab> availableTabs() {
		boolean server = StatsFeed.provider().isPresent();
		List<StatsTab> out = new ArrayList<>();
		for (StatsTab t : StatsTab.values()) {
			if (!t.server) out.add(t);
			else if (server && (t != StatsTab.RANKINGS || SlateMenu.config().statsRankings)) out.add(t);
		}
		return out;
	}

	/** Requests a rebuild, carried out on the next tick or frame. */
	protected final void relayout() {
		// Only sets a flag, so several requests in one tick collapse into one rebuild, and a
		// request made while building is not run reentrantly.
		relayoutDue = true;
	}

	private void relayoutNow() {
		relayoutDue = false;
		// rebuilding stops a rebuild triggered from inside method_41843 from nesting; with no
		// client there is nothing to lay out against.
		if (field_22787 == null || rebuilding) return;
		rebuilding = true;
		/* Keep keyboard focus on the tab bar across the rebuild. */
		boolean onTabs = method_25399() != null && method_25399() == tabsWidget();
		try {
			method_41843();
		} finally {
			rebuilding = false;
		}
		class_364 tabsNow = tabsWidget();
		if (onTabs && tabsNow != null) method_25395(tabsNow);
	}

	/** The tab bar widget, if one is built. */
	protected abstract @Nullable class_364 tabsWidget();

	/** Repositioning goes through the guarded relayout. */
	@Override
	protected void method_48640() {
		relayoutNow();
	}

	/** Stats arrive asynchronously; the feed takes them. */
	@Override
	public void method_2300() {
		feed.onGameStats();
	}

	@Override
	public void method_2270() {}

	@Override
	public void method_2267() {}

	@Override
	public void method_19390(@Nullable class_4280<?> entry) {}

	/** Pauses only once the feed has answered. */
	@Override
	public boolean method_25421() {
		return feed.answered();
	}

	@Override
	public void method_25419() {
		Popups.closeAll();
		if (field_22787 != null) field_22787.method_1507(field_2648);
	}

	@Override
	public void method_25432() {
		super.method_25432();
		feed.close();
		content.close();
		RowIcons.release();
	}

	/** Resumes the feed when the screen is added again after its first open. */
	@Override
	public void method_49589() {
		super.method_49589();
		// The first add happens before method_25426 sets opened, so resume runs only on later
		// re-adds, never before feed.open().
		if (opened) feed.resume();
	}

	@Override
	public void method_25393() {
		super.method_25393();
		if (relayoutDue) relayoutNow();
		feed.tick();
		/* A changed tab set or subject needs a rebuild. */
		UUID subject = feed.subject() == null ? null : feed.subject().id();
		// Returns early so content.tick() never runs against widgets built for the old tab set or
		// subject.
		if (!availableTabs().equals(tabs) || !Objects.equals(subject, builtSubject)) {
			relayout();
			return;
		}
		content.tick();
	}

	@Override
	public StatsFeed feed() {
		return feed;
	}

	@Override
	public boolean canChat() {
		return !preview && field_22787 != null && field_22787.field_1724 != null && field_22787.method_1562() != null;
	}

	@Override
	public boolean canRank() {
		return SlateMenu.config().statsRankings && StatsFeed.provider().isPresent();
	}

	@Override
	public void rankBy(String key) {
		content.rankBy(key);
		openTab(StatsTab.RANKINGS);
	}

	@Override
	public void viewPlayer(@Nullable StatsLink.PlayerRef player) {
		feed.view(player);
	}

	@Override
	public void openTab(StatsTab next) {
		if (next == tab || !tabs.contains(next)) return;
		tab = next;
		tabOpened = true;
		tabChanged();
		relayout();
	}

	/** Hook called when the tab changes. */
	protected void tabChanged() {}

	/** Steps to the neighbouring visible tab, wrapping. */
	protected final void cycleTab(int step) {
		if (tabs.isEmpty()) return;
		int at = Math.max(0, tabs.indexOf(tab));
		// Double modulo keeps the index non-negative: with 5 tabs, at 0 and step -1 gives ((-1 %
		// 5) + 5) % 5 = 4. indexOf returning -1 is clamped to 0.
		openTab(tabs.get(((at + step) % tabs.size() + tabs.size()) % tabs.size()));
	}

	private boolean typing() {
		return method_25399() instanceof class_342 box && box.method_25370();
	}

	/**
	 * Escape clears a filled search field before closing; Ctrl+Tab cycles the
	 * tabs. Digits and left/right only act when no text field is focused and
	 * neither Ctrl nor Alt is held.
	 */
	@Override
	public boolean method_25404(int key, int scanCode, int modifiers) {
		if (key == 256) {
			/* ESC clears a live filter before it closes the page. */
			SlateSearchField search = content.search();
			// Only a focused search field with text swallows Escape; an empty or unfocused one
			// lets Escape close the page.
			if (search != null && search.method_25370() && !search.method_1882().isEmpty()) {
				search.method_1852("");
				return true;
			}
			method_25419();
			return true;
		}
		/* Ctrl+Tab / Ctrl+Shift+Tab cycle the tabs. */
		if (key == 258 && method_25441()) {
			cycleTab(method_25442() ? -1 : 1);
			return true;
		}
		class_364 focused = method_25399();
		// The focused widget gets the key before the digit and arrow shortcuts, so a widget that
		// consumes a key keeps it.
		if (focused != null && focused.method_25404(key, scanCode, modifiers)) return true;
		if (typing() || method_25441() || method_25443()) return super.method_25404(key, scanCode, modifiers);
		// Keys 49..57 are GLFW digits 1..9, mapped to tab index 0..8; digits past the visible tab
		// count fall through.
		if (!method_25442() && key >= 49 && key <= 57 && key - 49 < tabs.size()) {
			openTab(tabs.get(key - 49));
			return true;
		}
		/* Navigation keys go to the content's key target, which then takes focus. */
		class_339 target = content.keyTarget();
		// 264..269 are the GLFW down, up, page up, page down, home and end keys; focus moves only
		// if the target consumed the key.
		if (target != null && target != focused && key >= 264 && key <= 269 && target.method_25404(key, scanCode, modifiers)) {
			method_25395(target);
			return true;
		}
		// 263 is left, 262 right; reached only when the key target did not consume them.
		if (key == 263 || key == 262) {
			cycleTab(key == 263 ? -1 : 1);
			return true;
		}
		return super.method_25404(key, scanCode, modifiers);
	}

	/** Slash focuses the search field. */
	@Override
	public boolean method_25400(char chr, int modifiers) {
		if (chr == '/' && !typing()) {
			SlateSearchField s = content.search();
			if (s != null) {
				method_25395(s);
				return true;
			}
		}
		return super.method_25400(chr, modifiers);
	}

	/** Suppresses hover while a popup is open, so the page behind it does not light up. */
	@Override
	public final void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
		// Also checked per frame so a pending rebuild shows without waiting for the next tick.
		if (relayoutDue) relayoutNow();
		boolean covered = Popups.any();
		// -9999 puts the pointer far outside any widget so nothing behind a popup reports hover;
		// the same values reach renderFrame.
		int mx = covered ? -9999 : mouseX;
		int my = covered ? -9999 : mouseY;
		super.method_25394(g, mx, my, partialTick);
		renderFrame(g, mx, my, partialTick);
	}

	/** The flavour's own page chrome. */
	protected abstract void renderFrame(class_332 g, int mouseX, int mouseY, float partialTick);

	/** The slate backdrop, drawn by either page. */
	protected final void slateBackground(class_332 g, int mouseX, int mouseY, float partialTick) {
		Theme t = Theme.current();
		if (field_22787 == null) return;
		boolean inWorld = field_22787.field_1687 != null;
		if (t.isVanilla()) {
			super.method_25420(g, mouseX, mouseY, partialTick);
			return;
		}
		if (inWorld) {
			if (t.blurInGame()) method_57734(partialTick);
			g.method_25294(0, 0, field_22789, field_22790, t.palette().overlay());
		} else if (MenuBackdrop.active() && MenuBackdrop.paint(g, field_22789, field_22790, partialTick)) {
			MenuBackdrop.drawVeil(g, 0, 0, field_22789, field_22790);
		} else {
			g.method_25294(0, 0, field_22789, field_22790, t.bg());
			SlateDraw.vignette(g, 0, 0, field_22789, field_22790, 0.3f);
		}
	}

	/** The state message, centred in {@code area}, for a phase that has nothing to show yet. */
	protected final void drawPhase(class_332 g, Rect area, boolean shadow) {
		StatsContent.Phase phase = content.phase(tab);
		if (phase == StatsContent.Phase.READY) return;
		Theme t = Theme.current();
		boolean van = t.isVanilla();
		float alpha = open.get();
		class_2561 message = content.message(tab);
		// 16 pixels are kept free: room for the spinner plus gap when loading.
		class_5481 text = SlateDraw.truncate(message, area.w() - 16);
		int textW = SlateDraw.width(text);
		int cx = area.x() + area.w() / 2;
		int cy = area.y() + area.h() / 2;
		int muted = Colors.scaleAlpha(van ? 0xFFC0C0C0 : t.palette().textMuted(), alpha);
		if (phase == StatsContent.Phase.LOADING) {
			// Spinner and text are centred as one block of textW + 16 pixels; the text starts 16
			// to the right of the spinner.
			SlateSpinner.draw(g, cx - (textW + 16) / 2, cy - 5, 10,
					Colors.scaleAlpha(van ? 0xFFFFFFFF : t.palette().textMuted(), alpha));
			g.method_51430(this.field_22793, text, cx - (textW + 16) / 2 + 16, cy - 4, muted, van || shadow);
		} else {
			g.method_51430(this.field_22793, text, cx - textW / 2, cy - 4, muted, van || shadow);
		}
	}

	/** How far a frame's chrome starts below its resting place while it opens. */
	protected final int slide() {
		// Open goes 0 to 1, so the offset runs from 6 pixels down to 0, e.g. 0.5 gives 3.
		return Math.round((1f - open.get()) * 6f);
	}
}
