package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.client.HudKeepOut;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Anchor;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * The cluster of party health frames: one plate per online teammate, drawn with the shared
 * {@link HudDraw} helpers ({@link HudDraw#readable readable}, {@link HudDraw#healthColor health gradient},
 * {@link HudDraw#bar thin health rail}). Each plate shows the mate's face and name, where they are
 * (live distance plus a compass bearing for a mate in your own dimension, the dimension's name for one
 * elsewhere), the health rail with its loss trail and low-health pulse, the armour rail when they wear
 * any, the damage flash on being hit, and the dead marker.
 *
 * <p>Every row is animated on Slate's {@link Anim} engine, so the column opens and collapses row by row
 * as mates come online or go away. The column width glides toward its most demanding row, and with more
 * online mates than {@link TeamsConfig#partyMax} the surplus folds into a single “+N” row with a few of
 * their faces.
 *
 * <p>Position is {@link TeamsConfig#partyX}/{@code partyY} from the chosen {@link TeamsConfig#partyAnchor},
 * through the configured scale and {@link HudKeepOut}. The live box is reported by {@link #bounds()}.
 */
final class PartyFrames {

    private PartyFrames() {}

    /** Plate height in scaled pixels. */
    static final int H = 20;
    /** Vertical gap between stacked plates, in scaled pixels. */
    static final int GAP = 2;

    private static final int MIN_W = 92;
    /** Width ceiling for the column. */
    private static final int MAX_W = 148;
    /** Minimum room reserved for the distance text. */
    private static final int DISTANCE_ROOM = 23;
    private static final int ARROW_ROOM = 10;
    /** Height of the fold row, in scaled pixels. */
    private static final int FOLD_H = 12;
    /** The cap of overflow faces the fold shows. */
    private static final int FOLD_FACES = 5;

    private static final int ARMOR = 0xFFB4C0CC;

    private static final class_2561 DEAD = class_2561.method_43471("slate_teams.hud.dead");

    /** The fold row's slide in and out. */
    private static final Anim FOLD = new Anim(0f, 200, Ease.OUT_CUBIC);

    private static final Anim WIDTH = new Anim(MIN_W, 180, Ease.OUT_CUBIC);
    private static boolean widthKnown;
    /** The last non-zero overflow count, kept so the fold keeps its label while sliding out. */
    private static int foldCount;

    /** The frame cluster's live box {@code {x, y, right, bottom}}, or {@code null} when not drawn. */
    private static int @Nullable [] bounds;

    /** The frame cluster's live box in GUI pixels. */
    static int @Nullable [] bounds() {
        return bounds;
    }

    /** Paints the party frames when the party has mates and {@link TeamsConfig#partyFrames} is on. */
    static void render(class_332 g) {
        class_310 mc = class_310.method_1551();
        TeamsConfig cfg = TeamsConfig.get();
        List<Mates.Mate> party = Mates.party();
        bounds = null;
        if (party.isEmpty() || mc.field_1724 == null) {
            widthKnown = false;
            return;
        }
        // Shown only when enabled, in a team, and with the debug screen closed.
        boolean show = cfg.partyFrames && TeamsState.hasTeam() && !mc.method_53526().method_53536();

        class_243 me = mc.field_1724.method_30950(WorldView.partialTick());
        int max = Math.max(1, cfg.partyMax);

        // Animate the rows, count the online mates past the cap and measure the column for the
        // rows that are showing.
        int online = 0;
        int folded = 0;
        int need = MIN_W;
        for (Mates.Mate m : party) {
            // A mate is seated only while show is on, so turning the frames off slides every row
            // out instead of cutting it; the seat check reads online before the increment below,
            // so exactly the first max online mates are seated.
            boolean seated = show && m.online && online < max;
            // Offline mates never advance the counter, so they neither take a seat nor count
            // toward the fold.
            if (m.online && ++online > max) {
                folded++;
            }
            m.row.set(seated ? 1f : 0f);
            if (seated) {
                // The 22 covers the face and its margin, the trailing 4 the right padding; with a
                // 40 px name and a 23 px distance plus arrow room (6 + 23 + 10), need is 22 + 40 +
                // 39 + 4 = 105.
                need = Math.max(need, 22 + m.frameNameWidth() + where(m, cfg, me) + 4);
            }
        }
        // foldCount is only raised, never zeroed here, so the label stays readable while FOLD
        // eases back to 0.
        if (folded > 0) {
            foldCount = folded;
        }
        FOLD.set(show && folded > 0 ? 1f : 0f);

        // Row heights follow the presence animation, so the column rises and collapses row by row.
        float total = 0f;
        for (Mates.Mate m : party) {
            total += (H + GAP) * m.row.get();
        }
        float fold = FOLD.get();
        total += (FOLD_H + GAP) * fold;
        // Below half a pixel the column is treated as gone, which also keeps the GAP subtraction
        // below from producing a negative height.
        if (total <= 0.5f) {
            widthKnown = false; // next time mates reappear, the width snaps instead of gliding
            return;
        }
        // Each row was counted with a trailing gap; dropping one leaves gaps only between rows.
        total -= GAP;

        // The column's width glides toward what the rows need. The first frame after the column
        // emptied snaps, so it does not slide in from a stale width.
        need = Math.min(need, MAX_W);
        if (!widthKnown) {
            WIDTH.snap(need);
            widthKnown = true;
        } else {
            WIDTH.set(need);
        }
        int rowW = Math.round(WIDTH.get());

        // Scale is clamped to 0.5–3.0, so a zero or negative config value cannot collapse or
        // mirror the cluster.
        float scale = (float) class_3532.method_15350(cfg.partyScale, 0.5, 3.0);
        Anchor anchor = Anchor.parse(cfg.partyAnchor, Anchor.TOP_LEFT);
        boolean right = anchor.fx > 0.75f;
        int sw = g.method_51421();
        int sh = g.method_51443();
        // The offset is measured inward from the anchored edge, or from the centre.
        float bw = rowW * scale;
        float bh = total * scale;
        // An anchor x above 0.75 counts as the right edge, 0.25–0.75 as centre, anything else as
        // left; partyX moves inward from a side anchor and rightward from centre.
        int ox = Math.round(anchor.fx > 0.75f ? sw - bw - cfg.partyX : anchor.fx > 0.25f ? (sw - bw) / 2f + cfg.partyX : cfg.partyX);
        float wantY = anchor.fy > 0.75f ? sh - bh - cfg.partyY : anchor.fy > 0.25f ? (sh - bh) / 2f + cfg.partyY : cfg.partyY;
        // HudKeepOut may move the box vertically only; x stays where the anchor put it.
        int oy = Math.round(HudKeepOut.clearY(ox, wantY, bw, bh, sh, 4f));

        // The box is stored in GUI pixels after scaling, with right and bottom rounded up so it
        // fully covers the drawn plates.
        bounds = new int[]{ox, oy, class_3532.method_15386(ox + bw), class_3532.method_15386(oy + bh)};

        // The facing bearing: a team-coloured chevron rotates against it.
        float yaw = mc.field_1773.method_19418().method_19330();
        TeamData team = TeamsState.team();
        int mark = HudDraw.readable(team == null ? HudDraw.theme().accent() : team.color);

        // Rows are drawn in unscaled row units under this translate and scale; the pop at the end
        // must pair with this push.
        g.method_51448().method_22903();
        g.method_51448().method_46416(ox, oy, 0f);
        g.method_51448().method_22905(scale, scale, 1f);

        float y = 0f;
        for (Mates.Mate m : party) {
            float r = m.row.get();
            // Rows that are still sliding in or out keep their animated share of height, so only
            // near-zero rows are skipped.
            if (r <= 0.01f) {
                continue; // folded, or not yet seated
            }
            // need is passed as the target width so the name is sized for where the column ends
            // up, not its current glide.
            row(g, m, Math.round(y), rowW, need, r, right, cfg, me, yaw, mark, ox, oy, scale);
            y += (H + GAP) * r;
        }
        if (fold > 0.01f) {
            fold(g, party, Math.round(y), rowW, fold, right, max);
        }
        g.method_51448().method_22909();
    }

    /**
     * Resolves {@code m.where} and {@code m.whereW} to the location text — live distance, the dimension
     * name, or the death marker — caching the dimension label and its width, and returns the room the
     * row asks of the column. Shared by the measurement and the paint, so the width the column glides to
     * is the width of the text it is about to draw.
     */
    private static int where(Mates.Mate m, TeamsConfig cfg, class_243 me) {
        // Death takes precedence over both the dimension name and the distance.
        if (m.dead()) {
            m.where = DEAD;
            m.whereW = SlateDraw.width(DEAD);
            m.whereArrow = false;
            return 6 + m.whereW;
        }
        if (!m.here()) {
            // In another dimension: show its name, with no bearing.
            if (!m.state.dimension().equals(m.elsewhereOf)) {
                m.elsewhereOf = m.state.dimension();
                m.elsewhere = HudDraw.dimensionName(m.elsewhereOf);
                m.elsewhereW = SlateDraw.width(m.elsewhere);
            }
            m.where = m.elsewhere;
            m.whereW = m.elsewhereW;
            m.whereArrow = false;
            return 6 + m.whereW;
        }
        if (cfg.partyShowDistance) {
            m.where = m.distance.of(m.distanceTo(me)).text;
            m.whereW = m.distance.width;
            m.whereArrow = true;
            // The distance text is given at least DISTANCE_ROOM so the column does not jitter as
            // the digit count changes.
            return 6 + Math.max(DISTANCE_ROOM, m.whereW) + ARROW_ROOM;
        }
        m.where = null;
        m.whereW = 0;
        m.whereArrow = false;
        return 0;
    }

    /**
     * One mate's plate: the face, the name (dimmed when dead, muted when sneaking, clipped to its
     * room), the location text, the health and armour rails, the damage flash.
     * Rows slide in from their edge as they appear; {@code fullW} is the width the column is heading
     * toward, used to size the name.
     */
    private static void row(class_332 g, Mates.Mate m, int y, int w, int fullW, float in, boolean right,
            TeamsConfig cfg, class_243 me, float yaw, int mark, int ox, int oy, float scale) {
        Theme t = HudDraw.theme();
        Palette p = t.palette();
        float a = class_3532.method_15363(in, 0f, 1f);
        // A row enters from 10 px outside its anchored side and reaches x = 0 when fully in.
        int x = Math.round((1f - in) * (right ? 10 : -10));
        boolean dead = m.dead();
        boolean sneaking = m.state.sneaking() && !dead;
        boolean bars = cfg.partyShowHealth;
        int textY = bars ? y + 3 : y + 6;

        class_2561 where = m.where;
        boolean arrow = where != null && m.whereArrow;
        int whereColor = dead ? p.danger() : arrow ? HudDraw.mutedColor() : HudDraw.dimColor();
        // The arrow's room is kept at the right end, so the location text is right-aligned just
        // before it.
        int end = x + w - 4 - (arrow ? ARROW_ROOM : 0);
        int whereX = end - m.whereW;
        int nameX = x + 22;
        // With no location text, the name may run to the right end; otherwise it stops 6 px short
        // of the text.
        int room = (where == null ? end : whereX - 6) - nameX;
        // Size the name for the width the column is heading toward, not the width mid-glide.
        int cap = room + (fullW - w);
        class_5481 name = m.frameName(cap);
        int nameColor = dead ? HudDraw.dimColor() : sneaking ? HudDraw.mutedColor() : HudDraw.textColor();

        float hurt = m.hurt.get();
        float hp = m.health.get();
        float trail = m.trail;
        float armor = m.armor.get();

        HudDraw.batch(g, () -> {
            HudDraw.plate(g, x, y, w, H, a);
            if (hurt > 0.01f) {
                SlateDraw.rect(g, x + 1, y + 1, w - 2, H - 2, Colors.scaleAlpha(Colors.withAlpha(p.danger(), 88), hurt * a));
            }
            if (where != null) {
                HudDraw.text(g, where, whereX, textY, whereColor, a);
            }
            if (bars) {
                int bx = x + 22;
                int bw = w - 26;
                int by = y + 13;
                // Low health pulses brighter when the theme allows motion.
                int color = HudDraw.healthColor(hp);
                if (!dead && hp < 0.28f && t.motion() > 0f) {
                    // The pulse takes 900 ms per cycle, mapping the clock phase onto a full sine
                    // turn, so the brightening swings between 0 and 0.3.
                    float pulse = 0.5f + 0.5f * class_3532.method_15374(Clock.nowMs() % 900L / 900f * 6.2831855F);
                    color = Colors.brighten(color, 0.3f * pulse);
                }
                HudDraw.bar(g, bx, by, bw, 3, hp, color, a);
                // The small margin keeps rounding noise from drawing a sliver of trail when
                // nothing was lost.
                if (trail > hp + 0.004f) {
                    // The recent loss, shown for a moment between the current health and the trail.
                    int from = Math.round(bw * hp);
                    int to = Math.round(bw * trail);
                    SlateDraw.rect(g, bx + from, by, to - from, 3, Colors.scaleAlpha(t.isVanilla() ? 0xFFFFFFFF : 0xFFF2EEE6, a * 0.85f));
                }
                if (armor > 0.01f && !dead) {
                    HudDraw.bar(g, bx, by + 4, bw, 1, armor, ARMOR, a * 0.9f);
                }
            }
        });

        // A zero or negative room draws no name at all, since the scissor box would be empty or
        // inverted.
        if (room > 0) {
            // Clip the name to its column so a long name never runs into the location text.
            g.method_44379(ox + class_3532.method_15375(nameX * scale), oy + class_3532.method_15375(y * scale),
                    ox + class_3532.method_15386((nameX + room) * scale), oy + class_3532.method_15386((y + H) * scale));
            HudDraw.text(g, name, nameX, textY, nameColor, a);
            g.method_44380();
        }

        // Dead mates get a darker face tint, sneaking ones a grey one.
        int tint = dead ? 0x8A6E6E : sneaking ? 0xBEBEBE : 0xFFFFFF;
        HudDraw.face(g, m.skin(), x + 2, y + 2, 16, tint, a);

        if (arrow) {
            // Screen bearing from the camera's yaw: up the screen is 0, clockwise toward +X.
            float bearing = (float) Math.toDegrees(Math.atan2(-(m.x - me.field_1352), m.z - me.field_1350));
            // The wrapped difference keeps the angle in -180..180 before the conversion to
            // radians.
            HudDraw.dart(g, end + 5.5f, textY + 3.5f, class_3532.method_15393(bearing - yaw) * 0.017453292F, 4f, mark, a);
        }
    }

    /**
     * The overflow fold: a quieter row (“+3”) followed by a capped run of faces for the mates past the
     * cap, so the player still knows who is hidden.
     */
    private static void fold(class_332 g, List<Mates.Mate> party, int y, int rowW, float in, boolean right, int max) {
        float a = class_3532.method_15363(in, 0f, 1f);
        class_2561 count = class_2561.method_43469("slate_teams.hud.more", Integer.toString(foldCount));
        int faces = Math.min(FOLD_FACES, foldCount);
        // The pill width is padding 5, the label, a 4 px gap, 9 px per face and 2 px end padding.
        int w = 5 + SlateDraw.width(count) + 4 + faces * 9 + 2;
        int x = (right ? rowW - w : 0) + Math.round((1f - in) * (right ? 10 : -10));

        HudDraw.batch(g, () -> {
            HudDraw.pill(g, x, y, w, FOLD_H, a);
            HudDraw.text(g, count, x + 5, y + 2, HudDraw.mutedColor(), a);
        });

        // Faces of the folded mates, drawn after the pill.
        int fx = x + 5 + SlateDraw.width(count) + 4;
        int seen = 0;
        int drawn = 0;
        for (Mates.Mate m : party) {
            // The same online count as render decides who is folded, so these faces are exactly
            // the mates past the cap.
            if (!m.online || ++seen <= max) {
                continue;
            }
            if (drawn++ >= faces) {
                break;
            }
            HudDraw.face(g, m.skin(), fx, y + 2, 8, m.dead() ? 0x8A6E6E : 0xFFFFFF, a);
            fx += 9;
        }
    }

    /** Drops presentation state and clears the box. */
    static void clear() {
        bounds = null;
        widthKnown = false;
        // The fold snaps shut so it does not slide out from a previous session's state.
        FOLD.snap(0f);
    }
}
