package dev.galvimex.slate.core.stage.mesh;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.stage.StageAnimations;
import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageSoft;
import dev.galvimex.slate.core.stage.StageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_9799;

import org.joml.Matrix4f;

/**
 * One area of a scene, read and stored in one vertex buffer per render layer.
 *
 * <p>Not a single block is able to abort the pass: a block that fails while being read is left out.
 *
 * <p>The animated sprites of the blocks are also collected when reading, so they can be kept moving while drawn.
 */
public final class BlockMesh implements AutoCloseable {

	/**
	 * translucent is fixed when the mesh is built and picks which of the two draw passes draws the
	 * layer.
	 */
	private record Layer(class_1921 type, class_291 buffer, boolean translucent) {
	}

	private final List<Layer> layers = new ArrayList<>();
	private int quads;
	/**
	 * Filled only when animations are needed, and handed to StageAnimations on every draw so these
	 * sprites keep moving.
	 */
	private final Set<class_1058> animated = new HashSet<>();

	private BlockMesh() {
	}

	/**
	 * Reads all the blocks in an area.
	 */
	public static BlockMesh build(StageLevel level, class_2338 min, class_2338 max, class_2338 origin) {
		return build(level, min, max, origin, false);
	}

	/**
	 * @param soft whether to read the area with flat shading and with each block's own light emission as the block
	 *             light of its vertices
	 */
	public static BlockMesh build(StageLevel level, class_2338 min, class_2338 max, class_2338 origin, boolean soft) {
		// Without soft the level's shading is left alone, so flat shading is never switched on and
		// off for nothing.
		if (!soft) {
			return mesh(level, min, max, origin, false);
		}
		// Flat shading stays on for the whole read and the finally block always turns it off
		// again, even when the read throws.
		level.flatShade(true);
		try {
			return mesh(level, min, max, origin, true);
		} finally {
			level.flatShade(false);
		}
	}

	private static BlockMesh mesh(StageLevel level, class_2338 min, class_2338 max, class_2338 origin, boolean soft) {
		var mesh = new BlockMesh();
		// Linked, so the layers come out in the order they were first written to, before the sort
		// by order().
		var builders = new LinkedHashMap<class_1921, class_287>();
		// Every buffer's memory is kept here so the finally block can close it whether or not the
		// read succeeded.
		var memory = new ArrayList<class_9799>();
		var blocks = new BlockTesselator(class_5819.method_43047());
		var pose = new class_4587();
		var offset = new OffsetConsumer();
		var glow = new GlowConsumer();
		var pos = new class_2338.class_2339();
		var view = new StageView(level);
		// Checked once per mesh, not once per block.
		boolean track = StageAnimations.needed();
		// Sprites are collected once per distinct block state; a repeated state adds nothing new.
		Set<class_2680> seen = new HashSet<>();
		try {
			// All bounds are inclusive; with min above max on any axis nothing is read and the
			// mesh is empty.
			for (int y = min.method_10264(); y <= max.method_10264(); y++) {
				for (int z = min.method_10260(); z <= max.method_10260(); z++) {
					for (int x = min.method_10263(); x <= max.method_10263(); x++) {
						var state = level.getBlockState(x, y, z);
						// Air has neither a model nor a fluid, so it is skipped before any work.
						if (state.method_26215()) {
							continue;
						}
						pos.method_10103(x, y, z);
						try {
							// Emission is only read for the soft pass; otherwise it is zero and
							// never used.
							int emission = soft ? state.method_26213() : 0;
							var fluid = state.method_26227();
							if (!fluid.method_15769()) {
								var bb = blocks.hold(builder(builders, memory, StageLayers.fluid(fluid)));
								// Fluid vertices come out relative to the 16-block section of the
								// block, so the offset moves them by the section corner minus the
								// origin. For x = 37 and an origin x of 5 the section corner is 32
								// and the offset is 27.
								offset.wrap(soft ? glow.wrap(bb, emission) : bb,
									(x & ~15) - origin.method_10263(), (y & ~15) - origin.method_10264(), (z & ~15) - origin.method_10260());
								blocks.liquid(state, fluid, pos, view, offset);
							}
							// Only blocks drawn with a model go through the model renderer; other
							// render shapes write no model.
							if (state.method_26217() == class_2464.field_11458) {
								// The pose is reset for each block, so a translation never carries
								// over from the block before.
								pose.method_34426();
								pose.method_46416(x - origin.method_10263(), y - origin.method_10264(), z - origin.method_10260());
								blocks.model(state, pos, view, pose, type -> {
									var consumer = blocks.hold(builder(builders, memory, type));
									return soft ? glow.wrap(consumer, emission) : consumer;
								});
							}
							if (track && seen.add(state)) {
								blocks.sprites(state, fluid, mesh.animated);
							}
						} catch (RuntimeException e) {
							// A failure anywhere in the block drops what it wrote so far and
							// leaves its state out of later reads; the loop goes on.
							blocks.failed(state, e);
						}
					}
				}
			}
			for (var e : builders.entrySet()) {
				var data = e.getValue().method_60794();
				// A builder that got no vertex yields null and no layer is made for it.
				if (data == null) {
					continue;
				}
				// Every quad has four vertices, so 96 vertices count as 24 quads.
				mesh.quads += data.method_60822().comp_750() / 4;
				var vbo = new class_291(class_291.class_8555.field_44793);
				vbo.method_1353();
				vbo.method_1352(data);
				class_291.method_1354();
				// Both translucent layers draw in the translucent pass and every other layer in
				// the opaque pass.
				mesh.layers.add(new Layer(e.getKey(), vbo,
					e.getKey() == class_1921.method_23583() || e.getKey() == class_1921.method_29997()));
			}
		} catch (RuntimeException e) {
			// Buffers already uploaded are freed before the failure goes on up to the caller.
			mesh.close();
			throw e;
		} finally {
			for (var b : memory) {
				b.close();
			}
		}
		// The sort keeps ties in place, so layers with the same order stay in the order they were
		// first written to.
		mesh.layers.sort((first, second) -> Integer.compare(order(first.type), order(second.type)));
		return mesh;
	}

	/**
	 * <p>The drawing order of the layers: solid first, then the two cut-out layers, then any other layer, and
	 * translucent last.
	 */
	private static int order(class_1921 t) {
		if (t == class_1921.method_23577()) return 0;
		if (t == class_1921.method_23579()) return 1;
		if (t == class_1921.method_23581()) return 2;
		if (t == class_1921.method_23583()) return 4;
		// Any layer not named above falls between the cut-out layers and translucent.
		return 3;
	}

	private static class_287 builder(Map<class_1921, class_287> builders, List<class_9799> memory, class_1921 type) {
		var bb = builders.get(type);
		if (bb == null) {
			// Each layer's memory is sized by that layer's own buffer size and kept in memory so
			// it is closed after the upload.
			var mem = new class_9799(type.method_22722());
			memory.add(mem);
			bb = new class_287(mem, class_293.class_5596.field_27382, class_290.field_1590);
			builders.put(type, bb);
		}
		return bb;
	}

	/**
	 * Draws the opaque and cut-out blocks.
	 */
	public void drawOpaque(Matrix4f modelView, Matrix4f projection) {
		// The sprites are handed on before the layers are drawn so they keep moving.
		StageAnimations.keep(animated);
		for (var l : layers) {
			if (!l.translucent) {
				draw(l, modelView, projection);
			}
		}
	}

	/**
	 * Draws the translucent layers, in order.
	 */
	public void drawTranslucent(Matrix4f modelView, Matrix4f projection) {
		StageAnimations.keep(animated);
		for (var l : layers) {
			if (l.translucent) {
				draw(l, modelView, projection);
			}
		}
	}

	private static void draw(Layer l, Matrix4f modelView, Matrix4f projection) {
		// A layer may be drawn with a different layer's state from the one it was built under.
		var state = StageLayers.drawnAs(l.type);
		// The state is set up before the buffer is bound and cleared after it is unbound, so no
		// state leaks into the next layer.
		state.method_23516();
		l.buffer.method_1353();
		l.buffer.method_34427(modelView, projection, RenderSystem.getShader());
		class_291.method_1354();
		state.method_23518();
	}

	/**
	 * Draws the layers of one half through the soft renderer, at the given alpha.
	 *
	 * <p>The cut-out layers are drawn with an alpha test, so they keep their holes.
	 *
	 * @param translucent which half of the sorted layers to draw
	 */
	public void drawSoft(boolean translucent, Matrix4f modelView, Matrix4f projection, float alpha) {
		StageAnimations.keep(animated);
		for (var l : layers) {
			if (l.translucent != translucent) {
				continue;
			}
			var drawn = StageLayers.drawnAs(l.type);
			// The two cut-out layers have different alpha cut-offs, 0.1 and 0.5.
			if (drawn == class_1921.method_23581()) {
				StageSoft.alphaTest(0.1F, true);
			} else if (drawn == class_1921.method_23579()) {
				StageSoft.alphaTest(0.5F, false);
			} else {
				StageSoft.plainAlpha();
			}
			StageSoft.draw(l.buffer, modelView, projection, class_1059.field_5275, alpha,
				translucent, 1F, translucent ? 1F : 0F);
		}
		// Put back to plain alpha, so no alpha test from the last layer carries over to other
		// drawing.
		StageSoft.plainAlpha();
	}

	public int quadCount() {
		return quads;
	}

	/**
	 * Whether anything was read at all.
	 */
	public boolean isEmpty() {
		// Empty both when nothing was read and after close.
		return layers.isEmpty();
	}

	@Override
	public void close() {
		for (var l : layers) {
			// Closing twice is harmless, since the list is cleared after the first close.
			l.buffer.close();
		}
		layers.clear();
	}

	/**
	 * A vertex consumer that replaces the light of every vertex with the block's own emission as block light.
	 */
	private static final class GlowConsumer implements class_4588 {

		/**
		 * One instance is rewrapped for every block, so the wrapper only ever points at the block
		 * being read now.
		 */
		private class_4588 delegate;
		private int emission;

		GlowConsumer wrap(class_4588 delegate, int emission) {
			this.delegate = delegate;
			this.emission = emission;
			return this;
		}

		@Override
		public class_4588 method_22912(float x, float y, float z) {
			delegate.method_22912(x, y, z);
			return this;
		}

		@Override
		public class_4588 method_1336(int r, int g, int b, int a) {
			delegate.method_1336(r, g, b, a);
			return this;
		}

		@Override
		public class_4588 method_22913(float u, float v) {
			delegate.method_22913(u, v);
			return this;
		}

		@Override
		public class_4588 method_60796(int u, int v) {
			delegate.method_60796(u, v);
			return this;
		}

		@Override
		public class_4588 method_22921(int u, int v) {
			// Block light from the block's own emission, no sky light.
			delegate.method_22921(emission << 4, 0);
			return this;
		}

		@Override
		public class_4588 method_22914(float x, float y, float z) {
			delegate.method_22914(x, y, z);
			return this;
		}
	}

	/**
	 * A vertex consumer that moves every position by a fixed offset.
	 */
	private static final class OffsetConsumer implements class_4588 {

		private class_4588 delegate;
		/**
		 * Offsets are whole-block values; they are floats because they are added to vertex
		 * positions.
		 */
		private float ox, oy, oz;

		void wrap(class_4588 delegate, float ox, float oy, float oz) {
			this.delegate = delegate;
			this.ox = ox;
			this.oy = oy;
			this.oz = oz;
		}

		@Override
		public class_4588 method_22912(float x, float y, float z) {
			delegate.method_22912(x + ox, y + oy, z + oz);
			return this;
		}

		@Override
		public class_4588 method_1336(int r, int g, int b, int a) {
			delegate.method_1336(r, g, b, a);
			return this;
		}

		@Override
		public class_4588 method_22913(float u, float v) {
			delegate.method_22913(u, v);
			return this;
		}

		@Override
		public class_4588 method_60796(int u, int v) {
			delegate.method_60796(u, v);
			return this;
		}

		@Override
		public class_4588 method_22921(int u, int v) {
			delegate.method_22921(u, v);
			return this;
		}

		@Override
		public class_4588 method_22914(float x, float y, float z) {
			delegate.method_22914(x, y, z);
			return this;
		}
	}

}
