package dev.galvimex.slate.core.stage.mesh;

import dev.galvimex.slate.core.stage.StageAnimations;
import dev.galvimex.slate.core.stage.StageResources;
import dev.galvimex.slate.core.stage.StageTrouble;
import dev.galvimex.slate.core.stage.platform.StageBlockRenderer;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.class_1058;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_776;
import net.minecraft.class_778;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Reads blocks and fluids through the game's own renderers.
 *
 * <p>What a block writes is held back until the block has come out whole, so a block that fails writes nothing.
 * Blocks the game's renderer fails on are drawn by the scene's own model renderer; blocks that fail there too, and
 * fluids that fail, are left out.
 */
public final class BlockTesselator {

	/**
	 * Keyed by block, so one failure in the game's renderer sends every state of that block to the
	 * scene's own renderer. This is never cleared on reload.
	 */
	private static final Set<class_2248> OWN_WAY = ConcurrentHashMap.newKeySet();
	/**
	 * Keyed by block state, shared by every tesselator, and cleared when the resource generation
	 * changes.
	 */
	private static final Set<class_2680> LEFT_OUT = ConcurrentHashMap.newKeySet();
	/**
	 * Keyed by fluid type, and cleared together with LEFT_OUT.
	 */
	private static final Set<class_3611> DRY = ConcurrentHashMap.newKeySet();

	/**
	 * The resource generation the left out blocks and fluids were recorded for. After a reload what failed before is
	 * given another go.
	 */
	private static volatile int resources = -1;

	@Nullable
	private static volatile class_778 own;

	/**
	 * The block renderer is fetched from the game once for each tesselator.
	 */
	private final class_776 dispatcher = class_310.method_1551().method_1541();
	private final StageBlockRenderer renderer = StageBlockRenderer.get();
	private final class_5819 random;
	private final Held held = new Held();
	private final Matrix4f matrix = new Matrix4f();
	private final Matrix3f normal = new Matrix3f();

	public BlockTesselator(class_5819 random) {
		this.random = random;
		int gen = StageResources.generation();
		// The first tesselator built after a reload clears the failure records, so blocks and
		// fluids that failed before get another go.
		if (resources != gen) {
			resources = gen;
			LEFT_OUT.clear();
			DRY.clear();
		}
	}

	public class_776 dispatcher() {
		return dispatcher;
	}

	/**
	 * Defers output to a consumer, so a failed block never reaches it.
	 *
	 * @return the shared deferred consumer, pointed at the target
	 */
	public class_4588 hold(class_4588 target) {
		// Every target shares the one held consumer; only the target it currently points at
		// changes.
		return held.to(target);
	}

	/**
	 * Draws a block model through the game's block renderer, or through the scene's own model renderer for blocks
	 * the game's renderer failed on.
	 *
	 * @return whether anything was drawn; after a failure the pose is restored to how it was given
	 */
	public boolean model(class_2680 state, class_2338 pos, class_1920 view, class_4587 pose,
		Function<class_1921, class_4588> layer) {
		if (LEFT_OUT.contains(state)) {
			return false;
		}
		var block = state.method_26204();
		// The top of the stack and its matrices are saved first, so a failed render can be rolled
		// back to them.
		var mark = pose.method_23760();
		matrix.set(mark.method_23761());
		normal.set(mark.method_23762());
		RuntimeException game = null;
		if (!OWN_WAY.contains(block)) {
			// Held output reaches the targets only on commit, so a failed render leaves the
			// targets untouched.
			held.begin();
			try {
				renderer.render(dispatcher, state, pos, view, pose, layer, random);
				held.commit();
				return true;
			} catch (RuntimeException e) {
				held.discard();
				restore(pose, mark);
				// From now on this block goes straight to the scene's own renderer and never tries
				// the game's renderer again.
				OWN_WAY.add(block);
				game = e;
			}
		}
		// Drawn by the scene's own model renderer.
		held.begin();
		try {
			renderer.renderWith(own(), dispatcher, state, pos, view, pose, layer, random);
			held.commit();
			// Not reported again when the block's colouring already failed and was reported.
			if (game != null && !StageColors.broken(block)) {
				StageTrouble.once("the block " + id(block), "drawn by the scene's own block renderer", game);
			}
			return true;
		} catch (RuntimeException e) {
			held.discard();
			restore(pose, mark);
			// Failing in both renderers leaves this state out until the next resource reload.
			LEFT_OUT.add(state);
			StageTrouble.once("the block " + id(block), "left out", e);
			return false;
		}
	}

	/**
	 * Draws a fluid through the game's fluid renderer; a fluid that fails is left out.
	 *
	 * @return whether anything was drawn
	 */
	public boolean liquid(class_2680 state, class_3610 fluid, class_2338 pos, class_1920 view, class_4588 out) {
		var type = fluid.method_15772();
		if (DRY.contains(type)) {
			return false;
		}
		held.begin();
		try {
			dispatcher.method_3352(pos, view, out, state, fluid);
			held.commit();
			return true;
		} catch (RuntimeException e) {
			held.discard();
			// The whole fluid type is left out until the next resource reload, not just this
			// state.
			DRY.add(type);
			StageTrouble.once("the liquid " + class_7923.field_41173.method_10221(type), "left out", e);
			return false;
		}
	}

	/**
	 * Collects the animated sprites of a block and its fluid.
	 */
	public void sprites(class_2680 state, class_3610 fluid, Set<class_1058> into) {
		try {
			if (!fluid.method_15769()) {
				StageAnimations.collect(fluid, into);
			}
			if (state.method_26217() == class_2464.field_11458) {
				StageAnimations.collect(dispatcher.method_3349(state), state, into);
			}
		} catch (RuntimeException e) {
			// A failure here only stops the sprites from moving; the block itself is still drawn.
			StageTrouble.once("the textures of " + id(state.method_26204()), "not kept moving", e);
		}
	}

	/**
	 * Drops what the block wrote so far and leaves the block state out.
	 */
	public void failed(class_2680 state, RuntimeException e) {
		held.discard();
		LEFT_OUT.add(state);
		StageTrouble.once("the block " + id(state.method_26204()), "left out", e);
	}

	private void restore(class_4587 pose, class_4587.class_4665 mark) {
		// Pops whatever the failed render pushed, but never pops past the mark or empties the
		// stack.
		while (pose.method_23760() != mark && !pose.method_22911()) {
			pose.method_22909();
		}
		// Matrices the render changed in place are set back to their saved values.
		mark.method_23761().set(matrix);
		mark.method_23762().set(normal);
	}

	/**
	 * Built only once and shared across tesselators; two threads that race here may each build
	 * one, and the last one is kept.
	 */
	private class_778 own() {
		var r = own;
		if (r == null) {
			r = renderer.modelRenderer(new StageColors(class_310.method_1551().method_1505()));
			own = r;
		}
		return r;
	}

	private static String id(class_2248 block) {
		return String.valueOf(class_7923.field_41175.method_10221(block));
	}

	/**
	 * Holds the vertices of one block, each with the target it goes to, and writes them out on commit.
	 */
	private static final class Held implements class_4588 {

		/**
		 * The stride in floats: position, texture, normal.
		 */
		private static final int F = 8;

		/**
		 * Grows by doubling; the same target is never stored twice because to() looks it up first.
		 */
		private class_4588[] targets = new class_4588[4];
		private int targetCount;
		/**
		 * Stays -1 until to() is called, and until then every vertex is dropped.
		 */
		private int current = -1;

		private int count;
		/**
		 * Which target each vertex goes to.
		 */
		private int[] owner = new int[256];
		private float[] floats = new float[256 * F];
		private int[] colour = new int[256];
		private int[] light = new int[256];

		/**
		 * @return this consumer, pointed at the target
		 */
		class_4588 to(class_4588 target) {
			for (int i = 0; i < targetCount; i++) {
				if (targets[i] == target) {
					current = i;
					return this;
				}
			}
			if (targetCount == targets.length) {
				targets = Arrays.copyOf(targets, targetCount * 2);
			}
			targets[targetCount] = target;
			current = targetCount++;
			return this;
		}

		void begin() {
			count = 0;
		}

		void discard() {
			count = 0;
		}

		/**
		 * Writes the held vertices to their targets, in the order they came.
		 */
		void commit() {
			// Each vertex is replayed in the order the consumer calls expect: position, colour,
			// texture, light, normal.
			for (int i = 0; i < count; i++) {
				var t = targets[owner[i]];
				int o = i * F;
				int c = colour[i];
				t.method_22912(floats[o], floats[o + 1], floats[o + 2]);
				// The colour is packed as ARGB; -1 means opaque white.
				t.method_1336(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, c >>> 24 & 0xFF);
				t.method_22913(floats[o + 3], floats[o + 4]);
				// Block light is in the low 16 bits and sky light in the high 16 bits.
				t.method_22921(light[i] & 0xFFFF, light[i] >>> 16 & 0xFFFF);
				t.method_22914(floats[o + 5], floats[o + 6], floats[o + 7]);
			}
			count = 0;
		}

		@Override
		public class_4588 method_22912(float x, float y, float z) {
			if (current < 0) {
				return this;
			}
			// All four arrays grow together so any vertex index is valid in each of them.
			if (count == owner.length) {
				int more = count * 2;
				owner = Arrays.copyOf(owner, more);
				colour = Arrays.copyOf(colour, more);
				light = Arrays.copyOf(light, more);
				floats = Arrays.copyOf(floats, more * F);
			}
			int o = count * F;
			floats[o] = x;
			floats[o + 1] = y;
			floats[o + 2] = z;
			// Defaults that last until the calls that follow set them: texture 0,0, an upward
			// normal, white colour and no light.
			floats[o + 3] = 0;
			floats[o + 4] = 0;
			floats[o + 5] = 0;
			floats[o + 6] = 1;
			floats[o + 7] = 0;
			owner[count] = current;
			colour[count] = -1;
			light[count] = 0;
			count++;
			return this;
		}

		@Override
		public class_4588 method_1336(int r, int g, int b, int a) {
			// Calls that come before any vertex are ignored.
			if (count > 0) {
				colour[count - 1] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
			}
			return this;
		}

		@Override
		public class_4588 method_22913(float u, float v) {
			if (count > 0) {
				floats[(count - 1) * F + 3] = u;
				floats[(count - 1) * F + 4] = v;
			}
			return this;
		}

		@Override
		public class_4588 method_60796(int u, int v) {
			// Overlay coordinates are not held.
			return this;
		}

		@Override
		public class_4588 method_22921(int u, int v) {
			if (count > 0) {
				light[count - 1] = (v & 0xFFFF) << 16 | u & 0xFFFF;
			}
			return this;
		}

		@Override
		public class_4588 method_22914(float x, float y, float z) {
			if (count > 0) {
				int o = (count - 1) * F;
				floats[o + 5] = x;
				floats[o + 6] = y;
				floats[o + 7] = z;
			}
			return this;
		}
	}

}
