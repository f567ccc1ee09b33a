package dev.galvimex.slate.teams.client.overhaul;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.StageLighting;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.anim.IdleMotion;
import dev.galvimex.slate.core.stage.node.BlockNode;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.PivotNode;
import dev.galvimex.slate.core.stage.node.PlayerNode;
import dev.galvimex.slate.core.stage.node.SkyNode;
import dev.galvimex.slate.core.stage.node.SmokeNode;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.model.BannerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1068;
import net.minecraft.class_1767;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Camp, drawn. The clan is a campfire with a camp built from blocks around it, lit and watched over by a
 * banner, and its people stand around the fire, each as a {@link PlayerNode}, with nameplates drawn over
 * them in an overlay pass.
 */
final class CampScene {

    /** The lens. */
    private static final float FOV = 30f;
    /** Delay before the first part rises, the step between parts, and how long each part climbs. */
    private static final float PART_DELAY = 520f, PART_STEP = 150f, PART_MS = 560f;
    /** How long the full arrival swoop takes. */
    private static final float ARRIVE_MS = 2_300f;
    /** Spacing between figures along a wing, and the widest it may grow. */
    private static final float PACE = 1.6f, PACE_WIDE = 2.4f;
    private static final float GAP = 2.7f, FOOT = .75f, BODY = 2.85f, NEARER = 1.12f, EDGE = 1.3f;
    /** Whether a scene has already played the full arrival; later scenes get the short one unless intros
     *  are replayed. */
    private static boolean seen;

    final Stage stage;

    enum View { CAMP, YARD }
    enum Kind { MEMBER, REQUEST, INVITE, ALONE }
    record Person(UUID id, String name, Kind kind, boolean standing, class_2561 line, int lineColor, boolean crown) {}

    /** One person in the scene: a body and a selection glow on a shared root. */
    static final class Figure {
        Person person;
        final PivotNode root = new PivotNode();
        final PlayerNode body;
        final FxNode pool;
        private final Anim chosen = new Anim(0f, 200, Ease.OUT_CUBIC);
        private float x, z;
        private final float from;
        /** Arrival, 0 -> 1. Feeds both the scale and the visibility. Recomputed in {@link #frame}; read by
         *  the tag pass. */
        private float in;
        private Figure(Person person, PlayerNode body, FxNode pool, float from) {
            this.person = person; this.body = body; this.pool = pool; this.from = from;
        }
    }

    private final PivotNode driver = new PivotNode();  // a frame handler needs a node to hang off
    private final SkyNode sky;
    @Nullable private CampBuild.Plan plan;
    private String built = "";
    private boolean camp;
    /** Every rising part, and when its climb began. */
    private final Map<String, Float> rising = new HashMap<>();
    /** Each lantern's pool of light. */
    private final List<StageNode> pools = new ArrayList<>();
    private final List<Figure> figures = new ArrayList<>();
    @Nullable private UUID selected;
    @Nullable private Consumer<Person> onPick;

    private final PivotNode bannerPivot = new PivotNode();
    @Nullable private BlockNode banner;
    private String bannerLook = "";
    private float bannerFrom = -1e9f;
    private boolean hoist;
    /** The tower's pennant, on a pivot of its own. */
    private final PivotNode towerPivot = new PivotNode();
    @Nullable private BlockNode towerBanner;

    private final FxNode fireGlow, fireCore;
    private final MotesNode embers, fireflies;
    private final SmokeNode fireSmoke, chimneySmoke;

    private boolean viewed;
    /** Camp -> yard, eased rather than snapped. */
    private final Anim viewMix = new Anim(0f, 900, Ease.IN_OUT_CUBIC);
    /** Bare hill -> built camp, and back, eased. */
    private final Anim grown = new Anim(1f, 900, Ease.IN_OUT_CUBIC);
    private float aspect = 2.4f;
    private int viewH = 160;
    /** The span we frame, and the span we are <i>currently</i> framing, easing toward it. */
    private float span = 4.4f, spanNow = -1f;
    /** Scene time in ms, scaled by the theme's motion setting. */
    private float clock;
    /** Length of the arrival swoop. */
    private final float arriveMs;
    /** Whether this scene plays the full arrival. */
    private final boolean full;
    private long ticks;

    private final Vector3f eye = new Vector3f(), aim = new Vector3f();
    private final Vector3f eyeYard = new Vector3f(), aimYard = new Vector3f();
    private final Vector3f ndc = new Vector3f();

    CampScene(class_437 owner) {
        Stage s = new Stage().bind(owner);
        stage = s;
        full = !seen || DevHarness.replayIntros();
        // Later scenes swoop in over 900 ms, with a smaller reach.
        arriveMs = full ? ARRIVE_MS : 900f;
        seen = true;
        s.soft(true);
        // A lower render scale on larger screens.
        s.resolutionScale(class_310.method_1551().method_22683().method_4489() <= 2048 ? 2f : 1.5f);
        s.focusOutline(false);
        s.background(0xFF6A4E6E);

        sky = s.add(new SkyNode(220, 61).colors(0xFF5C4666, 0xFFF4A870, 0xFFD27E88, 0xFF5B5398, 0xFF1A1E48)
                .sun(-26f, 2.5f, 0xFFFFC27E, .95f, 3.2f, 38f).stars(.6f));

        s.finish(StageFinish.cinematic().bloom(.56f).vignette(.30f).warmth(.02f).contrast(1.06f).saturation(1.14f)
                .grain(1.2f).shadows(0f, .004f, .022f).highlights(.03f, .012f, -.01f));
        s.lighting().sun(-.55f, .50f, -.35f).ambient(.55f).key(-26f, 11f, -10f).keyColor(.92f, .60f, .36f)
                .ambientColor(.30f, .30f, .41f).fill(.35f, .50f, .80f, .17f, .20f, .30f)
                .rim(1f, .74f, .48f, .30f).wrap(.55f);

        s.camera().idle(IdleMotion.sway(28_000f, 2.2f, .35f, .030f));
        // Fog supplies the distance the scene does not build.
        s.fog(true, 58f, 200f, 0xFFDF9E84);
        CampBuild.farLand(s, 7, 4, 1).at(-52f, -5f, -78f).scale(1.5f);
        CampBuild.farLand(s, 9, 5, 2).at(58f, 2f, -104f).scale(1.7f);
        CampBuild.farLand(s, 5, 3, 3).at(-14f, 9f, -150f).scale(1.8f);
        s.add(FxNode.clouds(9, 150f, 30f, 0f, 5f, 5, .30f).color(0xFFF0B4A4).opacity(.5f)).at(0f, 13f, -78f);
        s.add(FxNode.clouds(8, 120f, 34f, 0f, 4f, 7, .22f).color(0xFF9A80A0).opacity(.36f)).at(0f, -10f, -40f);

        fireGlow = s.add(FxNode.glow(4.6f, 0x56FF9A40).fade(1.6f));
        fireGlow.at(0f, .02f, 3f);
        fireCore = s.add(FxNode.glow(1.5f, 0x74FFC870).fade(1.4f));
        fireCore.at(0f, .03f, 3f);
        s.add(bannerPivot);
        s.add(towerPivot);
        fireSmoke = s.add(new SmokeNode(SmokeNode.Kind.COSY, 16, 4).rise(5.5f, .8f).spread(.55f)
                .wind(.28f, -.06f).size(.4f, 1.7f).colors(0x86C4A890, 0x00595058));
        fireSmoke.at(0f, .7f, 3f);
        chimneySmoke = s.add(new SmokeNode(SmokeNode.Kind.COSY, 14, 9).rise(6f, .7f).spread(.7f)
                .wind(.32f, -.05f).size(.5f, 2.1f).colors(0x70A69CA8, 0x00504C5C));
        embers = s.add(new MotesNode(22, .8f, 2.6f, .8f, .032f, 0xD8FFB050, 2L).rise(5f).sway(1.5f));
        embers.at(0f, .6f, 3f);
        fireflies = s.add(new MotesNode(40, 26f, 4.5f, 15f, .04f, 0x70FFE9B4, 9L).sway(2.2f));
        fireflies.at(0f, .5f, -1.5f);

        s.add(new Clock());
        s.add(driver).onFrame(this::frame);
    }

    /** Drives the client level's time from the scene's own tick count. */
    private final class Clock extends PivotNode {
        @Override public void tick(StageRenderContext ctx) {
            ticks++;
            // Only the client's level data lets its time be set; other level data is left alone.
            if (stage.level().method_8401() instanceof class_638.class_5271 data) {
                data.method_177(ticks);
            }
        }
    }

    void show(boolean camp, CampBuild.Tier tier, int colour, @Nullable BannerData flag) {
        class_1767 cloth = Build.dye(colour);
        // The key covers only the view, the tier and the dye, so a new banner pattern on its own
        // never rebuilds the camp.
        String key = camp + "/" + tier + "/" + cloth.method_7792();
        // Only the first appearance snaps; later changes ease.
        if (built.isEmpty()) grown.snap(camp ? 1f : 0f);
        else grown.set(camp ? 1f : 0f);
        if (!key.equals(built)) rebuild(camp, tier, cloth, built.isEmpty());
        built = key;
        this.camp = camp;

        // "-" marks a camp with no flag, so that going from a flag to none still counts as a
        // change; outside a camp the look is empty, as it is at the start.
        String look = camp ? (flag == null ? "-" : flag.signature()) : "";
        if (!look.equals(bannerLook)) {
            bannerLook = look;
            if (!camp) {
                if (banner != null) { stage.remove(banner); banner = null; }
                if (towerBanner != null) { stage.remove(towerBanner); towerBanner = null; }
            } else {
                if (banner == null) {
                    banner = stage.add(BannerNodes.hanging(stage.level(), flag));
                    banner.at(0f, -.94f, .38f).attachTo(bannerPivot);
                    banner.tint(0xFFF2CDB0);
                    // The cloth rises once the mast has finished rising; otherwise now if it is being
                    // hoisted, or it is simply already up.
                    if (rising.containsKey("mast")) bannerFrom = rising.get("mast") + PART_MS;
                    else bannerFrom = hoist ? clock : -1e9f;
                    hoist = false;
                } else BannerNodes.dress(banner, flag);
                if (towerBanner != null) BannerNodes.dress(towerBanner, flag);
            }
        }
        // The tower pennant is taken down or put up on every call, whether or not the look
        // changed, following the current plan.
        float[] tower = plan != null && camp ? plan.towerBanner : null;
        if (tower == null && towerBanner != null) { stage.remove(towerBanner); towerBanner = null; }
        if (tower != null && towerBanner == null) {
            towerBanner = stage.add(BannerNodes.hanging(stage.level(), flag));
            towerBanner.at(0f, 0f, 0f).attachTo(towerPivot);
            towerBanner.tint(0xFFE0BCA8);
            towerPivot.at(tower[0], tower[1], tower[2]);
        }
    }

    private void rebuild(boolean camp, CampBuild.Tier tier, class_1767 cloth, boolean first) {
        // Note which parts stood before the old plan is removed.
        List<String> had = new ArrayList<>();
        // Part keys are saved before the old nodes go, so rebuild can tell new work from work that
        // already stood.
        if (plan != null) for (CampBuild.Part p : plan.parts) { had.add(p.key()); stage.remove(p.node()); }
        for (StageNode n : pools) stage.remove(n);
        pools.clear();

        CampBuild.Plan p = CampBuild.build(stage, tier, cloth, camp);
        plan = p;

        // Carry over what is already rising and climb the new work in turn.
        Map<String, Float> kept = new HashMap<>(rising);
        rising.clear();
        int fresh = 0;
        for (CampBuild.Part part : p.parts) {
            // Order 0 parts never rise and are always drawn at full height.
            if (part.order() == 0) continue;
            // On the first build, parts climb on a fixed schedule from scene start, and only when
            // this scene plays the full arrival; otherwise they are simply there.
            if (first) { if (full) rising.put(part.key(), PART_DELAY + part.order() * PART_STEP); continue; }
            // New parts queue 120 ms from now and 150 ms apart in the order met; parts that stood
            // before keep any climb already under way.
            if (!had.contains(part.key())) rising.put(part.key(), clock + 120f + fresh++ * PART_STEP);
            else if (kept.containsKey(part.key())) rising.put(part.key(), kept.get(part.key()));
        }
        // A banner appearing after the first build is hoisted from the ground rather than shown
        // already up.
        hoist = !first && camp && banner == null;

        // A lamp for the fire, then one per lantern with a pool of light beneath it.
        int live = 0;
        StageLighting lights = stage.lighting();
        lights.clearLamps();
        if (camp) { live = lights.lamp(0, .9f, 3.2f, 1.75f, .84f, .34f, 11f); lights.lampFlicker(live, .34f); }
        for (CampBuild.Lantern z : p.lanterns) {
            int id = lights.lamp(z.x(), z.y(), z.z(), .95f, .64f, .33f, 5f);
            // A negative id means the lighting has no lamp left; the remaining lanterns get
            // neither light nor pool, so pools may be fewer than lanterns.
            if (id < 0) break;
            lights.lampFlicker(id, .07f);
            FxNode pool = stage.add(FxNode.glow(2.1f, 0x38FFC47A).fade(1.7f));
            pool.at(z.x(), .025f, z.z());
            pools.add(pool);
        }

        bannerPivot.at(-2f, p.mastTop - .1f, -4.8f);
        if (p.chimney != null) chimneySmoke.at(p.chimney[0], p.chimney[1], p.chimney[2]);

        // Nodes added by the new plan would otherwise draw after the air effects.
        airLast();
    }

    /** Moves the air effects to the end of the stage's nodes so they draw after everything added before
     *  them. Called after every pass that adds nodes. */
    private void airLast() {
        for (StageNode n : new StageNode[] { fireSmoke, chimneySmoke, embers, fireflies }) {
            stage.nodes().remove(n);
            stage.nodes().add(n);
        }
    }

    /** 0 -> 1 as this part climbs out of the ground. Parts we never saw rise are simply there. */
    private float risen(String key) {
        Float from = rising.get(key);
        // Clamped, so times before the start give 0, and parts after their climb stay at 1.
        return from == null ? 1f : class_3532.method_15363((clock - from) / PART_MS, 0f, 1f);
    }

    /** When every rising part has finished rising. */
    private float settled() {
        // When nothing is rising, this gives 0, so a first roster steps in at once.
        float at = 0f;
        for (float from : rising.values()) at = Math.max(at, from + PART_MS);
        return at;
    }

    // ---- the people ----

    void onPick(@Nullable Consumer<Person> listener) { onPick = listener; }

    void select(@Nullable UUID id) { selected = id; }

    /** Hand over the roster. An unchanged roster keeps its figures and only retitles them. */
    void people(List<Person> people) {
        // Only id, kind and standing decide sameness, in order; a changed name or line just
        // retitles, while any other change rebuilds every figure.
        boolean same = people.size() == figures.size();
        for (int i = 0; same && i < people.size(); i++) {
            Person incoming = people.get(i), current = figures.get(i).person;
            same = incoming.id().equals(current.id())
                    && incoming.kind() == current.kind()
                    && incoming.standing() == current.standing();
        }
        if (same) {
            for (int i = 0; i < people.size(); i++) retitle(figures.get(i), people.get(i));
            return;
        }
        // The body and pool are removed as well as the root because each was added to the stage
        // separately.
        for (Figure f : figures) { stage.remove(f.body); stage.remove(f.pool); stage.remove(f.root); }
        boolean again = !figures.isEmpty();
        figures.clear();
        Theme t = Theme.current();
        // A first roster steps in as the camp finishes rising; a replacement steps in at once.
        float first = again ? clock : Math.max(clock, settled() - 250f);
        for (int i = 0, n = people.size(); i < n; i++) {
            Person p = people.get(i);
            PlayerNode body = body(p.id(), p.name());
            body.pose(p.kind() == Kind.REQUEST ? PlayerNode.Pose.WAVE
                    : p.standing() ? PlayerNode.Pose.STAND : PlayerNode.Pose.SIT);
            body.lookAtCursor(false);
            body.hoverFeel(.03f, 1.04f);

            // The glow at the figure's feet that shows when it is selected.
            FxNode pool = FxNode.glow(.85f, Colors.withAlpha(Colors.lerp(0xFFFFE9C8, t.accent(),
                    t.isVanilla() ? 0f : .5f), 112)).fade(1.6f);

            Figure f = new Figure(p, body, pool, first + i * 75f);
            body.onClick(() -> { if (onPick != null) onPick.accept(f.person); });
            stage.add(f.root);
            stage.add(pool).at(0f, .03f, 0f).attachTo(f.root);
            stage.add(body).attachTo(f.root);
            figures.add(f);
            retitle(f, p);
        }
        arrange();
        // Air effects move back to the end so the new figures do not draw over them.
        airLast();  // the new nodes must stay under the air effects
    }

    /** Stands the figures alternately left and right of the fire along a shallow arc. */
    private void arrange() {
        int n = figures.size();
        // Figures alternate sides, so a wing holds the larger half; for example, five people give
        // a wing of three.
        int wing = Math.max(1, (n + 1) / 2);
        // The wanted span is held between the closest that keeps the nameplates in view and the
        // widest allowed.
        span = class_3532.method_15363(spanFor(wing, aspect), spanNear(viewH), spanFar(viewH));
        // Half the usable width at the figures' depth, less the edge margin, widened by the nearer
        // row's factor.
        float half = (span * aspect / 2f - EDGE) / NEARER;
        // Spacing spreads to fill that half width, but stays between the normal pace and the
        // widest pace.
        float pace = wing > 1 ? class_3532.method_15363((half - 1.35f) / (wing - 1), PACE, PACE_WIDE) : PACE;
        for (int i = 0; i < n; i++) {
            Figure f = figures.get(i);
            int row = i / 2;
            float side = i % 2 == 0 ? -1f : 1f;
            f.x = side * (1.35f + row * pace);
            // The row curves back toward the fire: z is 1.95 at the centre and 0.4 at 7.5 out, and
            // alternating pairs are nudged a little forward or back so they don't line up.
            f.z = 1.95f - 1.55f * class_3532.method_15362(class_3532.method_15363(f.x / 7.5f, -1f, 1f) * (float) Math.PI / 2f)
                    + (i % 4 < 2 ? .10f : -.14f);
            // Each figure turns in toward the fire by its distance from it, limited to 7 units
            // out, plus a small turn that repeats every three figures so they don't all face the
            // same way.
            f.root.at(f.x, 0f, f.z).rotate(-class_3532.method_15363(f.x, -7f, 7f) * 4.6f + (i % 3 - 1) * 5f, 0f, 0f);
        }
    }

    private static void retitle(Figure f, Person p) {
        f.person = p;
        f.body.named(p.name());
    }

    /** A figure wearing the person's skin. The local player is the local body; others use the skin from the
     *  player list when they are online, else the looked-up skin, else the default for their id. */
    static PlayerNode body(UUID id, String name) {
        class_310 mc = class_310.method_1551();
        if (id.equals(mc.method_1548().method_44717())) return PlayerNode.local();
        Supplier<class_8685> looked;
        try {
            looked = mc.method_1582().method_52858(new GameProfile(id,
                    name != null && !name.isEmpty() ? name : "?"));
        } catch (Exception e) {
            class_8685 plain = class_1068.method_4648(id);
            looked = () -> plain;
        }
        Supplier<class_8685> fallback = looked;
        return new PlayerNode(() -> {
            class_634 net = mc.method_1562();
            class_640 info = net == null ? null : net.method_2871(id);
            return info != null ? info.method_52810() : fallback.get();
        });
    }

    void view(View v) {
        float target = v == View.YARD ? 1f : 0f;
        if (viewed) viewMix.set(target);
        else viewMix.snap(target);  // first sight: no ease
        viewed = true;
    }

    void shape(Rect view) {
        float shape = aspect(view);
        if (shape != aspect || view.h() != viewH) {
            aspect = shape;
            viewH = view.h();
            arrange();
        }
    }

    private static float aspect(Rect view) {
        // The height is never less than 1, and the ratio never below 0.8, so a collapsed or very
        // narrow view can't divide by zero or squeeze the figures.
        return Math.max(.8f, (float) view.w() / Math.max(1, view.h()));
    }

    /** Whether the view is tall enough for the line under each name. */
    private static boolean ranked(int viewH) { return viewH >= 132; }

    /** Pixels reserved above the figures for nameplates. */
    private static int headroom(int viewH) {
        // A 13 px crown allowance plus room for two plates and their one-pixel gaps; for example,
        // 13 + 2 * 23 = 59 when ranked.
        return 13 + 2 * ((ranked(viewH) ? 22 : 12) + 1);
    }

    /** The closest span that still leaves room for a figure and the nameplates above it. */
    private static float spanNear(int viewH) {
        // The pixels per block come from the height left for a body of 2.85 blocks, never under
        // 12; for example, a height of 160 gives (160 - 59) / 2.85 ≈ 35.4 px.
        float perBlock = Math.max(12f, (viewH - headroom(viewH)) / BODY);
        return class_3532.method_15363(viewH / perBlock, 3.6f, 7.5f);
    }

    /** The widest span allowed. */
    private static float spanFar(int viewH) {
        // Never narrower than the nearest span, so the range passed to the clamp in arrange stays
        // valid.
        return Math.max(spanNear(viewH), viewH / 30f);
    }

    /** The span needed to show a wing of this many figures on each side. */
    private static float spanFor(int wing, float aspect) {
        // This works the half width that arrange uses backwards, with the normal pace; for
        // example, a wing of 2 at an aspect of 2.4 gives 2 * (2.95 * 1.12 + 1.3) / 2.4 ≈ 3.84.
        return 2f * ((1.35f + (wing - 1) * PACE) * NEARER + EDGE) / aspect;
    }

    /** How many people fit the view at most. */
    static int fitting(Rect view) {
        float a = aspect(view);
        float far = spanFar(view.h());
        // Tries five a side down to two a side; the first wing whose span fits the widest allowed
        // span wins, and two people always fit.
        for (int wing = 5; wing > 1; wing--) if (spanFor(wing, a) <= far) return wing * 2;
        return 2;
    }

    private void frame(StageRenderContext ctx) {
        float motion = Theme.current().motion();
        // With motion off the clock jumps far ahead, and further on every frame, so every rise,
        // arrival and swoop, including ones scheduled later, reads as already finished at once.
        clock = motion <= 0f ? Math.max(clock, 1e7f) + 1e5f : clock + ctx.deltaMs / motion;
        boolean moving = motion > 0f;
        float sl = ctx.seconds();

        CampBuild.Plan p = plan;
        if (p != null) {
            for (CampBuild.Part part : p.parts) {
                float a = risen(part.key());
                // At height zero the part is hidden, and its scale stays just above zero so the
                // transform is never flat.
                part.node().visible(a > .001f);
                part.node().scale(1f, Math.max(.001f, Ease.OUT_BACK.apply(a)), 1f);
            }
            // Lamp indices follow the order they were added in rebuild: the fire first only when
            // it is a camp, then the lanterns.
            int lamp = camp ? 1 : 0;  // lamp 0 is the fire; the lanterns follow
            // Bounded by both lists, since a lantern whose lamp was refused got no pool.
            for (int i = 0; i < p.lanterns.size() && i < pools.size(); i++, lamp++) {
                float a = risen(p.lanterns.get(i).part());
                stage.lighting().lampStrength(lamp, a);
                pools.get(i).alpha(a);
            }
            // The chimney smokes as the hall rises.
            chimneySmoke.strength(p.chimney == null ? 0f : risen("hall"));
            chimneySmoke.visible(p.chimney != null);
        }

        // The fire only burns once the campfire has risen
        float lit = camp ? risen("fire") : 0f;
        if (camp) stage.lighting().lampStrength(0, lit);
        fireGlow.alpha(lit);
        fireCore.alpha(lit);
        fireGlow.visible(lit > .01f);
        fireCore.visible(lit > .01f);
        embers.strength(lit);
        fireSmoke.strength(lit);

        if (banner != null && p != null) {
            // Seconds since the hoist; bannerFrom starts at -1e9, so a banner already up is fully
            // in place at once.
            float t = (clock - bannerFrom) / 1_000f;
            float settle = class_3532.method_15363(t, 0f, 1f);
            float grow = class_3532.method_15363((t - .28f) / .7f, 0f, 1f);  // the cloth unfurls after the hoist
            float mast = p.mastTop - .1f;
            // The hoist starts 4.4 blocks below its resting height.
            float sag = mast - 4.4f;
            bannerPivot.at(-2f, class_3532.method_16439(Ease.OUT_CUBIC.apply(settle), sag, mast), -4.8f);
            bannerPivot.scale(1.5f, 1.5f * Math.max(.02f, Ease.OUT_BACK.apply(grow)), 1.5f);
            bannerPivot.visible(settle > 0f);
            // A gentle sway while motion is on.
            bannerPivot.rotate(moving ? 3.5f * class_3532.method_15374(sl * .52f) + 1.6f
                            * class_3532.method_15374(sl * 1.31f + .7f) : 0f,
                    moving ? 2f + 2.2f * class_3532.method_15374(sl * .93f + 1.1f) : 0f, 0f);
        }
        if (towerBanner != null) {
            towerPivot.visible(risen("tower") >= 1f);
            towerPivot.rotate(0f, moving ? 1.5f + 1.5f * class_3532.method_15374(sl * .8f) : 0f, 0f);
        }

        for (Figure f : figures) {
            f.in = class_3532.method_15363((clock - f.from) / 380f, 0f, 1f);
            // The selection glow eases in and out over 200 ms instead of switching.
            f.chosen.set(f.person.id().equals(selected));
            float c = f.chosen.get();
            f.root.scale(Math.max(.001f, Ease.OUT_BACK.apply(f.in)));
            f.root.visible(f.in > 0f);
            // A small step forward when selected
            float y = (float) Math.toRadians(f.root.yaw());
            // The step of 0.30 follows the figure's own heading, so it always goes forward for
            // that figure.
            f.root.at(f.x + class_3532.method_15374(y) * .30f * c, 0f, f.z + class_3532.method_15362(y) * .30f * c);
            f.pool.alpha(c);
            f.pool.visible(c > .02f);

            Person p2 = f.person;
            f.body.muted(p2.kind() == Kind.INVITE ? .80f : (p2.kind() == Kind.MEMBER && !p2.standing() ? .42f : 0f));
            // Standing members wave while hovered
            if (p2.kind() == Kind.MEMBER && p2.standing()) {
                f.body.pose(f.body.hover() > .4f ? PlayerNode.Pose.WAVE : PlayerNode.Pose.STAND);
            }
        }

        // Ease the framed span toward its target; snap when motion is off or on the first frame.
        spanNow = spanNow < 0f || !moving ? span
                : spanNow + (span - spanNow) * (1f - (float) Math.exp(-ctx.deltaMs / 190f));

        camera();
    }

    private void camera() {
        float tan = (float) Math.tan(Math.toRadians(FOV / 2f));

        // ---- the camp framing, blended between bare hill and built camp ----
        float g = grown.get();
        // The built camp must fit 16.4 units across, and a height that blends from 12.6 to 15.6,
        // whichever needs the farther distance.
        float far = Math.max(16.4f / (tan * aspect), class_3532.method_16439(g, 12.6f, 15.6f) / (2f * tan));
        float down = (float) Math.toRadians(6.5);
        aim.set(0f, class_3532.method_16439(g, -.2f, 1.1f), -2f);
        eye.set(0f, aim.y + far * class_3532.method_15374(down), aim.z + far * class_3532.method_15362(down));

        // ---- the yard framing: close on the people ----
        float yardFar = Math.max(3.6f, spanNow) / (2f * tan);
        float lean = (float) Math.toRadians(5);
        aimYard.set(0f, Math.max(3.6f, spanNow) / 2f - .75f, 1.1f);
        eyeYard.set(0f, aimYard.y + yardFar * class_3532.method_15374(lean), aimYard.z + yardFar * class_3532.method_15362(lean));

        float m = viewMix.get();
        eye.lerp(eyeYard, m);
        aim.lerp(aimYard, m);

        // The arrival: start high and far and swoop in, shorter and smaller when not the full one.
        float away = 1f - Ease.OUT_CUBIC.apply(class_3532.method_15363(clock / arriveMs, 0f, 1f));
        if (away > 0f) {
            float reach = full ? 1f : .30f;
            eye.add(-8f * away * reach, 5.5f * away * reach, 12f * away * reach);
            aim.add(0f, .8f * away * reach, 0f);
        }

        stage.camera().at(eye.x, eye.y, eye.z).lookAt(aim.x, aim.y, aim.z).fov(FOV).clip(.1f, 420f);
    }

    // ---- the tags ----

    /** One nameplate's worth of geometry, worked out together so the crowding pass can push them apart. */
    private static final class Tag {
        Figure figure;
        int headX, headY;   // the projected top of the head: the plate is laid out around this point
        int x, y, w, h, nameW, lineW;
        float depth, alpha;
        class_5481 name, line;
    }

    /**
     * Draws a nameplate above each shown figure's head. Plates that collide with ones already laid out, in
     * depth order, are pushed upward; the crowned person's plate leaves room for the crown above it.
     */
    void drawTags(class_332 g, Rect view) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        class_327 font = SlateDraw.font();
        float yard = viewMix.get();

        List<Tag> tags = new ArrayList<>();
        for (Figure f : figures) {
            // Each tag fades in with its figure's own arrival
            float in = class_3532.method_15363(f.in, 0f, 1f);
            if (in < .5f) continue;
            // Shown in the yard, or when the figure is selected, hovered or focused
            float lit = Math.max(Math.max(f.chosen.get(), f.body.hover()), f.body.focus());
            float show = Math.max(yard, lit);
            if (show < .02f) continue;
            Vector3f pos = f.root.position();
            // Sitting members have lower heads
            float skull = (f.person.kind() == Kind.MEMBER && !f.person.standing() ? 1.42f : 1.95f) * in + .14f;
            if (!stage.camera().project(pos.x, skull, pos.z, ndc)) continue;
            Tag tag = new Tag();
            tag.figure = f;
            // Tags stay hidden until the figure is halfway in, then fade to full as it finishes
            // arriving.
            tag.alpha = (in - .5f) * 2f * show;
            tag.depth = ndc.z;
            tag.headX = view.x() + Math.round((ndc.x * .5f + .5f) * view.w());
            tag.headY = view.y() + Math.round((.5f - ndc.y * .5f) * view.h());
            tags.add(tag);
        }
        if (tags.isEmpty()) return;
        // Plate width is capped by how close the nearest two heads are
        int room = 116;
        // Every pair is checked, and the room is twice the gap between the two closest heads less
        // 6; it is never below 40 and never above 116.
        for (Tag a : tags) for (Tag b : tags) if (a != b) room = Math.min(room, Math.abs(a.headX - b.headX) * 2 - 6);
        room = Math.max(40, room);

        // The line under the name shows only in the yard and when the view is tall enough.
        boolean duties = yard > .5f && ranked(view.h());
        for (Tag tag : tags) {
            Person who = tag.figure.person;
            tag.name = SlateDraw.truncate(Fonts.heading(who.name()), room - 6);
            tag.line = duties ? SlateDraw.truncate(who.line(), room - 13) : class_5481.field_26385;
            tag.nameW = font.method_30880(tag.name);
            tag.lineW = font.method_30880(tag.line);
            tag.w = Math.max(tag.nameW, tag.lineW > 0 ? tag.lineW + 7 : 0) + 6;
            tag.h = tag.lineW > 0 ? 22 : 12;  // a one-line plate when there is nothing to say under it
            // The plate centres over its owner's head, clamped to the view's edges
            tag.x = class_3532.method_15340(tag.headX - tag.w / 2, view.x() + 2, Math.max(view.x() + 2, view.right() - 2 - tag.w));
            tag.y = tag.headY - tag.h - 1;  // one clear pixel between the head and the plate
        }

        // Depth, not document order, decides which plate gets pushed up.
        tags.sort((x, y) -> Float.compare(x.depth, y.depth));
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            boolean moved = true;
            // A plate can be pushed into another plate it has already been checked against, so the
            // checks repeat, up to 12 times, until it stops moving.
            for (int pass = 0; moved && pass < 12; pass++) {
                moved = false;
                for (int j = 0; j < i; j++) {
                    Tag o = tags.get(j);
                    if (tag.x < o.x + o.w + 1 && o.x < tag.x + tag.w + 1 && tag.y < o.y + o.h + 1 && o.y < tag.y + tag.h + 1) {
                        tag.y = o.y - tag.h - 1;
                        moved = true;
                    }
                }
            }
            // Keep the plate, and the crown above it, inside the view
            tag.y = Math.max(view.y() + (tag.figure.person.crown() ? 13 : 2), tag.y);
        }

        // Plates and crowns are clipped to the view; this clip must be paired with the disable at
        // the end.
        g.method_44379(view.x(), view.y(), view.right(), view.bottom());
        for (Tag tag : tags) {
            Figure f = tag.figure;
            Person who = f.person;
            float a = tag.alpha;
            boolean sel = who.id().equals(selected);
            boolean dim = who.kind() == Kind.INVITE || (who.kind() == Kind.MEMBER && !who.standing());
            float lit = Math.max(Math.max(f.chosen.get(), f.body.hover()), f.body.focus());

            int x = tag.x, y = tag.y, w = tag.w, h = tag.h, cx = x + w / 2;

            // A thin line from the plate down to the head when the plate was pushed away from it
            if (tag.headY - (y + h) > 3) SlateDraw.vline(g, tag.headX, y + h, tag.headY - (y + h) - 1,
                    Colors.scaleAlpha(van ? 0x90FFFFFF : Colors.withAlpha(p.textMuted(), 144), a));

            int plate = van ? Colors.withAlpha(0xFF000000, Math.round(96 + 72 * lit)) : Colors.withAlpha(p.bg(), Math.round(140 + 84 * lit));
            SlateDraw.pixelRound(g, x, y, w, h, Colors.scaleAlpha(plate, a), van ? 0 : 2);
            if (sel) SlateDraw.rect(g, x + 2, y + h - 1, w - 4, 1, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.accent(), a));
            if (f.body.focused() && SlateDraw.focusShown()) {
                SlateDraw.outline(g, x - 1, y - 1, w + 2, h + 2, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.accent(), a * f.body.focus()), van ? 0 : 2);
            }

            int ink = dim ? (van ? 0xFFC0C0C0 : p.textMuted()) : (van ? 0xFFFFFFFF : p.text());
            g.method_51430(font, tag.name, cx - tag.nameW / 2, y + 2,
                    Colors.scaleAlpha(Colors.lerp(ink, van ? 0xFFFFFFFF : p.accentInk(), sel ? .55f : 0f), a), true);

            if (tag.lineW > 0) {
                // A coloured dot before the line
                int dot = who.lineColor();
                int lx = cx - (tag.lineW + 7) / 2;
                SlateDraw.rect(g, lx, y + 14, 4, 4, Colors.scaleAlpha(dot, a));
                g.method_51430(font, tag.line, lx + 7, y + 12, Colors.scaleAlpha(van ? 0xFFD0D0D0 : p.textMuted(), a), false);
            }

            if (who.crown()) {
                // A dark copy, offset one pixel, as a drop shadow.
                Icons.draw(g, Icon.CROWN, cx - 5, y - 10, 12, Colors.scaleAlpha(0xC0000000, a));
                Icons.draw(g, Icon.CROWN, cx - 6, y - 11, 12, Colors.scaleAlpha(van ? 0xFFFFD75E : p.warning(), a));
            }
        }
        g.method_44380();
    }

    void close() {
        figures.clear();
        stage.close();
    }
}
