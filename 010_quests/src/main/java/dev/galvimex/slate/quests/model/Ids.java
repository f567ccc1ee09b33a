package dev.galvimex.slate.quests.model;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The id scheme. A quest is addressed by its chapter id and its quest id, joined
 * by a slash.
 */
public final class Ids {
	public static String key(String chapterId, String questId) {
		return chapterId + "/" + questId;
	}

	public static String key(Chapter chapter, Quest quest) {
		return chapter.id + "/" + quest.id;
	}

	/** A reference written without a chapter belongs to the chapter it was written in. */
	public static String resolve(String chapterId, String reference) {
		// Any slash makes the reference absolute; "other/q3" stays as is, while "q3" in chapter
		// "intro" becomes "intro/q3".
		if (reference.indexOf('/') >= 0) {
			return reference;
		}

		return chapterId + "/" + reference;
	}

	public static String chapterOf(@Nullable String key) {
		if (key == null) {
			return "";
		}

		int slash = key.indexOf('/');
		// A key with no slash has no chapter part and yields "".
		return slash < 0 ? "" : key.substring(0, slash);
	}

	public static String questOf(@Nullable String key) {
		if (key == null) {
			return "";
		}

		int slash = key.indexOf('/');
		// Splits at the first slash, so "a/b/c" gives the quest id "b/c".
		return slash < 0 ? key : key.substring(slash + 1);
	}

	/** Ids hold lower case letters, digits and _ - . only, at most 64 characters. */
	public static boolean valid(@Nullable String id) {
		// Upper case is rejected, not lowered, so "Intro" is invalid.
		if (id == null || id.isEmpty() || id.length() > 64) {
			return false;
		}

		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_' && c != '-' && c != '.') {
				return false;
			}
		}

		return true;
	}

	/** A usable id made from an arbitrary title, or the fallback when none results. */
	public static String slug(@Nullable String title, String fallback) {
		if (title == null) {
			return fallback;
		}

		StringBuilder sb = new StringBuilder();
		for (char raw : title.trim().toLowerCase(Locale.ROOT).toCharArray()) {
			if ((raw >= 'a' && raw <= 'z') || (raw >= '0' && raw <= '9')) {
				sb.append(raw);
			} else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') {
				sb.append('_');
			}
		}

		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') {
			sb.setLength(sb.length() - 1);
		}

		if (sb.length() > 48) {
			// Cut to 48 after trimming, so the slug may again end in an underscore; it stays
			// within the 64 that valid allows.
			sb.setLength(48);
		}

		return sb.length() == 0 ? fallback : sb.toString();
	}

	private Ids() {
	}
}
