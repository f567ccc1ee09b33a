/*
 * Pings draws each active ping twice a frame: light() adds rings and a beam to the world light
 * buffer, and marks() draws a screen badge, ripple rings and a label for the same pings. Both read
 * the list from HudDemo when it returns one, else from TeamsState, skip pings from other
 * dimensions, and fade each ping by its age through life(). position() finds where a ping stands,
 * following a live entity when the ping marks one. The scratch holders POS, SPOT and AT are
 * overwritten for every ping, so each value is read before the next ping is handled. Label text
 * and widths are cached per ping in WORDS, pruned in marks() and emptied by clear(); arrived()
 * plays the chime.
 */
package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.PingData;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Pings in the world: rippling rings and a light beam at the spot, a screen badge with a name and
 * distance label, and a soft sound when a ping arrives.
 */
final class Pings {
    /**
     * life() ramps in over FADE_IN_MS and out over the last FADE_OUT_MS of a fixed 9000 ms
     * lifetime; PULSE_MS is the ripple period before it is scaled by the theme's motion factor.
     */
    private static final int FADE_IN_MS = 160;
    private static final int FADE_OUT_MS = 700;
    private static final int PULSE_MS = 1300;
    /**
     * BADGE_R is the badge radius in pixels and TEXT_H the height of a label pill.
     */
    private static final int BADGE_R = 8;
    private static final int TEXT_H = 12;

    /** Pre-measured pieces of one ping's badge label, cached so the hot path never measures. */
    private record Words(class_2561 name, int nameW, class_2561 kind, int kindW, HudDraw.Distance distance) {}

    /**
     * Keyed by ActivePing. Entries are dropped in marks() once the map outgrows the ping list, and
     * all of them go in clear().
     */
    private static final Map<TeamsState.ActivePing, Words> WORDS = new HashMap<>();
    /**
     * SPOT receives the projection of the current ping and AT its placed screen point.
     */
    private static final WorldView.Spot SPOT = new WorldView.Spot();
    private static final float[] AT = new float[2];

    /**
     * Kinds 1 to 4 get their own colour; any other kind, including 0 or a negative one, falls to
     * the default.
     */
    static int color(int kind) {
        return switch (kind) {
            case 1 -> 0xFFE5484D;
            case 2 -> 0xFFE0A458;
            case 3 -> 0xFF5CB176;
            case 4 -> 0xFFD076C9;
            default -> 0xFF5BA8E0;
        };
    }

    /**
     * Uses the same kind numbering as color() and arrived(), so a new kind needs a case in each.
     */
    static Icon icon(int kind) {
        return switch (kind) {
            case 1 -> Icon.WARNING;
            case 2 -> Icon.STAR_FILLED;
            case 3 -> Icon.UPG_SPEED;
            case 4 -> Icon.PLUS;
            default -> Icon.PIN;
        };
    }

    /**
     * The translation key is built from the kind's key in PingData.
     */
    static class_2561 words(int kind) {
        return class_2561.method_43471("slate_teams.ping." + PingData.kindKey(kind));
    }

    /**
     * A demo list, when HudDemo supplies one, replaces the live pings entirely.
     */
    private static List<TeamsState.ActivePing> pings() {
        List<TeamsState.ActivePing> demo = HudDemo.pings();
        return demo != null ? demo : TeamsState.pings();
    }

    /** The soft chime when a fresh ping arrives in the current dimension. */
    static void arrived(PingData ping) {
        // No sound when the config turns it off or the ping belongs to another dimension.
        if (!TeamsConfig.get().pingSound || !ping.dimension().equals(TeamsState.currentDimension())) {
            return;
        }
        class_3414 sound;
        float pitch;
        // Each kind gets its own sound and pitch; unknown kinds share the default case, as in
        // color().
        switch (ping.kind()) {
            case 1 -> { sound = class_3417.field_18311.comp_349(); pitch = 0.75F; }
            case 2 -> { sound = class_3417.field_14725.comp_349(); pitch = 1.5F; }
            case 3 -> { sound = class_3417.field_15114.comp_349(); pitch = 1.25F; }
            case 4 -> { sound = class_3417.field_14793.comp_349(); pitch = 0.9F; }
            default -> { sound = class_3417.field_14622.comp_349(); pitch = 1.6F; }
        }
        // Plays through the client's sound manager with the chosen pitch.
        class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4757(sound, pitch, 0.55F));
    }

    /** Where a ping stands right now, riding with its target if it marks a mate. {idx 0..2=pos, 3=height} live. */
    private static void position(PingData ping, double[] out) {
        class_310 mc = class_310.method_1551();
        // A non-negative entity id means the ping marks an entity; it is followed only while that
        // entity is loaded and not removed.
        if (ping.entity() >= 0 && mc.field_1687 != null) {
            class_1297 entity = mc.field_1687.method_8469(ping.entity());
            if (entity != null && !entity.method_31481()) {
                class_243 at = entity.method_30950(WorldView.partialTick());
                out[0] = at.field_1352; out[1] = at.field_1351; out[2] = at.field_1350;
                // The entity's height plus 0.55 floats the badge above its head.
                out[3] = entity.method_17682() + 0.55;
                return;
            }
        }
        // Fallback: the fixed ping point with a 0.6 lift, also used once the marked entity is
        // gone.
        out[0] = ping.x(); out[1] = ping.y(); out[2] = ping.z(); out[3] = 0.6;
    }

    /**
     * Scratch for position(): x, y, z and the badge lift.
     */
    private static final double[] POS = new double[4];

    /**
     * Example: at ms 80 the result is 80/160 = 0.5; at ms 8650 it is 350/700 = 0.5; in between it
     * is 1. Outside 0 to 9000 ms it is 0, which callers treat as skip.
     */
    private static float life(long ms) {
        if (ms < 0 || ms >= 9000L) {
            return 0;
        }
        return Math.min(Math.min(1.0f, ms / (float) FADE_IN_MS), Math.min(1.0f, (9000L - ms) / (float) FADE_OUT_MS));
    }

    /** Adds the rippling rings and the beam to the light pass. */
    static void light(class_287 buf) {
        List<TeamsState.ActivePing> pings = pings();
        if (pings.isEmpty()) {
            return;
        }
        String dimension = TeamsState.currentDimension();
        long now = System.currentTimeMillis();
        float motion = HudDraw.theme().motion();
        for (TeamsState.ActivePing ap : pings) {
            PingData p = ap.ping();
            if (!dimension.equals(p.dimension())) {
                continue;
            }
            long ms = now - ap.bornMs();
            float life = life(ms);
            if (life <= 0) {
                continue;
            }
            position(p, POS);
            // Camera-relative coordinates, as the light buffer expects; y is raised by 0.03.
            float x = (float) (POS[0] - WorldView.camX());
            float y = (float) (POS[1] - WorldView.camY()) + 0.03f;
            float z = (float) (POS[2] - WorldView.camZ());
            int color = color(p.kind());
            // Distance from the camera, used to keep far pings visible.
            float far = (float) Math.sqrt(x * x + y * y + z * z);
            // Ring reach grows with distance past about 54 blocks: at far 100 it is 3.5, and below
            // 1.9/0.035 it stays 1.9.
            float reach = Math.max(1.9f, far * 0.035f);
            // A motion factor of zero or less means reduced motion.
            if (motion <= 0) {
                // No motion: one still ring on the ground.
                WorldDraw.ring(buf, x, y, z, reach * 0.6f, reach * 0.20f, color, 0.7f * life);
            } else {
                // Two rings expand out and fade, like ripples on water.
                float period = PULSE_MS * motion;
                for (int i = 0; i < 2; i++) {
                    // Example with motion 1 at ms 1950: ring 0 has phase 650/1300 = 0.5, ring 1
                    // has (1950+650) % 1300 = 0, so it has just restarted.
                    float phase = ((ms + i * period / 2f) % period) / period;
                    // The radius grows on an eased curve while the width widens and the alpha
                    // falls with phase.
                    WorldDraw.ring(buf, x, y, z, 0.2f + reach * Ease.OUT_CUBIC.apply(phase),
                            reach * 0.12f + reach * 0.16f * phase, color, 0.85f * (1 - phase) * life);
                }
            }
            // A nearby ring grounds the icon.
            WorldDraw.ring(buf, x, y, z, 0.3f, 0.3f, color, 0.8f * life);
            // And a light beam stands the ping up where it was dropped.
            WorldDraw.beam(buf, x, y, z, Math.max(5f, far * 0.08f), Math.max(0.05f, far * 0.0012f),
                    Math.max(0.3f, far * 0.005f), color, 0.75f * life, Float.NaN);
        }
    }

    /** Draws each ping's screen badge and its label, placing labels through the label stack. */
    static void marks(class_332 gfx) {
        // With no pings the label cache is emptied here, since the prune at the end is never
        // reached.
        List<TeamsState.ActivePing> pings = pings();
        if (pings.isEmpty()) {
            if (!WORDS.isEmpty()) {
                WORDS.clear();
            }
            return;
        }
        class_310 mc = class_310.method_1551();
        // Projection needs the player and a captured world view; without them nothing is drawn.
        if (mc.field_1724 == null || !WorldView.ready()) {
            return;
        }
        String dimension = TeamsState.currentDimension();
        class_243 me = mc.field_1724.method_30950(WorldView.partialTick());
        int w = gfx.method_51421();
        int h = gfx.method_51443();
        long now = System.currentTimeMillis();
        float motion = HudDraw.theme().motion();
        boolean vanilla = HudDraw.vanilla();
        for (TeamsState.ActivePing ap : pings) {
            PingData p = ap.ping();
            if (!dimension.equals(p.dimension())) {
                continue;
            }
            long ms = now - ap.bornMs();
            float life = life(ms);
            // Nearly invisible pings are skipped outright.
            if (life <= 0.02f) {
                continue;
            }
            position(p, POS);
            double dx = POS[0] - me.field_1352;
            double dy = POS[1] - me.field_1351;
            double dz = POS[2] - me.field_1350;
            // Measured from the player's interpolated position, not the camera; this is the
            // distance shown on the label.
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The projected point is lifted by POS[3] so the badge sits above the spot or the
            // entity.
            WorldView.project(POS[0], POS[1] + POS[3], POS[2], w, h, SPOT);
            // place() keeps the point 10 px inside the screen and returns true when it had to dock
            // it to the rim.
            boolean edge = WorldView.place(SPOT, w, h, 10, 10, AT);
            int cx = Math.round(AT[0]);
            int cy = Math.round(AT[1]);
            int color = color(p.kind());

            // Rings ripple out from the badge and fade.
            float alpha = life;
            if (motion <= 0) {
                ring(gfx, cx, cy, BADGE_R + 4, Colors.scaleAlpha(color, 0.5f * alpha), vanilla);
            } else {
                float period = PULSE_MS * motion;
                for (int i = 0; i < 2; i++) {
                    // Same phase sum as in light(); with the badge radius of 8 the screen ring
                    // radius runs from 9 to 22 px.
                    float phase = ((ms + i * period / 2f) % period) / period;
                    ring(gfx, cx, cy, (BADGE_R + 1) + Math.round(13 * Ease.OUT_CUBIC.apply(phase)),
                            Colors.scaleAlpha(color, 0.8f * (1 - phase) * alpha), vanilla);
                }
            }

            // The dot pops in and sits with a border; the icon is coloured for contrast.
            float pop = motion <= 0 ? 1f : 0.6f + 0.4f * Ease.OUT_BACK.apply(class_3532.method_15363(ms / (220f * motion), 0, 1));
            // Translating to the pixel centre, scaling, then stepping back 0.5 makes the pop scale
            // about the badge centre; the matching pop is after the icon.
            gfx.method_51448().method_22903();
            gfx.method_51448().method_46416(cx + 0.5f, cy + 0.5f, 0);
            gfx.method_51448().method_22905(pop, pop, 1);
            gfx.method_51448().method_46416(-0.5f, -0.5f, 0);
            HudDraw.batch(gfx, () -> {
                if (vanilla) {
                    // Vanilla look: a 19 px black square, then a 17 px coloured one on top.
                    SlateDraw.rect(gfx, -(BADGE_R + 1), -(BADGE_R + 1), 2 * (BADGE_R + 1) + 1, 2 * (BADGE_R + 1) + 1, Colors.scaleAlpha(0xff000000, alpha));
                    SlateDraw.rect(gfx, -BADGE_R, -BADGE_R, 2 * BADGE_R + 1, 2 * BADGE_R + 1, Colors.scaleAlpha(color, alpha));
                } else {
                    // The border in the surface colour, the dot on top.
                    SlateDraw.pixelCircle(gfx, 0, 0, BADGE_R + 1, Colors.scaleAlpha(Colors.withAlpha(HudDraw.theme().palette().bg(), 240), alpha));
                    SlateDraw.pixelCircle(gfx, 0, 0, BADGE_R, Colors.scaleAlpha(color, alpha));
                }
            });
            // Cancels the earlier -0.5 so the 12 px icon drawn from -6 is centred on the badge.
            gfx.method_51448().method_46416(0.5f, 0.5f, 0);
            // The icon colour is chosen to read on the kind colour.
            Icons.draw(gfx, icon(p.kind()), -6, -6, 12, Colors.scaleAlpha(Colors.readableOn(color), alpha));
            gfx.method_51448().method_22909();

            Words words = words(ap);
            // The distance text is refreshed from this frame's distance.
            words.distance.of(dist);

            if (edge) {
                // Off screen the badge docks to the rim and a dart points out along the projected direction.
                HudDraw.dart(gfx, cx + 0.5f + SPOT.dirX * (BADGE_R + 9), cy + 0.5f + SPOT.dirY * (BADGE_R + 9),
                        (float) Math.atan2(SPOT.dirX, -SPOT.dirY), 4, color, alpha);
                // The distance, spelled out: a docked badge says nothing about how far.
                int tw = words.distance.width + 8;
                // Keeps the pill 2 px inside the screen; the Math.max keeps the upper bound at
                // least 2 when the label is wider than the screen.
                int tx = class_3532.method_15340(cx - tw / 2, 2, Math.max(2, w - tw - 2));
                // Screen y grows downward, so dirY above 0.5 means the target lies below.
                boolean above = SPOT.dirY > 0.5f;
                // The label goes above the badge when it points down, below otherwise.
                int ty = LabelStack.place(tx, above ? cy - BADGE_R - 4 - TEXT_H : cy + BADGE_R + 4, tw, TEXT_H, above);
                HudDraw.batch(gfx, () -> {
                    HudDraw.pill(gfx, tx, ty, tw, TEXT_H, alpha);
                    HudDraw.text(gfx, words.distance.text, tx + 4, ty + 2, HudDraw.mutedColor(), alpha);
                });
                continue;
            }
            // Example: name 30, kind 20 and distance 18 wide give 4+30+4+20+5+18+4 = 85 px.
            int tw = 4 + words.nameW + 4 + words.kindW + 5 + words.distance.width + 4;
            int tx = class_3532.method_15340(cx - tw / 2, 2, Math.max(2, w - tw - 2));
            // LabelStack may move the label to avoid ones placed earlier this frame, which is why
            // waypoints and mates go first.
            int ty = LabelStack.place(tx, cy + BADGE_R + 5, tw, TEXT_H, false);
            HudDraw.batch(gfx, () -> {
                HudDraw.pill(gfx, tx, ty, tw, TEXT_H, alpha);
                HudDraw.text(gfx, words.name, tx + 4, ty + 2, HudDraw.textColor(), alpha);
                HudDraw.text(gfx, words.kind, tx + 4 + words.nameW + 4, ty + 2, HudDraw.readable(color), alpha);
                // The distance is right-aligned inside the pill.
                HudDraw.text(gfx, words.distance.text, tx + tw - 4 - words.distance.width, ty + 2, HudDraw.mutedColor(), alpha);
            });
        }
        // The linear contains() scan runs only when stale entries exist.
        if (WORDS.size() > pings.size()) {
            WORDS.keySet().removeIf(k -> !pings.contains(k));
        }
    }

    /** A ring around the badge, square in the vanilla look; nearly transparent ones are skipped. */
    private static void ring(class_332 gfx, int cx, int cy, int r, int color, boolean square) {
        // Rings with alpha below 4 are too faint to draw.
        if (Colors.alpha(color) < 4) {
            return;
        }
        if (square) {
            SlateDraw.outline(gfx, cx - r, cy - r, 2 * r + 1, 2 * r + 1, color, 0);
        } else {
            HudDraw.batch(gfx, () -> SlateDraw.pixelRing(gfx, cx, cy, r, color));
        }
    }

    /**
     * The name and label widths are worked out on a ping's first draw and reused from the cache
     * while the ping stays.
     */
    private static Words words(TeamsState.ActivePing ap) {
        Words words = WORDS.get(ap);
        if (words == null) {
            class_2561 name = class_2561.method_43470(name(ap.ping().by()));
            class_2561 kind = words(ap.ping().kind());
            words = new Words(name, SlateDraw.width(name), kind, SlateDraw.width(kind), new HudDraw.Distance());
            WORDS.put(ap, words);
        }
        return words;
    }

    /** The display name for a player: the own session name, the team member name, or the tab list profile name. */
    private static String name(UUID by) {
        class_310 mc = class_310.method_1551();
        // The own player's name comes from the session; the team member name is tried next, then
        // the tab list profile.
        if (by.equals(TeamsState.self())) {
            return mc.method_1548().method_1676();
        }
        TeamData team = TeamsState.team();
        TeamData.Member member = team == null ? null : team.member(by);
        if (member != null && !member.name.isEmpty()) {
            return member.name;
        }
        class_634 connection = mc.method_1562();
        class_640 info = connection == null ? null : connection.method_2871(by);
        // Returns an empty string when no source knows the player.
        return info != null && info.method_2966().getName() != null ? info.method_2966().getName() : "";
    }

    /**
     * Called when leaving a server so cached labels do not outlive the session.
     */
    static void clear() {
        WORDS.clear();
    }

    private Pings() {
    }
}
