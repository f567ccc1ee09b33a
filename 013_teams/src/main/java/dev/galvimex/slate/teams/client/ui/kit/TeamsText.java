package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeammateState;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.minecraft.class_1074;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Teams-UI formatting helpers, several of which follow the client's locale:
 * relative times, dates, dimensions, distances.
 *
 * <p>UI strings resolve through {@code slate_teams.ui.*}, shared vocabulary
 * through {@code slate_teams.*}.
 */
public final class TeamsText {

	/** {@code slate_teams.ui.<key>} with positional args. */
	public static class_5250 t(String key, Object... args) {
		return class_2561.method_43469("slate_teams.ui." + key, args);
	}

	/** The shared {@code slate_teams.*} bundle (page names, roles, privacy values). */
	public static class_5250 shared(String key, Object... args) {
		return class_2561.method_43469("slate_teams." + key, args);
	}

	// ---- the teams vocabulary, from the translation file rather than a mapping ----

	/** A book page's name. */
	public static class_2561 page(String pageId) {
		return shared("page." + pageId);
	}

	/** A role's display name. */
	public static class_2561 rank(@Nullable Rank rank) {
		// A null rank is shown as a member.
		return shared("rank." + (rank == null ? Rank.MEMBER : rank).key());
	}

	public static class_2561 privacy(Privacy privacy) {
		return shared("privacy." + privacy.key());
	}

	public static class_2561 privacyHint(Privacy privacy) {
		return shared("privacy." + privacy.key() + ".desc");
	}

	public static class_2561 access(Access access) {
		return shared("access." + access.key());
	}

	public static class_2561 accessShort(Access access) {
		return t("access." + access.key());
	}

	/** A bracketed tag, or the empty string when the team has none. */
	public static String tag(@Nullable String tag) {
		return tag == null || tag.isBlank() ? "" : "[" + tag + "]";
	}

	// ---- relative time ----

	private static final long MINUTE = 60_000L;
	private static final long HOUR = 3_600_000L;
	private static final long DAY = 86_400_000L;

	/** e.g. just now / three hours ago. Rolls into a date past about a month. */
	public static class_2561 ago(long at) {
		// A timestamp of zero or less means unknown, not 1970.
		if (at <= 0) {
			return t("time.unknown");
		}
		// A timestamp in the future gives a negative d and shows as "now".
		long d = System.currentTimeMillis() - at;
		if (d < MINUTE) {
			return t("time.now");
		}
		if (d < 2 * MINUTE) {
			return t("time.minute");
		}
		if (d < HOUR) {
			return t("time.minutes", d / MINUTE);
		}
		if (d < 2 * HOUR) {
			return t("time.hour");
		}
		if (d < DAY) {
			return t("time.hours", d / HOUR);
		}
		if (d < 2 * DAY) {
			return t("time.day");
		}
		// From 31 days on, the relative text gives way to a locale date.
		if (d < 31L * DAY) {
			return t("time.days", d / DAY);
		}
		return class_2561.method_43470(date(at));
	}

	/** {@link #ago}, compressed for tables and rows. */
	public static class_2561 agoShort(long at) {
		if (at <= 0) {
			// With no timestamp, the short form shows nothing rather than an unknown label.
			return class_2561.method_43473();
		}
		long d = System.currentTimeMillis() - at;
		if (d < MINUTE) {
			return t("time.short.now");
		}
		if (d < HOUR) {
			return t("time.short.minutes", d / MINUTE);
		}
		if (d < DAY) {
			return t("time.short.hours", d / HOUR);
		}
		if (d < 31L * DAY) {
			return t("time.short.days", d / DAY);
		}
		return class_2561.method_43470(date(at));
	}

	/** e.g. in three hours — for things that expire. */
	public static class_2561 until(long at) {
		// Times already past give a negative d and also show as "now".
		long d = at - System.currentTimeMillis();
		if (d < MINUTE) {
			return t("time.short.now");
		}
		if (d < HOUR) {
			// Minutes round up, so 90 seconds left shows as 2, never 1 when more remains.
			return t("time.short.minutes", (d + MINUTE - 1) / MINUTE);
		}
		if (d < DAY) {
			return t("time.short.hours", d / HOUR);
		}
		// Days round down, so 47 hours left shows as 1 day.
		return t("time.short.days", d / DAY);
	}

	/** An absolute date and time, for tooltips under a relative one. */
	public static String dateTime(long at) {
		// A new formatter is built on each call, following the current locale.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale()).format(new Date(at));
	}

	public static String date(long at) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, locale()).format(new Date(at));
	}

	/** The client's language, so dates follow the player's locale. */
	private static Locale locale() {
		try {
			String code = class_310.method_1551().method_1526().method_4669();
			String[] parts = code.split("_");
			// For example, "en_us" becomes language en, region US. Codes without an underscore use
			// the language only.
			return parts.length >= 2 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT)) : new Locale(parts[0]);
		} catch (Exception ignored) {
			// Any failure while reading the client language falls back to the JVM default locale.
			return Locale.getDefault();
		}
	}

	// ---- world ----

	/**
	 * A dimension's display name. The three vanilla ones resolve through our
	 * own UI keys; anything else (modded or custom dimensions) falls back to a
	 * translation key derived from its id, then to a readable rendering of the
	 * path — so neither the raw {@code minecraft:the_nether} string nor a
	 * missing-translation key ever reaches the screen.
	 */
	public static class_2561 dimension(@Nullable String id) {
		// A null id, or one the parser rejects, shows as unknown.
		class_2960 rl = id == null ? null : class_2960.method_12829(id);
		if (rl == null) {
			return t("dimension.unknown");
		}
		if (rl.method_12836().equals("minecraft")) {
			switch (rl.method_12832()) {
				case "overworld":
					return t("dimension.overworld");
				case "the_nether":
					return t("dimension.the_nether");
				case "the_end":
					return t("dimension.the_end");
				default:
					break;
			}
		}
		// Slashes in the path become dots. For example, "mod:a/b" looks up dimension.mod.a.b.
		String key = "dimension." + rl.method_12836() + "." + rl.method_12832().replace('/', '.');
		if (class_1074.method_4663(key)) {
			// This is the root-level key, not the slate_teams.ui prefix used by t().
			return class_2561.method_43471(key);
		}
		return class_2561.method_43470(readable(rl.method_12832()));
	}

	/** {@code the_nether} → {@code The nether}. */
	public static String readable(String path) {
		String s = path.replace('_', ' ').replace('/', ' ').trim();
		// A path that is blank after cleaning is returned unchanged rather than as an empty name.
		return s.isEmpty() ? path : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** A distance in blocks, in the unit that reads naturally at that range. */
	public static class_2561 distance(double blocks) {
		if (blocks < 1000) {
			// This compares before rounding, so 999.6 shows as "1000" in the metre form.
			return t("distance.m", Math.round(blocks));
		}
		// The ROOT locale fixes the decimal point whatever the client language, for example 2.5.
		return t("distance.km", String.format(Locale.ROOT, "%.1f", blocks / 1000.0));
	}

	/** Block coordinates, comma separated. */
	public static String coords(int x, int y, int z) {
		return x + ", " + y + ", " + z;
	}

	/** A plain count with the client's digit grouping. */
	public static String number(long n) {
		return String.format(locale(), "%,d", n);
	}

	/** {@code n chunks} with a real plural ("1 chunk", "3 chunks"). */
	public static class_2561 chunks(int n) {
		return t(n == 1 ? "count.chunk" : "count.chunks", n);
	}

	/**
	 * Where a member is, for the attribute column. For the local player: their
	 * dimension, or their join time when not in a world. For others: the
	 * dimension with a distance when they share ours, the bare dimension when
	 * they don't, and "Offline" or their last-seen time when there is no live
	 * state for them.
	 */
	public static class_2561 where(TeamData.Member m) {
		if (m.id.equals(TeamsView.self())) {
			// The local player's own entry shows join time when there is no client world,
			// otherwise their current dimension.
			return class_310.method_1551().field_1687 == null ? t("members.joined", ago(m.joinedAt))
					: dimension(TeamsView.dimension());
		}
		TeammateState s = TeamsView.where(m.id);
		if (s == null) {
			// A lastSeen of zero or less means it was never recorded, so the row just says
			// offline.
			return m.lastSeen <= 0 ? t("members.offline") : t("members.seen", ago(m.lastSeen));
		}
		class_2561 dimension = dimension(s.dimension());
		class_243 me = TeamsView.position();
		// Without our own position, or across dimensions, only the name is shown.
		if (me == null || !s.dimension().equals(TeamsView.dimension())) {
			return dimension; // another dimension: no meaningful block distance
		}
		double dx = s.x() - me.field_1352;
		double dy = s.y() - me.field_1351;
		double dz = s.z() - me.field_1350;
		// This is the straight-line 3D distance, vertical offset included.
		return t("members.where", dimension, distance(Math.sqrt(dx * dx + dy * dy + dz * dz)));
	}

	/**
	 * One chronicle line, rendered from the entry's type tag. The text lives in
	 * the translation file ({@code slate_teams.log.<type>}) with the actor and
	 * subject as its two arguments; types without a translation fall back to
	 * a plain "actor: type subject" line.
	 */
	public static class_2561 log(TeamData.LogEntry e) {
		String actor = e.actorName == null ? "" : e.actorName;
		String subject = e.subject == null ? "" : e.subject;
		String key = "slate_teams.log." + e.type;
		// An unknown type never shows a raw key; it falls back to plain text instead.
		if (!class_1074.method_4663(key)) {
			return class_2561.method_43470(actor + ": " + e.type + (subject.isEmpty() ? "" : " " + subject));
		}
		return class_2561.method_43469(key, actor, subject);
	}

	private TeamsText() {}
}
