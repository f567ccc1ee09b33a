package dev.galvimex.slate.teams.client;

import dev.galvimex.slate.teams.model.BannerData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1767;
import net.minecraft.class_1799;
import net.minecraft.class_2215;
import net.minecraft.class_2582;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.class_9307;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/** Turns a team's stored banner back into something that can be drawn. */
public final class Banners {

	/** All dye colors. */
	public static final List<class_1767> COLORS = List.of(class_1767.values());

	private static final Map<String, class_1799> CACHE = new HashMap<>();
	private static @Nullable class_5455 cachedFor;

	public static class_1767 dye(@Nullable String name) {
		// A null or unknown color name falls back to the default dye.
		return class_1767.method_7793(name == null ? "white" : name, class_1767.field_7952);
	}

	/** The banner item drawn for the given design, cached by its saved form. */
	public static class_1799 stack(@Nullable BannerData banner) {
		// A null design draws as a fresh default banner.
		BannerData data = banner == null ? new BannerData() : banner;
		// The cache is bound to the live registries and dropped whenever they change.
		class_5455 registries = registries();
		// Compared by identity: any new registry object, such as after rejoining a world, empties
		// the cache so no stack keeps old pattern holders.
		if (registries != cachedFor) {
			CACHE.clear();
			cachedFor = registries;
		}
		// Keyed by the design's signature, so equal designs share one stack; callers must not
		// change the returned stack.
		return CACHE.computeIfAbsent(data.signature(), key -> build(data, registries));
	}

	private static class_1799 build(BannerData banner, @Nullable class_5455 registries) {
		class_1799 stack = new class_1799(class_2215.method_9398(dye(banner.base)));
		// Without registries or layers, only the plain base-color banner is made.
		if (registries == null || banner.layers.isEmpty()) {
			return stack;
		}
		Optional<class_7225.class_7226<class_2582>> patterns = registries.method_46759(class_7924.field_41252);
		if (patterns.isEmpty()) {
			return stack;
		}
		class_9307.class_3750 layers = new class_9307.class_3750();
		for (BannerData.Layer layer : banner.layers) {
			class_2960 id = class_2960.method_12829(layer.pattern);
			// Malformed pattern ids are skipped rather than failing the whole banner.
			if (id == null) {
				continue;
			}
			Optional<class_6880.class_6883<class_2582>> pattern = patterns.get().method_46746(class_5321.method_29179(class_7924.field_41252, id));
			// Patterns not present in this registry are silently left out.
			pattern.ifPresent(holder -> layers.method_16376(holder, dye(layer.color)));
		}
		stack.method_57379(class_9334.field_49619, layers.method_57573());
		return stack;
	}

	/** The client's live registries, or {@code null} when none are loaded. */
	public static @Nullable class_5455 registries() {
		class_310 mc = class_310.method_1551();
		// The world's registries come first; the connection's are used before a world is loaded.
		if (mc.field_1687 != null) {
			return mc.field_1687.method_30349();
		}
		return mc.method_1562() != null ? mc.method_1562().method_29091() : null;
	}

	/** Ids of every registered banner pattern, sorted. */
	public static List<class_2960> patterns() {
		class_5455 registries = registries();
		if (registries == null) {
			return List.of();
		}
		return registries.method_46759(class_7924.field_41252)
				.map(registry -> registry.method_46754().map(class_5321::method_29177).sorted().toList())
				.orElse(List.of());
	}

	/** Draws the banner at a screen position, scaled by the given factor. */
	public static void draw(class_332 graphics, @Nullable BannerData banner, int x, int y, float size) {
		class_1799 stack = stack(banner);
		// A scale of exactly 1 draws directly and skips the matrix push and pop.
		if (size == 1.0F) {
			graphics.method_51427(stack, x, y);
			return;
		}
		// The translate comes before the scale, so x and y stay in unscaled screen pixels.
		graphics.method_51448().method_22903();
		graphics.method_51448().method_46416(x, y, 0.0F);
		graphics.method_51448().method_22905(size, size, 1.0F);
		graphics.method_51427(stack, 0, 0);
		graphics.method_51448().method_22909();
	}

	private Banners() {
	}
}
