package dev.galvimex.slate.core.media;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** One embeddable media link (a YouTube video or one Spotify object). */
public record MediaLink(Provider provider, String type, String id, int startSeconds) {
	public enum Provider {
		YOUTUBE("YouTube"),
		SPOTIFY("Spotify");

		public final String label;

		Provider(final String label) {
			this.label = label;
		}
	}

	public static final String VIDEO = "video";

	private static final Set<String> SPOTIFY_TYPES =
			Set.of("track", "album", "playlist", "episode", "show", "artist");
	/** Path prefixes that carry the 11-character video id as the next segment. */
	private static final Set<String> YOUTUBE_PATHS = Set.of("shorts", "live", "embed", "v");

	/**
	 * The host group stops at '@' and ':' so a URL with user info or a port never matches, and
	 * only the start of the string is matched.
	 */
	private static final Pattern PARTS = Pattern.compile(
			"^https?://([^/?#\\s@:]+)(/[^?#\\s]*)?(?:\\?([^#\\s]*))?", Pattern.CASE_INSENSITIVE);
	/**
	 * The lookahead rejects a longer run of id characters instead of taking its first 11, so a
	 * 12-character id yields no link.
	 */
	private static final Pattern YOUTUBE_ID = Pattern.compile("^([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");
	private static final Pattern SPOTIFY_ID = Pattern.compile("^([A-Za-z0-9]{22})(?![A-Za-z0-9])");

	/** A free-text {@code t}/{@code start} value: optional {@code 1h}, {@code 2m}, {@code 30s} parts. */
	private static final Pattern START = Pattern.compile("^(?:(\\d{1,3})h)?(?:(\\d{1,5})m)?(?:(\\d{1,7})s?)?");

	/** Parses a pasted URL, or returns null when it is not one we can embed. */
	public static @Nullable MediaLink of(@Nullable String url) {
		if (url == null) return null;
		Matcher m = PARTS.matcher(url);
		if (!m.find()) return null;
		String host = m.group(1).toLowerCase(Locale.ROOT);
		if (host.startsWith("www.")) host = host.substring(4);
		else if (host.startsWith("m.")) host = host.substring(2);
		// The path starts with '/', so index 0 of the split is always empty and the first real
		// segment is index 1.
		String[] path = (m.group(2) == null ? "" : m.group(2)).split("/");
		String query = m.group(3) == null ? "" : m.group(3);

		switch (host) {
			case "youtu.be":
				return youtube(segment(path, 1), query);
			case "youtube.com", "music.youtube.com", "youtube-nocookie.com": {
				String first = segment(path, 1).toLowerCase(Locale.ROOT);
				// A watch link carries the id in the v parameter; the same query is also searched
				// for the start time.
				if (first.equals("watch")) return youtube(param(query, "v"), query);
				return YOUTUBE_PATHS.contains(first) ? youtube(segment(path, 2), query) : null;
			}
			case "open.spotify.com": {
				int at = 1; // skip a locale segment such as "intl-de"
				// Locale and embed segments are skipped in this order, so
				// "/intl-de/embed/track/ID" resolves to type "track".
				if (segment(path, at).toLowerCase(Locale.ROOT).startsWith("intl-")) at++;
				if (segment(path, at).equals("embed")) at++; // skip an embed segment
				String type = segment(path, at).toLowerCase(Locale.ROOT);
				// The id is matched case-sensitively while the type is lowercased, since the id
				// itself is case-sensitive.
				Matcher id = SPOTIFY_ID.matcher(segment(path, at + 1));
				return SPOTIFY_TYPES.contains(type) && id.find()
						? new MediaLink(Provider.SPOTIFY, type, id.group(1), 0)
						: null;
			}
			default: return null;
		}
	}

	private static @Nullable MediaLink youtube(String id, String query) {
		Matcher m = YOUTUBE_ID.matcher(id);
		if (!m.find()) return null;
		String start = param(query, "t");
		if (start.isEmpty()) start = param(query, "start");
		return new MediaLink(Provider.YOUTUBE, VIDEO, m.group(1), seconds(start));
	}

	private static String segment(String[] path, int index) {
		return index < path.length ? path[index] : "";
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			// Only an exact name followed by '=' matches, so "vx=" does not satisfy "v", and the
			// first occurrence wins.
			if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		}
		return "";
	}

	private static int seconds(String start) {
		Matcher m = START.matcher(start);
		// Example: "1h2m30s" gives 3600 + 120 + 30 = 3630. Text after the matched prefix is
		// ignored.
		if (start.isEmpty() || !m.find()) return 0;
		// Arithmetic runs in long because 999h plus 99999m plus 9999999s can exceed the int range;
		// the result is capped at Integer.MAX_VALUE.
		long total = number(m.group(1)) * 3_600 + number(m.group(2)) * 60 + number(m.group(3));
		return (int) Math.min(total, Integer.MAX_VALUE);
	}

	private static long number(@Nullable String digits) {
		return digits == null ? 0 : Long.parseLong(digits);
	}

	/** The key this object is tracked under. */
	public String key() {
		// Example: "SPOTIFY:track:" followed by the 22-character id. The start time is left out,
		// so the same video at different offsets shares one key.
		return provider.name() + ':' + type + ':' + id;
	}

	/** Whether the embed renders a video. */
	public boolean video() {
		return provider == Provider.YOUTUBE;
	}

	/** The share link a viewer can still open in a browser. */
	public String canonicalUrl() {
		return switch (provider) {
			case YOUTUBE -> "https://www.youtube.com/watch?v=" + id
					+ (startSeconds > 0 ? "&t=" + startSeconds + "s" : "");
			case SPOTIFY -> "https://open.spotify.com/" + type + '/' + id;
		};
	}

	public String embedUrl() {
		return switch (provider) {
			case YOUTUBE -> "https://www.youtube.com/embed/" + id + "?autoplay=1"
					+ (startSeconds > 0 ? "&start=" + startSeconds : "");
			case SPOTIFY -> "https://open.spotify.com/embed/" + type + '/' + id;
		};
	}

	/** The oEmbed metadata endpoint for this link. */
	public String oembedUrl() {
		return switch (provider) {
			// The metadata URL omits the start time so it depends only on the video id.
			case YOUTUBE -> "https://www.youtube.com/oembed?format=json&url="
					+ encode("https://www.youtube.com/watch?v=" + id);
			case SPOTIFY -> "https://open.spotify.com/oembed?url=" + encode(canonicalUrl());
		};
	}

	/** YouTube's public thumbnail; null for Spotify. */
	public @Nullable String thumbnailUrl() {
		return provider == Provider.YOUTUBE ? "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg" : null;
	}

	private static String encode(String url) {
		return URLEncoder.encode(url, StandardCharsets.UTF_8);
	}
}
