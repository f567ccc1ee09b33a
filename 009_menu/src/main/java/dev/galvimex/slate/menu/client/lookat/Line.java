package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.gfx.SlateDraw;

import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

/**
 * One plate line: the raw string (used only to detect change) and the drawable
 * sequence built from it. Equality is the string's, so an unchanged field keeps its
 * drawable instead of rebuilding one every frame.
 */
final class Line {

	String s = "";
	class_5481 seq = class_5481.field_26385;
	int w;

	/** Replaces the line only if its text changed; returns whether it did. */
	boolean set(String text, class_327 font) {
		// An unchanged string returns early, keeping the built sequence and width; only a real
		// change pays for a rebuild.
		if (text.equals(s)) {
			return false;
		}
		s = text;
		// Empty text uses the shared empty sequence and width 0, so clear() and set("") leave the
		// same state.
		seq = text.isEmpty() ? class_5481.field_26385
				: class_2477.method_10517().method_30934(class_5348.method_29430(text));
		w = text.isEmpty() ? 0 : font.method_30880(seq);
		return true;
	}

	/** The same, for a component, truncated to {@code room}; {@code plain} is its text for comparison. */
	boolean set(class_2561 text, String plain, class_327 font, int room) {
		// Only the plain text is compared, so a component that differs in style but not in text
		// does not rebuild.
		if (plain.equals(s)) {
			return false;
		}
		s = plain;
		// The truncation to room happens once per change, not per frame.
		seq = plain.isEmpty() ? class_5481.field_26385 : SlateDraw.truncate(text, room);
		w = plain.isEmpty() ? 0 : font.method_30880(seq);
		return true;
	}

	/** Empties the line; returns false if it already was empty. */
	boolean clear() {
		if (s.isEmpty()) {
			return false;
		}
		s = "";
		seq = class_5481.field_26385;
		w = 0;
		return true;
	}

	boolean empty() {
		return s.isEmpty();
	}
}
