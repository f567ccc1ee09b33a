package dev.galvimex.slate.core.stage.builds;

import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Block states by name, in the form
 * {@code minecraft:dark_oak_door[facing=north,half=upper]}, turned into the vanilla
 * {@code Name}/{@code Properties} NBT encoding and resolved through the block registry.
 *
 * <p>Deliberately not a general parser: only {@code name[key=value,...]} is handled.
 */
public final class BuildStates {

	private BuildStates() {
	}

	/** {@code minecraft:door[facing=north,half=upper]} → the {@code Name}/{@code Properties} tag. */
	public static class_2487 toTag(String text) {
		String s = text.trim();
		int open = s.indexOf('[');
		String name = open < 0 ? s : s.substring(0, open);
		// A bare name gets the minecraft namespace, so "stone" and "minecraft:stone" give the same
		// tag.
		if (!name.contains(":")) name = "minecraft:" + name;

		class_2487 tag = new class_2487();
		tag.method_10582("Name", name);

		if (open >= 0) {
			int close = s.lastIndexOf(']');
			// A missing closing bracket takes the rest of the text.
			String inner = s.substring(open + 1, close > open ? close : s.length());
			class_2487 props = new class_2487();
			for (String pair : inner.split(",")) {
				int eq = pair.indexOf('=');
				// Pairs with no '=' or an empty key are skipped.
				if (eq <= 0) continue;
				props.method_10582(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
			if (!props.method_33133()) tag.method_10566("Properties", props);
		}
		return tag;
	}

	/**
	 * The full state, or null when the block is unknown: an unknown block reads back as
	 * {@code air}, which only counts when the name asked for air.
	 */
	@Nullable
	public static class_2680 parse(String text) {
		class_2487 tag = toTag(text);
		class_2680 s = class_2512.method_10681(class_7923.field_41175.method_46771(), tag);
		// An unknown name decodes as air. Only names ending in "air" may decode that way, so
		// cave_air and void_air also pass.
		if (s.method_26215() && !tag.method_10558("Name").endsWith("air")) return null;
		return s;
	}
}
