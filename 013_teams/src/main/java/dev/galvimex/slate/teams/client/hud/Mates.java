package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.widget.SlateAvatar;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.model.TeammateState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1074;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

/**
 * Every teammate the client knows of, kept as a roster with eased health and
 * armour bars, and placed from the real entity when it is loaded, otherwise
 * from the last snapshot.
 *
 * <p>Between snapshots a mate's position glides to the new spot instead of
 * snapping there, and a sneaking mate is drawn a touch lower. Each frame the
 * trail behind a hurt bar drains.
 */
final class Mates {

    /**
     * Default glide length, in milliseconds, for a mate that has only been told once; later
     * snapshots replace it with the measured gap.
     */
    private static final int TELL_MS = 500;

    /**
     * Clamp bounds for the glide length, so a burst of snapshots still glides visibly and a long
     * silence doesn't crawl for seconds.
     */
    private static final int MIN_GLIDE_MS = 150;
    private static final int MAX_GLIDE_MS = 1200;
    /**
     * How long the damage trail holds still after a hit before it starts to drain.
     */
    private static final int TRAIL_HOLD_MS = 420;

    /** One teammate, their data, and the motion that carries it. */
    static final class Mate {
        final UUID id;
        TeammateState state;
        String name = "";
        boolean online = true;

        // Where they stand: the loaded entity when we can see them, otherwise
        // the last snapshot.
        double x, y, z;
        float height = 1.8F;

        // Between two snapshots the position walks from where it was to where
        // the latest one says, instead of snapping.
        private double fromX, fromY, fromZ;
        /**
         * Wall-clock start of the current glide; place() measures progress against this rather
         * than against frame counts.
         */
        private long glideStart;        // wall clock
        private long toldAt;
        private int glideMs = TELL_MS;

        // Bars. Health follows the server; the damage ghost lags behind it.
        final Anim health = new Anim(1.0F, 380, Ease.OUT_CUBIC);
        final Anim armor = new Anim(0.0F, 380, Ease.OUT_CUBIC);
        float trail = 1.0F;
        private long trailHoldUntil;

        // Jumps to full on damage and fades out; a heal leaves it alone.
        final Anim hurt = new Anim(0.0F, 520, Ease.OUT_CUBIC);

        // The HUD row's visibility; an offline mate is kept until both this and
        // the marker have faded out.
        final Anim row = new Anim(0.0F, 220, Ease.OUT_CUBIC);

        // World marker fade and its detail fade.
        final Anim marker = new Anim(0.0F, 200, Ease.OUT_CUBIC);
        final Anim detail = new Anim(0.0F, 160, Ease.OUT_CUBIC);

        // The standing label's eased width and lift.
        final Anim labelWidth = new Anim(0.0F, 160, Ease.OUT_CUBIC);
        final Anim labelLift = new Anim(0.0F, 160, Ease.OUT_CUBIC);
        boolean labelPlaced;

        // Cached distance readout.
        final HudDraw.Distance distance = new HudDraw.Distance();

        /** Elsewhere label, with the key it was built for and its width. */
        String elsewhereOf = "";
        class_2561 elsewhere = class_2561.method_43473();
        int elsewhereW;
        /** Optional location line and its width. */
        @Nullable class_2561 where;
        int whereW;
        /** Whether the location line carries an arrow. */
        boolean whereArrow;

        /** The name the frame text below was built from, so it knows when to rebuild. */
        private String frameNameOf = "";
        private class_2561 frameNameWhole = class_2561.method_43473();
        /** The name fitted to the last room asked for, and the full name's width. */
        private class_5481 frameName = class_5481.field_26385;
        private int frameNameW;
        private int frameNameRoom = -1;

        /**
         * Rebuilds the whole-name text and its width only when the name changed, and forgets the
         * fitted room so frameName(int) refits on its next call.
         */
        private void fitFrameName() {
            if (frameNameOf.equals(name)) return;
            frameNameOf = name;
            frameNameWhole = class_2561.method_43470(name);
            frameNameW = SlateDraw.width(frameNameWhole);
            frameNameRoom = -1;
        }

        int frameNameWidth() {
            fitFrameName();
            return frameNameW;
        }

        /**
         * Cached per room width: asking again with the same room returns the same truncated text
         * without re-measuring glyphs. A negative room is treated as zero.
         */
        class_5481 frameName(int room) {
            fitFrameName();
            if (room != frameNameRoom) {
                frameNameRoom = room;
                frameName = frameNameW <= room ? frameNameWhole.method_30937()
                        : SlateDraw.truncate(frameNameWhole, Math.max(0, room));
            }
            return frameName;
        }

        /** Name → truncated tab label, cached so the glyph widths aren't re-walked every frame. */
        private String labelNameOf = "";
        class_5481 labelName = class_5481.field_26385;
        int labelNameW;

        /** Truncate {@link #name} to fit {@code max} px as a standing tab, with {@link #labelNameW} its drawn width. */
        void fitLabelName(int max) {
            // Keyed on the name only, so a later call with a different max but the same name keeps
            // the old truncation.
            if (labelNameOf.equals(name)) return;
            labelNameOf = name;
            class_2561 c = class_2561.method_43470(name);
            labelName = SlateDraw.truncate(c, max);
            labelNameW = Math.min(max, SlateDraw.width(c));
        }

        // The avatar, taken from the player list, with the shared fetcher as the
        // fallback; refreshed every three seconds.
        @Nullable private class_2960 skin;
        private long skinAt;
        /** When {@link #resolveName} last actually looked — separate from the skin probe. */
        private long nameAt;

        /**
         * Bars snap rather than ease on creation, so a new mate doesn't animate up from the
         * defaults; the trail starts level with health so no damage ghost shows.
         */
        Mate(TeammateState s, long now) {
            this.id = s.id();
            this.state = s;
            this.x = fromX = s.x();
            this.y = fromY = s.y();
            this.z = fromZ = s.z();
            this.glideStart = now;
            this.toldAt = now;
            float hp = fraction(s);
            health.snap(hp);
            trail = hp;
            // Armour points are read on a 0 to 20 scale, so 14 armour gives a 0.7 bar.
            armor.snap(class_3532.method_15363(s.armor() / 20f, 0f, 1f));
        }

        /**
         * A dead mate, or one with no positive max health, reads as an empty bar instead of
         * dividing by zero.
         */
        private static float fraction(TeammateState s) {
            if (s.dead()) return 0f;
            return s.maxHealth() <= 0f ? 0f : class_3532.method_15363(s.health() / s.maxHealth(), 0f, 1f);
        }

        private void tell(TeammateState s, long now) {
            // On a dimension change the glide starts from the new spot itself, so the mate jumps
            // instead of sliding across worlds.
            boolean moved = !s.dimension().equals(state.dimension());
            fromX = moved ? s.x() : x;
            fromY = moved ? s.y() : y;
            fromZ = moved ? s.z() : z;
            // The glide spans the real gap between snapshots, within bounds,
            // instead of assuming a fixed period.
            glideMs = class_3532.method_15340((int) (now - toldAt), MIN_GLIDE_MS, MAX_GLIDE_MS);
            toldAt = now;
            glideStart = now;

            float before = health.target();
            float after = fraction(s);
            // The 0.004 margin keeps float noise from counting as damage. The trail is raised to
            // the bar's current eased value so a hit during an ongoing drop starts from what is
            // shown.
            if (after < before - 0.004f) {
                trail = Math.max(trail, health.get());
                trailHoldUntil = now + TRAIL_HOLD_MS;
                // Snap then set restarts the flash from full and fades it to zero.
                hurt.snap(1f);
                hurt.set(0f);
            }
            health.set(after);
            armor.set(class_3532.method_15363(s.armor() / 20f, 0f, 1f));
            state = s;
        }

        private void place(@Nullable class_638 level, boolean sameDimension, float partialTick, long now) {
            // Use the loaded entity's interpolated position when there is one.
            class_1657 entity = level == null || !sameDimension ? null : level.method_18470(id);
            // A removed entity falls through to the snapshot glide rather than reporting a stale
            // spot.
            if (entity != null && !entity.method_31481()) {
                class_243 p = entity.method_30950(partialTick);
                x = p.field_1352;
                y = p.field_1351;
                z = p.field_1350;
                height = entity.method_17682();
                return;
            }
            // Otherwise glide from the previous spot to the latest snapshot, on
            // wall-clock time so the glide carries on however few frames are drawn.
            float t = class_3532.method_15363((float) (now - glideStart) / glideMs, 0F, 1F);
            x = class_3532.method_16436(t, fromX, state.x());
            y = class_3532.method_16436(t, fromY, state.y());
            z = class_3532.method_16436(t, fromZ, state.z());
            // Snapshot mates get a fixed height, lowered when sneaking; loaded entities report
            // their own.
            height = state.sneaking() ? 1.5f : 1.8f;
        }

        private void ease(long now, float frameMs) {
            float h = health.get();
            // When health rises, or the theme has motion off, the trail follows health at once.
            if (h >= trail || HudDraw.theme().motion() <= 0f) {
                trail = h;
            } else if (now >= trailHoldUntil) {
                // Drains at 1/700 of the bar per millisecond, so a full bar's trail empties in
                // about 0.7 s; it never drops below health.
                trail = Math.max(h, trail - frameMs / 700f);
            }
        }

        /** The teammate's skin as the player list sees it, else from the shared fetcher. */
        class_2960 skin() {
            long now = Clock.nowMs();
            if (skin == null || now - skinAt > 3000L) {
                skinAt = now;
                @Nullable class_634 c = class_310.method_1551().method_1562();
                class_640 e = c == null ? null : c.method_2871(id);
                skin = e != null ? e.method_52810().comp_1626() : SlateAvatar.skinFor(id, name);
            }
            return skin;
        }

        /** Looks the name up in the team, the player list, then the directory; rechecked every two seconds. */
        private void resolveName(long now) {
            // A resolved name is rechecked at most every two seconds; an empty name is looked up
            // every tick.
            if (!name.isEmpty() && now - nameAt < 2000L) return;
            nameAt = now;
            TeamData t = TeamsState.team();
            TeamData.Member m = t == null ? null : t.member(id);
            if (m != null && !m.name.isEmpty()) {
                name = m.name;
                return;
            }
            @Nullable class_634 c = class_310.method_1551().method_1562();
            class_640 tab = c == null ? null : c.method_2871(id);
            if (tab != null && tab.method_2966().getName() != null) {
                name = tab.method_2966().getName();
                return;
            }
            for (TeamSummary s : TeamsState.directory()) {
                if (id.equals(s.owner) && !s.ownerName.isEmpty()) {
                    name = s.ownerName;
                    return;
                }
            }
            // The translated ally placeholder is only used when every source came up empty and no
            // name is set yet.
            if (name.isEmpty() && state.ally()) name = class_1074.method_4662("slate_teams.hud.ally", new Object[0]);
        }

        boolean ally() { return state.ally(); }
        boolean dead() { return state.dead(); }
        boolean here() { return state.dimension().equals(TeamsState.currentDimension()); }

        double distanceTo(class_243 from) {
            double dx = x - from.field_1352, dy = y - from.field_1351, dz = z - from.field_1350;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    private static final Map<UUID, Mate> MATES = new LinkedHashMap<>();
    /** Our own team, sorted by member order. */
    private static final List<Mate> PARTY = new ArrayList<>();
    /** Everyone, allies included. */
    private static final List<Mate> ALL = new ArrayList<>();

    /** Once a tick: the roster, its order, and each mate's name. */
    static void tick() {
        long now = Clock.nowMs();
        var told = HudDemo.mates() != null ? HudDemo.mates() : TeamsState.teammates();

        // Everyone starts offline; the loop below marks those still in the latest list, so the
        // rest fade out.
        for (Mate m : MATES.values()) m.online = false;
        for (TeammateState s : told) {
            Mate m = MATES.get(s.id());
            if (m == null) {
                m = new Mate(s, now);
                MATES.put(s.id(), m);
            } else if (m.state != s) {
                m.tell(s, now);
            }
            m.online = true;
            m.resolveName(now);
        }
        var it = MATES.values().iterator();
        while (it.hasNext()) {
            Mate m = it.next();
            // Offline mates stay in the roster until both the row and the marker have faded below
            // 0.01, so they fade out rather than vanish.
            if (!m.online && m.row.get() <= 0.01f && m.marker.get() <= 0.01f) it.remove();
        }

        ALL.clear();
        ALL.addAll(MATES.values());
        PARTY.clear();
        for (Mate m : ALL) if (!m.ally()) PARTY.add(m);

        // Our team's rows follow the team's member order.
        TeamData team = TeamsState.team();
        // Mates missing from the member list sort after all listed ones; the sort is stable, so
        // they keep roster order.
        if (team != null && PARTY.size() > 1) {
            Map<UUID, Integer> order = new java.util.HashMap<>();
            for (int i = 0; i < team.members.size(); i++) order.put(team.members.get(i).id, i);
            PARTY.sort(java.util.Comparator.comparingInt(a ->
                    order.getOrDefault(a.id, Integer.MAX_VALUE)));
        }
    }

    /** Once a frame: positions chase the real entities, trails drain. */
    static void frame(float partialTick) {
        // Nothing to place or drain before the first tick fills the list.
        if (ALL.isEmpty()) return;
        long now = Clock.nowMs();
        float frameMs = Clock.frameDelta();
        class_638 level = class_310.method_1551().field_1687;
        String dimension = TeamsState.currentDimension();
        for (Mate m : ALL) {
            m.place(level, m.state.dimension().equals(dimension), partialTick, now);
            m.ease(now, frameMs);
        }
    }

    /** Our own team, in member order. */
    static List<Mate> party() { return PARTY; }

    /** Everyone, allies included. */
    static List<Mate> all() { return ALL; }

    static void clear() {
        MATES.clear();
        ALL.clear();
        PARTY.clear();
    }

    private Mates() {}
}
