package dev.galvimex.slate.teams.client.hud;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.theme.Colors;

import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * In-world geometry: the halo ring and the waypoint pillars. Both are built as position-color
 * quads in camera-relative coordinates and drawn with blending.
 *
 * <p>{@link #beam} / {@link #ring} fill a builder from {@link #begin}; {@link #drawLight} uploads
 * and draws it. {@link #translucent}/{@link #restore} bracket the render state.
 */
final class WorldDraw {

  /** A scratch buffer reused across draws. */
  private static final class_9799 BYTES = new class_9799(32768);

  /** Retained upload for {@link #drawLight}; recreated if closed. */
  private static @Nullable class_291 buffer;

  private WorldDraw() {
  }

  /** A scratch builder for position-color quads — see {@link #drawLight}. */
  static class_287 begin() {
    // Quads of position plus color, matching the position-color shader used in drawLight.
    return new class_287(BYTES, class_293.class_5596.field_27382, class_290.field_1576);
  }

  // ---- geometry ----------------------------------------------------------------------------

  /**
   * A tapered pillar rising {@code height} blocks from a camera-relative point, its RGB from
   * {@code rgb} and a multiplied opacity {@code alpha}. When {@code phase} is finite the strength
   * carries a wave climbing the beam ({@link #strength}); {@code NaN} holds it steady.
   */
  static void beam(class_287 b, float rx, float ry, float rz, float height, float core, float bloom,
      int rgb, float alpha, float phase) {
    // Nearly invisible or zero-height beams add no vertices at all.
    if (alpha <= 0.004F || height <= 0) {
      return;
    }
    // Horizontal axis perpendicular to the camera, so the flat ribbons face the player.
    float len = (float) Math.sqrt(rx * rx + rz * rz);
    float px, pz;
    if (len < 0.001F) {
      px = 1f;
      pz = 0f;
    } else {
      px = -rz / len;
      pz = rx / len;
    }
    // Eight vertical bands, so the strength falloff and wave are sampled at nine heights.
    int planes = 8;
    float prev = strength(0f, phase) * alpha;
    for (int i = 0; i < planes; i++) {
      float t0 = (float) i / planes;
      float t1 = (float) (i + 1) / planes;
      float next = strength(t1, phase) * alpha;
      // The t² spacing packs bands near the base, where the strength changes fastest.
      float y0 = ry + height * t0 * t0;
      float y1 = ry + height * t1 * t1;
      int cOutA = Colors.withAlpha(rgb, Math.round(0.36F * 255f * prev));
      int cOutB = Colors.withAlpha(rgb, Math.round(0.36F * 255f * next));
      int cCorA = Colors.withAlpha(rgb, Math.round(0.90F * 255f * prev));
      int cCorB = Colors.withAlpha(rgb, Math.round(0.90F * 255f * next));
      // The same RGB at zero alpha, so blending toward the edges fades without a color shift.
      int clear = rgb & 0x00FFFFFF;

      // Outer glow: coloured at the axis, fading to clear at either side.
      quad(b, rx - px * bloom, y0, rz - pz * bloom, clear, rx, y0, rz, cOutA, rx, y1, rz, cOutB, rx - px * bloom, y1, rz - pz * bloom, clear);
      quad(b, rx, y0, rz, cOutA, rx + px * bloom, y0, rz + pz * bloom, clear, rx + px * bloom, y1, rz + pz * bloom, clear, rx, y1, rz, cOutB);
      // Solid core: a narrow, denser strip along the axis.
      quad(b, rx - px * core, y0, rz - pz * core, cCorA, rx + px * core, y0, rz + pz * core, cCorA,
          rx + px * core, y1, rz + pz * core, cCorB, rx - px * core, y1, rz - pz * core, cCorB);
      prev = next;
    }
  }

  /** The strength at height fraction {@code t}: fading toward the top, with an optional wave. */
  private static float strength(float t, float phase) {
    // (1 - t²)^1.5: full at the base, gone at the top. NaN phase holds it steady.
    float u = 1f - t * t;
    // For example, at t = 0.5, u = 0.75 and the strength is about 0.65.
    float base = u * (float) Math.sqrt(u);
    if (Float.isNaN(phase)) {
      return base;
    }
    // A sine wave travelling up the beam, varying it between 82% and 100%.
    float ct = t * 9f;
    float crest = class_3532.method_15374(phase - ct);
    return base * (0.82f + 0.18f * crest);
  }

  /** A flat horizontal annulus at camera-relative height {@code ry}, radius {@code r}, width {@code w}. */
  static void ring(class_287 b, float rx, float ry, float rz, float r, float w, int rgb, float alpha) {
    if (alpha <= 0.004F || r <= 0) {
      return;
    }
    int segs = 28;
    // The inner radius is floored at zero so a band wider than the ring does not turn inside out.
    float r0 = Math.max(0f, r - w / 2f), r1 = r + w / 2f;
    int mid = Colors.withAlpha(rgb, Math.round(255f * class_3532.method_15363(alpha, 0f, 1f)));
    int clear = rgb & 0x00FFFFFF;
    float ca = 1f, sa = 0f;
    // The cos/sin pair is carried over from the previous step, so each segment computes only its
    // new end angle.
    for (int i = 1; i <= segs; i++) {
      float ang = i * (float) (Math.PI * 2) / segs;
      float cb = class_3532.method_15362(ang), sb = class_3532.method_15374(ang);
      // Transparent fringes, solid mid-band — a soft read without needing AA.
      quad(b, rx + ca * r0, ry, rz + sa * r0, clear, rx + ca * r, ry, rz + sa * r, mid, rx + cb * r, ry, rz + sb * r, mid, rx + cb * r0, ry, rz + sb * r0, clear);
      quad(b, rx + ca * r, ry, rz + sa * r, mid, rx + ca * r1, ry, rz + sa * r1, clear, rx + cb * r1, ry, rz + sb * r1, clear, rx + cb * r, ry, rz + sb * r, mid);
      ca = cb;
      sa = sb;
    }
  }

  /** One flat quad from four vertices, each with its own color. */
  static void quad(
      class_287 b,
      float ax, float ay, float az, int ca,
      float bx, float by, float bz, int cb,
      float cx, float cy, float cz, int cc,
      float dx, float dy, float dz, int cd) {
    b.method_22912(ax, ay, az).method_39415(ca);
    b.method_22912(bx, by, bz).method_39415(cb);
    b.method_22912(cx, cy, cz).method_39415(cc);
    b.method_22912(dx, dy, dz).method_39415(cd);
  }

  // ---- draw --------------------------------------------------------------------------------

  /**
   * Uploads the built quads and draws them with the position-color shader: once faintly with
   * depth ignored, so occluded parts still show through, then fully with depth testing.
   */
  static void drawLight(class_287 b) {
    // A builder with no vertices yields null, and nothing is uploaded or drawn.
    class_9801 mesh = b.method_60794();
    if (mesh == null) {
      return;
    }
    // A closed buffer cannot be reused, so a fresh one is created.
    if (buffer == null || buffer.method_43444()) {
      buffer = new class_291(class_291.class_8555.field_44794);
    }
    buffer.method_1353();
    buffer.method_1352(mesh);
    class_5944 shader = class_757.method_34540();
    if (shader != null) {
      WorldDraw.translucent();
      Matrix4f mv = RenderSystem.getModelViewMatrix();
      Matrix4f proj = RenderSystem.getProjectionMatrix();
      // Faint pass through everything, then the solid pass where nothing is in front.
      RenderSystem.depthFunc(GL11.GL_ALWAYS);
      RenderSystem.setShaderColor(1f, 1f, 1f, 0.22f);
      buffer.method_34427(mv, proj, shader);
      RenderSystem.depthFunc(GL11.GL_LEQUAL);
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
      buffer.method_34427(mv, proj, shader);
    }
    // Unbinds the vertex buffer; the render state set by translucent is left for the caller to
    // restore.
    class_291.method_1354();
  }

  // ---- state -------------------------------------------------------------------------------

  /** Blending for the translucent quads; depth-test on (occluded by terrain/entities) but no depth write. */
  static void translucent() {
    RenderSystem.enableBlend();
    // Color keeps classic alpha-over; alpha accumulates instead.
    RenderSystem.blendFuncSeparate(
        GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
        GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
    // Without depth writes, overlapping translucent quads do not hide each other and the order
    // they are drawn in matters less.
    RenderSystem.depthMask(false);
    // Culling is off because the ribbons are single flat quads that must show from both sides.
    RenderSystem.disableCull();
    RenderSystem.enableDepthTest();
    RenderSystem.depthFunc(GL11.GL_LEQUAL);
  }

  /** Back to the default render state. */
  static void restore() {
    RenderSystem.depthMask(true);
    RenderSystem.enableDepthTest();
    RenderSystem.depthFunc(GL11.GL_LEQUAL);
    RenderSystem.enableCull();
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableBlend();
    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
  }

  /** Drop the retained upload. */
  static void release() {
    // Nulled after closing, so the next drawLight makes a new buffer.
    if (buffer != null) {
      buffer.close();
    }
    buffer = null;
  }
}
