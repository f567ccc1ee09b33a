package dev.galvimex.slate.crafting.team;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.crafting.SlateCrafting;
import dev.galvimex.slate.crafting.team.client.TeamPinsClient;

/**
 * The optional link into Slate Teams. Team pins are turned on only when Slate Teams
 * is loaded and can be linked.
 *
 * <p>Classes that touch Slate Teams are reached through nested holder classes, so
 * they are loaded only after the mod was found.
 */
public final class TeamPins {
	public static final String TEAMS_ID = "slate_teams";

	private static boolean enabled;

	/**
	 * Synchronized and guarded by the flag, so repeated calls register once.
	 */
	public static synchronized void init() {
		if (enabled || !SlatePlatform.get().isModLoaded(TEAMS_ID)) return;
		TeamsLink link;
		try {
			// Any Throwable, link errors included, is caught because a mismatched Slate Teams
			// fails while its classes load.
			link = TeamsSide.link();
		} catch (Throwable t) {
			// A failed link only leaves team pins off.
			SlateCrafting.LOGGER.warn(
					"[Slate Crafting] Slate Teams is installed but could not be linked; team pins are off ({})", t.toString());
			return;
		}
		// Set only after a successful link, so a failed try may be retried by a later call.
		enabled = true;
		TeamPinsNet.register();
		TeamPinsServer.init(link);
		// Client code is reached only on a client, keeping its classes off a dedicated server.
		if (SlatePlatform.get().isClient()) ClientSide.init();
		SlateCrafting.LOGGER.info("[Slate Crafting] Slate Teams is here: recipes and trees can be pinned to a team");
	}

	/** Whether team pins are on. */
	public static boolean enabled() {return enabled;}

	/**
	 * Holder class: its body refers to the bridge, which is loaded only when this method first
	 * runs.
	 */
	private static final class TeamsSide {
		static TeamsLink link() {
			return TeamsBridge.create();
		}
	}

	private static final class ClientSide {
		static void init() {
			TeamPinsClient.init();
		}
	}

	private TeamPins() {}
}
