package dev.galvimex.slate.teams.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.client.render.SlateRenderEvents;

import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The world camera and matrices captured each frame, through which the HUD projects world points
 * onto the screen.
 *
 * <p>Projection is {@link #VIEW} → {@link #PROJECTION} → perspective divide against {@link #POINT}.
 * When the camera is behind a point {@code w} collapses toward zero and the projection explodes to
 * a huge, wrong screen coordinate — which is why {@link #project} reports {@code front} and
 * callers clamp anything behind, rather than trusting where the dot lands.
 */
final class WorldView {

  /** Breathing room between an edge-clamped dot and the screen border. */
  static final int EDGE_SIDE = 14;

  static final int EDGE_TOP = 14;

  /** Bottom margin, larger than the others. */
  static final int EDGE_BOTTOM = 50;

  /** One projected point: where it lands and which way along the screen it leans off-centre. */
  static final class Spot {
    /** Screen x/y; only meaningful when {@link #front}. */
    float x, y;

    boolean front;

    /** View-space depth in front of the eye. */
    float depth;

    /** Unit direction from screen-centre toward the point, y-down — the edge-clamp ray. */
    float dirX, dirY;

    /** True when in front and on screen, inset by {@code pad} (negative allows overhang). */
    boolean within(int w, int h, int pad) {
      // Positive pad insets the test area and negative pad lets the point sit just off screen; a
      // point behind the camera always fails.
      return front && x >= pad && x <= w - pad && y >= pad && y <= h - pad;
    }

    /** How dead-ahead: 1 at the crosshair, fading to 0 by {@code radius} px out. */
    float focus(int w, int h, float radius) {
      if (!front) {
        return 0f;
      }
      float dx = x - w / 2f;
      float dy = y - h / 2f;
      float dist = (float) Math.sqrt(dx * dx + dy * dy);
      if (dist >= radius) {
        return 0f;
      }
      // Linear falloff; at half the radius this gives 0.5.
      return 1f - dist / radius;
    }
  }

  /**
   * Resolves a {@link Spot} to a screen position for an element of half-size {@code (halfW, halfH)}:
   * the spot itself when the element fits inside the edge margins, else a clip to the border along
   * the spot's {@link Spot#dirX}/{@link Spot#dirY} ray. Returns true when the position was clamped
   * to the edge.
   */
  static boolean place(Spot spot, int w, int h, int halfW, int halfH, float[] out) {
    int left = halfW + EDGE_SIDE;
    int top = halfH + EDGE_TOP;
    int right = halfW + EDGE_SIDE;
    int bottom = halfH + EDGE_BOTTOM;
    // A spot behind the camera always goes to the edge clamp, because its x and y are stale.
    boolean inFrame = spot.front
        && spot.x >= left && spot.x <= w - right
        && spot.y >= top && spot.y <= h - bottom;
    if (inFrame) {
      out[0] = spot.x;
      out[1] = spot.y;
      return false;
    }
    HudDraw.edgePoint(w, h, spot.dirX, spot.dirY, left, top, right, bottom, out);
    return true;
  }

  // ---- captured -----------------------------------------------------------------------------

  private static final Matrix4f VIEW = new Matrix4f();
  private static final Matrix4f PROJECTION = new Matrix4f();
  private static final Vector4f POINT = new Vector4f();

  private static double camX, camY, camZ;
  private static float yaw;
  private static float partialTick;
  private static boolean fresh;

  private WorldView() {
  }

  // ---- capture ------------------------------------------------------------------------------

  /** Snapshots the render matrices and camera for this frame. */
  static void capture(SlateRenderEvents.WorldRenderContext context) {
    // Copied so the HUD can project with this frame's matrices later.
    VIEW.set(RenderSystem.getModelViewMatrix());
    PROJECTION.set(RenderSystem.getProjectionMatrix());
    class_243 pos = context.camera().method_19326();
    camX = pos.field_1352;
    camY = pos.field_1351;
    camZ = pos.field_1350;
    yaw = context.camera().method_19330();
    partialTick = context.partialTick();
    // The HUD may project only after this is set; endFrame clears it so a HUD drawn without a
    // world frame skips projection.
    fresh = true;
  }

  /** True once a world frame has been captured and not yet consumed by {@link #endFrame}. */
  static boolean ready() {
    return fresh;
  }

  /** Marks the capture as used; the next frame must capture again. */
  static void endFrame() {
    fresh = false;
  }

  static double camX() {
    return camX;
  }

  static double camY() {
    return camY;
  }

  static double camZ() {
    return camZ;
  }

  /** The captured camera's yaw. */
  static float yaw() {
    return yaw;
  }

  /** This frame's partial tick — the lerp parameter to use for partial-tick positions. */
  static float partialTick() {
    return partialTick;
  }

  // ---- projection ---------------------------------------------------------------------------

  /**
   * Projects a world point into {@code out}; {@link Spot#front} is false unless it lies in front
   * of the near plane. Behind-the-camera clip positions give wrong-signed divides, so their
   * division is skipped and the caller clamps to the frame border instead.
   */
  static boolean project(double x, double y, double z, int screenW, int screenH, Spot out) {
    // Subtracting the captured camera in DOUBLE keeps the float view matrix working on small
    // vectors, so world coordinates stay precise at any distance from origin.
    POINT.set((float) (x - camX), (float) (y - camY), (float) (z - camZ), 1f);
    VIEW.transform(POINT);

    // Direction from screen centre taken from view space, so it stays valid for points behind
    // the camera.
    float sx = PROJECTION.m00() * POINT.x * screenW;
    float sy = -PROJECTION.m11() * POINT.y * screenH;
    float slen = (float) Math.sqrt(sx * sx + sy * sy);
    if (slen > 0.0001f) {
      out.dirX = sx / slen;
      out.dirY = sy / slen;
    } else {
      out.dirX = 0f;
      // A point dead ahead or directly behind has no lean, so the direction defaults to straight
      // down.
      out.dirY = 1f;
    }
    // View space looks down negative z, so a positive depth means in front of the eye.
    out.depth = -POINT.z;

    PROJECTION.transform(POINT); // clip space; divided by w below, y up
    // A small positive w threshold, not zero, keeps near-plane points from blowing up in the
    // divide.
    out.front = POINT.w > 0.05f;
    if (out.front) {
      out.x = (POINT.x / POINT.w * 0.5f + 0.5f) * screenW;
      out.y = (0.5f - POINT.y / POINT.w * 0.5f) * screenH;
    }
    return out.front;
  }
}
