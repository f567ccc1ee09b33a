package dev.galvimex.slate.core.stage.builds;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageBlockEntities;
import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageResources;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_287;
import net.minecraft.class_291;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_7923;
import net.minecraft.class_824;
import net.minecraft.class_827;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The build's still block-entities, baked once into static vertex buffers, one per render type.
 */
final class BakedEntities implements AutoCloseable {
	/** one baked (render type, vertices) pair. */
	private record Layer(class_1921 type, class_291 buffer) {
	}

	/**
	 * Filled once by bake through Capture.upload; opaque layers come first, blended ones after
	 * them.
	 */
	private final List<Layer> layers = new ArrayList<>();
	/**
	 * The resource generation at bake time; stale() compares against it so a reload can be
	 * detected.
	 */
	private final int generation = StageResources.generation();
	private boolean closed;

	private BakedEntities() {
	}

	/** true once the stage resources have been reloaded since this bake. */
	boolean stale() {
		return generation != StageResources.generation();
	}

	/**
	 * Caches the reflective lookup per block-entity class, including misses as an empty Optional,
	 * so getSpeed is searched for only once per class.
	 */
	private static final Map<Class<?>, Optional<Method>> SPEED = new ConcurrentHashMap<>();

	/**
	 * whether a block-entity animates and so is not baked: never with {@code far} set; encased parts, gearboxes,
	 * clutches and gearshifts stay baked; anything else moves when it reports a speed other than zero.
	 */
	static boolean moves(class_2586 be, boolean far) {
		// Far block-entities are always baked, whatever their speed.
		if (far) return false;
		class_2960 id = class_7923.field_41181.method_10221(be.method_11017());
		if (id != null) {
			String path = id.method_12832();
			if (path.contains("encased") || path.equals("gearbox") || path.equals("clutch") || path.equals("gearshift")
					|| path.endsWith("_gearshift")) {
				return false;
			}
		}
		return turns(be);
	}

	/**
	 * looks up a public no-argument {@code float getSpeed()} by reflection, cached per class. a class without one
	 * does not turn; a speed that cannot be read counts as turning.
	 */
	private static boolean turns(class_2586 be) {
		Optional<Method> m = SPEED.computeIfAbsent(be.getClass(), c -> {
			try {
				Method get = c.getMethod("getSpeed");
				// A getSpeed with any other return type is treated as absent, so the class never
				// counts as turning.
				return get.getParameterCount() == 0 && get.getReturnType() == float.class ? Optional.of(get) : Optional.empty();
			} catch (NoSuchMethodException | RuntimeException ex) {
				return Optional.empty();
			}
		});
		if (m.isEmpty()) return false;
		try {
			// An exactly zero speed is still; any other value, including NaN, counts as turning.
			return (float) m.get().invoke(be) != 0f;
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Failing to read the speed errs toward animating, so the part is left out of the bake
			// rather than frozen.
			return true;
		}
	}

	/**
	 * runs the block-entity renderers for {@code still} into a capture and uploads the result, positioned
	 * relative to {@code origin} and turned by {@code facing}. culling is lifted for the bake and restored after.
	 */
	static BakedEntities bake(List<class_2586> still, class_2338 origin, int light, org.joml.Matrix3f facing, StageLevel level) {
		BakedEntities out = new BakedEntities();
		class_824 dispatcher = class_310.method_1551().method_31975();
		Capture capture = new Capture();
		class_4587 pose = new class_4587();
		// the build's facing goes on the pose's normal matrix
		pose.method_23760().method_23762().set(facing);
		// Culling must be restored even if a renderer throws, hence the outer finally.
		Runnable restore = BuildEntities.cullingAnything();
		try {
			for (class_2586 be : still) {
				if (StageBlockEntities.leftOut(be)) continue;
				class_827<class_2586> renderer = dispatcher.method_3550(be);
				if (renderer == null) continue;
				// offset into the build's origin frame
				class_2338 pos = be.method_11016();
				// Each block-entity gets its own push and pop so one entity's translation never
				// leaks into the next.
				pose.method_22903();
				// Offset is position minus origin; for example, a block at (105, 64, 98) with
				// origin (100, 60, 100) is drawn at (5, 4, -2).
				pose.method_46416(pos.method_10263() - origin.method_10263(), pos.method_10264() - origin.method_10264(), pos.method_10260() - origin.method_10260());
				try {
					// Partial tick 0 renders every entity in a fixed pose, since the result is
					// drawn unchanged afterwards.
					StageBlockEntities.draw(level, be, renderer, 0f, pose, capture, light);
				} finally {
					pose.method_22909();
				}
			}
		} finally {
			restore.run();
		}
		// Upload runs after culling is restored and frees the capture memory whether or not it
		// succeeds.
		capture.upload(out.layers);
		return out;
	}

	/**
	 * draw the baked layers with each render type's state set up and cleared again.
	 *
	 * does not mutate the baked layers, so it can be drawn repeatedly.
	 */
	void draw(org.joml.Matrix4f modelView, org.joml.Matrix4f projection) {
		if (closed) return;
		for (Layer l : layers) {
			// The render type's state must be set before the shader is fetched, because the shader
			// comes from that state.
			l.type().method_23516();
			try {
				net.minecraft.class_5944 shader = RenderSystem.getShader();
				// Without a shader the layer is skipped, but the finally below still unbinds and
				// clears the render type's state.
				if (shader == null) continue;
				// The chunk offset is zeroed because baked vertices are already relative to the
				// build origin.
				if (shader.field_29482 != null) shader.field_29482.method_1249(0f, 0f, 0f);
				l.buffer().method_1353();
				l.buffer().method_34427(modelView, projection, shader);
			} finally {
				class_291.method_1354();
				l.type().method_23518();
			}
		}
	}

	@Override
	public void close() {
		// Closing twice is a no-op; after close, draw does nothing.
		if (closed) return;
		closed = true;
		for (Layer l : layers) l.buffer().close();
		layers.clear();
	}

	/** one buffer builder per render type, each over its own memory, freed after the upload. */
	private static final class Capture implements class_4597 {
		/**
		 * Insertion order is kept so upload keeps layers in first-use order within the opaque and
		 * blended groups.
		 */
		private final Map<class_1921, class_287> builders = new LinkedHashMap<>();
		private final List<class_9799> memory = new ArrayList<>();

		/** the builder for {@code type}, made on first use. */
		public class_4588 getBuffer(class_1921 type) {
			class_287 builder = builders.get(type);
			if (builder == null) {
				// At least 4096 bytes, or the render type's own buffer size if that is larger.
				class_9799 store = new class_9799(Math.max(4096, type.method_22722()));
				memory.add(store);
				builder = new class_287(store, type.method_23033(), type.method_23031());
				builders.put(type, builder);
			}
			return builder;
		}

		void upload(List<Layer> into) {
			// translucent layers go LAST, after every other layer
			List<Layer> blended = new ArrayList<>();
			try {
				for (Map.Entry<class_1921, class_287> entry : builders.entrySet()) {
					@Nullable class_9801 data = entry.getValue().method_60794();
					// A builder with no vertices gives null and produces no layer.
					if (data == null) continue;
					// Static usage fits buffers that are uploaded once and then drawn many times.
					class_291 vb = new class_291(class_291.class_8555.field_44793);
					vb.method_1353();
					vb.method_1352(data);
					class_291.method_1354();
					(blended(entry.getKey()) ? blended : into).add(new Layer(entry.getKey(), vb));
				}
			} finally {
				// The builder memory is freed even if an upload throws; every builder has ended by
				// then, so no layer refers to it.
				for (class_9799 store : memory) store.close();
			}
			// Blended layers are appended after all opaque ones so they draw over finished depth.
			into.addAll(blended);
		}

		/** a word probe on the render type's name: translucent and glint layers are drawn last. */
		private static boolean blended(class_1921 type) {
			String name = type.toString();
			// Matching is on the render type's toString text, so a render type whose name lacks
			// these words is treated as opaque.
			return name.contains("translucent") || name.contains("glint");
		}
	}
}
