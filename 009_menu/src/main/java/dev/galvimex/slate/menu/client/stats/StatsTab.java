/*
 * Lists the statistics tabs in display order, each with an icon and a flag marking tabs that need
 * a server. Lowercase ids link each tab to its translation key and its lookup.
 */
package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.Locale;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/** The pages of the statistics screen. */
public enum StatsTab {
	OVERVIEW(Icon.HOME, false),
	COMBAT(Icon.SWORD, false),
	TRAVEL(Icon.MAP, false),
	BLOCKS(Icon.BLOCK, false),
	ITEMS(Icon.PACK, false),
	GENERAL(Icon.LIST, false),
	PLAYERS(Icon.FRIENDS, true),
	RANKINGS(Icon.TROPHY, true);

	public final Icon icon;
	/** Shown only when a server-side stats provider is present. */
	public final boolean server;

	StatsTab(Icon icon, boolean server) {
		this.icon = icon;
		this.server = server;
	}

	public String id() {
		// For example, RANKINGS gives "rankings", so its title key is
		// "slate_menu.stats.tab.rankings".
		return name().toLowerCase(Locale.ROOT);
	}

	public class_2561 title() {
		return class_2561.method_43471("slate_menu.stats.tab." + id());
	}

	/**
	 * Scans the tabs in order and returns the one whose id matches exactly. Returns null for a
	 * null id or an unknown one, and the match is case-sensitive.
	 */
	public static @Nullable StatsTab byId(@Nullable String id) {
		if (id == null) return null;
		for (StatsTab t : values()) if (t.id().equals(id)) return t;
		return null;
	}
}
