package dev.galvimex.slate.crafting.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1128;

/**
 * Stores one search entry per distinct text, grouping every value added under that
 * text. A lookup returns the union of the groups whose text matches.
 */
public final class SharedText<T> extends class_1128<T> {
	/**
	 * Cleared once built; any add after the build step fails on the null map.
	 */
	private Map<String, List<T>> byText = new HashMap<>();
	private final class_1128<List<T>> array = new class_1128<>();

	@Override
	public void method_4806(T value, String text) {
		byText.computeIfAbsent(text, k -> new ArrayList<>(1)).add(value);
	}

	@Override
	public void method_4807() {
		for (Map.Entry<String, List<T>> e : byText.entrySet()) {
			List<T> xs = e.getValue();
			// A single value is wrapped by itself so the common case skips a copy of the builder
			// list; either way the stored group is unmodifiable.
			array.method_4806(xs.size() == 1 ? List.of(xs.get(0)) : List.copyOf(xs), e.getKey());
		}
		byText = null;
		array.method_4807();
	}

	@Override
	public List<T> method_4804(String text) {
		List<List<T>> found = array.method_4804(text);
		if (found.isEmpty()) return List.of();
		// A single matching group is returned as is, so callers get an unmodifiable list here and
		// a fresh mutable one below.
		if (found.size() == 1) return found.get(0);
		List<T> out = new ArrayList<>();
		for (List<T> xs : found) out.addAll(xs);
		return out;
	}
}
