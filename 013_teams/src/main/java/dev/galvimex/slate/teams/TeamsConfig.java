package dev.galvimex.slate.teams;

import dev.galvimex.slate.core.config.JsonConfig;

import java.util.ArrayList;
import java.util.List;

/** Client-side settings for the team systems. */
public final class TeamsConfig {

	public boolean partyFrames = true;
	public String partyAnchor = "TOP_LEFT";
	public int partyX = 6;
	public int partyY = 30;
	public double partyScale = 1.0;
	public int partyMax = 6;
	public boolean partyShowHealth = true;
	public boolean partyShowDistance = true;
	public boolean worldMarkers = true;
	public int markerMinDistance = 12;
	public boolean worldWaypoints = true;
	public boolean claimBorders = true;
	public boolean landNotice = true;
	public boolean pingSound = true;
	public boolean inventoryButton = true;
	/** Whether teams notices are shown. */
	public boolean notices = true;
	/** Layers drawn on the full map. */
	public boolean mapTeammates = true;
	public boolean mapClaims = true;
	public boolean mapWaypoints = true;
	/** Opacity of the claim layer on the full map (0 invisible, 1 solid). */
	public double mapClaimOpacity = 0.35D;
	/** Waypoint ids the player has hidden. */
	public List<String> hiddenWaypoints = new ArrayList<>();

	/**
	 * A null list counts as nothing hidden, so every waypoint shows.
	 */
	public boolean showsWaypoint(String waypointId) {
		return this.hiddenWaypoints == null || !this.hiddenWaypoints.contains(waypointId);
	}

	private static JsonConfig<TeamsConfig> file;

	/**
	 * Created lazily on first use; synchronized so two threads never build two config files.
	 */
	public static synchronized JsonConfig<TeamsConfig> file() {
		if (file == null) {
			file = JsonConfig.of("teams", TeamsConfig.class, TeamsConfig::new);
		}
		return file;
	}

	public static TeamsConfig get() {
		return file().get();
	}

	public static void save() {
		file().save();
	}
}
