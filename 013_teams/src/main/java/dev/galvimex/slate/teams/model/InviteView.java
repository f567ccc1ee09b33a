package dev.galvimex.slate.teams.model;

import java.util.UUID;

/**
 * An open invite as the client shows it.
 */
public final class InviteView {

	public UUID team = new UUID(0L, 0L);
	public String teamName = "";
	public String tag = "";
	public int color = 0xD9805E;
	public BannerData banner = new BannerData();
	public int members;
	public String byName = "";
	/** Milliseconds since the epoch when the invite expires. */
	public long expiresAt;

	/** Restores defaults over corrupt fields. */
	public InviteView sanitize() {
		// This uses the zero UUID, not a random one as in TeamData, so a broken invite never
		// points at a real team.
		if (team == null) team = new UUID(0L, 0L);
		if (teamName == null) teamName = "";
		if (tag == null) tag = "";
		if (banner == null) banner = new BannerData();
		banner.sanitize();
		if (byName == null) byName = "";
		return this;
	}
}
