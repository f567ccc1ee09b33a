package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.menu.client.stats.data.StatsFeed;

import org.jetbrains.annotations.Nullable;

/**
 * What the panel's body needs from the menu that owns it — asked for, not reached for.
 */
public interface StatsHost {

	/** The live stats feed. */
	StatsFeed feed();

	/** Whether a chat command can get through to the server. */
	boolean canChat();

	/** Whether this server ranks anyone's statistics at all. */
	boolean canRank();

	/** Rank by another statistic. */
	void rankBy(String key);

	/** Show another player's statistics (or return to your own with {@code null}). */
	void viewPlayer(@Nullable StatsLink.PlayerRef who);

	/** Switch the open tab. */
	void openTab(StatsTab tab);

	/** Passed on to the tables as their on-panel flag. */
	boolean onPanel();
}
