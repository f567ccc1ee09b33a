/*
 * Draws a floating label over each online crewmate or ally in the same place, with their face, a
 * distance and, when there is room, their name. A first pass counts how many of these heads
 * project on screen; past CROWD, names only show near the screen centre. A second pass fades each
 * marker, places its label (pinned to the screen edge when the head is off screen) and stacks it
 * through LabelStack. It then draws the stem, plate, name and face, plus an arrow for edge labels.
 * Per-mate animations and layout state live on each Mates.Mate.
 */
package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/** Name and distance labels over the heads of crewmates. */
final class MateMarkers {
    /** Above the box's top edge. */
    private static final float LIFT = 0.95F;
    /**
     * Label plate height in pixels; also the gap used when stacking labels.
     */
    private static final int LABEL_H = 12;
    /**
     * Most pixels a name may take, passed to fitLabelName.
     */
    private static final int NAME_MAX = 84;
    /** Past this head count only names near the screen centre are shown. */
    private static final int CROWD = 4;

    /**
     * Scratch output reused for every projection, so it holds only the most recent project call's
     * result.
     */
    private static final WorldView.Spot SPOT = new WorldView.Spot();

    /**
     * Where WorldView.place puts the label tip, x then y.
     */
    private static final float[] AT = new float[2];

    /** Ally markers answer in ally colour, distinct from your own crew. */
    private static final int ALLY = 0xFF7BC8A4;

    static void render(class_332 g) {
        class_310 mc = class_310.method_1551();
        List<Mates.Mate> mates = Mates.all();
        if (mates.isEmpty() || mc.field_1724 == null) return;

        TeamsConfig cfg = TeamsConfig.get();
        boolean show = cfg.worldMarkers && WorldView.ready();
        class_243 me = mc.field_1724.method_30950(WorldView.partialTick());
        int w = g.method_51421();
        int h = g.method_51443();

        // A negative minimum distance is treated as 0.
        float min = Math.max(0, cfg.markerMinDistance);

        // Counts the mates on screen; in a crowd only names near the centre are shown.
        int inView = 0;
        // Uses the same online, here and distance tests as the drawing pass below.
        if (show) {
            for (Mates.Mate m : mates) {
                if (!m.online || !m.here() || m.distanceTo(me) <= min) continue;
                if (WorldView.project(m.x, m.y + m.height + LIFT, m.z, w, h, SPOT) && SPOT.within(w, h, 0)) inView++;
            }
        }

        TeamData team = TeamsState.team();
        int teamColor = HudDraw.readable(team == null ? HudDraw.theme().accent() : team.color);

        for (Mates.Mate m : mates) {
            boolean on = show && m.online && m.here();
            // Offline or absent mates fade out through marker instead of vanishing.
            m.marker.set(on ? 1.0F : 0.0F);
            float shown = m.marker.get();
            // Cleared so the label snaps into place, rather than sliding, the next time it
            // appears.
            if (shown <= 0.01F) { m.labelPlaced = false; continue; }

            double d = m.distanceTo(me);
            // Fades out up close and dims a little far away.
            float alpha = shown * class_3532.method_15363((float) (d - min) / 3.0F, 0.0F, 1.0F) * (1.0F - 0.28F * class_3532.method_15363((float) (d - 96.0) / 400.0F, 0.0F, 1.0F));
            if (m.state.sneaking() && !m.dead()) alpha *= 0.8F;
            if (m.ally()) alpha *= 0.9F;
            if (alpha <= 0.02F) { m.labelPlaced = false; continue; }

            // Projects again because the counting pass overwrote SPOT with other mates, or was
            // skipped.
            WorldView.project(m.x, m.y + m.height + LIFT, m.z, w, h, SPOT);

            class_2561 distance = m.distance.of(d).text;
            int distW = m.distance.width;

            m.fitLabelName(NAME_MAX);
            // Face area 7, gap 6, the distance text, then 4 px of right padding.
            int compactW = 7 + 6 + distW + 4;

            // Labels pinned to the screen edge show only the distance.
            boolean edge = WorldView.place(SPOT, w, h, compactW / 2, 6, AT);
            // With more than CROWD heads in view, only names whose head is within 20% of the
            // screen height around the centre are shown.
            boolean wantName = !edge && !m.name.isEmpty()
                    && (inView <= CROWD || SPOT.focus(w, h, h * 0.20F) > 0.0F);
            m.detail.set(wantName ? 1.0F : 0.0F);
            float detail = m.detail.get();
            int targetW = wantName ? compactW + m.labelNameW + 4 : compactW;

            int tipX = Math.round(AT[0]);
            int tipY = Math.round(AT[1]);
            int wantY = edge ? tipY - 6 : tipY - 3 - LABEL_H;
            // Keeps a 2 px margin from both screen sides; Math.max stops the range from inverting
            // when the label is wider than the screen.
            int px = class_3532.method_15340(Math.round(AT[0] - targetW / 2.0F), 2, Math.max(2, w - targetW - 2));
            // Keeps edge labels off the party frames.
            int[] frames = PartyFrames.bounds();
            // frames is read as left, top, right, bottom; an overlapping edge label moves to the
            // far side of the frames, away from the screen centre.
            if (edge && frames != null && wantY + LABEL_H > frames[1] - 4 && wantY < frames[3] + 4
                    && px < frames[2] + 12 && px + targetW > frames[0] - 12) {
                px = frames[0] < w / 2 ? frames[2] + 14 : frames[0] - 14 - targetW;
            }
            // Returns the y the label gets after stacking around labels already placed this frame,
            // such as the land notice.
            int clearY = LabelStack.place(px, wantY, targetW, LABEL_H, true);

            // On first placement width and lift snap, so the label does not animate from stale
            // values.
            if (!m.labelPlaced) {
                m.labelWidth.snap(targetW);
                m.labelLift.snap(clearY - tipY);
                m.labelPlaced = true;
            } else {
                m.labelWidth.set(targetW);
                m.labelLift.set(clearY - tipY);
            }
            int lw = Math.round(m.labelWidth.get());
            // The animated width stays centred inside the target box.
            int lx = px + (targetW - lw) / 2;
            int ly = tipY + Math.round(m.labelLift.get());
            int color = m.ally() ? ALLY : teamColor;
            float a = alpha;
            int textColor = m.dead() ? HudDraw.dimColor() : HudDraw.textColor();

            // Stem, plate and distance are drawn in one batch.
            HudDraw.batch(g, () -> {
                if (!edge) HudDraw.stem(g, tipX, tipY, lx, ly + LABEL_H, lw, color, a);
                HudDraw.pill(g, lx, ly, lw, LABEL_H, a);
                HudDraw.text(g, distance, lx + lw - 4 - distW, ly + 2, HudDraw.mutedColor(), a);
            });
            if (detail > 0.02F) {
                int nameX = lx + 7 + 6;
                // The name ends 3 px before the distance text and is skipped when no room is left.
                int nameEnd = lx + lw - 4 - distW - 3;
                if (nameEnd > nameX) {
                    g.method_44379(nameX, ly, nameEnd, ly + LABEL_H);
                    HudDraw.text(g, m.labelName, nameX, ly + 2, textColor, a * detail);
                    g.method_44380();
                }
            }
            // A dead mate's face gets a different tint.
            HudDraw.face(g, m.skin(), lx + 2, ly + 2, 8, m.dead() ? 0x8A6E6E : 0xFFFFFF, a);

            if (edge) {
                float cx = lx + lw / 2.0F;
                float cy = ly + LABEL_H / 2.0F;
                // The arrow sits outside the plate in the direction of the off-screen mate;
                // atan2(dirX, −dirY) gives 0 when it points straight up.
                HudDraw.dart(g, cx + SPOT.dirX * (lw / 2.0F + 7.0F), cy + SPOT.dirY * (LABEL_H + 1.0F),
                        (float) Math.atan2(SPOT.dirX, -SPOT.dirY), 4.0F, color, a);
            }
        }
    }

    private MateMarkers() {}
}
