package dev.galvimex.slate.core.stage;

import dev.galvimex.slate.core.Slate;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.Set;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1088;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;

/// Keeps the animated sprites of a scene moving through the sprite hook of
/// Sodium or Embeddium, when one of them is present.
public final class StageAnimations {
	/**
	 * Looked up once when the class loads; null when neither renderer's sprite hook can be found,
	 * or after the hook has failed once.
	 */
	@Nullable
	private static MethodHandle mark = find();

	public static boolean needed() {
		return mark != null;
	}

	/// Marks each sprite active so the renderer keeps animating it; the hook is
	/// dropped after the first failure.
	public static void keep(Collection<class_1058> sprites) {
		// Read into a local so a concurrent reset to null cannot be seen between the check and the
		// calls.
		var m = mark;
		if (m == null || sprites.isEmpty()) {
			return;
		}
		try {
			for (var s : sprites) {
				m.invoke(s);
			}
		} catch (Throwable t) {
			// One failure turns the hook off for the rest of the run, so a broken hook is warned
			// about once rather than on every frame.
			mark = null;
			Slate.LOGGER.warn("[Slate] stage: animated textures could not be kept moving: {}", t.toString());
		}
	}

	public static boolean animated(class_1058 sprite) {
		return sprite.method_45851().method_45818() != null;
	}

	/// The sprites of a state's model: the quads of every face and the unculled ones.
	public static void collect(class_1087 model, @Nullable class_2680 state, Set<class_1058> into) {
		// A fixed seed, reset before each face, makes models that pick quads at random give the
		// same quads on every call.
		var random = class_5819.method_43049(42L);
		for (var d : class_2350.values()) {
			random.method_43052(42L);
			collect(model.method_4707(state, d, random), into);
		}
		random.method_43052(42L);
		// A null direction asks for the quads that are not culled against any face.
		collect(model.method_4707(state, null, random), into);
	}

	private static void collect(Iterable<class_777> quads, Set<class_1058> into) {
		for (var q : quads) {
			add(q.method_35788(), into);
		}
	}

	/// The sprites a water or lava fluid is drawn with.
	public static void collect(class_3610 fluid, Set<class_1058> into) {
		var shaper = class_310.method_1551().method_1554().method_4743();
		// Water and its flowing form share one set of sprites; lava and its flowing form share
		// another.
		if (fluid.method_39360(class_3612.field_15910) || fluid.method_39360(class_3612.field_15909)) {
			add(shaper.method_3335(class_2246.field_10382.method_9564()).method_4711(), into);
			add(class_1088.field_5391.method_24148(), into);
			add(class_1088.field_5388.method_24148(), into);
		} else if (fluid.method_39360(class_3612.field_15908) || fluid.method_39360(class_3612.field_15907)) {
			add(shaper.method_3335(class_2246.field_10164.method_9564()).method_4711(), into);
			add(class_1088.field_5381.method_24148(), into);
		}
	}

	public static void add(@Nullable class_1058 s, Set<class_1058> into) {
		// Only animated sprites are kept; the contains check comes first, so the animation lookup
		// is skipped for sprites already gathered.
		if (s != null && !into.contains(s) && animated(s)) {
			into.add(s);
		}
	}

	@Nullable
	private static MethodHandle find() {
		var type = MethodType.methodType(void.class, class_1058.class);
		try {
			// Sodium exposes the hook on a singleton, so the handle is bound to that instance.
			var api = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
			var instance = api.getField("INSTANCE").get(null);
			return MethodHandles.publicLookup().findVirtual(api, "markSpriteActive", type).bindTo(instance);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			// Embeddium offers the same hook as a static method.
			try {
				var api = Class.forName("org.embeddedt.embeddium.api.render.texture.SpriteUtil");
				return MethodHandles.publicLookup().findStatic(api, "markSpriteActive", type);
			} catch (ReflectiveOperationException | LinkageError | RuntimeException fallback) {
				// Neither renderer is present, so nothing needs keeping.
				return null;
			}
		}
	}

	private StageAnimations() {
	}
}
