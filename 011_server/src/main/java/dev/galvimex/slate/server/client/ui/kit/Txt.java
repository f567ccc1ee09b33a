package dev.galvimex.slate.server.client.ui.kit;

import dev.galvimex.slate.server.model.Place;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.class_1074;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/** Text, time and record formatting, in-game strings, and the {@code &}-colour codes carried by nicknames. */
public final class Txt {

	// -- translations ----------------------------------------------------------

	public static class_5250 t(String key, Object... args) {
		return class_2561.method_43469("slate_server.ui." + key, args);
	}

	/**
	 * Translated to a plain String now, against the current language, where t keeps a translatable
	 * component that resolves when drawn.
	 */
	public static String s(String key, Object... args) {
		return class_1074.method_4662("slate_server.ui." + key, args);
	}

	public static class_2561 page(String id) {
		return class_2561.method_43471("slate_server.page." + id);
	}

	public static class_2561 adminPage(String id) {
		return class_2561.method_43471("slate_server.admin.page." + id);
	}

	// -- durations -------------------------------------------------------------

	/** A duration in seconds, spelt out in at most two units: {@code 3 days 1 hour}. */
	public static String span(long seconds) {
		// Negative input is clamped so a past deadline reads as zero seconds rather than a
		// negative count.
		long s = Math.max(0, seconds);
		if (s < 60) return unit("seconds", s);
		// From ten minutes up the seconds are dropped: 754 reads "12 minutes", while 75 reads "1
		// minute 15 seconds".
		if (s < 3_600) return unit("minutes", s / 60) + (s % 60 == 0 || s >= 600 ? "" : " " + unit("seconds", s % 60));
		// The minutes are left out when under one: 3,630 reads "1 hour", 3,660 reads "1 hour 1
		// minute".
		if (s < 86_400) return unit("hours", s / 3_600) + (s % 3_600 < 60 ? "" : " " + unit("minutes", s % 3_600 / 60));
		// The hours are left out when under one: 90,000 reads "1 day 1 hour", 86,500 reads "1
		// day".
		return unit("days", s / 86_400) + (s % 86_400 < 3_600 ? "" : " " + unit("hours", s % 86_400 / 3_600));
	}

	private static String unit(String key, long n) {
		return s("unit." + key, n);
	}

	/** A duration in the commands' {@code 1h30m} grammar. */
	public static String spanTyped(long seconds) {
		long s = Math.max(0, seconds);
		StringBuilder out = new StringBuilder();
		long[] sizes = {86_400, 3_600, 60, 1};
		char[] letters = {'d', 'h', 'm', 's'};
		for (int i = 0; i < sizes.length; i++) {
			// Units that come to zero are skipped: 3,660 becomes "1h1m", not "1h1m0s"; this is the
			// form parseSpan reads back.
			if (s >= sizes[i]) out.append(s / sizes[i]).append(letters[i]);
			s %= sizes[i];
		}
		return out.isEmpty() ? "0s" : out.toString();
	}

	/** A tick count as a spelt-out duration. */
	public static String ticks(long ticks) {
		// Twenty ticks to the second; a remainder under a second is dropped, so 39 ticks read as 1
		// second.
		return span(ticks / 20);
	}

	/** How long ago, as a translation: "never", "just now", or the elapsed duration. */
	public static class_2561 ago(long epochMs) {
		// Zero or a negative time stands for "never happened", not the epoch.
		if (epochMs <= 0) return t("time.never");
		long s = (System.currentTimeMillis() - epochMs) / 1000;
		if (s < 45) return t("time.now");
		// Under an hour, whole minutes only.
		if (s < 3_600) s = s / 60 * 60;
		return t("time.ago", span(s));
	}

	/** The coarse elapsed duration alone, without the "ago": whole minutes under an hour, whole hours above. */
	public static String since(long epochMs) {
		long s = Math.max(0, (System.currentTimeMillis() - epochMs) / 1000);
		// 5,400 seconds becomes 3,600 and reads "1 hour", not "1 hour 30 minutes".
		if (s >= 3_600) s = s / 3_600 * 3_600;
		else s = s / 60 * 60;
		return span(s);
	}

	/** How far away, as a translation: "in 3 hours", "over", "forever". */
	public static class_2561 until(long epochMs) {
		// Only exactly zero means no end; a negative time falls through and reads as over.
		if (epochMs == 0) return t("time.forever");
		long s = (epochMs - System.currentTimeMillis()) / 1000;
		if (s <= 0) return t("time.over");
		return t("time.in", span(s));
	}

	/** The time left, rounded up to the second, for timers and sanctions that tick down. */
	public static String left(long epochMs) {
		// Adding 999 before dividing rounds up, so 1,500 ms left shows 2 seconds and never 0 while
		// time remains.
		return span(Math.max(0, (epochMs - System.currentTimeMillis() + 999) / 1000));
	}

	private static @Nullable DateTimeFormatter dateFormat;
	private static @Nullable Locale dateLocale;
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

	/** The language the game is set to, so dates read the way it is written. */
	private static Locale gameLocale() {
		try {
			// The language code, such as "en_us", is split on the underscore into language and
			// region.
			String[] parts = class_310.method_1551().method_1526().method_4669().split("_");
			return parts.length >= 2 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT))
					: new Locale(parts[0]);
		} catch (RuntimeException e) {
			return Locale.getDefault();
		}
	}

	/**
	 * When: "2 Jun 2024, 14:32", the month named in the game's language rather than given
	 * as a bare number, so it cannot be read day-first by accident.
	 */
	public static String date(long epochMs) {
		if (epochMs <= 0) return "";
		Locale locale = gameLocale();
		// The formatter is cached and rebuilt only when the game language changes.
		if (dateFormat == null || !locale.equals(dateLocale)) {
			dateLocale = locale;
			dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", locale);
		}
		// Shown in the machine's own time zone, not UTC.
		return dateFormat.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()));
	}

	/** Just the time of day, for timelines that already carry the date in a heading. */
	public static String clock(long epochMs) {
		return CLOCK.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()));
	}

	/**
	 * Read a span in the commands' own grammar ({@code 1h30m}, {@code 7d}, {@code 90} for minutes)
	 * back into seconds. -1 means it was not a span.
	 */
	public static long parseSpan(String text) {
		// Spaces anywhere are removed, so "1h 30m" parses the same as "1h30m".
		String s = (text == null ? "" : text.trim().toLowerCase(Locale.ROOT)).replace(" ", "");
		if (s.isEmpty()) return -1;
		long total = 0L;
		long number = -1L;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				number = (number < 0 ? 0 : number) * 10 + (c - '0');
				// Each number is capped at a hundred million so that multiplying by a week cannot
				// overflow a long.
				if (number > 100_000_000L) return -1;
			} else {
				// A unit letter with no number before it, or a second letter in a row, makes the
				// whole text invalid.
				if (number < 0) return -1;
				long unit = switch (c) {
					case 's' -> 1L;
					case 'm' -> 60L;
					case 'h' -> 3_600L;
					case 'd' -> 86_400L;
					case 'w' -> 604_800L;
					default -> -1L;
				};
				if (unit < 0) return -1;
				total += number * unit;
				number = -1L;
			}
		}
		// Only a trailing number is taken as minutes: "90" is 5,400 seconds, and "1h30" is 5,400
		// too.
		if (number >= 0) total += number * 60L; // a bare number means minutes
		// Ten years at most.
		return total > 0 && total <= 315_360_000L ? total : -1;
	}

	// -- world -----------------------------------------------------------------

	/** A dimension id's friendly name, from its lang key when there is one and a tidied id when not. */
	public static class_2561 dimension(String id) {
		String key = "slate_server.ui.dim." + id.replace(':', '.');
		// A lang key counts only when the current language, or its fallback, translates it.
		if (class_1074.method_4663(key)) return class_2561.method_43471(key);
		// Without a key the namespace is dropped and each word is capitalised:
		// "minecraft:the_nether" becomes "The Nether".
		String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
		StringBuilder sb = new StringBuilder(path.length());
		boolean up = true;
		for (char c : path.toCharArray()) {
			if (c == '_' || c == '/') {
				sb.append(' ');
				up = true;
			} else {
				sb.append(up ? Character.toUpperCase(c) : c);
				up = false;
			}
		}
		return class_2561.method_43470(sb.toString());
	}

	/** A position as {@code x, y, z} to the block, the form the game itself shows. */
	public static String coords(Place p) {
		return p.blockX() + ", " + p.blockY() + ", " + p.blockZ();
	}

	/** A distance in blocks, or in kilometres from a thousand blocks on. */
	public static String distance(double blocks) {
		if (blocks < 1000) return s("unit.blocks", Math.round(blocks));
		// From 1,000 to 9,999 blocks one decimal is kept, so 2,345 blocks reads as 2.3 km; beyond
		// that, whole kilometres.
		if (blocks < 10_000) return s("unit.kilometres", String.format(Locale.ROOT, "%.1f", blocks / 1000));
		return s("unit.kilometres", Math.round(blocks / 1000));
	}

	/** A count with thousands grouped, so a hundred and fifty thousand blocks is read, not counted. */
	public static String number(long n) {
		// Locale.ROOT groups with commas in every language: 150000 becomes "150,000".
		return String.format(Locale.ROOT, "%,d", n);
	}

	// -- nicknames -------------------------------------------------------------

	/**
	 * A nickname, with its {@code &} colour codes as real colour; the obfuscated code is dropped.
	 * No codes, no parsing: the plain name comes back as a single literal.
	 */
	public static class_5250 nick(String nick) {
		// A name without any ampersand skips parsing and keeps its text exactly.
		if (nick.indexOf('&') < 0) return class_2561.method_43470(nick);
		class_5250 out = class_2561.method_43473();
		class_2583 style = class_2583.field_24360;
		StringBuilder run = new StringBuilder();
		for (int i = 0; i < nick.length(); i++) {
			char c = nick.charAt(i);
			// An ampersand counts as a code only when a valid formatting letter follows; otherwise
			// it and the next character stay literal text.
			class_124 code = c == '&' && i + 1 < nick.length()
					? class_124.method_544(Character.toLowerCase(nick.charAt(i + 1))) : null;
			if (code == null) {
				run.append(c);
				continue;
			}
			// Text gathered so far is emitted in the old style before the new code takes effect.
			if (!run.isEmpty()) {
				out.method_10852(class_2561.method_43470(run.toString()).method_10862(style));
				run.setLength(0);
			}
			// A reset clears all styling; a colour code also starts a fresh style, dropping any
			// bold or italic before it; other format codes are added on top.
			if (code == class_124.field_1070) style = class_2583.field_24360;
			else if (code.method_543()) style = class_2583.field_24360.method_10977(code);
			else if (code != class_124.field_1051) style = style.method_27706(code);
			i++; // the code character itself
		}
		if (!run.isEmpty()) out.method_10852(class_2561.method_43470(run.toString()).method_10862(style));
		return out;
	}

	/** A nickname with the colour codes taken out, for sort keys and anything that must ignore the look. */
	public static String plainNick(String nick) {
		if (nick.indexOf('&') < 0) return nick;
		StringBuilder sb = new StringBuilder(nick.length());
		for (int i = 0; i < nick.length(); i++) {
			char c = nick.charAt(i);
			// Uses the same code test as nick, so both agree on which characters are codes.
			if (c == '&' && i + 1 < nick.length() && class_124.method_544(Character.toLowerCase(nick.charAt(i + 1))) != null)
				i++;
			else sb.append(c);
		}
		return sb.toString();
	}

	private Txt() {}
}
