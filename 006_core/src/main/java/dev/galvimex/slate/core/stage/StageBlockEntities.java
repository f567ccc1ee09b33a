package dev.galvimex.slate.core.stage;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7923;
import net.minecraft.class_827;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/// Draws a scene's block entities, falling back when their renderers throw.
public final class StageBlockEntities {
	/// Types whose renderer threw with the scene's world around them and are drawn alone.
	private static final Set<class_2591<?>> ALONE = new HashSet<>();
	/// Types whose renderer threw even when drawn alone; they are no longer drawn.
	private static final Set<class_2591<?>> LEFT_OUT = new HashSet<>();
	/**
	 * Starts at -1 so the first call to fresh always takes the current generation and clears both
	 * sets.
	 */
	private static int resources = -1;

	public static boolean leftOut(class_2586 be) {
		fresh();
		return LEFT_OUT.contains(be.method_11017());
	}

	/// Forgets what was learned once the resources have been reloaded.
	private static void fresh() {
		// A new resource generation may bring different renderers, so every earlier verdict is
		// dropped.
		if (resources == StageResources.generation()) {
			return;
		}
		resources = StageResources.generation();
		ALONE.clear();
		LEFT_OUT.clear();
	}

	/// Draws one block entity; if its renderer throws, it is tried again with the
	/// world limited to its own block, and left out if that throws too. Returns
	/// whether it was drawn.
	public static boolean draw(StageLevel level, class_2586 be, class_827<class_2586> renderer,
			float partial, class_4587 pose, class_4597 buffers, int light) {
		fresh();
		var type = be.method_11017();
		if (LEFT_OUT.contains(type)) {
			return false;
		}
		// The pose entry and copies of its matrices are saved before drawing, so a renderer that
		// throws halfway can be unwound.
		var mark = pose.method_23760();
		MATRIX.set(mark.method_23761());
		NORMAL.set(mark.method_23762());
		RuntimeException first = null;
		// Types already known to fail with the whole world go straight to being drawn alone.
		if (!ALONE.contains(type)) {
			try {
				renderer.method_3569(be, partial, pose, buffers, light, class_4608.field_21444);
				return true;
			} catch (RuntimeException e) {
				first = e;
				restore(pose, mark);
			}
		}
		// The scene's world is limited to this block for the retry; the finally block always lifts
		// that limit, even when the retry throws.
		level.alone(be.method_11016());
		try {
			renderer.method_3569(be, partial, pose, buffers, light, class_4608.field_21444);
			// A type is marked to be drawn alone only when the first attempt threw and the retry
			// worked.
			if (first != null) {
				ALONE.add(type);
				StageTrouble.once("the renderer of " + id(type), "drawn without the light of the block beside it", first);
			}
			return true;
		} catch (RuntimeException e) {
			restore(pose, mark);
			LEFT_OUT.add(type);
			// The first exception is the one reported when there is one, since it shows the
			// original cause.
			StageTrouble.once("the renderer of " + id(type), "left out", first != null ? first : e);
			return false;
		} finally {
			level.alone(null);
		}
	}

	/// Pops what a thrown renderer left pushed and puts the saved matrices back.
	private static void restore(class_4587 pose, class_4587.class_4665 mark) {
		// Pops back down to the saved entry but never past the last one on the stack.
		while (pose.method_23760() != mark && !pose.method_22911()) {
			pose.method_22909();
		}
		// A renderer may have changed the saved entry's matrices in place, so they are written
		// back from the copies.
		mark.method_23761().set(MATRIX);
		mark.method_23762().set(NORMAL);
	}

	/**
	 * These are shared copies reused on every draw, so draw must only run on one thread at a time.
	 */
	private static final Matrix4f MATRIX = new Matrix4f();
	private static final Matrix3f NORMAL = new Matrix3f();

	private static String id(class_2591<?> type) {
		return String.valueOf(class_7923.field_41181.method_10221(type));
	}

	private StageBlockEntities() {
	}
}
