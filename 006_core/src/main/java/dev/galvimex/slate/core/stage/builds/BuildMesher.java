package dev.galvimex.slate.core.stage.builds;

import dev.galvimex.slate.core.stage.StageAnimations;
import dev.galvimex.slate.core.stage.mesh.BlockTesselator;
import dev.galvimex.slate.core.stage.mesh.StageLayers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1058;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_778;
import net.minecraft.class_8251;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Tesselates one {@code PIECE}³ piece of a {@link BuildVolume} into ready-to-upload {@link Layer}s.
 *
 * <p>The pieces:
 * <ul>
 *   <li>occlusion culling drops a face that faces away from the view region, or that no eye has a
 *       clear line to;</li>
 *   <li>soft lighting replaces the sampled light with the block's own emission plus, for lit
 *       volumes, the sampled light;</li>
 *   <li>animated sprites the model actually draws register for {@link StageAnimations}.</li>
 * </ul>
 *
 * <p>The cull test ({@link Sink#hidden}) is deliberately loose: a face is dropped only when
 * <em>no</em> eye has a clear line to its centre and none of the tested eyes reaches any of its
 * corners.
 */
final class BuildMesher {

  /** Layers a piece meshes into, in draw order. */
  static final List<class_1921> LAYERS = List.of(
      class_1921.method_23577(),
      class_1921.method_23579(),
      class_1921.method_23581(),
      class_1921.method_23583());

  /** A piece: a {@code PIECE}³ cube of builds. One piece is one mesh. */
  static final int PIECE = 32;

  /** Ray occlusion culling, switched off by the {@code slate.buildNoOcclusion} system property. */
  private static final boolean OCCLUSION = !Boolean.getBoolean("slate.buildNoOcclusion");

  /** A meshed layer and the buffers it owns. */
  record Layer(class_1921 type, class_9801 data, List<class_9799> memory) {
    void close() {
      try {
        data.close();
      } catch (RuntimeException ignored) { }
      for (class_9799 b : memory) b.close();
    }
  }

  /** A meshed piece ready for the render thread. */
  record Piece(int index, List<Layer> layers, Set<class_1058> animated, int quads) {
    void close() { for (Layer l : layers) l.close(); }
  }

  private BuildMesher() { }

  /**
   * Meshes the {@code PIECE}³ piece whose minimum corner is at local {@code (x0, y0, z0)}.
   *
   * <p>Translucent layers are sorted back to front about {@code sortAt} before they are returned.
   *
   * @param cull   view region and eyes used for culling, or {@code null} to keep every face
   * @param sortAt point translucency sorts about
   */
  static Piece mesh(BuildVolume volume, class_1920 view, int index,
      int x0, int y0, int z0, boolean soft, @Nullable Cull cull, Vector3f sortAt) {
    Map<class_1921, class_287> builders = new LinkedHashMap<>();
    Map<class_1921, List<class_9799>> memory = new LinkedHashMap<>();
    BlockTesselator blocks = new BlockTesselator(class_5819.method_43047());
    class_4587 pose = new class_4587();
    class_2338.class_2339 pos = new class_2338.class_2339();
    Set<class_1058> animated = new HashSet<>();
    boolean track = StageAnimations.needed();
    Set<class_2680> seen = new HashSet<>();
    // ray occlusion needs eyes to be tested from; an eye-less cull only does the back-face test
    Sink sink = new Sink(soft, volume.lit(), cull,
        OCCLUSION && cull != null && cull.eyes().length > 0 ? volume : null);
    // Pieces at the far edge of the volume are clipped to its size, so a piece may be smaller than
    // PIECE on any axis.
    int x1 = Math.min(volume.sizeX(), x0 + PIECE);
    int y1 = Math.min(volume.sizeY(), y0 + PIECE);
    int z1 = Math.min(volume.sizeZ(), z0 + PIECE);
    boolean meshed = false;
    // Paired with method_20545 in the finally so the call is balanced even when meshing throws.
    class_778.method_20544();
    try {
    for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) for (int x = x0; x < x1; x++) {
      class_2680 state = volume.get(x, y, z);
      if (state.method_26215()) continue;
      pos.method_10103(x, y, z);
      try {
        // soft lighting: the block's own emission is baked into each vertex by the sink
        int emission = soft ? state.method_26213() : 0;
        class_3610 fluid = state.method_26227();
        if (!fluid.method_15769()) {
          class_1921 type = layerOf(StageLayers.fluid(fluid));
          sink.to(blocks.hold(builder(builders, memory, type)), emission,
              x & ~15, y & ~15, z & ~15);
          blocks.liquid(state, fluid, pos, view, sink);
        }
        if (state.method_26217() == class_2464.field_11458) {
          pose.method_34426();
          pose.method_46416(x, y, z);
          // the baked model, rerouted per quad to the layer that quad asks for
          blocks.model(state, pos, view, pose,
              layer -> sink.to(blocks.hold(builder(builders, memory, layerOf(layer))), emission, 0, 0, 0));
        }
        // Sprites are collected once per distinct state, and only when StageAnimations needs them.
        if (track && seen.add(state)) blocks.sprites(state, fluid, animated);
      } catch (RuntimeException failure) {
        // per-block isolation: one failing block renders blank instead of losing the whole piece
        blocks.failed(state, failure);
      }
    }
    // Set only after the whole loop, so the finally frees the allocated buffers when the loop
    // throws instead of leaking them.
    meshed = true;
    } finally {
      class_778.method_20545();
      if (!meshed) for (List<class_9799> mem : memory.values()) for (class_9799 b : mem) b.close();
    }

    List<Layer> layers = new ArrayList<>();
    int quads = 0;
    for (Map.Entry<class_1921, class_287> entry : builders.entrySet()) {
      class_9801 data = entry.getValue().method_60794();
      List<class_9799> mem = memory.get(entry.getKey());
      // A builder that received no vertices yields null; its memory is freed here since no Layer
      // will own it.
      if (data == null) {
        for (class_9799 b : mem) b.close();
        continue;
      }
      // Each quad is four vertices in the built mesh.
      quads += data.method_60822().comp_750() / 4;
      if (entry.getKey() == class_1921.method_23583()) {
        // sort translucent quads back to front now; the index buffer joins this layer's memory
        class_9799 indices = new class_9799(Math.max(256, data.method_60822().comp_751() * 4));
        mem.add(indices);
        data.method_60819(indices, class_8251.method_49906(sortAt.x, sortAt.y, sortAt.z));
      }
      layers.add(new Layer(entry.getKey(), data, mem));
    }
    // Builders are created in first-use order, so layers are put back into LAYERS draw order here.
    layers.sort((a, b) -> Integer.compare(LAYERS.indexOf(a.type()), LAYERS.indexOf(b.type())));
    return new Piece(index, layers, animated, quads);
  }

  private static class_1921 layerOf(class_1921 requested) {
    /*
     * Only the layers we allocate buffers for are drawable. A quad requesting anything else
     * borrows the translucent layer.
     */
    return LAYERS.contains(requested) ? requested : class_1921.method_23583();
  }

  /** Lazily allocates a layer's builder: buffers exist only where the model draws. */
  private static class_287 builder(Map<class_1921, class_287> builders,
      Map<class_1921, List<class_9799>> memory, class_1921 type) {
    class_287 bb = builders.get(type);
    if (bb == null) {
      // each allocation is freed with its piece
      class_9799 mem = new class_9799(type == class_1921.method_23577() ? 262_144 : 65_536);
      memory.computeIfAbsent(type, t -> new ArrayList<>()).add(mem);
      bb = new class_287(mem, class_293.class_5596.field_27382, class_290.field_1590);
      builders.put(type, bb);
    }
    return bb;
  }

  /** The box the build may be viewed from, plus eye points packed as x, y, z triples. */
  record Cull(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float[] eyes) { }

  /**
   * Liquids and baked models, filtered through the cull.
   *
   * <p>The sink buffers up to four incoming vertices, and when the last closes the quad it asks
   * the cull whether to emit them at all.
   */
  private static final class Sink implements class_4588 {
    private final boolean soft;
    private final boolean lit;
    @Nullable private final Cull cull;
    /** Occluder truth for the ray cull, else {@code null}. */
    @Nullable private final BuildVolume occluders;
    private class_4588 out;
    private int emission;
    private float ox;
    private float oy;
    private float oz;
    private final float[] px = new float[4], py = new float[4], pz = new float[4];
    private final float[] u = new float[4], v = new float[4];
    private final float[] nx = new float[4], ny = new float[4], nz = new float[4];
    private final int[] color = new int[4], uv1 = new int[4], uv2 = new int[4];
    private int n = -1;
    /** The current quad's face normal, computed by {@link #seen}. */
    private float fx;
    private float fy;
    private float fz;

    Sink(boolean soft, boolean lit, @Nullable Cull cull, @Nullable BuildVolume occluders) {
      this.soft = soft;
      this.lit = lit;
      this.cull = cull;
      this.occluders = occluders;
    }

    Sink to(class_4588 out, int emission, float ox, float oy, float oz) {
      this.out = out;
      this.emission = emission;
      this.ox = ox;
      this.oy = oy;
      this.oz = oz;
      this.n = -1;
      return this;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
      n++;
      // The counter wraps so a producer that never sends a normal for the fourth vertex overwrites
      // slots 0..3 in turn instead of indexing past the arrays; such a quad is never emitted until
      // a normal arrives while n is 3.
      if (n >= 4) n = 0;  // producers without a quad end — buffer rather than overrun
      px[n] = x + ox;
      py[n] = y + oy;
      pz[n] = z + oz;
      color[n] = 0xFFFFFFFF;
      u[n] = 0;
      v[n] = 0;
      uv1[n] = 0;
      uv2[n] = 0;
      // default normal: up
      nx[n] = 0;
      ny[n] = 1;
      nz[n] = 0;
      return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
      if (n >= 0) color[n] = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
      return this;
    }

    @Override
    public class_4588 method_22913(float uu, float vv) {
      if (n >= 0) {
        u[n] = uu;
        v[n] = vv;
      }
      return this;
    }

    @Override
    public class_4588 method_60796(int a, int b) {
      if (n >= 0) uv1[n] = ((b & 0xFFFF) << 16) | (a & 0xFFFF);
      return this;
    }

    @Override
    public class_4588 method_22921(int a, int b) {
      if (n >= 0) uv2[n] = ((b & 0xFFFF) << 16) | (a & 0xFFFF);
      return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
      if (n < 0) return this;  // a normal before any vertex: ignore, don't throw
      nx[n] = x;
      ny[n] = y;
      nz[n] = z;
      // The normal is the last attribute of a vertex, so the normal on the fourth vertex is what
      // closes the quad; a quad is emitted only then.
      if (n == 3) emit();
      return this;
    }

    private void emit() {
      // Reset first so the next vertex starts a new quad even when this one is culled below.
      n = -1;
      if (cull != null && !seen(cull)) return;
      // Runs after seen, which leaves the face normal in fx, fy, fz that hidden reads; swapping
      // the two tests would make hidden use the previous quad's normal.
      if (occluders != null && cull != null && hidden(occluders, cull.eyes())) return;
      for (int i = 0; i < 4; i++) {
        int light;
        if (soft) {
          /*
           * Soft mode: emission is the block light; lit volumes carry the sampled low light
           * channel over into the high one, the rest get none there.
           */
          int base = lit ? (uv2[i] & 0xFFFF) : 0;
          // Emission sits in the block-light nibble; e.g. emission 15 with sampled low channel
          // 0xF0 gives light 0x00F000F0, so both channels read 240.
          light = (base << 16) | (emission << 4);
        } else {
          light = uv2[i];
        }
        out.method_22912(px[i], py[i], pz[i]);
        int c = color[i];
        out.method_1336((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (c >>> 24) & 0xFF);
        out.method_22913(u[i], v[i]);
        // Splits the packed value back into the low and high 16-bit channels in the order
        // method_22921 takes them.
        out.method_22921(light & 0xFFFF, (light >>> 16) & 0xFFFF);
        out.method_22914(nx[i], ny[i], nz[i]);
      }
    }

    /**
     * Back-face test against the view box: a quad is kept when the box corner furthest along the
     * face normal lies in front of the face's plane. Degenerate quads are always kept.
     */
    private boolean seen(Cull c) {
      // first non-degenerate cross product: collinear near corners are exact zeros
      float ax = px[1] - px[0], ay = py[1] - py[0], az = pz[1] - pz[0];
      float bx = px[2] - px[0], by = py[2] - py[0], bz = pz[2] - pz[0];
      fx = ay * bz - az * by;
      fy = az * bx - ax * bz;
      fz = ax * by - ay * bx;
      // Squared length below 1e-12 means the first triangle's edges are collinear or coincident,
      // so the other diagonal through vertex 3 is tried.
      if (fx * fx + fy * fy + fz * fz < 1.0e-12F) {
        float cx = px[3] - px[0], cy = py[3] - py[0], cz = pz[3] - pz[0];
        fx = by * cz - bz * cy;
        fy = bz * cx - bx * cz;
        fz = bx * cy - by * cx;
        if (fx * fx + fy * fy + fz * fz < 1.0e-12F) {
          fx = fy = fz = 0;
          return true;  // both diagonals degenerate: keep the quad
        }
      }
      // the box corner furthest along the normal
      float qx = fx > 0 ? c.maxX() : c.minX();
      float qy = fy > 0 ? c.maxY() : c.minY();
      float qz = fz > 0 ? c.maxZ() : c.minZ();
      // Positive when the furthest box corner is on the normal's side of the plane through vertex
      // 0, so some point of the view box can see the front face.
      return fx * (qx - px[0]) + fy * (qy - py[0]) + fz * (qz - pz[0]) > 0;
    }

    /**
     * Can no eye reach the face? Rays start 0.02 off the face along its normal, from its centre
     * for every eye and from four corner points pulled 10% toward the centre for the first two
     * eyes; any clear line keeps the face.
     */
    private boolean hidden(BuildVolume v, float[] eyes) {
      float len = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
      // A zero normal (a degenerate quad kept by seen) gives no offset direction; keep it rather
      // than divide by zero.
      if (len < 1.0e-6F) return false;
      // The 0.02 offset lifts the ray start off the face so the face's own block does not block
      // the line.
      float lx = fx / len * 0.02F;
      float ly = fy / len * 0.02F;
      float lz = fz / len * 0.02F;
      float mx = (px[0] + px[1] + px[2] + px[3]) / 4;
      float my = (py[0] + py[1] + py[2] + py[3]) / 4;
      float mz = (pz[0] + pz[1] + pz[2] + pz[3]) / 4;
      for (int e = 0; e < eyes.length; e += 3) {
        float ex = eyes[e];
        float ey = eyes[e + 1];
        float ez = eyes[e + 2];
        // one clear line from the centre to any eye keeps the face
        if (v.clearLine(mx + lx, my + ly, mz + lz, ex, ey, ez)) return false;
      }
      // corner rays, capped at two eyes
      int corners = Math.min(eyes.length, 6);
      for (int i = 0; i < 4; i++) {
        // Pulling each corner 10% toward the centre keeps the start inside the face, off the
        // shared edge where neighbouring blocks meet.
        float cx = px[i] + (mx - px[i]) * 0.1F + lx;
        float cy = py[i] + (my - py[i]) * 0.1F + ly;
        float cz = pz[i] + (mz - pz[i]) * 0.1F + lz;
        for (int e = 0; e < corners; e += 3) {
          if (v.clearLine(cx, cy, cz, eyes[e], eyes[e + 1], eyes[e + 2])) return false;
        }
      }
      return true;
    }
  }

}
