package dev.galvimex.slate.teams.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The server-side configuration as the client needs it: limits, and which features are live.
 */
public final class ServerInfo {

	/** Members per team. */
	public int maxMembers = 16;
	/** Allied teams per team. */
	public int maxAllies = 8;
	/** Shared waypoints per team. */
	public int maxWaypoints = 32;

	/** Whether land claims are available at all. */
	public boolean claims = true;
	/** Claims per team. */
	public int maxClaims = 64;
	/** Force-loaded chunks per team. */
	public int maxForceLoads = 4;
	/** Dimensions claims may be made in. */
	public List<String> claimDimensions = new ArrayList<>();

	/** The claim reach, {@code -1} by default. */
	public int claimReach = -1;

	/** The land rules pinned by the server. */
	public List<String> pinnedLandRules = new ArrayList<>();

	/** Whether the home can be used. */
	public boolean homeTeleport = true;
	/** The home cooldown in seconds. */
	public int homeCooldownSeconds = 60;
	/** Whether the stash is available. */
	public boolean stash = true;
	/** Whether pings are available. */
	public boolean pings = true;

	/** Whether land is held by one-player teams. */
	public boolean soloLand = false;

	/** Whether players may found their own teams. */
	public boolean playersCreateTeams = true;

	/** Whether this player is a server operator. */
	public boolean admin = false;

	/** Restores defaults over corrupt lists. */
	public ServerInfo sanitize() {
		// Only the lists are repaired; numeric limits such as negative maxima pass through
		// unchanged.
		if (claimDimensions == null) claimDimensions = new ArrayList<>();
		if (pinnedLandRules == null) pinnedLandRules = new ArrayList<>();
		return this;
	}
}
