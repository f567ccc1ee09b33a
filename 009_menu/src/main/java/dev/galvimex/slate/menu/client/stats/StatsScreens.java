package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.menu.client.overhaul.stats.OverhaulStatsScreen;
import dev.galvimex.slate.menu.client.stats.data.SampleStats;

import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_447;

import org.jetbrains.annotations.Nullable;

/** Entry points for the statistics page. */
public final class StatsScreens {
	/** The tab a routed entry asked for; see {@link #takeFirstTab}. */
	private static @Nullable StatsTab firstTab;

	public static void register() {
		ScreenIds.register(SlateStatsScreen.class, "slate_menu:stats", "Slate statistics");
		MenuSlots.provide("minecraft:stats", Layout.CUSTOM, SlateStatsScreen::replacing);
		AfkClock.init();
		/* Sample stats provider for layout testing. */
		if (SampleStats.on() || Boolean.getBoolean("slate.stats.sampleProvider")) SampleStats.register();
		if (System.getProperty("slate.autoScreens") != null || Boolean.getBoolean("slate.autoWorld")) StatsShots.register();
		CoreActions.SCREEN_FACTORIES.put("slate_menu:stats", (Function<class_437, class_437>) parent -> open(parent, null, null));
		CoreActions.SCREEN_FACTORIES.put("slate_menu:stats_custom", (Function<class_437, class_437>) parent -> open(parent, null, Layout.CUSTOM));
		for (StatsTab tab : StatsTab.values()) {
			// Each tab gets its own routed entry, keyed by its lowercase id.
			CoreActions.SCREEN_FACTORIES.put("slate_menu:stats/" + tab.id(), (Function<class_437, class_437>) parent -> open(parent, tab, null));
			CoreActions.SCREEN_FACTORIES.put("slate_menu:stats_custom/" + tab.id(), (Function<class_437, class_437>) parent -> open(parent, tab, Layout.CUSTOM));
		}
	}

	/**
	 * The page, in a world or not; outside a world a preview is opened.
	 *
	 * @param tab the tab to open on, or null for the default
	 * @param layout null follows the slot
	 */
	public static class_437 open(@Nullable class_437 parent, @Nullable StatsTab tab, @Nullable Layout layout) {
		class_310 mc = class_310.method_1551();
		// Only with a player and a connection is a live page built; otherwise a preview with no
		// real stats is returned.
		if (mc.field_1724 != null && mc.method_1562() != null) {
			if (layout == Layout.OVERHAUL) {
				return new OverhaulStatsScreen(parent, mc.field_1724.method_3143(), false, tab);
			}
			if (layout == Layout.CUSTOM) return new SlateStatsScreen(parent, mc.field_1724.method_3143(), false, tab);
			// Plain class_447 is returned so the slot's replacement builds the page; the requested
			// tab is stashed for it, unless the slot stays vanilla and nothing would read it.
			firstTab = MenuSlots.effective("minecraft:stats") == Layout.VANILLA ? null : tab;
			return new class_447(parent, mc.field_1724.method_3143());
		}
		// Outside a world an OVERHAUL layout opens the overhaul preview and every other layout,
		// VANILLA included, opens the slate preview.
		Layout shown = layout != null ? layout : MenuSlots.effective("minecraft:stats");
		return shown == Layout.OVERHAUL
				? OverhaulStatsScreen.preview(parent, tab)
				: SlateStatsScreen.preview(parent, tab);
	}

	/** The tab a just-replaced vanilla page carries, taken once. */
	public static @Nullable StatsTab takeFirstTab() {
		StatsTab tab = firstTab;
		// Cleared on read so a later plain open of the vanilla page does not reuse an old tab.
		firstTab = null;
		return tab;
	}

	private StatsScreens() {}
}
