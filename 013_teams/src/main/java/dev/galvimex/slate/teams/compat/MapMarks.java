package dev.galvimex.slate.teams.compat;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.WaypointIcons;
import dev.galvimex.slate.teams.model.PingData;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

/**
 * The marks shown on the map: waypoints, teammates and allies, and active pings. They are built from
 * the client's team state. The rebuild only reports a change when marks came, went or were replaced,
 * so the map is not told about anything when nothing changed.
 */
public final class MapMarks {
	/**
	 * The fallback color for allies and teammates; it has no alpha byte, like every mark color
	 * here.
	 */
	private static final int ALLY_RGB = 0x5BA8E0;
	/** Every mark still standing, keyed by how it is known, so last frame's mark and this one are the same object. */
	private static final Map<String, MapMark> BY_KEY = new HashMap<>();
	private static List<MapMark> marks = List.of();
	private static String dimensionNow = "minecraft:overworld";
	/** The time of the latest teammate report, and the one before. */
	private static long toldAt;
	private static long toldBefore;
	/** The marks were cleared while some were shown, so the next rebuild reports a change even when it holds no marks. */
	private static boolean cleared;

	public static List<MapMark> marks() {
		return marks;
	}

	/** The dimension the player was in at the last rebuild. */
	public static String dimensionNow() {
		return dimensionNow;
	}

	/** Rebuild the marks; true when they are not the ones laid last time, so the map is only told when there is something to tell it. */
	static boolean update() {
		TeamsConfig cfg = TeamsConfig.get();
		TeamData team = TeamsState.team();
		dimensionNow = TeamsState.currentDimension();
		List<MapMark> next = new ArrayList<>();

		if (cfg.mapWaypoints && team != null) {
			for (TeamData.Waypoint w : team.waypoints) {
				MapMark m = mark(MapMark.Kind.WAYPOINT, "waypoint:" + w.id);
				// The half-block offsets put the mark on the centre of the waypoint's block.
				m.moveTo(w.dimension, w.x + 0.5, w.y, w.z + 0.5, 0L);
				// Mark colors are kept as 24-bit RGB, so the alpha byte is dropped here.
				m.color = w.color & 0xFFFFFF;
				m.icon = WaypointIcons.get(w.icon);
				// A new text component is made only when the name changes, so an unchanged label
				// stays the same object.
				if (!w.name.equals(m.label.getString())) m.label = class_2561.method_43470(w.name);
				next.add(m);
			}
		}

		if (cfg.mapTeammates) {
			class_638 level = class_310.method_1551().field_1687;
			long told = TeamsState.teammatesAt();
			boolean fresh = told != toldAt;
			if (fresh) {
				toldBefore = toldAt;
				toldAt = told;
			}
			// Glide over the gap between the last two reports, kept between a quarter second and a second.
			long glide = toldBefore <= 0L ? 0L : class_3532.method_53062(toldAt - toldBefore, 250L, 1000L);
			for (TeammateState s : TeamsState.teammates()) {
				String key = "mate:" + s.id();
				// This is read before mark(), because mark() adds the key to BY_KEY.
				boolean known = BY_KEY.containsKey(key);
				MapMark m = mark(MapMark.Kind.TEAMMATE, key);
				// Only a new mark or a new report moves the dot; a known mark glides to its new place.
				if (!known || fresh) m.moveTo(s.dimension(), s.x(), s.y(), s.z(), known ? glide : 0L);
				m.player = s.id();
				// The entity is looked up only when the teammate is in the player's own dimension.
				m.entity = level != null && dimensionNow.equals(s.dimension()) ? level.method_18470(s.id()) : null;
				m.ally = s.ally();
				m.dead = s.dead();
				String name = name(team, s.id());
				if (!name.equals(m.label.getString())) m.label = class_2561.method_43470(name);
				// An ally takes its own team's color. Anyone else takes this team's color, or the
				// ally blue when there is no team.
				m.color = s.ally() ? allyColor(s.id()) : team == null ? ALLY_RGB : team.color & 0xFFFFFF;
				next.add(m);
			}
		}

		if (cfg.mapWaypoints) {
			for (var a : TeamsState.pings()) {
				PingData p = a.ping();
				String key = "ping:" + p.by();
				MapMark m = BY_KEY.get(key);
				// A second ping from the same friend is a second ping, not a second life of the last.
				if (m == null || m.bornMs != a.bornMs()) {
					m = new MapMark(MapMark.Kind.PING, key);
					BY_KEY.put(key, m);
					m.moveTo(p.dimension(), p.x(), p.y(), p.z(), 0L);
					m.bornMs = a.bornMs();
					// Every ping lives for nine seconds.
					m.lifeMs = 9_000L;
					m.player = p.by();
					m.color = pingColor(p.kind());
					m.icon = pingIcon(p.kind());
					String who = name(team, p.by());
					class_2561 what = class_2561.method_43471("slate_teams.ping." + PingData.kindKey(p.kind()));
					// When the sender's name is unknown, the label is only the ping kind.
					m.label = who.isEmpty() ? what : class_2561.method_43469("slate_teams.map.ping", new Object[]{who, what});
				}
				next.add(m);
			}
		}

		// A change means a different count, a different object at any position, or a clear while
		// marks were shown. Changes to a mark's fields alone do not count.
		boolean changed = cleared || next.size() != marks.size();
		cleared = false;
		for (int i = 0; !changed && i < next.size(); i++) changed = next.get(i) != marks.get(i);
		if (changed) {
			// BY_KEY is rebuilt only on a change. That drops marks that did not come back, so the
			// next rebuild makes them anew.
			BY_KEY.clear();
			for (MapMark m : next) BY_KEY.put(m.key, m);
			marks = List.copyOf(next);
		}
		return changed;
	}

	private static MapMark mark(MapMark.Kind kind, String key) {
		return BY_KEY.computeIfAbsent(key, k -> new MapMark(kind, k));
	}

	/** A name the team keeps first, then whatever the tab list knows, then the last directory report. */
	private static String name(@Nullable TeamData team, UUID id) {
		if (team != null) {
			TeamData.Member m = team.member(id);
			if (m != null && !m.name.isEmpty()) return m.name;
		}
		class_634 connection = class_310.method_1551().method_1562();
		if (connection != null) {
			class_640 info = connection.method_2871(id);
			if (info != null && info.method_2966().getName() != null) return info.method_2966().getName();
		}
		// The first directory entry owned by this player wins.
		for (TeamSummary s : TeamsState.directory()) if (id.equals(s.owner)) return s.ownerName;
		return "";
	}

	/** An ally's legend color: the team they belong to, found through the directory, else the ally blue. */
	private static int allyColor(UUID id) {
		for (TeamSummary s : TeamsState.directory()) if (id.equals(s.owner)) return s.color & 0xFFFFFF;
		return ALLY_RGB;
	}

	public static Icon pingIcon(int kind) {
		return switch (kind) {
			case 1 -> Icon.WARNING;
			case 2 -> Icon.STAR_FILLED;
			case 3 -> Icon.SEND;
			case 4 -> Icon.BELL;
			default -> Icon.PIN;
		};
	}

	public static int pingColor(int kind) {
		Palette p = Palette.dark(0xFF8A1C1C);
		return switch (kind) {
			case 1 -> p.danger() & 0xFFFFFF;
			case 2 -> p.warning() & 0xFFFFFF;
			case 3 -> p.success() & 0xFFFFFF;
			case 4 -> 0xE5698A;
			default -> ALLY_RGB;
		};
	}

	/** Drop every mark and the report timing; the next rebuild reports a change if marks were shown. */
	static void clear() {
		// This is set only when marks were shown, so clearing an empty map reports nothing.
		if (!marks.isEmpty()) cleared = true;
		BY_KEY.clear();
		marks = List.of();
		toldAt = 0L;
		toldBefore = 0L;
	}

	private MapMarks() {}
}
