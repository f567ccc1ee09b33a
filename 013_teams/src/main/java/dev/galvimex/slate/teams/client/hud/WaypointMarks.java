package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.WaypointIcons;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/**
 * The waypoint layer: the faint in-world beams and the labels over waypoints in view.
 */
final class WaypointMarks {

  private static final int LABEL_H = 12;
  private static final int NAME_MAX = 110;

  /** Beam fade: gone close to the point, full a few blocks out. */
  private static final float BEAM_GONE = 5f;
  private static final float BEAM_WHOLE = 14f;

  /** Pillar height in blocks before distance scaling. */
  private static final float BEAM_HEIGHT = 200f;

  // ---- label -------------------------------------------------------------------------------

  /** A marked place's label. {@link #open} gates the name chip; {@link #width} lerps the pill. */
  private static final class Label {
    final Anim shown = new Anim(0f, 220, Ease.OUT_CUBIC);
    final Anim open = new Anim(0f, 170, Ease.OUT_CUBIC);
    final Anim width = new Anim(0f, 170, Ease.OUT_CUBIC);
    /** Offset from the anchor point to the placed label, eased as the label stack shifts. */
    final Anim lift = new Anim(0f, 160, Ease.OUT_CUBIC);
    boolean placed;
    long seen;
    /** The name is truncated — remeasure only when the name actually changes. */
    String nameOf = "";
    class_5481 name = class_5481.field_26385;
    int nameW;
    final HudDraw.Distance distance = new HudDraw.Distance();
  }

  private static final Map<String, Label> LABELS = new HashMap<>();

  private static final WorldView.Spot SPOT = new WorldView.Spot();

  private WaypointMarks() {
  }

  /** The waypoints to draw: the demo's set when previewing, else the live team's. */
  private static List<TeamData.Waypoint> waypoints() {
    var demo = HudDemo.waypoints();
    if (demo != null) {
      return demo;
    }
    var team = TeamsState.team();
    return team == null ? List.of() : team.waypoints;
  }

  // ---- beams (world) -------------------------------------------------------------------------

  /** The faint pillars standing over waypoints in the current dimension. */
  static void beams(class_287 b) {
    TeamsConfig cfg = TeamsConfig.get();
    if (!cfg.worldWaypoints) {
      return;
    }
    var list = waypoints();
    if (list.isEmpty()) {
      return;
    }
    class_310 mc = class_310.method_1551();
    String dim = TeamsState.currentDimension();
    // Beams farther than this are pulled in along their direction and scaled down to fit.
    float cap = Math.max(64f, mc.field_1690.method_38521() * 16f * 0.85f);
    // The shimmer follows the theme's motion setting; no motion keeps the beam steady.
    float motion = HudDraw.theme().motion();
    // Seconds wrapped every ten minutes keep the float small enough to stay precise; dividing by
    // motion slows the shimmer as motion grows, and NaN tells the beam to hold steady.
    float t = motion <= 0f ? Float.NaN : (Clock.nowMs() % 600_000L) / 1000f / motion;
    for (TeamData.Waypoint wp : list) {
      if (!dim.equals(wp.dimension) || !cfg.showsWaypoint(wp.id)) {
        continue;
      }
      // Relative to the camera ⇒ render-space coords, meshed untranslated.
      float x = (float) (wp.x + 0.5 - WorldView.camX());
      float y = (float) (wp.y - WorldView.camY());
      float z = (float) (wp.z + 0.5 - WorldView.camZ());
      float horiz = (float) Math.sqrt(x * x + z * z);
      // Zero within 5 horizontal blocks, rising linearly to 1 at 14; at 9.5 blocks this gives 0.5.
      float near = class_3532.method_15363((horiz - BEAM_GONE) / (BEAM_WHOLE - BEAM_GONE), 0f, 1f);
      if (near <= 0) {
        continue;
      }
      float scale = 1f;
      // A beam past the cap is moved along its camera ray to the cap distance and shrunk by the
      // same factor, so it keeps its screen position and apparent size while staying inside the
      // far plane.
      if (horiz > cap) {
        scale = cap / horiz;
        x *= scale;
        y *= scale;
        z *= scale;
      }
      float draw = horiz * scale;
      // Core and glow widen with distance so far beams stay visible.
      float core = Math.max(0.13F, draw * 0.0022F);
      float bloom = Math.max(0.7F, draw * 0.011F);
      // Scaled height, but never shorter than 60% of the drawn distance, so a distant capped
      // pillar still reaches well up the screen.
      float length = Math.max(BEAM_HEIGHT * scale, draw * 0.6f);
      // Fades in close up and dims slightly far away.
      float a = near * (0.95f - 0.25f * class_3532.method_15363((horiz - 96f) / 400f, 0f, 1f));
      // The low byte of the id hash offsets each beam's wave by up to about 28 radians, so
      // neighbouring beams do not pulse in step.
      float phase = Float.isNaN(t) ? Float.NaN : t * 2.4f + (wp.id.hashCode() & 0xff) * 0.11f;
      WorldDraw.beam(b, x, y, z, length, core, bloom, wp.color, a, phase);
    }
  }

  // ---- labels (HUD) -------------------------------------------------------------------------

  /**
   * Labels over waypoints in view: a pill with the icon and distance, opening to show the name
   * when the crosshair is near the waypoint.
   */
  static void labels(class_332 g) {
    class_310 mc = class_310.method_1551();
    List<TeamData.Waypoint> list = waypoints();
    TeamsConfig cfg = TeamsConfig.get();
    boolean world = cfg.worldWaypoints && WorldView.ready() && mc.field_1724 != null;

    // Nothing to label, or no player: drop every label.
    if (list.isEmpty() || mc.field_1724 == null) {
      LABELS.clear();
      return;
    }

    String dim = TeamsState.currentDimension();
    class_243 pos = mc.field_1724.method_30950(WorldView.partialTick());
    int w = g.method_51421();
    int h = g.method_51443();
    long now = Clock.nowMs();

    for (TeamData.Waypoint wp : list) {
      boolean inWorld = world && dim.equals(wp.dimension) && cfg.showsWaypoint(wp.id);
      Label lbl = LABELS.get(wp.id);
      // Labels are created only for waypoints drawn in this world; a known label that has left the
      // view still runs below so its fade-out can finish.
      if (lbl == null) {
        if (!inWorld) {
          continue;
        }
        lbl = new Label();
        LABELS.put(wp.id, lbl);
      }
      // Stamped every frame it is visited; the sweep at the end drops labels whose stamp is stale.
      lbl.seen = now;

      double dx = wp.x + 0.5 - pos.field_1352;
      double dy = wp.y - pos.field_1351;
      double dz = wp.z + 0.5 - pos.field_1350;
      double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

      // Projected a little above the waypoint; it must land on screen, allowing a small overhang.
      boolean onscreen = inWorld && WorldView.project(wp.x + 0.5, wp.y + 1.8, wp.z + 0.5, w, h, SPOT)
          && SPOT.within(w, h, -8);
      // Set every frame, so leaving the screen eases the label out instead of cutting it.
      lbl.shown.set(onscreen ? 1f : 0f);
      float appear = lbl.shown.get();

      if (appear <= 0.01F) {
        // Fully gone: the next appearance snaps into place instead of easing.
        lbl.placed = false;
        continue;
      }

      // A label that is still fading but no longer projectable keeps its fade state and is not
      // drawn this frame.
      if (!inWorld || !SPOT.front) {
        continue;
      }
      // The name opens only within 16% of the screen height of the crosshair.
      float facing = SPOT.focus(w, h, h * 0.16f);
      lbl.open.set(facing > 0 ? 1f : 0f);
      float open = lbl.open.get();
      // Fades out right next to the waypoint.
      float distFade = class_3532.method_15363((float) (dist - 3) / 5f, 0f, 1f);
      // Dims slightly for far waypoints.
      float headroom = class_3532.method_15363((float) (dist - 128) / 512f, 0f, 1f);
      // An unfocused label sits at 74% opacity, and very far labels lose up to another 20%.
      float alpha = appear * distFade * (0.74f + 0.26f * open) * (1f - 0.2f * headroom);
      if (alpha <= 0.02f) {
        continue;
      }

      // Truncate and measure the name only when it changes.
      if (!lbl.nameOf.equals(wp.name)) {
        lbl.nameOf = wp.name;
        class_2561 full = class_2561.method_43470(wp.name);
        lbl.name = SlateDraw.truncate(full, NAME_MAX);
        // Capped to the truncated width, so a long name never widens the pill past NAME_MAX.
        lbl.nameW = Math.min(NAME_MAX, SlateDraw.width(full));
      }
      class_2561 distTxt = lbl.distance.of(dist).text;
      int distW = lbl.distance.width;

      // Compact pill: icon + distance; when aimed at, it widens to fit the name, centred on the
      // anchor.
      int pad = 4;
      int gap = 3;
      int compactW = LABEL_H + gap + distW + pad;
      int openedW = facing > 0 && lbl.nameW > 0 ? compactW + lbl.nameW + pad : compactW;
      int tx = Math.round(SPOT.x);
      int ty = Math.round(SPOT.y);
      int wantY = ty - 3 - LABEL_H;
      // Clamped 2px inside both screen edges; when the pill is wider than the screen it pins to
      // the left edge.
      int left = class_3532.method_15340(Math.round(SPOT.x - openedW / 2f), 2, Math.max(2, w - openedW - 2));
      // The stack may move the label off its wanted row to avoid overlapping labels already placed
      // this frame.
      int clearY = LabelStack.place(left, wantY, openedW, LABEL_H, true);
      // First placement snaps width and lift so a newly shown label does not slide in from zero.
      if (!lbl.placed) {
        lbl.width.snap(openedW);
        lbl.lift.snap(clearY - ty);
        lbl.placed = true;
      } else {
        lbl.width.set(openedW);
        lbl.lift.set(clearY - ty);
      }

      int lw = Math.round(lbl.width.get());
      // Keeps the eased pill centred within the slot reserved for its target width.
      int lx = left + (openedW - lw) / 2;
      int ly = ty + Math.round(lbl.lift.get());
      int color = 0xFF000000 | wp.color;
      int mark = HudDraw.readable(wp.color);
      float a = alpha;
      HudDraw.batch(g, () -> {
        HudDraw.stem(g, tx, ty, lx, ly + LABEL_H, lw, mark, a);
        HudDraw.pill(g, lx, ly, lw, LABEL_H, a);
        HudDraw.text(g, distTxt, lx + lw - pad - distW, ly + 2, HudDraw.mutedColor(), a);
      });
      if (open > 0.02f) {
        int nx = lx + LABEL_H + gap;
        int ex = lx + lw - pad - distW - gap;
        // Skipped when the pill is still too narrow to leave room for any name between the icon
        // and the distance.
        if (ex > nx) {
          g.method_44379(nx, ly, ex, ly + LABEL_H);
          HudDraw.text(g, lbl.name, nx, ly + 2, HudDraw.textColor(), a * open);
          g.method_44380();
        }
      }
      HudDraw.badge(g, WaypointIcons.get(wp.icon), lx, ly, LABEL_H, color, a);
    }
    // The map can only outgrow the list once a waypoint was removed, so the sweep runs only then.
    if (LABELS.size() > list.size()) {
      LABELS.values().removeIf((lb) -> lb.seen != now);
    }
  }

  static void clear() {
    LABELS.clear();
  }
}
