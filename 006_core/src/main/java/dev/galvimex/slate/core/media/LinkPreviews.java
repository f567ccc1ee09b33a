package dev.galvimex.slate.core.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.slate.core.Slate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_124;

import org.jetbrains.annotations.Nullable;

/**
 * Previews for the plain-URL branch of {@link Attachment}: a picture, a name
 * and an author where the site cooperates.
 *
 * <p>Sites are asked in {@code oembed}.</p>
 */
public final class LinkPreviews {

	/** Keep roughly this many previews; older ones are asked again if shown. */
	private static final int MAX = 128;

	private static final int TIMEOUT_MS = 5_000;
	private static final int MAX_ANSWER_BYTES = 64 * 1024;

	/** Longest title or author kept. */
	private static final int MAX_TEXT = 160;

	/** Title, author and picture the site hands back, once ready. */
	public static final class Preview {
		/**
		 * Fields are written on the background pool and read on the render thread; volatile makes
		 * each write visible.
		 */
		private volatile MediaCache.Status status = MediaCache.Status.LOADING;
		private volatile String title = "";
		private volatile String author = "";
		private volatile @Nullable Attachment picture;

		public String title() {
			return title;
		}

		public String author() {
			return author;
		}

		/** {@code null} when no picture was offered. */
		public @Nullable MediaCache.Entry picture() {
			Attachment p = picture;
			return p == null ? null : MediaCache.get(p);
		}

		/** Ready, with a picture that is decoded and has frames. */
		public boolean complete() {
			if (status != MediaCache.Status.READY) return false;
			MediaCache.Entry e = picture();
			// A READY status alone is not enough: the picture entry must also be decoded with at
			// least one frame.
			return e != null && e.ready() && !e.frames.isEmpty();
		}

		/**
		 * Ready, but with no picture to show: none was offered or it failed
		 * to load.
		 */
		public boolean wordsOnly() {
			if (status != MediaCache.Status.READY) return false;
			MediaCache.Entry e = picture();
			return e == null || e.status == MediaCache.Status.FAILED;
		}
	}

	/**
	 * Access-order LinkedHashMap gives least-recently-used eviction once more than MAX previews
	 * are held.
	 */
	private static final Map<String, Preview> PREVIEWS = new LinkedHashMap<String, Preview>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Preview> eldest) {
			return size() > MAX;
		}
	};

	/**
	 * The preview for this link, or {@code null} where link embeds are switched off.
	 *
	 * <p>A preview already in hand is returned; anything else is asked once, on
	 * the background pool.</p>
	 */
	public static @Nullable Preview get(MediaLink link) {
		if (!Attachment.embedLinks) return null;
		// LinkedHashMap is not thread-safe and access order mutates on every get, so all access
		// holds this lock.
		synchronized (PREVIEWS) {
			return PREVIEWS.computeIfAbsent(link.key(), k -> {
				Preview fresh = new Preview();
				// The fetch runs off-thread; the LOADING preview is cached at once so a link is
				// asked only once while it stays held.
				MediaCache.background(() -> ask(link, fresh));
				return fresh;
			});
		}
	}

	private static void ask(MediaLink link, Preview p) {
		try {
			HttpURLConnection conn = (HttpURLConnection) URI.create(
					link.oembedUrl()).toURL().openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestProperty("User-Agent", MediaConfig.get().userAgent);
			conn.setRequestProperty("Accept", "application/json");

			int code = conn.getResponseCode();
			// Any non-200 answer falls into the catch and marks the preview FAILED.
			if (code != 200) throw new IOException("HTTP " + code);

			JsonObject answer;
			try (InputStream in = conn.getInputStream()) {
				// Reads at most 64 KiB; a longer answer is cut and will usually fail to parse,
				// which also marks FAILED.
				answer = JsonParser.parseString(new String(
						in.readNBytes(MAX_ANSWER_BYTES), StandardCharsets.UTF_8
				)).getAsJsonObject();
			}

			String title = words(answer, "title");
			// A preview with no title is treated as a failure, not a words-only result.
			if (title.isEmpty()) throw new IOException("no title");
			p.title = title;
			p.author = words(answer, "author_name");

			// the link's own thumbnail wins over the one the site names
			String picture = link.thumbnailUrl();
			if (picture == null) picture = string(answer, "thumbnail_url");
			// only https pictures are fetched
			if (picture.startsWith("https://")) {
				p.picture = new Attachment(
						Attachment.Kind.IMAGE_URL, Attachment.idForUrl(picture), picture, 0
				);
			}
			// Status is written last, so a reader that sees READY also sees the title, author and
			// picture set above.
			p.status = MediaCache.Status.READY;
		} catch (Exception e) {
			Slate.LOGGER.debug(
					"[Slate] link preview failed for {}: {}", link.canonicalUrl(), e.toString());
			p.status = MediaCache.Status.FAILED;
		}
	}

	private static String string(JsonObject answer, String key) {
		JsonElement e = answer.get(key);
		// Objects, arrays and JSON null all give an empty string.
		return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
	}

	/** The text under {@code key}: formatting stripped, whitespace joined, trimmed and cut to length. */
	private static String words(JsonObject answer, String key) {
		// Formatting codes are stripped so a site's title cannot restyle the text it is drawn in.
		String plain = class_124.method_539(string(answer, key));
		String line = (plain == null ? "" : plain).replaceAll("\\s+", " ").trim();
		return line.length() > MAX_TEXT ? line.substring(0, MAX_TEXT) : line;
	}

	private LinkPreviews() {}
}
