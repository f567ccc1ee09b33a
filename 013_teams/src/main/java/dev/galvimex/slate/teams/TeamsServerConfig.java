package dev.galvimex.slate.teams;

import dev.galvimex.slate.core.config.JsonConfig;

import java.util.ArrayList;
import java.util.List;

/** Server-run rules for the team systems. */
public final class TeamsServerConfig {

	public boolean playersCreateTeams = true;
	public int maxMembers = 16;
	public int maxAllies = 8;
	public int maxWaypoints = 32;
	public int inviteMinutes = 30;

	public boolean claims = true;
	/** A player with no team can still claim land under their own name. */
	public boolean soloLand = true;
	/**
	 * Claim limits combine base, per-member and per-level amounts, capped by maxClaims.
	 */
	public int baseClaims = 25;
	public int claimsPerMember = 10;
	public int claimsPerLevel = 5;
	public int maxClaims = 500;
	public int baseForceLoads = 2;
	public int forceLoadsPerLevel = 1;
	public int maxForceLoads = 25;
	public boolean forceLoadOnlyWhileOnline = true;
	public List<String> claimDimensions = new ArrayList<>();
	/** Require new claims to touch land the team already owns. */
	public boolean claimsMustTouch = false;
	public int claimReach = 12;
	/**
	 * Zero turns expiry off.
	 */
	public int claimExpiryDays = 0;
	public List<String> pinnedLandRules = new ArrayList<>();
	/** Operators bypass land rules. */
	public boolean operatorsBypass = true;
	public boolean fakePlayersFollowOwner = true;

	public boolean homeTeleport = true;
	public int homeCooldownSeconds = 60;
	/** Seconds of delay before a home teleport goes through. */
	public int homeWarmupSeconds = 3;

	public boolean stash = true;
	public int stashRows = 3;

	public boolean pings = true;
	public boolean allyLocations = true;
	public boolean scoreboardTeams = true;

	private static JsonConfig<TeamsServerConfig> file;

	/**
	 * Created lazily on first use; synchronized so two threads never build two config files.
	 */
	public static synchronized JsonConfig<TeamsServerConfig> file() {
		if (file == null) {
			file = JsonConfig.of("teams-server", TeamsServerConfig.class, TeamsServerConfig::new);
		}
		return file;
	}

	public static TeamsServerConfig get() {
		return file().get();
	}

	/**
	 * Rereads the file from disk, replacing values returned by earlier get calls.
	 */
	public static void reload() {
		file().load();
	}
}
